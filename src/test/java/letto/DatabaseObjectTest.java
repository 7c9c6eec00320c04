/*
 * Checks the console bean DatabaseObject: loading one entity by class name and id, JPQL queries
 * returning columns or entities, native SQL, and anonymising the student rows. A fresh bean is
 * injected with the EntityManager and transaction for every query, so no result carries over.
 * Anonymising is expected to end the session and redirect to the login page.
 */
package letto;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import daten.database.User;
import letto.login.Login;
import testsupport.Beans;
import testsupport.Db;
import testsupport.Faces;

class DatabaseObjectTest {

	@AfterAll
	static void drop() throws Exception {
		Faces.start("").release();
		Db.drop("t7_console");
	}

	@Test
	void objectByIdQueriesAndAnonymisation() throws Exception {
		EntityManager em = Beans.em("t7_console");
		UserTransaction utx = Beans.utx(em);
		User t = user("lehrer", false), s = user("max.muster", true);
		utx.begin();
		em.persist(t);
		em.persist(s);
		utx.commit();

		DatabaseObject db = Beans.inject(new DatabaseObject(), em, utx);
		db.setClassName("User");
		// The id is passed as text, as it would come from a form field.
		db.setId("" + s.getId());
		db.search();
		assertEquals("max.muster", db.getErg().get("name"));

		db = Beans.inject(new DatabaseObject(), em, utx);
		db.setJpaQuery("select u.name, u.id from User u order by u.name");
		db.search();
		// Column results have no property names, so fields are named by position with <o>
		// appended; 0<o> is the name column.
		assertEquals(List.of("0<o>", "1<o>"), db.getFieldNames());
		assertEquals("lehrer", db.getProperty("0<o>", db.getResults().get(0)));

		db = Beans.inject(new DatabaseObject(), em, utx);
		db.setJpaQuery("select u from User u where u.isStudent = true");
		db.search();
		assertEquals("max.muster", db.getProperty("name", db.getResults().get(0)));
		// Entity results expose the entity's properties as field names.
		assertTrue(db.getFieldNames().contains("nachname"));

		db = Beans.inject(new DatabaseObject(), em, utx);
		db.setNativesql(true);
		db.setJpaQuery("select name from user where isStudent = 0");
		db.search();
		assertEquals(List.of("lehrer"), db.getResults());

		// The started Faces records messages, redirects and session invalidation for the checks
		// below.
		Faces f = Faces.start("s");
		db = Beans.inject(new DatabaseObject(), em, utx, new Login());
		db.anonymize();
		List<Object[]> rows = Db.query("t7_console", "select name, vorname, nachname, sokratesID from user order by isStudent");
		assertArrayEquals(new Object[] { "lehrer", "Lisa", "Lehrer", "L1" }, rows.get(0));
		// A student row's name, first and last name and ID are rebuilt from its row id, while the
		// non-student row keeps its data.
		assertArrayEquals(new Object[] { "schueler" + s.getId(), "Vorname" + s.getId(), "Nachname" + s.getId(), "" + s.getId() }, rows.get(1));
		assertTrue(f.invalidated);
		assertEquals(List.of("/letto/letto/login.jsf"), f.redirects);
		em.close();
	}

	/**
	 * Names and ID differ by role, so anonymised and untouched rows can be told apart.
	 */
	static User user(String name, boolean student) {
		User u = new User();
		u.setName(name);
		u.setVorname(student ? "Max" : "Lisa");
		u.setNachname(student ? "Muster" : "Lehrer");
		u.setSokratesID(student ? "S1" : "L1");
		u.setIsStudent(student);
		return u;
	}
}
