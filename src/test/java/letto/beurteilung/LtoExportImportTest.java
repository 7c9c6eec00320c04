/*
 * Checks that a class's activities exported as LTO XML can be imported into a class of a later
 * school year. It also checks that bad uploads are refused with their messages and that the export
 * flags decide what the XML holds. The first test persists its data in one transaction and exports
 * through a captured FacesContext. It then feeds the same bytes back as an upload, toggles the
 * import tree, and inspects the database after clearing the entity manager. Static helpers build
 * the entities, wrap bytes as an upload event and capture a download. Only the first test uses the
 * database named by DB, which is dropped once after all tests.
 */
package letto.beurteilung;

import static org.junit.jupiter.api.Assertions.*;

import daten.database.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.faces.component.UIOutput;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;
import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import jsf.beurteilung.jsfApi.BeurteilungsHandler;

import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.xml.XMLconfig;
import letto.xml.XMLfileLTO;

import melnoRa.dialoge.ConfigBean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.file.UploadedFile;

import testsupport.Beans;
import testsupport.Db;

class LtoExportImportTest {

	static final String DB = "t5_lto";

	@AfterAll
	static void dropDb() throws Exception {
		// Runs once after every test in the class, so the schema that the first test fills is
		// removed only at the end.
		Db.drop(DB);
	}

