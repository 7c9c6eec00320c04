/*
 * Drives Question through dataset rows, Maxima formulas, scoring of sub-questions and plugin
 * lists, using the Fragen helpers to attach dataset variables and sub-questions. global stores a
 * moodle.mac entry in ConfigApplication and sets Maxima up again, so that definition is visible to
 * the formulas. The AfterEach hook resets it to empty, so each test starts without it.
 */
package daten.database;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.math.calculate.CalcError;
import at.letto.testquestion.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.testquestion.dto.renderedQuestion.html.SubQuestionHtmlDTO;
import at.letto.tools.enums.SQMODE;

import daten.moodle.ScoreInfo;
import daten.plugins.PluginAngabe;

import java.util.List;

import letto.config.application.ConfigApplication;

import melnoRa.HelpBean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import testsupport.Fragen;

class QuestionTest {

	private static void global(String text) {
		ConfigApplication app = new ConfigApplication();
		app.put(new GlobalConfig("moodle.mac", text));
		// initMaxima runs after put, so the new text is part of the setup.
		app.initMaxima();
	}

	@AfterEach
	void ohneGlobal() {
		global("");
	}

	@Test
	void formelUeberDatensaetze() {
		// g is defined only in this global text; the second line holds no assignment, and loading
		// still has to succeed.
		global("g: 10\nKommentar ohne Zuweisung");
		Question q = new Question();
		q.setMaxima("F: m*g\nW: F*h;");
		Fragen.ds(q, "m", "2", "3");
		MoodleDatasetDefinition h = Fragen.ds(q, "h", "5");
		SubQuestion f = Fragen.teil(q, 1, "", "F", "");
		SubQuestion w = Fragen.teil(q, 1, "W/2", " ", "");
		// Row 0 has m = 2 and h = 5, so F = 2*10 = 20 and W/2 = 2*10*5/2 = 50.
		q.loadQuestion(0, "", false, null, null);
		assertEquals("20", f.getErg().toString());
		assertEquals("50", w.getErg().toString());
		// Row 1 gives m = 3 and F = 30, but h has a value only for row 0, so W fails.
		q.loadQuestion(1, "", false, null, null);
		assertEquals("30", f.getErg().toString());
		assertInstanceOf(CalcError.class, w.getErg()); // row 1 has no h

		h.setDatasetItem(1, "4");
		q.loadQuestion(1, "", false, null, null); // row 1 is loaded: nothing recomputed
		assertInstanceOf(CalcError.class, w.getErg());
		// -1 marks no row as loaded, so the next load computes again: m: 1 and the new h of 4 give
		// F = 10 and W/2 = 1*10*4/2 = 20.
		q.setDsNr(-1);
		q.loadQuestion(1, "m: 1", false, null, null); // the dataset text overrides row 1
		assertEquals("10", f.getErg().toString());
		assertEquals("20", w.getErg().toString());
	}

	@Test
	void bewertungMitTeilpunkten() {
		Question q = new Question();
		q.setMaxima("U: R*I * 1 V");
		Fragen.ds(q, "R", "100");
		Fragen.ds(q, "I", "0.05");
		// U = 100 * 0.05 = 5 V, with tolerance 0.01.
		SubQuestion u = Fragen.teil(q, 2, "", "U", "0.01");
		SubQuestion hex = Fragen.teil(q, 3, "0x1F", "", "0");
		SubQuestion text = Fragen.teil(q, 1, "Ohm", "", null);
		text.setMode(SQMODE.MULTICHOICE);
		SubQuestion leer = Fragen.teil(q, 4, "1", "", null);
		q.loadQuestion(0, "", false, null, null);

		TestAntwort a = new TestAntwort();
		a.setAntworten(List.of("5040 mV", "30", "Ohm"));
		ScoreInfo s = q.score(a);
		// 5040 mV is 5.04 V, within 1 %, for 2 points; 30 is not 0x1F = 31; Ohm earns the choice
		// point; the fourth part has no answer.
		assertEquals(2 + 0 + 1 + 0, s.punkte);
		// 2 + 3 + 1 + 4 points over all parts.
		assertEquals(10, q.getPunkte());
		assertSame(u, s.subInfo.get(u).sq);
		assertEquals(2, s.subInfo.get(u).punkte);
		assertEquals(0, s.subInfo.get(hex).punkte);
		assertEquals(0, s.subInfo.get(leer).punkte);

		a.setAntworten(List.of("5.06 V", "0b11111", "Volt", "x"));
		// 0b11111 is 31, so only the hex part scores its 3 points.
		assertEquals(3, q.score(a).punkte); // beyond 1 %, right, other text, unreadable
		a.setAntworten(List.of("5"));
		assertEquals(0, q.score(a).punkte); // a number without unit is no voltage
	}

	@Test
	void plugins() {
		Question q = new Question();
		SubQuestion p = Fragen.teil(q, 1, "", "", "");
		p.setMode(SQMODE.PLUGIN);
		p.getAnswers().get(0).setText("U = 5 V");
		Fragen.teil(q, 1, "1", "", "");
		List<PluginAngabe> l = q.getPluginList();
		// Only the part in PLUGIN mode gives an entry, and its first answer text becomes the
		// config.
		assertEquals(1, l.size());
		assertEquals("U = 5 V", l.get(0).getConfig());

		QuestionHtmlDTO html = new QuestionHtmlDTO();
		html.getPlugins().put("T0", l.get(0));
		SubQuestionHtmlDTO sq = new SubQuestionHtmlDTO(html);
		sq.setPluginName("T0");
		sq.setMode(SQMODE.PLUGIN);
		// The plugin is looked up by name in the parent DTO's map, and only while the mode is
		// PLUGIN.
		assertSame(l.get(0), sq.getPlugin());
		sq.setMode(SQMODE.CALCULATED);
		assertNull(sq.getPlugin());

		HelpBean help = new HelpBean();
		help.loadPluginHelp(l.get(0));
		assertTrue(help.getHelp().contains("data-plugin"));
	}
}
