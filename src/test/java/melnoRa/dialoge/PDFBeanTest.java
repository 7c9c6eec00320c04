/*
 * Prints a question, a test and a category through the print bean and inspects the download it
 * sends. Anfrage wraps the FacesContext and sets itself as the current instance. It captures the
 * response body, the content type, the header value and the message summaries. PDF bodies are
 * turned back into text with the external pdftotext program, which must be on the path for those
 * tests. The bean receives anonymous subclasses that fix the user, the print object and the config
 * values. The tests cover dataset ranges, file names, the TeX output of each print kind, a failing
 * LaTeX run and the parsing of dataset number lists.
 */
package melnoRa.dialoge;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.tools.enums.QuestionType;

import daten.database.Activity;
import daten.database.Category;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.Schuljahr;
import daten.database.Test;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.User;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContextWrapper;

import letto.login.Login;

import melnoRa.LettoWeb;

import org.junit.jupiter.api.AfterEach;

import testsupport.Beans;
import testsupport.Fragen;

/** Printing through the print dialog's bean: PDF (read back with pdftotext) and TeX downloads. */
class PDFBeanTest {

	/** The request: the download the bean sends and the messages it gives. */
	static class Anfrage extends FacesContextWrapper {
		/**
		 * responseReset empties this buffer, so when one Anfrage serves several prints, the body
		 * holds only the latest output.
		 */
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final List<String> messages = new ArrayList<>();
		String typ, datei;
		final ExternalContext ec = new ExternalContextWrapper() {
			public void responseReset() { body.reset(); }
			public void setResponseContentType(String t) { typ = t; }
			public void setResponseContentLength(int l) { }
			// Only the last header value is kept; the tests expect it to contain the file name.
			public void setResponseHeader(String n, String v) { datei = v; }
			public OutputStream getResponseOutputStream() { return body; }
		};
		Anfrage() { setCurrentInstance(this); }
		public ExternalContext getExternalContext() { return ec; }
		public void responseComplete() { }
		public void addMessage(String id, FacesMessage m) { messages.add(m.getSummary()); }
		static void ende() { setCurrentInstance(null); }
		String text() { return body.toString(java.nio.charset.StandardCharsets.UTF_8); }

		/** the text of the PDF sent */
		String pdfText() throws Exception {
			// If the bean sent something other than a PDF, for example error text, the assertion
			// fails and shows that body.
			assertEquals("application/pdf", typ, text());
			Path f = Files.createTempFile("druck", ".pdf");
			Files.write(f, body.toByteArray());
			// "-" as the output file makes pdftotext write the text to standard output, which is
			// read below.
			Process p = new ProcessBuilder("pdftotext", "-layout", f.toString(), "-").start();
			String t = new String(p.getInputStream().readAllBytes());
			// The whole output is read before waiting for the process, then the temp file is
			// deleted.
			p.waitFor();
			Files.delete(f);
			// Collapses every whitespace run to one space, so line breaks from -layout don't break
			// the contains checks.
			return t.replaceAll("\\s+", " ");
		}
	}

	@AfterEach
	void ende() {
		Anfrage.ende();
	}

	private static PDFBean pdf(Object druck, Map<String, String> conf) throws Exception {
		User u = new User();
		u.setName("lehrer");
		Login login = new Login() { public User getUser() { return u; } };
		LettoWeb web = new LettoWeb() { public Object getPrintObject() { return druck; } };
		// Missing keys give "" rather than null, so only the keys in the map change the output.
		ConfigBean config = new ConfigBean() { public String get(String key) { return conf.getOrDefault(key, ""); } };
		return Beans.inject(new PDFBean(), login, web, config);
	}

	private static Question frage(String name, String text) {
		Question q = new Question();
		q.setName(name);
		q.setQuestionType(QuestionType.Calculated);
		q.getQuestionText().setText(text);
		q.setMaxima("F: m*10");
		Fragen.ds(q, "m", "2", "3");
		Fragen.teil(q, 1, "", "F*10", "");
		return q;
	}

	@org.junit.jupiter.api.Test
	void frageMitZweiDatensaetzenAlsPdf() throws Exception {
		// {m} is a dataset variable and gets replaced; {g} is not one and stays literal, and &amp;
		// prints as &.
		Question q = frage("Gewicht", "<p>Die Masse {m} kg hebt {g} (50 % &amp; x_1)</p>");
		PDFBean b = pdf(q, Map.of("DocStartQuestion", "\\begin{document}\nEigener Kopf\n\n"));
		// "1-2" prints datasets 1 and 2, with m = 2 and m = 3.
		b.setDatasets("1-2");
		Anfrage a = new Anfrage();
		b.print();
		String t = a.pdfText();
		assertTrue(a.datei.contains("Gewicht.pdf"), a.datei);
		assertTrue(t.contains("Eigener Kopf Angabe Nr. 1 Die Masse 2 kg hebt {g} (50 % & x_1)"), t);
		assertTrue(t.contains("Angabe Nr. 2 Die Masse 3 kg"), t);
	}

