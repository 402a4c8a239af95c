package com.sap.jpaas.services.maxdb.test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.sap.dbtech.powertoys.DBM;

import java.util.HashMap;

import org.junit.Test;

/**
 * The manual tester's MaxDB sequence, against the MaxDB stand-in.
 */
public class TesterTest {

	@Test
	public void mainRunsItsSequence() throws Exception {
		Tester.main(new String[0]);
		// activeDatabase gives null unless the database exists and is active.
		assertNotNull(DBM.activeDatabase("second"));
	}

	@Test
	public void provisionThatCannotMakeItsUserThrows() {
		HashMap<String, String> credentials = new HashMap<String, String>();
		credentials.put("name", "tester1");
		credentials.put("user", "u-1");
		credentials.put("password", "p1");
		assertThrows(Exception.class, () -> new Tester().provision("free", credentials));
	}
}
