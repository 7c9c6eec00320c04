/*
 * End-to-end tests of the test tree and toolbar on the database "t8_ws", each starting from a new
 * Workspace. They cover folders, documents and links, a test's groups and question points, area
 * percentages, test preparation protocols, and clipboard, drag-and-drop, move and delete. Results
 * are checked through the beans, through SQL on the tables and through the messages collected by
 * MockFaces. The database is dropped and MockFaces removed once, after all tests.
 */
package melnoRa.neu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import at.letto.testquestion.handler.TestConfigHandler;

import daten.database.Activity;
import daten.database.Category;
import daten.database.Question;
import daten.database.TestFrage;
import daten.database.TestGruppe;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.faces.component.UIComponent;
import javax.faces.component.behavior.Behavior;

import letto.config.application.ConfigApplication;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.NodeExpandEvent;
import org.primefaces.event.TreeDragDropEvent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.file.UploadedFile;

import testsupport.Beans;
import testsupport.Db;
import testsupport.Fragen;
import testsupport.MockFaces;

class WorkspaceTest {

	@AfterAll
	static void drop() throws Exception {
		Db.drop("t8_ws");
		MockFaces.uninstall();
	}

	/**
	 * Lists a node's children as "name:type" joined by commas, e.g. "1A:default,2B:default".
	 */
	static String names(TreeNode n) {
		return n.getChildren().stream().map(c -> ((TestTreeNode) c).getName() + ":" + c.getType()).collect(Collectors.joining(","));
	}

	static List<Object[]> rows(String sql, Object... p) throws Exception {
		return Db.query("t8_ws", sql, p);
	}

	@Test
	void treeOfTwoClassesWithFolderDocumentAndLink() throws Exception {
		Workspace w = new Workspace("t8_ws");
		w.activity("Schularbeit", "Test", w.folder);
		TestTree tt = w.tt;
		TestTreeNode klasse = w.select("1A/M");
		TestTreeNode root = tt.getOnlineTests();
		assertEquals("2025-26:default", names(root));
		assertEquals("1A:default,2B:default", names(root.getChildren().get(0)));
		assertEquals("folderLK", klasse.getType());
		assertEquals("Tests:folder", names(klasse));
		TestTreeNode folder = (TestTreeNode) klasse.getChildren().get(0);
		// The folder's children are checked after the expand event, which is what a click on the
		// expander fires.
		tt.onNodeExpand(new NodeExpandEvent(mock(UIComponent.class), mock(Behavior.class), folder));
		assertEquals("Schularbeit:test", names(folder));

		// The new folder becomes the selection, and activities_ORDER puts it after "Tests" in the
		// class.
		tt.createFolder("Unterlagen");
		assertEquals("Unterlagen", tt.getSelectedTestNode().getName());
		assertEquals(List.of("Tests", "Unterlagen"), rows("select a.name from activity a join activitytype t on t.id = a.idActivityType where t.description = 'Folder' and a.idLehrerKlasse = ? order by a.activities_ORDER", w.lk1.getId()).stream().map(r -> r[0]).collect(Collectors.toList()));

		// The document goes into the selected folder "Unterlagen" and then becomes the selection
		// itself.
		tt.importDocument(new FileUploadEvent(mock(UIComponent.class), file("blatt.pdf", "Inhalt 1")));
		TestTreeNode doc = tt.getSelectedTestNode();
		assertEquals("document", doc.getType());
		Object md5 = rows("select d.md5 from activity a join dokumente d on d.id = a.idDokument where a.name = 'blatt.pdf'").get(0)[0];
		// The replacement keeps a single document activity in "Unterlagen" but with a new checksum
		// and file name.
		tt.replaceDocument(new FileUploadEvent(mock(UIComponent.class), file("blatt2.pdf", "Inhalt 2")));
		List<Object[]> d = rows("select d.md5, d.filename, p.name from activity a join dokumente d on d.id = a.idDokument join activity p on p.id = a.idParentActivity");
		assertEquals(1, d.size());
		assertNotEquals(md5, d.get(0)[0]);
		assertEquals("blatt2.pdf", d.get(0)[1]);
		assertEquals("Unterlagen", d.get(0)[2]);

		// The selection is still the document, so creating a link is refused with a message.
		tt.createLink("Wiki", "wiki.example/Bruch");
		assertEquals(List.of("Der aktuell ausgewählte Eintrag ist kein Ordner!"), MockFaces.messages());
		w.select("1A/M/Unterlagen");
		tt.createLink("Wiki", "wiki.example/Bruch");
		assertEquals("link", tt.getSelectedTestNode().getType());
		assertEquals("http://wiki.example/Bruch", rows("select l.link from activity a join inetLink l on l.id = a.idLink where a.name = 'Wiki'").get(0)[0]);
		TestTreeNode unterlagen = w.select("1A/M/Unterlagen");
		// "Unterlagen" still holds the document and the link, so deleting it is refused.
		tt.deleteFolder(unterlagen);
		assertTrue(MockFaces.messages().contains("Ordner ist nicht leer und kann daher nicht gelöscht werden!"));
		// After a delete the selection moves to the remaining sibling, and once the folder is
		// empty, to the folder itself.
		tt.deleteActivity(w.select("1A/M/Unterlagen/blatt2.pdf"));
		assertEquals("Wiki", tt.getSelectedTestNode().getName());
		tt.deleteActivity(tt.getSelectedTestNode());
		assertEquals("Unterlagen", tt.getSelectedTestNode().getName());
		// The now-empty folder is deleted, leaving "Tests" and "Schularbeit", the two activities
		// counted below.
		w.tb.delete();
		assertEquals("Tests:folder", names(tt.findNode("2025-26/1A/M", false)));
		assertEquals(2L, rows("select count(*) from activity").get(0)[0]);
	}

