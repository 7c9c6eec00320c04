/*
 * Checks the unit-correction editor of a category against a real database. A child category
 * without its own text shows its parent's, and saving writes the edited text to the child only,
 * while the parent keeps its own. When no category is selected, the editor starts from the global
 * "datasetDefault" config entry.
 */
package melnoRa.dialoge;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.tools.EH_Erg;

import daten.database.Category;
import daten.database.GlobalConfig;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import letto.config.application.ConfigApplication;

import melnoRa.neu.CategoryTreeNode;
import melnoRa.neu.TreeBean;
import melnoRa.neu.TreeService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import testsupport.Beans;
import testsupport.Db;

class DatasetEinheitTest {

	@AfterAll
	static void dropDb() throws Exception {
		Db.drop("t4_einheit");
	}

	@Test
	void ergaenzungenDerKategorie() throws Exception {
		EntityManager em = Beans.em("t4_einheit");
		UserTransaction utx = Beans.utx(em);
		Category root = new Category();
		root.setEinheitenKorrText("U;I1-10;false;V\n");
		// The child has no correction text of its own, so the editor shows the one inherited from
		// root.
		Category kind = root.addCategory("Kind", root, false);
		utx.begin();
		em.persist(root);
		utx.commit();

		TreeBean tree = Beans.inject(new TreeBean(), em, utx, Beans.inject(new TreeService(), em), new CategoryTreeNode(kind, null));
		DatasetEinheit d = Beans.inject(new DatasetEinheit(), em, utx, tree);
		d.init();
		assertEquals(kind, d.getTemp());
		assertEquals("U;I1-10;false;V\n", d.getVariable().toString()); // inherited from the parent
		// Adds a row, deletes the entry under key "0", then sets the unit of the single remaining
		// entry to "A" before saving.
		d.add();
		d.delete("0");
		d.getVariable().getEhErgaenzung().values().iterator().next().setEinheit("A");
		d.save();
		// Clearing the context makes the finds below read the stored rows rather than the cached
		// entities.
		em.clear();
		assertEquals("Formelzeichen;I1-10;false;A\n", em.find(Category.class, kind.getId()).getEinheitenKorrText());
		// The parent's text is unchanged, so saving wrote to the selected child only.
		assertEquals("U;I1-10;false;V\n", em.find(Category.class, root.getId()).getEinheitenKorrText());

		new ConfigApplication().put(new GlobalConfig("datasetDefault", "R;R1-5;true;Ohm"));
		d = Beans.inject(new DatasetEinheit(), em, utx, Beans.inject(new TreeBean(), em, utx));
		d.init(); // no category selected: the global default
		assertNull(d.getTemp());
		EH_Erg e = d.getVariable().getEhErgaenzung().get("0");
		// The default's four semicolon-separated fields come back as name, dataset init, replace
		// flag and unit.
		assertEquals("R R1-5 true Ohm", e.getBez() + " " + e.getDatasetInit() + " " + e.isReplace() + " " + e.getEinheit());
	}
}
