/*
 * Checks Database's rules for taking requests, retries, storage and mail leases against the
 * database that TestDb creates. setUp writes dte.properties (retry.intentos 3,
 * dte.peticion.locktime 5 minutes) and instancia.properties (inst-A) under dbconf/01 and points
 * Config at them. Each test therefore runs as instance inst-A of company 01. peticion inserts one
 * active request and returns its IDPET.
 */
package cl.random.dte;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules Monitor rests on, through Database against the H2 stand-in. */
class DatabaseTest {
	TestDb db;

	@BeforeEach
	void setUp() throws Exception {
		db = TestDb.create();
		new File("dbconf/01").mkdirs();
		write("dbconf/01/dte.properties", "retry.intentos=3\ndte.peticion.locktime=5\n");
		write("dbconf/01/instancia.properties", "dte.instancia=inst-A\n");
		Config.setRandomConf("dbconf", "01");
		Config.setInstanciaConf();
	}

	static void write(String file, String text) throws Exception {
		try (FileWriter w = new FileWriter(file)) {
			w.write(text);
		}
	}

	/** A new request of company 01; answers its IDPET. */
	int peticion(int kopet) throws Exception {
		db.run("INSERT INTO FMAEPETE (KOPET,EMPRESA,INACTIVO) VALUES (?,'01',0)", kopet);
		// MAX(IDPET) is the row just inserted.
		return (Integer) db.run("SELECT MAX(IDPET) FROM FMAEPETE");
	}

	@Test
	void newRequestIsTakenAndStamped() throws Exception {
		int id = peticion(10);
		// A new request comes back as {IDPET, KOPET, null}, with no retry row for the third slot.
		// Taking it stamps TSINICIO and this instance's name.
		assertArrayEquals(new String[] {"" + id, "10", null}, Database.getNextPeticion());
		assertEquals("inst-A", db.run("SELECT INSTANCIA FROM FMAEPETE WHERE IDPET=? AND TSINICIO IS NOT NULL", id));
	}

	@Test
	void retriedRequestIsTakenOnlyBelowRetryIntentos() throws Exception {
		int id = peticion(10);
		db.run("INSERT INTO FMAESOBE (IDPET,XML) VALUES (?,'<EnvioDTE/>')", id);
		db.run("INSERT INTO FMAEPETR (IDPET,INTENTOS,ESTADO) VALUES (?,2,-1)", id);
		String idpetr = "" + db.run("SELECT IDPETR FROM FMAEPETR");
		// INTENTOS 2 is below retry.intentos 3, so the retry is offered with its IDPETR. At 3
		// nothing is offered and the first slot is null.
		assertArrayEquals(new String[] {"" + id, "10", idpetr}, Database.getNextPeticion());
		db.run("UPDATE FMAEPETR SET INTENTOS=3");
		assertNull(Database.getNextPeticion()[0]);
	}

	@Test
	void requestClaimedByAnotherInstanceWaitsForLocktime() throws Exception {
		int id = peticion(10);
		// Claimed by inst-B just now, the request is hidden from inst-A. Moving TSINICIO back 6
		// minutes, past the locktime of 5, frees it.
		db.run("UPDATE FMAEPETE SET INSTANCIA='inst-B', TSINICIO=GETDATE()");
		assertNull(Database.getNextPeticion()[0]);
		db.run("UPDATE FMAEPETE SET TSINICIO=DATEADD(minute,-6,GETDATE())");
		assertEquals("" + id, Database.getNextPeticion()[0]);
	}

	@Test
	void saveReintentoCountsAttemptsUntilRetryIntentos() throws Exception {
		int id = peticion(10);
		// Without an IDPETR, a retry row is created with INTENTOS 0 and false is returned. Each
		// later call adds one, and the third, reaching 3, returns true.
		assertFalse(Database.saveReintento(null, "" + id, "-1"));
		Object idpetr = db.run("SELECT IDPETR FROM FMAEPETR WHERE IDPET=? AND INTENTOS=0 AND ESTADO=-1", id);
		assertNotNull(idpetr);
		assertFalse(Database.saveReintento("" + idpetr, "" + id, "-1"));
		assertFalse(Database.saveReintento("" + idpetr, "" + id, "-1"));
		assertTrue(Database.saveReintento("" + idpetr, "" + id, "-1"));
		assertEquals(3, db.run("SELECT INTENTOS FROM FMAEPETR WHERE IDPETR=?", idpetr));
	}

	@Test
	void saveSetDTEAnswersTheNewKey() throws Exception {
		int first = Database.saveSetDTE("7", "<EnvioDTE/>");
		int second = Database.saveSetDTE("8", "<EnvioDTE/>");
		// Keys come out consecutive, and the row keeps the IDPET that was passed as text.
		assertEquals(first + 1, second);
		assertEquals(8, db.run("SELECT IDPET FROM FMAESOBE WHERE IDSOBE=?", second));
	}

	@Test
	void savePeticionAnswersTrueOnceItsRowsAreIn() throws Exception {
		assertTrue(Database.savePeticion(71, 0, "01", 0, 0, 5, ""));
		// The header and detail rows are joined through IDPET, and the detail row holds IDCORREO
		// 5.
		assertEquals(71, db.run("SELECT KOPET FROM FMAEPETE, FMAEPETD WHERE FMAEPETE.IDPET=FMAEPETD.IDPET AND IDCORREO=5"));
	}

	@Test
	void connectionAndSettingsFileAreClosedAfterUse() throws Exception {
		Vector notARecord = new Vector();
		notARecord.add("DTE Revisado OK");
		Database.saveRespSii("1", "EPR", notARecord, "DTE", "<RESULTADO_ENVIO/>", "SII_REV");
		// One open session shows that saveRespSii closed its connection.
		assertEquals(1L, db.run("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
		// /proc/self/fd lists this process's open descriptors. Twenty reads adding fewer than five
		// shows the properties file is closed each time.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) Util.getParamConfig("retry.intentos");
		assertTrue(new File("/proc/self/fd").list().length < open + 5);
	}

	@Test
	void mailLeaseIsHeldByOneInstanceUntilFreed() throws Exception {
		Database.checkTableMail("01", "SII");
		// A new mail row starts 24 hours before the current time, within 5 seconds.
		assertEquals(Database.getTSFechaActual() - 24 * 3600 * 1000L, Database.getFechaMail("01", "SII"), 5000);
		// The lease goes to the first instance that asks; others are refused until the holder
		// calls freeMail.
		assertTrue(Database.readMail("01", "inst-A", "SII"));
		assertFalse(Database.readMail("01", "inst-B", "SII"));
		Database.freeMail("01", "inst-A", "SII");
		assertTrue(Database.readMail("01", "inst-B", "SII"));
	}
}
