/*
 * Checks HealthCheck's read and write probes on a fresh database: read reports error before any
 * write, each write toggles the value of the write row in info between 1 and 0, and once the
 * EntityManager is closed both probes report error.
 */
package letto;

import static org.junit.jupiter.api.Assertions.*;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import testsupport.Beans;
import testsupport.Db;

class HealthCheckTest {

	@AfterAll
	static void drop() throws Exception {
		Db.drop("t7_health");
	}

	@Test
	void writeFlipsTheRowThatReadFindsAndAClosedDatabaseIsAnError() throws Exception {
		EntityManager em = Beans.em("t7_health");
		HealthCheck h = Beans.inject(new HealthCheck(), em, Beans.utx(em));
		assertEquals("error", h.readDatabase());
		assertEquals("ok", h.writeDatabase());
		assertEquals("ok", h.readDatabase());
		assertEquals("1", Db.query("t7_health", "select wert from info where name = 'write'").get(0)[0]);
		assertEquals("ok", h.writeDatabase());
		assertEquals("0", Db.query("t7_health", "select wert from info where name = 'write'").get(0)[0]);
		// Closing the manager makes later database access fail, which the probes return as error
		// instead of throwing.
		em.close();
		assertEquals("error", h.readDatabase());
		assertEquals("error", h.writeDatabase());
	}
}
