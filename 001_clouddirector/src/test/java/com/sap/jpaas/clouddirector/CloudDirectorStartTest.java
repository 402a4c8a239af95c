/*
 * Checks how the director's start-up treats the pid file and which platform and cloud names it
 * accepts.
 */
package com.sap.jpaas.clouddirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CloudDirectorStartTest {

	@Test
	public void mainWritesThePidFile() throws Exception {
		File config = Fixture.config("main");
		CloudDirector.main(new String[] { "--config", config.getPath(), "--pid", "4343" });
		// The pid file is the one the config names, DIR/main.pid, and holds the pid given on the
		// command line.
		assertEquals("4343", Files.readString(Fixture.DIR.resolve("main.pid")));
	}

	@Test
	public void pidFileOfAnotherProcessStopsStartUp() throws Exception {
		File config = Fixture.config("taken");
		Files.writeString(Fixture.DIR.resolve("taken.pid"), "7");
		// thrown on to main, which ends the process
		assertThrows(Exception.class, () -> Fixture.start(config, 8));
		// Start-up fails and leaves the other process's pid file as it was.
		assertEquals("7", Files.readString(Fixture.DIR.resolve("taken.pid")));
	}

	@Test
	public void otherPlatformOrCloudIsRefused() throws Exception {
		Exception e = assertThrows(Exception.class, () -> Fixture.start(Fixture.config("platform", "platform_name", "OpenStack"), 9));
		assertEquals("Platform: OpenStack Not supported", e.getMessage());

		e = assertThrows(Exception.class, () -> Fixture.start(Fixture.config("cloud", "cloud_name", "Other IaaS"), 10));
		// The message is built from the configured name, as CloudManager refuses every cloud but
		// HTTP IaaS.
		assertEquals("Cloud: Other IaaS Not supported", e.getMessage());
	}
}
