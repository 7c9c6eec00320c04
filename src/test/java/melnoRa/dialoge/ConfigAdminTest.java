/*
 * Runs ConfigApplication and ConfigAdmin with an EntityManager, transaction and Login injected by
 * hand. The first test starts on an empty database, checks the entries init creates and that an
 * edited text survives a second start. The second has a teacher's edits make school copies, a
 * global administrator change the global rows, and image uploads stored as Base64 per school.
 * edit() stands in for one request and needs the shared em.
 */
package melnoRa.dialoge;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.List;

import javax.faces.component.behavior.AjaxBehavior;
import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.primefaces.component.column.Column;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;

import daten.database.GlobalConfig;
import daten.database.LettoDatabase;
import daten.database.Schule;
import daten.database.User;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import testsupport.Beans;
import testsupport.Db;

class ConfigAdminTest {

	/**
	 * Shared with edit(), which clears it before each simulated request.
	 */
	static EntityManager em;

	@AfterAll
	static void drop() throws Exception {
		Db.drop("t7_config");
		Db.drop("t13_config");
	}

	@Test
	void startCreatesTheEntriesTheCodeReadsAndKeepsAnEditedText() throws Exception {
		em = Beans.em("t13_config");
		ConfigApplication ca = Beans.inject(new ConfigApplication(), em, Beans.utx(em));
		ca.init();
		// init creates these entries; loadSchulConfig(0) returns them in name order.
		assertEquals(List.of("DocInit", "DocInitQuestion", "DocInitTest", "DocStart", "DocStartQuestion", "DocStartTest", "datasetDefault",
				"image", "lizenz", "mailParams", "maximaPath", "moodle.mac", "pam"), ca.loadSchulConfig(0).stream().map(GlobalConfig::getName).toList());
		ConfigAdmin admin = Beans.inject(new ConfigAdmin(), em, Beans.utx(em), ca, Beans.inject(new Login(), Login.UserModes.Global));
		edit(admin, admin.get("DocInit"), "\\documentclass{article}");
		em.close();

		// A new EntityManager and a second init must keep the edited text and add no rows: still
		// 13.
		em = LettoDatabase.em(); // second start
		ca = Beans.inject(new ConfigApplication(), em, Beans.utx(em));
		ca.init();
		assertEquals("\\documentclass{article}", ca.get("DocInit", null).getText());
		assertEquals(13, Db.query("t13_config", "select * from globalconfig").size());
		em.close();
	}

	@Test
	void cellEditGivesASchoolCopyForATeacherAndChangesTheGlobalEntryForTheAdministrator() throws Exception {
		em = Beans.em("t7_config");
		UserTransaction utx = Beans.utx(em);
		Schule s = new Schule();
		// An entry schools may not edit.
		GlobalConfig fixed = new GlobalConfig("schulname", "alt");
		fixed.setDisableSchoolEdit(true);
		utx.begin();
		em.persist(s);
		em.persist(new GlobalConfig("maximaPath", "/usr/bin"));
		em.persist(fixed);
		em.persist(new GlobalConfig("image", ""));
		utx.commit();
		ConfigApplication ca = Beans.inject(new ConfigApplication(), em, utx);
		ca.init();
		Login teacher = Beans.inject(new Login(), s, new User(), Login.UserModes.Lehrer);
		ConfigAdmin admin = Beans.inject(new ConfigAdmin(), em, utx, ca, teacher);

		edit(admin, admin.get("maximaPath"), "/opt/bin");
		// The teacher's edit makes a copy for school s and leaves the global row.
		assertEquals("/opt/bin", ca.get("maximaPath", s).getText());
		assertEquals(s.getId(), ca.get("maximaPath", s).getSchule().getId());
		assertEquals("/usr/bin", ca.get("maximaPath", null).getText());
		assertEquals(2, Db.query("t7_config", "select * from globalconfig where name = 'maximaPath'").size());
		assertTrue(admin.getConfigParams(s.getId()).stream().anyMatch(c -> c.getText().equals("/opt/bin")));
		assertEquals(14, admin.getConfigParams(s.getId()).size()); // 3 of them here, 11 from the start
		edit(admin, admin.get("schulname"), "neu");
		// The entry has disableSchoolEdit set, so no school copy is made and the lookup for s
		// still returns the global row.
		assertNull(ca.get("schulname", s).getSchule());

		Login global = Beans.inject(new Login(), Login.UserModes.Global);
		ConfigAdmin globalAdmin = Beans.inject(new ConfigAdmin(), em, utx, ca, global);
		// The global administrator changes the global row in place; the school copy keeps its
		// value.
		edit(globalAdmin, globalAdmin.get("maximaPath"), "/usr/local/bin");
		assertEquals("/usr/local/bin", ca.get("maximaPath", null).getText());
		assertEquals("/opt/bin", ca.get("maximaPath", s).getText());
		assertEquals(1, Db.query("t7_config", "select * from globalconfig where name = 'maximaPath' and idSchule is null and text = '/usr/local/bin'").size());

		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		// getSize returns the length; each other call returns a fresh stream of the bytes.
		UploadedFile file = (UploadedFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UploadedFile.class },
				(p, m, a) -> m.getName().equals("getSize") ? (Object) (long) png.length : new ByteArrayInputStream(png));
		// The image is stored as Base64 for the teacher's school only, while the global text stays
		// "".
		assertEquals("", admin.upload(new FileUploadEvent(new DataTable(), file)));
		assertEquals(Base64.getEncoder().encodeToString(png), ca.get("image", s).getText());
		assertEquals("", ca.get("image", null).getText());

		// a school's first upload while the global image text is still null
		Db.exec("t7_config", "update globalconfig set text = null where name = 'image'");
		Schule s2 = new Schule();
		utx.begin();
		em.persist(s2);
		utx.commit();
		em.clear();
		em.getEntityManagerFactory().getCache().evictAll(); // the null text as stored
		ConfigAdmin admin2 = Beans.inject(new ConfigAdmin(), em, utx, ca, Beans.inject(new Login(), s2, new User(), Login.UserModes.Lehrer));
		admin2.upload(new FileUploadEvent(new DataTable(), file));
		// Exactly one image row for the new school, holding the upload, even though the global
		// text is null.
		assertEquals(List.of(Base64.getEncoder().encodeToString(png)), Db.query("t7_config", "select text from globalconfig where name = 'image' and idSchule = ?", s2.getId()).stream().map(r -> r[0]).toList());
		em.close();
	}

	/** a request: the cell editor changes the row's text, then the cellEdit event (the container's EntityManager reads anew) */
	static void edit(ConfigAdmin admin, GlobalConfig row, String text) {
		em.clear();
		row.setText(text);
		// The anonymous DataTable returns the edited row as its row data, which onEdit reads.
		admin.onEdit(new CellEditEvent<>(new DataTable() {
			public Object getRowData() { return row; }
		}, new AjaxBehavior(), 0, new Column()));
	}
}
