/*
 * Lets a user upload an LTO file holding a teacher class, pick which of its activities to take
 * over, and merge them into an existing class. import_XML parses the upload into imp and mirrors
 * its activity hierarchy as a tree of SelectActivity nodes, indexed in map by each activity's
 * hashCode. changeSel spreads a checkbox change through that tree. doImport and doImportTree then
 * choose the target class and call do_Import, which uses importActivity to drop unselected
 * activities and relink the rest to database objects. It then attaches the class assessments and
 * merges the class in one transaction. An upload has to come first; if imp is null, do_Import
 * fails and reports an error.
 */
package letto.beurteilung;

import at.letto.data.dto.enums.Encoding;
import at.letto.tools.LettoConfigDto;

import daten.database.Activity;
import daten.database.ActivityType;
import daten.database.BeurteilungsConfig;
import daten.database.BeurteilungsartGlobal;
import daten.database.KlassenBeurteilung;
import daten.database.Kompetenz;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.Schuljahr;
import daten.database.Test;
import daten.database.TestFrage;
import daten.database.TestGruppe;

import java.io.BufferedReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import jsf.beurteilung.jsfApi.BeurteilungsHandler;

import letto.Import;
import letto.components.Msg;
import letto.login.Login;
import letto.xml.XMLconfig;
import letto.xml.XMLfileLTO;

import melnoRa.dialoge.ConfigBean;
import melnoRa.neu.TestTree;

import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/***
 * Importfunktion für LTO-Klassenbeurteilungsformulare
 */
@Named
@ViewScoped
public class ImportActivities implements Serializable {

	private static final long serialVersionUID = 8295394056134471658L;

	@Inject
	private BeurteilungsHandler beurtHandler;

	@Inject
	private Login login;

	@Inject
	private ConfigBean config;

    @PersistenceContext
    private EntityManager em;

    @Resource
	private  UserTransaction utx ;

    /**
     * Passed to every find lookup in importActivity; stays true unless setSameDB changes it.
     */
    private boolean sameDB=true;
	/**
	 * The parsed class from the last upload, or null when the last upload was rejected or invalid.
	 */
	private LehrerKlasse imp;
	private TreeNode root=new DefaultTreeNode(null);
	/**
	 * Lookups in changeSel and importActivity rely on Activity.hashCode returning the same value
	 * it had when the tree was built.
	 */
	private HashMap<Integer, TreeNode> map = new HashMap<>();
	private List<KlassenBeurteilung> listKlassenBeurteilung = new ArrayList<>();
	/**
	 * Visibility rule applied per activity in importActivity: 0 hides all, 1 keeps the stored
	 * flag, 2 hides activities whose test mode is not visible, 3 shows all; any other value also
	 * keeps the flag.
	 */
	private int sichtbarkeit = 2;
	/**
	 * Records which upload entry point was used; in this class it is only read through its getter.
	 */
	private boolean treeImport;

	/**
	 * Node payload for the selection tree, pairing an imported activity with its checkbox state.
	 */
	public class SelectActivity {
		private Activity a;
		private boolean sel;

		public SelectActivity(Activity a, boolean sel) {
			super();
			this.a = a;
			this.sel = sel;
		}

		public Activity getA() {
			return a;
		}

		public void setA(Activity a) {
			this.a = a;
		}

		public boolean isSel() {
			return sel;
		}

		public void setSel(boolean sel) {
			this.sel = sel;
		}

	}

	/**
	 * Depth-first copy of the activity hierarchy, with every node starting selected; activities
	 * sharing a hashCode keep only the last node in map.
	 */
	private void importSubNodes(Activity a, TreeNode parent) {
		TreeNode node = new DefaultTreeNode(new SelectActivity(a,true),parent);
		map.put(a.hashCode(), node);
		for (Activity act:a.getActivities()) importSubNodes(act,node);
	}

	/**
	 * The two upload entry points differ only in the treeImport flag they set.
	 */
	public void importXML_Tree(FileUploadEvent event) {
		treeImport=true;
		import_XML (event);
	}

	public void importXML(FileUploadEvent event) {
		treeImport=false;
		import_XML (event);
	}