	@org.junit.jupiter.api.Test
	void exportedClassImportsIntoAnotherSchoolYear(@TempDir Path dir) throws Exception {
		EntityManager em = Beans.em(DB);
		UserTransaction utx = Beans.utx(em);
		// ConfigApplication needs the EntityManager and transaction injected before init runs.
		Beans.inject(new ConfigApplication(), em, utx).init();
		// Activities, the Test with its group and question link, the InetLink and the
		// KlassenBeurteilung are never passed to persist here. They are only attached to persisted
		// objects before the commit below.
		utx.begin();
		Gegenstand g = persist(em, new Gegenstand());
		g.setKuerzel("M");
		// Both classes share one subject, and their school years start two years apart. The import
		// is expected to move the test date by that gap, from 2023-03-15 to 2025-03-15.
		LehrerKlasse lk1 = lk(em, "2022/23", "2022-09-01", "2023-08-31", g), lk2 = lk(em, "2024/25", "2024-09-01", "2025-08-31", g);
		BeurteilungsartGlobal testMode = mode(em, "Test"), mitarbeit = mode(em, "Mitarbeit");
		Kompetenz komp = persist(em, new Kompetenz("Rechnen", null, null));
		Question q = persist(em, new Question());
		q.setName("Ohm");
		Dokument doc = persist(em, new Dokument());
		doc.setMd5("md5-skript");
		Activity folder = act(lk1, null, "Kapitel 1", type(em, "Folder"));
		// With a parent given, act ignores the class, so Test 1 sits inside Kapitel 1 and not at
		// the top of lk1.
		Activity ta = act(null, folder, "Test 1", type(em, "Test"));
		Test t = new Test();
		t.setActivity(ta);
		ta.setTest(t);
		t.setMode(testMode);
		// A date, a start time and the start flag are set so the import can be shown to shift the
		// date and clear the other two.
		t.setTestDatum(Timestamp.valueOf("2023-03-15 10:00:00"));
		t.setTestStart(Timestamp.valueOf("2023-03-15 08:00:00"));
		t.setStart(true);
		t.setBeschreibung("Ohmsches Gesetz");
		TestGruppe tg = new TestGruppe();
		tg.setTest(t);
		tg.setGruppenName("A");
		t.getTestGruppe().add(tg);
		TestFrage tf = new TestFrage(q, tg);
		tf.setPoints(2);
		tg.getTestFragen().add(tf);
		// act returns the new activity, so the document can be set in the same statement.
		act(lk1, null, "Skript", type(em, "Dokument")).setDokument(doc);
		InetLink link = new InetLink();
		// The query string holds '&', which XML must escape; this link is deselected during the
		// import below.
		link.setLink("http://example.org/a?b=1&c=2");
		act(lk1, null, "Link", type(em, "InetLink")).setInetLink(link);
		Test t3 = new Test();
		// Test 2 reuses Test 1's activity type instead of creating another.
		t3.setActivity(act(lk1, null, "Test 2", ta.getActivityType()));
		t3.getActivity().setTest(t3);
		// Only this HUE mode is made visible; the Test mode stays at its default. That difference
		// decides which imported activities stay visible.
		t3.setMode(mode(em, "HUE"));
		t3.getMode().setVisible(true);
		// The class assessment points at an existing competence and mode; the import must copy the
		// row but keep both references.
		KlassenBeurteilung kb = new KlassenBeurteilung();
		kb.setLehrerKlasse(lk1);
		kb.setSelKompetenz(komp);
		kb.setBeurteilungsartGlobal(mitarbeit);
		lk1.getKlassenBeurteilungen().add(kb);
		utx.commit();

		// export: <klasse>.lto in the base folder and the same XML as download
		System.setProperty("LETTO_BASE_DIR", dir.toString());
		ExportTestsKlassenbeurteilung exp = Beans.inject(new ExportTestsKlassenbeurteilung(), em, utx);
		// The class name "3A" given here becomes the file name 3A.lto checked below.
		exp.setExportInfo(lk1.getId(), "3A");
		exp.setExportAll(true);
		// A one-element array lets the response stub hand the Content-Disposition value back out
		// of the lambda.
		String[] header = new String[1];
		byte[] download = download(exp::exportXML, header);
		assertEquals("attachment; filename=\"lehrerklasse.lto\"", header[0]);
		// The file on disk and the download must be byte-for-byte the same XML.
		assertArrayEquals(Files.readAllBytes(dir.resolve("3A.lto")), download);

		// import into lk2: the link is deselected, a selected child selects its folder again
		BeurteilungsHandler handler = new BeurteilungsHandler();
		// The last argument is false here; the refusal test passes true and gets the Summenansicht
		// message.
		handler.setLehrerKlasse(lk2.getId(), new Date(), false);
		Login login = new Login();
		// The ConfigBean gets the same Login instance as the importer.
		ImportActivities imp = Beans.inject(new ImportActivities(), em, utx, handler, login, Beans.inject(new ConfigBean(), login));
		imp.importXML(upload(download));
		List<TreeNode> top = imp.getRoot().getChildren();
		// The tree's top level keeps lk1's activity order, so index 0 is Kapitel 1 and index 2 is
		// the link.
		assertEquals(List.of("Kapitel 1", "Skript", "Link", "Test 2"), names(top));
		ImportActivities.SelectActivity linkSel = sel(top.get(2)), folderSel = sel(top.get(0)), testSel = sel(top.get(0).getChildren().get(0));
		linkSel.setSel(false);
		// changeSel is called after each setSel so the importer can update related nodes.
		// Deselecting the folder also deselects its child, as the next assertion shows.
		imp.changeSel(linkSel);
		folderSel.setSel(false);
		imp.changeSel(folderSel);
		assertFalse(testSel.isSel());
		testSel.setSel(true);
		// Selecting a child while its folder is deselected marks the folder selected again.
		imp.changeSel(testSel);
		assertTrue(folderSel.isSel());
		List<String> updated = new ArrayList<>();
		// The current PrimeFaces instance is swapped for one whose Ajax only records the ids it is
		// asked to update. The finally block restores the original so later code sees the real
		// one.
		PrimeFaces pf = PrimeFaces.current();
		PrimeFaces.setCurrent(new PrimeFaces() {
			@Override
			public Ajax ajax() {
				return new Ajax() {
					@Override
					public void update(Collection<String> ids) {
						updated.addAll(ids);
					}
				};
			}
		});
		try {
			imp.doImport();
		} finally {
			PrimeFaces.setCurrent(pf);
		}
		assertEquals(List.of("form_beurteilungen"), updated);

		// Clearing the persistence context makes find read the imported rows from the database and
		// not from cached objects.
		em.clear();
		LehrerKlasse res = LehrerKlasse.find(lk2.getId(), em);
		List<Activity> acts = res.getActivities();
		// The link is missing because it was deselected; the other three keep their order.
		assertEquals(List.of("Kapitel 1", "Skript", "Test 2"), acts.stream().map(Activity::getName).toList());
		// The imported folder is a new row, not the exported one.
		assertNotEquals(folder.getId(), acts.get(0).getId());
		assertEquals("Folder", acts.get(0).getActivityType().getDescription());
		Activity ta2 = acts.get(0).getActivities().get(0);
		assertEquals("Test 1", ta2.getName());
		// The path joins the folder name and the activity name with '/'.
		assertEquals("Kapitel 1/Test 1", ta2.getPath());
		assertEquals(lk2.getId(), ta2.getIdLk());
		// Test 1's mode was never made visible, so the imported activity is hidden although act
		// created it visible.
		assertFalse(ta2.isVisible()); // mode not visible: hidden on import
		assertTrue(acts.get(1).isVisible());
		assertTrue(acts.get(2).isVisible()); // mode visible: stays visible
		Test t2 = ta2.getTest();
		assertNotEquals(t.getId(), t2.getId());
		// 2023-03-15 plus the two-year gap between the school years gives 2025-03-15, at the same
		// time of day. The start time and start flag are cleared.
		assertEquals(Timestamp.valueOf("2025-03-15 10:00:00").getTime(), t2.getTestDatum().getTime());
		assertNull(t2.getTestStart());
		assertFalse(t2.isStart());
		// Modes, questions, documents and competences are referenced by the same ids, not copied.
		assertEquals(testMode.getId(), t2.getMode().getId());
		assertEquals("Ohmsches Gesetz", t2.getBeschreibung());
		TestFrage tf2 = t2.getTestGruppe().get(0).getTestFragen().get(0);
		assertEquals(q.getId(), tf2.getQuestion().getId());
		assertEquals(2, tf2.getPoints());
		assertEquals(doc.getId(), acts.get(1).getDokument().getId());
		KlassenBeurteilung kb2 = res.getKlassenBeurteilungen().get(0);
		assertNotEquals(kb.getId(), kb2.getId());
		assertEquals(komp.getId(), kb2.getSelKompetenz().getId());
		assertEquals(mitarbeit.getId(), kb2.getBeurteilungsartGlobal().getId());
		// The source class still has its four top-level activities after the import.
		assertEquals(4, LehrerKlasse.find(lk1.getId(), em).getActivities().size());
		em.close();
	}

