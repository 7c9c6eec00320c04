package main.update;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;

import daten.database.Question;
import daten.database.SubQuestion;
import daten.database.TestAntwort;
import daten.database.TestDetail;
import daten.database.TestFrage;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import testsupport.Beans;
import testsupport.Db;
import testsupport.Fragen;
import testsupport.NoExit;

/** The update programs through their main on the database "letto" they name. */
class UpdateProgramsTest {

	@AfterAll
	static void dropDb() throws Exception {
		Db.drop("letto");
	}

	private static void speichern(Object... objekte) throws Exception {
		EntityManager em = Beans.em("letto");
		em.getTransaction().begin();
		for (Object o : objekte) em.persist(o);
		em.getTransaction().commit();
		em.close();
	}

	private static String abfrage(String sql) throws Exception {
		return Db.query("letto", sql).stream().map(r -> Arrays.asList(r).toString()).collect(Collectors.joining(" "));
	}

	@Test
	void hexUndBinaer() throws Exception {
		for (Db.Main main : new Db.Main[] {() -> UpdateHex.main(null), () -> UpdateHexChangePlugin.main(null)}) {
			Question q = new Question();
			q.setQuestionType(QuestionType.MoodleCloze);
			for (String a : new String[] {"0x1F", "0b101", "0xZZ", "12"})
				Fragen.teil(q, 1, a, "", "0.01").setMode(SQMODE.TEXT);
			speichern(q);
			assertTrue(Db.output(main).contains("Done"));
			assertEquals("[0b101, =bin, 0, 2] [0x1F, =hex, 0, 2] [0xZZ, null, 0.01, 0] [12, null, 0.01, 0]",
					abfrage("select a.answer, a.einheit, a.tolerance, s.mode from answer a join subquestion s on s.ID = a.idAnswer order by a.answer"));
		}
	}

	@Test
	void testAntworten() throws Exception {
		Question q = new Question(); // 5 points, in a test question of 10
		Fragen.teil(q, 2, "1+1", "", "");
		Fragen.teil(q, 3, "3", "", "");
		TestDetail d = detail(q, 10, 0, "2", "4");
		Question q1 = new Question(); // one subquestion: the points of the answer are taken
		Fragen.teil(q1, 1, "7", "", "");
		TestDetail d1 = detail(q1, 4, 3);
		TestDetail ohne = detail(q, 1, 0);
		ohne.getTestAntworten().clear();
		speichern(d.getFrage(), d, d1.getFrage(), d1, ohne.getFrage(), ohne);
		assertTrue(Db.output(() -> UpdateTestAntworten.main(null)).contains("DONE!"));
		assertEquals("[T0, 4.0, 4.0] [T0, 4.0, 3.0] [T1, 6.0, 0.0]", abfrage("select s.name, t.punkteSoll, t.punkteIst "
				+ "from testAnswerSubQuestion t join subquestion s on s.ID = t.SUBQUESTION_ID order by s.name, t.punkteIst desc"));
	}

	private static TestDetail detail(Question q, double points, double antwortPunkte, String... antworten) {
		TestDetail d = new TestDetail();
		d.setFrage(new TestFrage(q, null));
		d.getFrage().setPoints(points);
		TestAntwort a = new TestAntwort();
		a.setTestDetail(d);
		a.setTimestamp(new Date());
		a.setPoints(antwortPunkte);
		a.setAntworten(List.of(antworten));
		d.getTestAntworten().add(a);
		return d;
	}

	@Test
	void einheitenAusAngabe() throws Exception {
		Question p = new Question();
		p.setName("mit");
		SubQuestion sq = Fragen.teil(p, 1, "", "", "");
		sq.setMode(SQMODE.PLUGIN);
		sq.getAnswers().get(0).setText("U = 5 V");
		p.getQuestionText().setText("<p>Gegeben: <span data-plugin=\"T0\">U = 4 V</span></p>");
		Question o = new Question();
		o.setName("ohne");
		Fragen.teil(o, 1, "U = 5 V", "", "");
		o.getQuestionText().setText("<span data-plugin=\"T0\">alt</span>");
		speichern(p, o);
		assertEquals(0, NoExit.run(() -> Db.output(() -> EinheitenAusAngabe.main(null))));
		assertEquals("[mit, <p>Gegeben: <span data-plugin=\"T0\">U = 5 V</span></p>] [ohne, <span data-plugin=\"T0\">alt</span>]",
				abfrage("select name, text from question order by name"));
	}

	@Test
	void pluginAngabe() throws Exception {
		Question q = new Question();
		Fragen.ds(q, "U", "5 kV", "2", "3 m/s * 2 s");
		Fragen.ds(q, "I", "4 mA");
		speichern(q);
		assertEquals(0, NoExit.run(() -> Db.output(() -> UpdatePluginAngabe.main(null))));
		assertEquals("[5000.0] [2] [6.0] [0.004]", abfrage("select DATASETITEMS from MoodleDatasetDefinition_DATASETITEMS order by MoodleDatasetDefinition_ID, DATASETITEMS_ORDER"));
	}
}