	@Test
	void testWithTwoGroupsGroupedQuestionsPointsAndPreparation() throws Exception {
		Workspace w = new Workspace("t8_ws");
		TestTree tt = w.tt;
		Activity sa = w.activity("Schularbeit", "Test", w.folder);
		// q1's sub-question gives 2*3 = 6. q3 divides by zero, which shows up as an error in the
		// preparation protocol at the end.
		Fragen.teil(w.q1, 1, "", "2*3", "");
		w.q3.setMaxima("n: 1/0");
		Fragen.teil(w.q3, 1, "", "n", "");
		w.persist(w.cat);
		TestConfigHandler h = Beans.inject(new TestConfigHandler(), w.em, w.utx, w.login, w.tree, w.m, Beans.inject(new ConfigApplication(), w.em));
		h.setActivity(sa);
		sa.getTest().setMode(w.mode);
		h.onChangeTestmode();
		TestGruppe first = h.getActivity().getTest().getTestGruppe().get(0);
		// Nothing is selected in the library, so inserting adds no question.
		h.insTestQuestion(first);
		assertTrue(first.getTestFragen().isEmpty(), "no question chosen in the library");
		// Setting the group count to "2" and saving leaves two groups, "Gruppe 1" and "Gruppe 2".
		h.setGruppenzahl("2");
		h.onChangeTestGruppe();
		h.saveNewTest();
		assertEquals(List.of("Gruppe 1", "Gruppe 2"), col("select g.gruppenName from testGruppe g where g.test_ID = ? order by g.testGruppe_ORDER", sa.getTest().getId()));

		// library questions into the first group: the category is clicked after the test group
		w.select("1A/M/Tests/Schularbeit/Gruppe 1");
		TestGruppe g1 = tt.getTestGruppe();
		// The first child of the library root's first child is the category "Algebra".
		w.tree.setSelNode((CategoryTreeNode) w.tree.getRoot().getChildren().get(0).getChildren().get(0));
		w.tree.setSelectedQuestions(new Question[] { w.q1, w.q2, w.q3 });
		w.em.clear(); // a new request
		tt.insTestQuestion(g1);
		List<TestFrage> tf = new ArrayList<>(tt.getTestGruppe().getTestFragen());
		assertEquals(3, tf.size());

		selectQuestions(w, tf.get(0));
		// The first question gets 2 points; then it and the second are grouped.
		tt.setTestQuestionPoints("2");
		tt.changeTestPoint();
		selectQuestions(w, tf.get(0), tf.get(1));
		tt.groupTestQuestionStart();
		tt.groupTestQuestion();
		selectQuestions(w, tf.get(1));
		// Setting the second question to 3 also gives its group partner 3, and the third keeps 0.
		// The sum is 3, not 3 + 3 = 6, so the group counts once.
		tt.setTestQuestionPoints("3");
		tt.changeTestPoint();
		assertEquals(List.of(3.0, 3.0, 0.0), col("select points from testFrage where idTestGruppe = ? order by testFragen_ORDER", g1.getId()));
		assertEquals(1L, rows("select count(distinct GRUPPEVONFRAGEN_ID) from testFrage where GRUPPEVONFRAGEN_ID is not null").get(0)[0]);
		assertEquals(3.0, tt.getTestPunktSumme());

		// the toolbar moves a test question, but not across a grouping
		selectQuestions(w, tf.get(2));
		// Bruch sits just below the grouped pair, so moving it up is refused.
		w.tb.move(-1);
		assertTrue(MockFaces.messages().contains("Testfragen können nicht über Gruppierungen von Fragen hinweg verschoben werden!"));
		selectQuestions(w, tf.get(0), tf.get(1));
		tt.removeGroupTestQuestion();
		selectQuestions(w, tf.get(2));
		// Once the group is removed, the same move puts Bruch before Ungleichung.
		w.tb.move(-1);
		assertEquals(List.of("Gleichung", "Bruch", "Ungleichung"), col("select q.name from testFrage f join question q on q.id = f.idQuestion where f.idTestGruppe = ? order by f.testFragen_ORDER", g1.getId()));
		assertEquals(0L, rows("select count(*) from testFrage where GRUPPEVONFRAGEN_ID is not null").get(0)[0]);

		// preparation of the test writes the protocol that the test node shows
		w.select("1A/M/Tests/Schularbeit");
		// The file from an earlier run is deleted, so the test starts out unprepared.
		Files.deleteIfExists(Paths.get(ConfigApplication.services.testsServiceDatabase.getTestPrepareFile(sa.getId())));
		assertFalse(tt.isTestPrepared());
		tt.prepareTest();
		assertTrue(tt.isTestPrepared());
		tt.showProtokollTestPrepare();
		// One protocol line per question in test order: a result, an error, or just the name for
		// Ungleichung, which has no sub-question.
		assertEquals("Gleichung T0: 6\nBruch Fehler in T0: Fehler bei Zeichen 5 in  1/0: Ergebnis ist keine endliche Zahl\nUngleichung\n", tt.getProtokollTestPrepare());
	}