	/***
	 * Import einer Importdatei in die Anzeige
	 *   - Importieren als XML
	 *   - Umwandeln der Beurteilungsaktivitäten in auswählbare Activities
	 * @param event
	 */
	private void import_XML(FileUploadEvent event) {
		// Clearing imp and map before the checks means a rejected upload leaves no data from an
		// earlier file behind.
		imp = null;
		map = new HashMap<>();
		// getGlobal can be null, so it is tested before being unboxed.
		if (beurtHandler!=null && beurtHandler.getGlobal()!=null && beurtHandler.getGlobal()) {
			Msg.err("Daten können nicht in der Summenansicht importiert werden!", "");
			return;
		}
		try (BufferedReader datei = Import.getReader(event.getFile().getInputStream(), Encoding.UTF8)) {
			XMLconfig xmlConf = new XMLconfig();
			LettoConfigDto lettoConfigDto = new LettoConfigDto(login.getLicence(), config.get("maximaPath"), config.get("moodle.mac"));
			Object impObj = XMLfileLTO.loadXML(datei, xmlConf, lettoConfigDto);
			// If the file is invalid or holds another type, imp stays null, and the import ends
			// after root has been reset.
			if (impObj==null) Msg.err("Die Daten aus dem Importfile sind ungültig!", "Der Importvorgang wurde abgebrochen.");
			else
			if (impObj instanceof LehrerKlasse)	imp = (LehrerKlasse) impObj;
			else Msg.err("Die Daten aus dem Importfile sind eine gültige LTO-Datei, enthalten aber Daten aus einem "+ impObj.getClass().getSimpleName() +"-Objekt.", "Der Importvorgang wurde abgebrochen.");

			// root is replaced even when imp stayed null, which empties the displayed tree, while
			// listKlassenBeurteilung keeps its previous contents.
			root=new DefaultTreeNode();
			if (imp==null) return;
			for (Activity a:imp.getActivities()) importSubNodes(a,root);

			listKlassenBeurteilung = imp.getKlassenBeurteilungen();
		} catch (Exception e) {
			e.printStackTrace();
			root=new DefaultTreeNode();
			Msg.err("Die Importdatei konnte nicht gelesen werden!", e.getMessage());
		}
	}

	/**
	 * Checking an activity selects its whole subtree and every ancestor; unchecking clears only
	 * the subtree, e.g. in A>B>C unchecking B clears B and C but A stays selected.
	 */
	public void changeSel(SelectActivity doc) {
		TreeNode node = map.get(doc.a.hashCode());
		changeChilds(node,doc.sel);
		if (doc.sel) changeParents(node.getParent(),true);
	}

	private void changeChilds(TreeNode n, boolean val) {
		// Recursion stops at the root, whose data is not a SelectActivity.
		if (!(n.getData() instanceof SelectActivity)) return;
		SelectActivity a = (SelectActivity)n.getData();
		a.sel=val;
		for (TreeNode n2:n.getChildren()) changeChilds(n2,val);
	}

	private void changeParents(TreeNode n, boolean val) {
		if (!(n.getData() instanceof SelectActivity)) return;
		SelectActivity a = (SelectActivity)n.getData();
		a.sel=val;
		changeParents(n.getParent(),val);
	}

	/**
	 *
	 * @param d Datum das in eine erlaubte Zeitspanne gepasst werden soll
	 * @param sj Das Schuljahr
	 * @return d angepasst möglicherweise in die Spanne laut sj mit den Tagen des Datums
	 */
	public static Date fitYearToDate(Date d, Schuljahr sj) {
		// Moves d by whole years until the school year accepts it, keeping day and month; a date
		// two years past the span's end is shifted back one year at a time. The loop ends only
		// once a shifted date fits.
		if (d==null) return null;
		if (sj.fitsDate(d)) return d;
		// A date after the school year start is moved backwards, and any other date is moved
		// forwards.
		int inc = sj.getVon().before(d) ? -1 : 1;
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		while (true) {
			if (sj.fitsDate(c.getTime())) {
				break;
			}
			c.add(Calendar.YEAR, inc);
		}
		return c.getTime();
	}