	@org.junit.jupiter.api.Test
	void testMitZweiFragen() throws Exception {
		LehrerKlasse lk = new LehrerKlasse();
		lk.setKlasse(new Klasse());
		lk.getKlasse().setName("3A");
		lk.getKlasse().setSchuljahr(new Schuljahr());
		lk.getKlasse().getSchuljahr().setName("2024");
		lk.setGegenstand(new Gegenstand());
		lk.getGegenstand().setKuerzel("PHY");
		Test test = new Test();
		test.setTestNr("1");
		test.setBeschreibung("SA");
		// GregorianCalendar months start at 0, so month 2 is March, which gives "Datum:
		// 05.03.2024".
		test.setTestDatum(new GregorianCalendar(2024, 2, 5).getTime());
		TestGruppe g = new TestGruppe();
		g.setTest(test);
		test.getTestGruppe().add(g);
		for (Question q : List.of(frage("A", "Erste Frage {m}"), frage("B", "Zweite Frage {m}"))) {
			TestFrage tf = new TestFrage(q, g);
			tf.setPoints(2.5);
			g.getTestFragen().add(tf);
		}
		Activity act = new Activity("Schularbeit");
		act.setLehrerKlasse(lk);
		act.setTest(test);
		PDFBean b = pdf(act, Map.of());
		// Dataset "2" selects index 1, where m = 3, so both questions show 3.
		b.setDatasets("2");
		Anfrage a = new Anfrage();
		b.print();
		String t = a.pdfText();
		// The file name joins subject code, school year, class, activity name, test number and
		// description with hyphens.
		assertTrue(a.datei.contains("PHY-2024-3A-Schularbeit-1-SA.pdf"), a.datei);
		for (String s : List.of("Gegenstand: PHY", "Klasse: 3A", "Test: Schularbeit", "Gruppe: A", "Datum: 05.03.2024",
				"Bsp 1", "Erste Frage 3", "Bsp 2", "Zweite Frage 3", "/ 2.5 Punkte"))
			assertTrue(t.contains(s), s + " in " + t);
	}

	@org.junit.jupiter.api.Test
	void kategorieAlsTexJeDruckart() throws Exception {
		Category c = new Category();
		c.setName("Mechanik");
		c.addQuestion(frage("Gewicht", "Masse {m}"));
		Category sub = c.addCategory("Kraft", c, false);
		sub.addQuestion(frage("Zug", "Zug"));
		PDFBean b = pdf(c, Map.of());
		b.setAusgTyp(1);
		assertTrue(b.isRekursivVisible());

		// As asserted below, kind 1 prints the question texts and results (T0 = F*10 = 2*10*10 =
		// 200). Kind 2 adds the Maxima text, and with rekursiv the subcategory as well. Kind 3
		// prints name, type, ID, points and dataset values instead of the question text.
		b.setAusgArt(1);
		b.setRekursiv(false);
		Anfrage a = new Anfrage();
		b.print();
		assertEquals("text/plain", a.typ);
		assertTrue(a.text().contains("\\section*{Mechanik}") && a.text().contains("Masse $2$") && a.text().contains("T0: $200$"), a.text());
		assertFalse(a.text().contains("Kraft"));
		assertFalse(a.text().contains("F: m*10"));

		b.setAusgArt(2);
		b.setRekursiv(true);
		b.print();
		assertTrue(a.text().contains("\\texttt{F: m*10}") && a.text().contains("\\section*{Kraft}"), a.text());

		b.setAusgArt(3);
		b.print();
		assertTrue(a.text().contains("Gewicht (Calculated, ID 0, 1.0 Punkte)") && a.text().contains("m = $2$"), a.text());
		assertFalse(a.text().contains("Masse"));
	}

	@org.junit.jupiter.api.Test
	void fehlerBeimUebersetzenKommtAlsText() throws Exception {
		Category c = new Category();
		c.addQuestion(frage("Gewicht", "Masse"));
		Anfrage a = new Anfrage();
		// An unknown document class makes the TeX run fail, so the bean sends plain text that
		// starts with "Fehler beim Drucken".
		pdf(c, Map.of("DocInit", "\\documentclass{gibtsnicht}\n")).print();
		assertTrue(a.typ.startsWith("text/plain") && a.text().startsWith("Fehler beim Drucken"), a.text());
	}

	@org.junit.jupiter.api.Test
	void datensatzNummern() throws Exception {
		Anfrage a = new Anfrage();
		// Input numbers start at 1 and output numbers at 0. "all" yields 0 to 39, and "1,all"
		// still has 40 entries, so duplicates are not added.
		assertEquals(40, PDFBean.getDatasetNumbers("1,all").size());
		assertEquals(39, PDFBean.getDatasetNumbers("all").lastElement());
		// Commas and semicolons separate the parts, spaces are ignored, and ranges include both
		// ends, so "5-7" becomes 4, 5, 6.
		assertEquals(List.of(0, 2, 4, 5, 6), PDFBean.getDatasetNumbers(" 1, 3;5-7"));
		// A reversed range gives an empty list and adds no message.
		assertEquals(List.of(), PDFBean.getDatasetNumbers("5-3"));
		assertTrue(a.messages.isEmpty());
		// "x" adds a message, and "4" after it is not in the result. "-1" adds the second message.
		assertEquals(List.of(1), PDFBean.getDatasetNumbers("2,x,4"));
		assertEquals(List.of(), PDFBean.getDatasetNumbers("-1"));
		assertEquals(2, a.messages.size());
		assertTrue(a.messages.get(0).startsWith("Fehler bei der Eigabe der Seitenzahlen"));

		// nothing readable: no download, the page shows the message
		PDFBean b = pdf(frage("Gewicht", "Masse"), Map.of());
		// With no readable number, print only adds a third message and sends no response, so typ
		// stays null.
		b.setDatasets("x");
		b.print();
		assertEquals(3, a.messages.size());
		assertNull(a.typ);
	}
}
