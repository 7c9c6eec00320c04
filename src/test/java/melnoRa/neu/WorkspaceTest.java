package melnoRa.neu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import daten.database.Activity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import javax.faces.component.UIComponent;
import javax.faces.component.behavior.Behavior;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.NodeExpandEvent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.file.UploadedFile;

import testsupport.Db;
import testsupport.Faces;

class WorkspaceTest {

	@AfterAll
	static void drop() throws Exception {
		Db.drop("t8_ws");
	}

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
		tt.onNodeExpand(new NodeExpandEvent(mock(UIComponent.class), mock(Behavior.class), folder));
		assertEquals("Schularbeit:test", names(folder));

		tt.createFolder("Unterlagen");
		assertEquals("Unterlagen", tt.getSelectedTestNode().getName());
		assertEquals(List.of("Tests", "Unterlagen"), rows("select a.name from activity a join activitytype t on t.id = a.idActivityType where t.description = 'Folder' and a.idLehrerKlasse = ? order by a.activities_ORDER", w.lk1.getId()).stream().map(r -> r[0]).collect(Collectors.toList()));

		tt.importDocument(new FileUploadEvent(mock(UIComponent.class), file("blatt.pdf", "Inhalt 1")));
		TestTreeNode doc = tt.getSelectedTestNode();
		assertEquals("document", doc.getType());
		Object md5 = rows("select d.md5 from activity a join dokumente d on d.id = a.idDokument where a.name = 'blatt.pdf'").get(0)[0];
		tt.replaceDocument(new FileUploadEvent(mock(UIComponent.class), file("blatt2.pdf", "Inhalt 2")));
		List<Object[]> d = rows("select d.md5, d.filename, p.name from activity a join dokumente d on d.id = a.idDokument join activity p on p.id = a.idParentActivity");
		assertEquals(1, d.size());
		assertNotEquals(md5, d.get(0)[0]);
		assertEquals("blatt2.pdf", d.get(0)[1]);
		assertEquals("Unterlagen", d.get(0)[2]);

		tt.createLink("Wiki", "wiki.example/Bruch");
		assertEquals(List.of("Der aktuell ausgewählte Eintrag ist kein Ordner!"), Faces.messages());
		w.select("1A/M/Unterlagen");
		tt.createLink("Wiki", "wiki.example/Bruch");
		assertEquals("link", tt.getSelectedTestNode().getType());
		assertEquals("http://wiki.example/Bruch", rows("select l.link from activity a join inetLink l on l.id = a.idLink where a.name = 'Wiki'").get(0)[0]);
		TestTreeNode unterlagen = w.select("1A/M/Unterlagen");
		tt.deleteFolder(unterlagen);
		assertTrue(Faces.messages().contains("Ordner ist nicht leer und kann daher nicht gelöscht werden!"));
		tt.deleteActivity(w.select("1A/M/Unterlagen/blatt2.pdf"));
		assertEquals("Wiki", tt.getSelectedTestNode().getName());
		tt.deleteActivity(tt.getSelectedTestNode());
		assertEquals("Unterlagen", tt.getSelectedTestNode().getName());
		w.tb.delete();
		assertEquals("Tests:folder", names(tt.findNode("2025-26/1A/M", false)));
		assertEquals(2L, rows("select count(*) from activity").get(0)[0]);
	}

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