	/***
	 * Importieren der Activities
	 *   - prüfen der Zuordnungen
	 *   - neu zuordnen falls nicht durch Mapping identifizierbar
	 * @param a Aktivität die importiert werden soll
	 * @param lk Klasse in welches die Aktivität importiert werden soll
	 * @param schema Beurteilungsschema der Klasse
	 * @param sameDB zeigt an ob Aktivität aus gleicher Datenbank oder nicht und daher nur über Literal zurodnbar
	 * @return true falls die Aktivität und ihre Kindeaktivitäten übernommen werden sollen
	 */
	private boolean importActivity(Activity a, LehrerKlasse lk, BeurteilungsConfig schema, boolean sameDB) {
		TreeNode x = map.get(a.hashCode());
		// Activities missing from the tree or left unchecked return false, and the caller removes
		// them.
		if (x==null) return false;
		SelectActivity sel = (SelectActivity)x.getData();
		if (!sel.sel) return false;
		// Sichtbarkeit bestimmen
		switch (sichtbarkeit) {
			case 0: a.setVisible(false); break; // Alle Beurteilungen auf nicht sichtbar setzen
			case 1: break; 						// Sichtbarkeit unverändert übernehmen
			case 2: 	//nur sichtbare Dateien einblenden
				// A missing test or mode throws here and leaves the visibility unchanged.
				try {if (!a.getTest().getMode().isVisible()) a.setVisible(false);}
				catch (Exception e){}
				break;
			case 3: a.setVisible(true);break;
		}
		Schuljahr sj = lk.getKlasse().getSchuljahr();
		// Lade Objekte:
		a.setActivityType(ActivityType.find(a.getActivityType(), sameDB, em));
		a.setId(0);
		a.setIdLk(lk.getId());
		// Test Neuzuweisen:
		if (a.getTest()!=null) {
			Test t = a.getTest();
			BeurteilungsartGlobal m = BeurteilungsartGlobal.find(t.getMode(), sameDB, em);
			t.setMode(m);
			try {
				// The assessment type is looked up in the target class's schema by mode and name;
				// any failure leaves the test without one.
				t.setBeurteilungsart(schema.getBeurteilungsart(m, t.getBeurteilungsart().getBezeichnung(), true));
			} catch (Exception e) {
				// Beurteilungsart konnte nicht zugeordnet werden
				t.setBeurteilungsart(null);
			}
			// Start and stop are cleared before fitting, so only the test date is actually moved
			// into the school year and the other two stay null.
			t.setTestStart(null);
			t.setTestStop(null);
			t.setStart(false);
			t.setStop(false);
			t.setTestDatum(fitYearToDate(t.getTestDatum(), sj));
			t.setTestStart(fitYearToDate(t.getTestStart(), sj));
			t.setTestStop(fitYearToDate(t.getTestStop(), sj));
			for (TestGruppe tg : t.getTestGruppe()) {
				for (TestFrage tf : tg.getTestFragen()) {
					Question q = Question.find(tf.getQuestion(), sameDB, em);
					tf.setQuestion(q);
				}
			}
		}
		// The recursive calls prune unchecked children in place, so only selected subtrees remain
		// attached.
		Iterator<Activity> iter = a.getActivities().iterator();
		while (iter.hasNext()) {
			Activity act = iter.next();
			if (!importActivity(act, lk, schema, sameDB)) {
				iter.remove();
			}
		}
		return true;
	}

	/***
	 * importiere Activities in die im TestTree ausgewählte Klasse
	 */
	public void doImportTree() {
		int idLk = 0;
		try {
			// The test tree bean is fetched by the name "testtree"; any failure here, including a
			// missing bean, is reported as tree not found.
			BeanManager bm = CDI.current().getBeanManager();
			Bean<?> bean = bm.getBeans( "testtree" ).iterator().next();
			CreationalContext<?> ctx = bm.createCreationalContext( bean );
			TestTree tree = (TestTree) bm.getReference( bean, TestTree.class, ctx );
			LehrerKlasse lk = tree.getSelectedTestNode()!=null ? tree.getSelectedTestNode().getLehrerKlasse():null;
			if (lk==null) {
				Msg.err("Zugehörige Klasse konnte nicht gefunden werden","");
				return;
			}
			idLk = lk.getId();
			do_Import (idLk);
			tree.reloadSelected();
		} catch (Exception e) {
			Msg.err("Tree konnte nicht gefunden werden","");
		}
	}

	public void doImport() {
		// After importing, the handler reloads the class and the form_beurteilungen component is
		// redrawn.
		int idLk = beurtHandler.getIdLk();
		do_Import (idLk);
		beurtHandler.setLehrerKlasse(idLk, new Date(),false);
		PrimeFaces.current().ajax().update("form_beurteilungen");
	}
	
