/*
 * Builds a full teacher workspace in a named test database for the tree and toolbar tests. It
 * creates a school year, a subject, two teacher classes, the activity types, a "Tests" folder, a
 * test mode and a category with three questions. It then injects login, trees, toolbar, web bean
 * and moodle object into each other. The wrapped UserTransaction clears the EntityManager after
 * each commit or rollback, so loaded entities become detached as in the container. The helpers
 * persist objects, create users, classes and activities, and select test-tree nodes by path.
 */
package melnoRa.neu;

import static org.mockito.Mockito.mock;

import daten.database.Activity;
import daten.database.ActivityType;
import daten.database.BeurteilungsartGlobal;
import daten.database.Category;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.Schuljahr;
import daten.database.Test;
import daten.database.TestGruppe;
import daten.database.User;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.faces.push.PushContext;
import javax.persistence.EntityManager;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import at.letto.testquestion.repository.TestsRepository;
import letto.config.application.ConfigApplication;
import letto.config.application.Repos;
import letto.config.application.Services;
import letto.login.Login;
import letto.moodle;
import melnoRa.LettoWeb;
import melnoRa.dialoge.ConfigBean;
import testEjb.EjbService;
import testsupport.Beans;
import testsupport.MockFaces;

/** A teacher with the classes 1A and 2B in mathematics (folder "Tests" in 1A), a question library, and the workspace beans joined as the container joins them. */
public class Workspace {

	public final EntityManager em;
	public final UserTransaction utx;
	public final Map<String, ActivityType> types = new HashMap<>();
	public final User teacher;
	public final Schuljahr sj = new Schuljahr();
	public final Gegenstand fach = new Gegenstand();
	public final LehrerKlasse lk1, lk2;
	public final Activity folder;
	public final BeurteilungsartGlobal mode = new BeurteilungsartGlobal();
	public final Category cat = new Category();
	public final Question q1, q2, q3;

	public final Login login = new Login();
	public final TreeBean tree = new TreeBean();
	public final Toolbar tb = new Toolbar();
	public final TestTree tt = new TestTree();
	public final LettoWeb web = new LettoWeb();
	public final moodle m = new moodle();

	public Workspace(String db) throws Exception {
		em = Beans.em(db);
		UserTransaction x = Beans.utx(em);
		// as the container's transaction-scoped EntityManager: what a transaction wrote is detached afterwards
		utx = new UserTransaction() {
			public void begin() throws NotSupportedException, SystemException { x.begin(); }
			// Because of the finally block, a failed commit still detaches everything.
			public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException { try { x.commit(); } finally { em.clear(); } }
			public void rollback() throws SystemException { x.rollback(); em.clear(); }
			public void setRollbackOnly() throws SystemException { x.setRollbackOnly(); }
			public int getStatus() throws SystemException { return x.getStatus(); }
			// The timeout is ignored; the other calls pass through to the real transaction.
			public void setTransactionTimeout(int seconds) { }
		};
		// Installed before any bean below is initialised.
		MockFaces.install();
		teacher = user("lehrer", "Lehrer", false);
		sj.setName("2025/26");
		// The school year runs from the epoch to now, so it includes the current date.
		sj.setVon(new Date(0));
		sj.setBis(new Date());
		fach.setName("Mathematik");
		fach.setKuerzel("M");
		persist(sj);
		persist(fach);
		lk1 = lk("1A");
		lk2 = lk("2B");
		// One persisted type per description, kept in types for activity() to look up by name.
		for (String t : new String[] { "Folder", "Test", "Dokument", "InetLink", "HtmlQuestion" }) {
			ActivityType a = new ActivityType();
			a.setDescription(t);
			types.put(t, persist(a));
		}
		folder = activity("Tests", "Folder", lk1);
		mode.setName("Test");
		mode.setVisible(true);
		mode.setTestversuchAnlegen(true);
		persist(mode);
		Category root = new Category();
		root.setName("Fragen");
		cat.setName("Algebra");
		cat.setParent(root);
		root.getCategories().add(cat);
		// The three questions join cat before root is persisted; question() never persists them
		// itself.
		q1 = question("Gleichung");
		q2 = question("Ungleichung");
		q3 = question("Bruch");
		persist(root);

		// These are static fields, so each new Workspace replaces the repositories and services
		// that every bean reads.
		ConfigApplication.repos = new Repos(new TestsRepository(em, utx));
		ConfigApplication.services = new Services(em);
		Beans.inject(login, teacher);
		// Toolbar and tree reference each other, so all beans are built before any is injected.
		Beans.inject(tree, em, utx, tb, Beans.inject(new TreeService(), em));
		Beans.inject(tb, tree, tt, Beans.inject(new QuestionList(), tree), web, login, em, utx);
		Beans.inject(tt, Beans.inject(new ConfigBean(), login), login, tree, tb, web, m, em, utx, mock(PushContext.class),
				Beans.inject(new EjbService(), em));
		Beans.inject(web, em, utx, tb, tree);
		// Run only after all injections, because these calls use the beans wired above.
		web.callFunction(null, null);
		tb.init();
		tt.init();
	}

	/**
	 * Uses the EntityManager's own transaction, not utx, so a persist does not clear the context.
	 */
	public <T> T persist(T o) {
		em.getTransaction().begin();
		em.persist(o);
		em.getTransaction().commit();
		return o;
	}

	public User user(String name, String nachname, boolean student) {
		User u = new User();
		u.setName(name);
		u.setNachname(nachname);
		u.setVorname("V");
		u.setIsStudent(student);
		return persist(u);
	}

	private LehrerKlasse lk(String klasse) {
		Klasse k = new Klasse();
		k.setName(klasse);
		k.setSchuljahr(sj);
		persist(k);
		LehrerKlasse lk = new LehrerKlasse();
		lk.setKlasse(k);
		lk.setGegenstand(fach);
		lk.setUser(teacher);
		return persist(lk);
	}

	/** A new activity of the type at the end of the folder or class; a test gets the group "Gruppe 1". */
	public Activity activity(String name, String type, Object parent) {
		Activity a = new Activity(name);
		a.setActivityType(types.get(type));
		a.setVisible(true);
		// A test activity gets a Test that points back to it and one group named "Gruppe 1".
		if (type.equals("Test")) {
			a.setTest(new Test());
			a.getTest().setActivity(a);
			TestGruppe g = new TestGruppe();
			g.setGruppenName("Gruppe 1");
			g.setTest(a.getTest());
			a.getTest().getTestGruppe().add(g);
		}
		// The parent must be a LehrerKlasse or a folder Activity; anything else fails the cast.
		if (parent instanceof LehrerKlasse lk) {
			a.setLehrerKlasse(lk);
			lk.getActivities().add(a);
		} else {
			a.setParentFolder((Activity) parent);
			((Activity) parent).getActivities().add(a);
		}
		return persist(a);
	}

	private Question question(String name) {
		Question q = new Question();
		q.setName(name);
		cat.addQuestion(q);
		return q;
	}

	/** Selects the node of the path below "2025-26/" in the test tree as a click does. */
	public TestTreeNode select(String path) {
		em.clear(); // a new request
		// The test tree names the school year "2025-26", while its stored name is "2025/26".
		tt.setSelectedTestNode(tt.findNode("2025-26/" + path, false));
		tt.onTestCategorySelect();
		return tt.getSelectedTestNode();
	}
}
