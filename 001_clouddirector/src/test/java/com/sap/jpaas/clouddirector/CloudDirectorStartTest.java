package com.sap.jpaas.clouddirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CloudDirectorStartTest {

	@Test
	public void mainWritesThePidFile() throws Exception {
		File config = Fixture.config("main");
		CloudDirector.main(new String[] { "--config", config.getPath(), "--pid", "4343" });
		assertEquals("4343", Files.readString(Fixture.DIR.resolve("main.pid")));
	}

	@Test
	public void pidFileOfAnotherProcessStopsStartUp() throws Exception {
		File config = Fixture.config("taken");
		Files.writeString(Fixture.DIR.resolve("taken.pid"), "7");
		CloudDirector cd = Fixture.start(config, 8);
		assertNull(cd.getIaasAdapter());
		assertNull(cd.getPlatformAdapter());
		assertEquals("7", Files.readString(Fixture.DIR.resolve("taken.pid")));
	}

	@Test
	public void otherPlatformOrCloudIsRefused() throws Exception {
		CloudDirector cd = Fixture.start(Fixture.config("platform", "platform_name", "OpenStack"), 9);
		assertNotNull(cd.getIaasAdapter());
		assertNull(cd.getPlatformAdapter());

		cd = Fixture.start(Fixture.config("cloud", "cloud_name", "Other IaaS"), 10);
		assertNull(cd.getIaasAdapter());
		assertNull(cd.getPlatformAdapter());
	}
}
