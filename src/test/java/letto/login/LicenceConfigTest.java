/*
 * Tests LicenceConfig on a database with two schools, school years placed around today, classes
 * and student memberships. The single test persists everything in one transaction and initialises
 * ConfigApplication and LicenceConfig for a teacher. Under a fake Faces request it then checks key
 * states, student counts, the class and student lists per department, and the reset of student
 * licences. em and utx are static so the helper methods can persist without parameters.
 */
package letto.login;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import at.letto.lettolicense.dto.LicenseState;
import daten.database.Abteilung;
import daten.database.Klasse;
import daten.database.SchuelerKlasse;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;
import letto.config.application.ConfigApplication;
import melnoRa.dialoge.ConfigBean;
import testsupport.Beans;
import testsupport.Db;
import testsupport.Faces;

class LicenceConfigTest {

	static EntityManager em;
	static UserTransaction utx;

	@AfterAll
	static void drop() throws Exception {
		// Ends any fake request left behind before the schema is dropped.
		Faces.start("").release();
		Db.drop("t7_licence");
	}

	@Test
	void keyStatesRefusingServerStudentListsAndTheirReset() throws Exception {
		em = Beans.em("t7_licence");
		utx = Beans.utx(em);
		utx.begin();
		Schule s = persist(new Schule()), other = persist(new Schule());
		// Offsets are days from now: the first year spans today, the second ended 300 days ago.
		Schuljahr now = year(-100, 100), past = year(-500, -300);
		Abteilung a = persist(new Abteilung());
		a.setSchule(s);
		// 1B is created before 1A, yet the class list is expected as 1A, 1B.
		Klasse k1b = klasse("1B", now, a), k1a = klasse("1A", now, a), old = klasse("4A", past, a);
		User teacher = user("lehrer", s, false);
		sk(user("zoe", s, true), k1a);
		sk(user("bea", s, true), k1b);
		User alt = user("alt", s, true);
		sk(alt, old);
		// This student belongs to the other school, in a class with no department.
		sk(user("fremd", other, true), klasse("2C", now, null));
		utx.commit();
		ConfigApplication ca = Beans.inject(new ConfigApplication(), em, utx);
		ca.init();
		Login login = Beans.inject(new Login(), teacher, s);
		LicenceConfig lc = Beans.inject(new LicenceConfig(), em, utx, login, Beans.inject(new ConfigBean(), login), ca);

		Faces f = Faces.start("s");
		lc.init();
		assertEquals(LicenseState.undefiniert, lc.getStatus());
		assertEquals("localhost", lc.getServer());
		// School s has three students (zoe, bea, alt); only two are in a class of the current
		// year, because alt's class is in the past year, and fremd is not counted.
		assertEquals(3, lc.getSchuelerAnz());
		assertEquals(2, lc.getSchuelerInSchuljahr());

		lc.setLicenceKey("kein-schluessel");
		lc.setLicence();
		// An invalid key gives one message, no redirect, and leaves the stored lizenz value empty.
		assertEquals(List.of("Lizenz ist nicht gültig: ungueltig"), f.messages);
		assertTrue(f.redirects.isEmpty());
		assertEquals("", lc.getConf().get("lizenz", s));
		// With the static licenseGlobal flag set, the same key is judged zu_viele_Schueler instead
		// of invalid. The flag is reset right after so later code sees the default.
		ConfigApplication.licenseGlobal = true;
		assertEquals(LicenseState.zu_viele_Schueler, LicenceConfig.checkLicence("kein-schluessel", "localhost", "letto", s, 1, 3, em));
		ConfigApplication.licenseGlobal = false;

		// Forcing OK shows that licenseCheck recomputes the state from the key and does not keep
		// the set value.
		lc.setStatus(LicenseState.OK);
		lc.licenseCheck();
		assertEquals(LicenseState.ungueltig, lc.getStatus());

		// Searching without a department adds the second message and loads nothing.
		lc.loadSchuelerLizenzen();
		assertEquals("Eine Abteilung muss für die Suche ausgewählt sein! ", f.messages.get(1));
		lc.setAbteilung(a);
		assertEquals(List.of("1A", "1B"), lc.getKlassen().stream().map(Klasse::getName).toList());
		lc.loadSchuelerLizenzen();
		// Students come in class order, 1A's zoe before 1B's bea.
		assertEquals(List.of("zoe", "bea"), lc.getSchuelerList().stream().map(x -> x.getUser().getName()).toList());
		lc.setKlasse(k1b);
		lc.loadSchuelerLizenzen();
		assertEquals(1, lc.getSchuelerList().size());

		// Only current-year memberships of school s are removed; alt's past class and the other
		// school's student remain. The rows are read with plain SQL so the persistence context
		// cannot hide the change.
		ConfigApplication.resetStudentLicenses(s.getId(), em, utx);
		assertEquals(List.of("alt", "fremd"), Db.query("t7_licence", "select u.name from schuelerKlasse sk join user u on u.ID = sk.idUser order by u.name")
				.stream().map(r -> r[0]).toList());
		em.close();
	}

	static <T> T persist(T o) {
		em.persist(o);
		return o;
	}

	static Schuljahr year(int fromDays, int toDays) {
		Schuljahr sj = new Schuljahr();
		sj.setName("SJ" + fromDays);
		// The long literal keeps the product in long: -500 days is -43,200,000,000 ms, beyond the
		// int range.
		sj.setVon(new Date(System.currentTimeMillis() + fromDays * 86400000L));
		sj.setBis(new Date(System.currentTimeMillis() + toDays * 86400000L));
		return persist(sj);
	}

	static Klasse klasse(String name, Schuljahr sj, Abteilung a) {
		Klasse k = new Klasse();
		k.setName(name);
		k.setSchuljahr(sj);
		k.setAbteilung(a);
		return persist(k);
	}

	static User user(String name, Schule s, boolean student) {
		User u = new User();
		u.setName(name);
		u.setNachname(name);
		u.setSchule(s);
		u.setIsStudent(student);
		return persist(u);
	}

	static void sk(User u, Klasse k) {
		SchuelerKlasse sk = new SchuelerKlasse();
		sk.setUser(u);
		sk.setKlasse(k);
		// Adds the membership to the user's collection too, so the in-memory user matches the
		// database.
		u.getSchuelerKlasses().add(persist(sk));
	}
}