	/***
	 * Hauptimportfunktion
	 * Importiert die Aktivitäten, übernimmt die Kompetenzen und Beurteilungen der Klassenbeurteilung
	 * @param idLk
	 */
	private void do_Import (int idLk) {
		try {
			LehrerKlasse lk = LehrerKlasse.find(idLk, em);
			// The result is discarded, but a missing class, school year or start date throws here,
			// before any data has been changed.
			lk.getKlasse().getSchuljahr().getVon().getTime();
			// Beurteilungsschema aus Klasse holen
			BeurteilungsConfig schema = lk.getBeurteilungsKonfiguration(em);
			Iterator<Activity> iter = imp.getActivities().iterator();
			while (iter.hasNext()) {
				Activity a = iter.next();
				// Only selected top-level activities get the target class, are added to it, and
				// receive their path after being added.
				if (importActivity(a,lk,schema,sameDB)) {
					a.setLehrerKlasse(lk);
					lk.getActivities().add(a);
					a.definePath();
				}
				else iter.remove();
			}
			for (int i=0;i<listKlassenBeurteilung.size();i++) {
				KlassenBeurteilung kb = listKlassenBeurteilung.get(i);
				// Zuordnung Kompetenzen erneuern
				Kompetenz k = null;
				try {k = Kompetenz.findID(kb.getSelKompetenz().getId(),em);} catch (Exception e) {}
				try {if (k==null) k = Kompetenz.find(kb.getSelKompetenz().getKompetenz(),em);} catch (Exception e){}
				kb.setSelKompetenz(k);
				// Zuordnung Beurteilungsart erneuern
				BeurteilungsartGlobal b = null;
				try {b = BeurteilungsartGlobal.findID(kb.getBeurteilungsartGlobal().getId(), em);} catch (Exception e) {}
				try {if (b==null) b = BeurteilungsartGlobal.findName(kb.getBeurteilungsartGlobal().getName(), em);} catch (Exception e){}
				kb.setBeurteilungsartGlobal(b);
				// Reset so the assessment is attached to the target class as a separate entry.
				kb.setId(0);
				lk.getKlassenBeurteilungen().add(kb);
				kb.setLehrerKlasse(lk);
			}
			// Daten schreiben:
			try {
				// All attached changes reach the database only through this single merge; if it
				// fails the transaction is rolled back, but imp has already been pruned in memory.
				utx.begin();
				lk = em.merge(lk);
				utx.commit();
			} catch (Exception e) {
				try {utx.rollback();} catch (Exception ee) {}
				Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Msg.err("Der Import ist fehlgeschlagen!", e.getMessage());
		}
	}


	// -- getter / setter + kaskadierte Methoden --

	public TreeNode getRoot() {
		return root;
	}

	public List<KlassenBeurteilung> getListKlassenBeurteilung() {
		return listKlassenBeurteilung;
	}

	public void setListKlassenBeurteilung(List<KlassenBeurteilung> listKlassenBeurteilung) {
		this.listKlassenBeurteilung = listKlassenBeurteilung;
	}

	public LehrerKlasse getImp() {
		return imp;
	}

	public void setImp(LehrerKlasse imp) {
		this.imp = imp;
	}

	public BeurteilungsHandler getBeurtHandler() {
		return beurtHandler;
	}

	public Login getLogin() {
		return login;
	}

	public ConfigBean getConfig() {
		return config;
	}

	public EntityManager getEm() {
		return em;
	}

	public UserTransaction getUtx() {
		return utx;
	}

	public boolean isSameDB() {
		return sameDB;
	}

	public HashMap<Integer, TreeNode> getMap() {
		return map;
	}

	public int getSichtbarkeit() {
		return sichtbarkeit;
	}

	public boolean isTreeImport() {
		return treeImport;
	}

	public void setBeurtHandler(BeurteilungsHandler beurtHandler) {
		this.beurtHandler = beurtHandler;
	}

	public void setLogin(Login login) {
		this.login = login;
	}

	public void setConfig(ConfigBean config) {
		this.config = config;
	}

	public void setEm(EntityManager em) {
		this.em = em;
	}

	public void setUtx(UserTransaction utx) {
		this.utx = utx;
	}

	public void setSameDB(boolean sameDB) {
		this.sameDB = sameDB;
	}

	public void setRoot(TreeNode root) {
		this.root = root;
	}

	public void setMap(HashMap<Integer, TreeNode> map) {
		this.map = map;
	}

	public void setSichtbarkeit(int sichtbarkeit) {
		this.sichtbarkeit = sichtbarkeit;
	}

	public void setTreeImport(boolean treeImport) {
		this.treeImport = treeImport;
	}

}
