/*
 * Runs ChangeUserPWD twice against the database "letto": once with name and password as arguments
 * and once reading them from stdin. It then checks with MySQL's md5 that each user's stored hash
 * matches the new password.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import testsupport.Beans;
import testsupport.Db;

class ChangeUserPWDTest {

	@AfterAll
	static void dropDb() throws Exception {
		Db.drop("letto");
	}

	/** the password is stored as md5 hex, the way the log-in compares it; name and password come from args or stdin */
	@Test
	void storesPasswordAsLoginChecksIt() throws Exception {
		// Opening and closing an EntityManager gives the database its schema before the rows are
		// inserted.
		Beans.em("letto").close();
		Db.exec("letto", "insert into user(ID,NAME,PASSWORD) values (1,'anna',md5('alt')),(2,'bert',md5('alt'))");
		// Only anna matches the name given, so the output ends with the count 1.
		assertTrue(Db.output(() -> ChangeUserPWD.main(new String[] { "anna", "neu" })).endsWith("1 Benutzer geändert\n"));
		InputStream in = System.in;
		// With no arguments the program reads the name, then the password, one per line.
		System.setIn(new ByteArrayInputStream("bert\ngeheim\n".getBytes()));
		try {
			Db.output(() -> ChangeUserPWD.main(new String[0]));
		} finally {
			// Restored even if main throws, so later code does not read from the byte buffer.
			System.setIn(in);
		}
		assertEquals(1, Db.query("letto", "select 1 from user where NAME = 'anna' and PASSWORD = md5('neu')").size());
		assertEquals(1, Db.query("letto", "select 1 from user where NAME = 'bert' and PASSWORD = md5('geheim')").size());
	}
}