	@org.junit.jupiter.api.Test
	void refusedImportsGiveTheirMessages() throws Exception {
		// Collects the messages logged under letto.components.Msg in order, so log.get(n) is the
		// n-th refusal. The handler is removed in finally.
		List<String> log = new ArrayList<>();
		Handler h = new Handler() {
			public void publish(LogRecord r) { log.add(r.getMessage()); }
			public void flush() { }
			public void close() { }
		};
		Logger logger = Logger.getLogger("letto.components.Msg");
		logger.addHandler(h);
		try {
			BeurteilungsHandler handler = new BeurteilungsHandler();
			Login login = new Login();
			// No EntityManager or transaction is injected; each upload below ends in a refusal.
			ImportActivities imp = Beans.inject(new ImportActivities(), handler, login, Beans.inject(new ConfigBean(), login));
			// An unclosed element makes the data invalid, which gives the first message.
			imp.importXML(upload("<letto mode=\"lettoV1\"><LehrerKlasse>".getBytes()));
			assertEquals("Die Daten aus dem Importfile sind ungültig! Der Importvorgang wurde abgebrochen.", log.get(0));
			Vector<String> xml = new Vector<>();
			ActivityType at = new ActivityType();
			at.setDescription("Folder");
			// Well-formed LTO XML whose top element comes from an Activity and not a LehrerKlasse
			// is refused with a message of its own. No import object remains afterwards.
			new XMLfileLTO().toXML(act(null, null, "Ordner", at), xml, 0, new XMLconfig());
			imp.importXML(upload(String.join("", xml).getBytes(StandardCharsets.UTF_8)));
			assertEquals("Die Daten aus dem Importfile sind eine gültige LTO-Datei, enthalten aber Daten aus einem Activity-Objekt. Der Importvorgang wurde abgebrochen.", log.get(1));
			assertNull(imp.getImp());
			// With the last argument true, even an empty upload is refused with the Summenansicht
			// message and not the invalid-data one.
			handler.setLehrerKlasse(1, new Date(), true);
			imp.importXML(upload(new byte[0]));
			assertEquals("Daten können nicht in der Summenansicht importiert werden! ", log.get(2));
		} finally {
			logger.removeHandler(h);
		}
	}

	@org.junit.jupiter.api.Test
	void flagsDecideWhatTheExportHolds() {
		// Nothing here is persisted; the export runs only on objects in memory.
		LehrerKlasse lk = new LehrerKlasse();
		ActivityType folder = new ActivityType(), docType = new ActivityType();
		folder.setDescription("Folder");
		docType.setDescription("Dokument");
		Activity f = act(lk, null, "Ordner", folder);
		Question q = new Question();
		q.setName("Frage");
		q.getQuestionText().setText("Wie groß ist R?");
		f.setQuestion(q);
		act(lk, null, "Blatt", docType);
		KlassenBeurteilung kb = new KlassenBeurteilung();
		kb.setBeurteilungsartGlobal(new BeurteilungsartGlobal());
		lk.getKlassenBeurteilungen().add(kb);
		// With ExportTests and ExportAll both 0, only the empty LehrerKlasse element remains once
		// whitespace is removed.
		assertEquals("<LehrerKlasse></LehrerKlasse>", export(lk, 0, 0, 0, 1).replaceAll("\\s", ""));
		// ExportTests alone keeps the folder but leaves out the document activity and the class
		// assessments. With NoQuestions set, the question appears with its name but without its
		// text.
		String tests = export(lk, 1, 0, 0, 1);
		assertTrue(tests.contains("Ordner") && !tests.contains("Blatt") && !tests.contains("KlassenBeurteilung"), tests);
		assertTrue(tests.contains("<name><text>Frage</text></name>") && !tests.contains("Wie groß"), tests);
		// ExportAll with ExportKlassenbeurteilungen and NoQuestions 0 writes everything, including
		// the question text.
		String all = export(lk, 0, 1, 1, 0);
		assertTrue(all.contains("Blatt") && all.contains("KlassenBeurteilung") && all.contains("Wie groß"), all);
	}