	@Test
	void areaPercentageSavedBringsTheLastAreaToHundred() throws Exception {
		Workspace w = new Workspace("t8_ws");
		TestGruppe g = w.activity("Schularbeit", "Test", w.folder).getTest().getTestGruppe().get(0);
		// Two areas at 50 % each below the first group; only "Bereich B" gets a question, q2.
		for (String n : new String[] { "Bereich A", "Bereich B" }) {
			TestGruppe b = new TestGruppe();
			b.setGruppenName(n);
			b.setParent(g);
			b.setProzentBereich(50);
			g.getBereiche().add(b);
		}
		g.getBereiche().get(1).getTestFragen().add(new TestFrage(w.q2, g.getBereiche().get(1)));
		w.persist(g);
		TestTreeNode a = w.tt.findNode("2025-26/1A/M/Tests/Schularbeit/Bereich A", false);
		w.em.clear(); // the tree was shown in an earlier request than the click on the area
		w.tt.setSelectedTestNode(a);
		w.tt.onTestCategorySelect();
		w.em.clear(); // the page's input and 'Speichern' come in a new request
		w.tt.getTestGruppe().setProzentBereich(30);
		w.tt.saveBereichProzent();
		// Saving 30 for the first area sets the last one to 70, so the areas add up to 100.
		assertEquals(List.of(30.0, 70.0), col("select prozentBereich from testGruppe where parent_ID = ? order by bereiche_ORDER", g.getId()));

		w.select("1A/M/Tests/Schularbeit"); // the preparation takes the areas' questions
		w.tt.prepareTest();
		w.tt.showProtokollTestPrepare();
		// Only q2 is in an area, so the protocol holds its name alone.
		assertEquals(w.q2.getName() + "\n", w.tt.getProtokollTestPrepare());
	}

