/*
 * Builds two students and two tests in a Workspace database, records their attempts and checks the
 * report text of CalcErgebnisse, where each test counts its best attempt. summary reduces the HTML
 * to headings and point averages, so one string comparison covers a whole report. The
 * EntityManager given to the report is a proxy that clears the context before each find, so every
 * find yields a new instance.
 */
package letto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import daten.database.Activity;
import daten.database.BeurteilungsartGlobal;
import daten.database.SchuelerKlasse;
import daten.database.TestAntwort;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.TestVersuch;
import daten.database.User;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import melnoRa.neu.Workspace;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import testsupport.Db;
import testsupport.MockFaces;

class CalcErgebnisseTest {

	@AfterAll
	static void drop() throws Exception {
		Db.drop("t8_erg");
		MockFaces.uninstall();
	}

	@Test
	void resultsOfTwoStudentsOverTwoTestsCountTheBestAttempt() throws Exception {
		Workspace w = new Workspace("t8_erg");
		BeurteilungsartGlobal hue = new BeurteilungsartGlobal();
		hue.setName("Hausübung");
		w.persist(hue);
		// T1 uses the workspace's own mode, reported as Test, and T2 the homework mode, so each
		// student's report has one block per mode.
		Activity t1 = test(w, "T1", w.mode), t2 = test(w, "T2", hue);
		User aigner = student(w, "Aigner"), berger = student(w, "Berger");
		// Each test has 2 + 3 = 5 points: this attempt scores 1 + 1 = 2, the next 2 + 2 = 4, which
		// gives 80 %.
		attempt(w, aigner, t1, 1, 1); // 2 of 5
		attempt(w, aigner, t1, 2, 2); // 4 of 5, the best attempt
		attempt(w, aigner, t2, 3, 0);
		attempt(w, berger, t1, 2, 3);
		attempt(w, berger, t2, 1, 0);
		// Clearing makes the report read rows from the database instead of the objects built here.
		w.em.clear();

		// outside a transaction the container's EntityManager gives a new instance on every find
		EntityManager em = (EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EntityManager.class }, (px, m, a) -> {
			if (m.getName().equals("find")) w.em.clear();
			return m.invoke(w.em, a);
		});
		CalcErgebnisse.Erg all = new CalcErgebnisse(w.lk1, em).showErgebnisse(null);
		assertEquals("Aigner V|Test|80%|(4/5)|Hausübung|60%|(3/5)|Berger V|Test|100%|(5/5)|Hausübung|20%|(1/5)", summary(all.txt));
		// Passing a mode limits the report to tests of that mode.
		assertEquals("Aigner V|Test|80%|(4/5)|Berger V|Test|100%|(5/5)", summary(new CalcErgebnisse(w.lk1, em).showErgebnisse(w.mode).txt));
		// 2B has no activities yet: empty reports
		assertEquals("", new CalcErgebnisse(w.lk2, em).showErgebnisse(null).txt);
		// The competence report of a course without activities still holds its heading.
		assertEquals("Auswertung über alle Online-Tests für 2B", summary(new CalcErgebnisse(w.lk2, em).showKompetenzen(false, null, true, false).txt));
	}

	/** Names, modes and the points average of each block. */
	static String summary(String html) {
		// Group 1 catches an h2 or h3 heading, and groups 2 and 3 catch a points average with its
		// bracket; for example Punkteschnitt: <b>80%</b> (4/5) becomes 80%|(4/5), and matches are
		// joined with | in document order.
		Matcher m = Pattern.compile("<h[23]>([^<]*)</h[23]>|Punkteschnitt: <b>([^<]*)</b> (\\([^)]*\\))").matcher(html);
		StringBuilder sb = new StringBuilder();
		while (m.find()) sb.append(sb.length() > 0 ? "|" : "").append(m.group(1) != null ? m.group(1) : m.group(2) + "|" + m.group(3));
		return sb.toString();
	}

	/** A test of the mode in the folder of 1A with two questions of 2 and 3 points. */
	static Activity test(Workspace w, String name, BeurteilungsartGlobal mode) {
		Activity a = w.activity(name, "Test", w.folder);
		a.getTest().setMode(mode);
		TestGruppe g = a.getTest().getTestGruppe().get(0);
		// p = 2 pairs q1 with 2 points and p = 3 pairs q2 with 3 points, 5 in all.
		for (int p = 2; p <= 3; p++) {
			TestFrage f = new TestFrage(p == 2 ? w.q1 : w.q2, g);
			f.setPoints(p);
			g.getTestFragen().add(f);
		}
		w.em.getTransaction().begin();
		// merge stores the new TestFrage rows; the unmerged instance a is what is returned.
		w.em.merge(a);
		w.em.getTransaction().commit();
		return a;
	}

	static User student(Workspace w, String name) {
		User u = w.user(name.toLowerCase(), name, true);
		SchuelerKlasse sk = new SchuelerKlasse();
		sk.setUser(u);
		sk.setKlasse(w.lk1.getKlasse());
		return w.persist(sk).getUser();
	}

	/** An attempt with these points on the two questions; each question has an older answer of 0 points. */
	static void attempt(Workspace w, User u, Activity a, double p1, double p2) {
		TestVersuch v = new TestVersuch();
		v.setTest(a.getTest());
		v.setUser(u);
		w.em.getTransaction().begin();
		w.em.persist(v);
		double[] p = { p1, p2 };
		int i = 0;
		// Looks the group up again so its questions come with their stored ids; p[i] follows the
		// list order of the questions.
		for (TestFrage f : w.em.find(TestGruppe.class, a.getTest().getTestGruppe().get(0).getId()).getTestFragen()) {
			TestDetail d = new TestDetail();
			d.setFrage(f);
			d.setTestVersuch(v);
			d.setUser(u);
			w.em.persist(d);
			for (int k = 0; k < 2; k++) {
				TestAntwort t = new TestAntwort();
				t.setTestDetail(d);
				// k = 0 gives 0 points stamped a minute earlier, and k = 1 the given points now,
				// so the newer answer carries the score.
				t.setPoints(k * p[i]);
				t.setTimestamp(new Date(System.currentTimeMillis() - 60000 * (1 - k)));
				w.em.persist(t);
			}
			i++;
		}
		w.em.getTransaction().commit();
	}
}