	/**
	 * Sets the four export flags as 0/1 values, lets the class write its XML fragments into a
	 * vector at indent 0, and joins them.
	 */
	static String export(LehrerKlasse lk, int tests, int all, int kbs, int noQuestions) {
		XMLconfig conf = new XMLconfig();
		conf.set("ExportTests", tests);
		conf.set("ExportAll", all);
		conf.set("ExportKlassenbeurteilungen", kbs);
		conf.set("NoQuestions", noQuestions);
		Vector<String> xml = new Vector<>();
		lk.toXML(xml, 0, conf);
		return String.join("", xml);
	}

	/**
	 * Returns its argument so an entity can be created and persisted in one expression; an active
	 * transaction is needed.
	 */
	static <T> T persist(EntityManager em, T o) {
		em.persist(o);
		return o;
	}

	/**
	 * Persists a new school year, a class in that year and a LehrerKlasse for the given subject.
	 * The dates are parsed as yyyy-mm-dd.
	 */
	static LehrerKlasse lk(EntityManager em, String sjName, String von, String bis, Gegenstand g) {
		Schuljahr sj = persist(em, new Schuljahr());
		sj.setName(sjName);
		sj.setVon(java.sql.Date.valueOf(von));
		sj.setBis(java.sql.Date.valueOf(bis));
		Klasse k = persist(em, new Klasse());
		k.setSchuljahr(sj);
		LehrerKlasse lk = persist(em, new LehrerKlasse());
		lk.setKlasse(k);
		lk.setGegenstand(g);
		return lk;
	}

	static BeurteilungsartGlobal mode(EntityManager em, String name) {
		BeurteilungsartGlobal b = persist(em, new BeurteilungsartGlobal());
		b.setName(name);
		return b;
	}

	static ActivityType type(EntityManager em, String description) {
		ActivityType t = persist(em, new ActivityType());
		t.setDescription(description);
		return t;
	}

	/**
	 * Creates a visible activity and links it both ways. A parent takes precedence over the class,
	 * and with both null the activity stays unattached, as in the refusal test.
	 */
	static Activity act(LehrerKlasse lk, Activity parent, String name, ActivityType type) {
		Activity a = new Activity(name);
		a.setActivityType(type);
		a.setVisible(true);
		if (parent != null) {
			a.setParentFolder(parent);
			parent.getActivities().add(a);
		} else if (lk != null) {
			a.setLehrerKlasse(lk);
			lk.getActivities().add(a);
		}
		return a;
	}

	/**
	 * Every tree node built by the importer is expected to carry a SelectActivity; other data
	 * would fail the cast.
	 */
	static ImportActivities.SelectActivity sel(TreeNode n) {
		return (ImportActivities.SelectActivity) n.getData();
	}

	static List<String> names(List<TreeNode> nodes) {
		return nodes.stream().map(n -> sel(n).getA().getName()).toList();
	}

	/**
	 * Wraps bytes as an uploaded file named lehrerklasse.lto; the stream, content and size all
	 * come from the same array, and write does nothing.
	 */
	static FileUploadEvent upload(byte[] data) {
		return new FileUploadEvent(new UIOutput(), new UploadedFile() {
			public String getFileName() { return "lehrerklasse.lto"; }
			public InputStream getInputStream() { return new ByteArrayInputStream(data); }
			public byte[] getContent() { return data; }
			public String getContentType() { return "application/xml"; }
			public long getSize() { return data.length; }
			public void write(String filePath) { }
		});
	}

	// runs r with a FacesContext whose response is captured; header[0] gets the Content-Disposition
	static byte[] download(Runnable r, String[] header) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The wrapped context is null, so only the methods overridden here may be called. The
		// header setter keeps just the last value it receives.
		ExternalContext ec = new ExternalContextWrapper((ExternalContext) null) {
			public void responseReset() { }
			public void setResponseContentType(String type) { }
			public void setResponseContentLength(int length) { }
			public void setResponseHeader(String name, String value) { header[0] = value; }
			public OutputStream getResponseOutputStream() { return out; }
		};
		FacesContext fc = new FacesContextWrapper((FacesContext) null) {
			{ setCurrentInstance(this); }
			public ExternalContext getExternalContext() { return ec; }
			public void responseComplete() { }
			public void release() { setCurrentInstance(null); }
		};
		try {
			r.run();
		} finally {
			fc.release();
		}
		// The bytes are read only after r has finished writing the response.
		return out.toByteArray();
	}
}