	@Test
	void clipboardDragAndDropToolbarMoveAndDelete() throws Exception {
		Workspace w = new Workspace("t8_ws");
		TestTree tt = w.tt;
		Toolbar tb = w.tb;
		Activity t1 = w.activity("T1", "Test", w.folder), t2 = w.activity("T2", "Test", w.folder);
		String sql = "select q.name from testFrage f join question q on q.id = f.idQuestion join testGruppe g on g.id = f.idTestGruppe where g.test_ID = ?";

		// a library question copied into T1; the print object follows the selection
		w.select("1A/M/Tests/T1");
		// The print object follows the latest selection: first the test, then the library
		// category.
		assertEquals(t1, w.web.getPrintObject());
		w.tree.setSelNode((CategoryTreeNode) w.tree.getRoot().getChildren().get(0).getChildren().get(0));
		assertEquals("Algebra", ((Category) w.web.getPrintObject()).getName());
		w.tree.setSelectedQuestions(new Question[] { w.q1 });
		tb.copy();
		w.select("1A/M/Tests/T1");
		tb.paste();
		assertEquals(List.of("Gleichung"), col(sql, t1.getTest().getId()));

		// a test question cut from T1 and pasted into T2 moves there
		selectQuestions(w, tt.getTestGruppe().getTestFragen().get(0));
		// Cut and paste moves the question: T1 loses it and T2 gains it.
		tb.cut();
		w.select("1A/M/Tests/T2");
		tb.paste();
		assertEquals(List.of(), col(sql, t1.getTest().getId()));
		assertEquals(List.of("Gleichung"), col(sql, t2.getTest().getId()));

		// test questions pasted on a folder are refused
		selectQuestions(w, tt.getTestGruppe().getTestFragen().get(0));
		tb.copy();
		w.select("1A/M/Tests");
		tb.paste();
		assertTrue(MockFaces.messages().contains("Sie können hier keine Fragen über die Zwischenablage einfügen!"));

		// a test is copied to the other class, but not moved there
		w.select("1A/M/Tests/T2");
		tb.copy();
		w.select("2B/M");
		tb.paste();
		// Same query, but it finds the questions through the tests of class 2B's activities.
		assertEquals(List.of("Gleichung"), col(sql.replace("where g.test_ID = ?", "join activity a on a.idTest = g.test_ID where a.idLehrerKlasse = ?"), w.lk2.getId()));
		w.select("1A/M/Tests/T2");
		tb.cut();
		w.select("2B/M");
		tb.paste();
		// Moving to another class is refused, so 2B keeps only the earlier copy.
		assertTrue(MockFaces.messages().contains("Sie können keine Aktivität in ein anderes Fach verschieben!"));

		// drag and drop of T1 out of the folder, then T1 moved up by the toolbar
		TestTreeNode drag = tt.findNode("2025-26/1A/M/Tests/T1", false), drop = tt.findNode("2025-26/1A/M", false);
		// Dropping on the class node at index 1 puts T1 right after the folder "Tests".
		tt.onDragDrop(new TreeDragDropEvent(mock(UIComponent.class), mock(Behavior.class), drag, drop, 1, false));
		assertEquals(List.of("Tests", "T1"), col("select name from activity where idLehrerKlasse = ? order by activities_ORDER", w.lk1.getId()));
		w.select("1A/M/T1");
		// -1 moves T1 one place up in the class, before "Tests"; 1 moves it back.
		tb.moveCategory(-1);
		assertEquals(List.of("T1", "Tests"), col("select name from activity where idLehrerKlasse = ? order by activities_ORDER", w.lk1.getId()));
		tb.moveCategory(1); // the moved activity stays selected
		assertEquals("T1", tt.getSelectedTestNode().getName());
		assertEquals(List.of("Tests", "T1"), col("select name from activity where idLehrerKlasse = ? order by activities_ORDER", w.lk1.getId()));

		// the copy in 2B deleted by the toolbar
		w.select("2B/M/T2");
		tb.delete();
		// Deleting the copied T2 leaves 2B with no activities.
		assertEquals(0L, rows("select count(*) from activity where idLehrerKlasse = ?", w.lk2.getId()).get(0)[0]);

		// after the selection was reset, delete and move do nothing
		tb.resetSelection();
		// With nothing selected, delete and move leave the order unchanged.
		tb.delete();
		tb.moveCategory(1);
		assertEquals(List.of("Tests", "T1"), col("select name from activity where idLehrerKlasse = ? order by activities_ORDER", w.lk1.getId()));
	}

	/**
	 * Sets the selection and then fires the select handler, in the same order as the page.
	 */
	static void selectQuestions(Workspace w, TestFrage... tf) {
		w.tt.setSelectedTestQuestions(tf);
		w.tt.onTestQuestionSelect();
	}

	static List<Object> col(String sql, Object... p) throws Exception {
		return rows(sql, p).stream().map(r -> r[0]).collect(Collectors.toList());
	}

	/**
	 * Upload stub with fixed bytes (platform default charset) and a PDF content type; write does
	 * nothing.
	 */
	static UploadedFile file(String name, String text) {
		byte[] b = text.getBytes();
		return new UploadedFile() {
			public String getFileName() { return name; }
			public InputStream getInputStream() { return new ByteArrayInputStream(b); }
			public byte[] getContent() { return b; }
			public String getContentType() { return "application/pdf"; }
			public long getSize() { return b.length; }
			public void write(String filePath) { }
		};
	}
}
