/*
 * Session-scoped JSF bean that holds one user's tree of teaching assignments, folders, tests, test
 * groups and their questions, and carries out the edits the tree and question-list views trigger.
 * The root node onlineTests is filled by a static loadTestTree query, then expanded lazily;
 * findNode walks it by slash-separated paths produced by getPath. Selection state
 * (selectedTestNode, selectedTestQuestions, selectedTestQuestion, insertIntoTest) is shared by
 * most methods and kept in step with the toolbar through tb.setSelection. Database writes run
 * inside UserTransaction begin/commit blocks with rollback on failure, followed by update or
 * updateNodeForTestGruppe to refresh the affected nodes and, where a test changed, clearTestCache.
 * Many actions first call saveQuestion and stop when it returns false.
 */
package melnoRa.neu;

import at.letto.tools.Cmd;
import at.letto.tools.LettoConfigDto;

import daten.database.Abteilung;
import daten.database.Activities;
import daten.database.Activity;
import daten.database.ActivityType;
import daten.database.Category;
import daten.database.Dokument;
import daten.database.FragenGruppe;
import daten.database.InetLink;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.Schuljahr;
import daten.database.Test;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.TestTreeObject;
import daten.database.User;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.faces.push.Push;
import javax.faces.push.PushContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.moodle;

import melnoRa.CopyObject;
import melnoRa.LettoWeb;
import melnoRa.dialoge.ConfigBean;

import org.primefaces.PrimeFaces;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.NodeCollapseEvent;
import org.primefaces.event.NodeExpandEvent;
import org.primefaces.event.TreeDragDropEvent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.file.UploadedFile;

import testEjb.EjbService;
import testEjb.InfoObject;

/**
 * Registered under the name testtree for the views and kept per HTTP session, so the selection
 * fields below persist across one user's requests; session scope is why the class is Serializable.
 */
@Named("testtree")
@SessionScoped
public class TestTree implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Supplies maximaPath and moodle.mac, read once in init to build confQuestionLoad.
     */
    @Inject
    private ConfigBean config;
    /**
     * Source of the current user for tree queries, path building, rights checks and the creator of
     * new activities.
     */
    @Inject
    private Login login;
    /**
     * The question tree; findNode rebuilds it when the test tree is empty, and its selected
     * questions are the fallback source for inserts.
     */
    @Inject
    private TreeBean tree;
    /**
     * Runs test preparation in prepareTest, outside this bean.
     */
    @EJB
    private EjbService ejbService;
    /**
     * Push channel handed to the preparation service inside an InfoObject so it can send progress
     * to the browser.
     */
    @Inject
    @Push(channel = "asyncMessages")
    private PushContext asyncMessages;
    /**
     * Toolbar whose selection is updated after nearly every action and which holds the clipboard
     * (CopyObject) used by copy and paste.
     */
    @Inject
    private Toolbar   tb;
    /**
     * Question editor: saveQuestion guards pending edits, showQuestion displays a question,
     * updateQuestionFields refreshes named client components.
     */
    @Inject
    private LettoWeb  moodleWeb;
    @Inject
    private moodle m;

    /**
     * Date that changeAllTestDatums writes into every test below the selected folder.
     */
    private Date datum     = new Date();

    /**
     * Entities are usually refetched through this manager with find before being changed, so edits
     * start from the current database state.
     */
    @PersistenceContext
    private EntityManager em;
    /**
     * Bean-managed transactions; writes are bracketed by begin and commit, and a failure triggers
     * a rollback whose own exception is ignored.
     */
    @Resource
    private UserTransaction utx;

    /**
     * Root of the displayed tree; it starts without children, and findNode reloads the whole tree
     * whenever the root is still empty.
     */
    private TestTreeNode onlineTests = new TestTreeNode();

    /**
     * Currently selected tree node; selectNode keeps exactly this node flagged as selected.
     */
    private TestTreeNode selectedTestNode;

    /**
     * Test currently open for editing; cleared by stopTestbearbeitung and by delActivity when that
     * test is deleted.
     */
    private Test         insertIntoTest;
    /**
     * Settings for loading questions during preparation, rebuilt in init.
     */
    private LettoConfigDto confQuestionLoad;
    private Activity     insertIntoFolder;

    /**
     * Rows selected in the test question list; several methods take index 0 as the reference row
     * for position and group.
     */
    private TestFrage[] selectedTestQuestions;
    /**
     * The single current test question whose points are edited through testQuestionPoints.
     */
    private TestFrage    selectedTestQuestion;
    /**
     * Text form of the current question's points, parsed with Double.parseDouble in
     * changeTestPoint.
     */
    private String testQuestionPoints     = "";

    /**
     * Maps a question id to the names of the activities using it, joined as HTML; filled by
     * setUsedQuestions and emptied when editing stops.
     */
    private HashMap<Long, String> usedQuestions = new HashMap<>();

    /**
     * URL of a selected link activity, read by the redirect button in the view before
     * redirectExternalLink runs.
     */
    private String  redirectToLink      = "";

    /**
     * Point total of the current test group, set by calcTestSum.
     */
    private double testPunktSumme        = 0d;

    /**
     * Text of the preparation file loaded by showProtokollTestPrepare.
     */
    private String protokollTestPrepare  = "";

    /**
     * Question group being created or edited in the grouping dialog; an id above zero marks an
     * already stored group.
     */
    FragenGruppe fragenGruppe;

    /**
     * Set to this in init; calls through testTree act on this same bean.
     */
    private TestTree testTree;

    /** Bearbeitung eines Tests starten */
    public void setInsertIntoTestById(int idTest) {
        // An id with no test gives null, which ends the current test editing.
        insertIntoTest = ConfigApplication.repos.testsRepository.findTestById(idTest).orElse(null);
    }

    /**
     * @return the selectedTestNode
     */
    public TestTreeNode getSelectedTestNode() {
        return selectedTestNode;
    }

    /**
     * @param selectedTestNode the selectedTestNode to set
     */
    public void setSelectedTestNode(TestTreeNode selectedTestNode) {
        this.selectedTestNode = selectedTestNode;
    }

    /**
     * Runs after injection so login and config are available; importDocument and replaceDocument
     * call it again after a failure to rebuild confQuestionLoad.
     */
    @PostConstruct
    public void init() {
        testTree = this;
        confQuestionLoad = new LettoConfigDto(login.getLicence(), config.get("maximaPath"), config.get("moodle.mac"));
    }

    /**
     * Replaces the whole tree with a fresh load for the current user, dropping expansion and
     * selection state.
     */
    public void initTestTree() {
        onlineTests = loadTestTree(em, login.getUser());
    }

    /** Einen gesamten Testbaum laden, der einem Benutzer zugeordnet ist.
     *  Die Hierarchie des Baums:
     *  - Lehrerklasse(Mathe 8b)
     *  - Teile der Lehrerklasse (falls die Klasse geteilt wurde (6a in Deutsch) und 6a in Mathe):
     *  - Aktivitäten und Ordner der Teile der lehrerklasse
     *  - Aktivitäten und Ordner (Activity)
     * @param em
     * @param u
     * @return
     */
    public static TestTreeNode loadTestTree(EntityManager em, User u) {
        TestTreeNode treeTests = new TestTreeNode();
        // Testtree anlegen
        boolean useCurrent = u.isUseCurrentYear();
        // Selects the teaching assignments the user owns or joins as an extra teacher
        // (fremdLehrer, left-joined so assignments without one still match) whose catalog is not
        // disabled. The first column builds a path from the school year with slashes turned into
        // dashes, the class name and the subject short name, e.g. year A/B, class 8b and subject M
        // give A-B/8b/M. distinct removes the duplicate rows that several joined extra teachers
        // would produce.
        String sql = "SELECT distinct CONCAT(  FUNCTION('REPLACE',  sj.name, '/', '-') , '/' , k.name , '/' , g.kuerzel) , lk " +
                "FROM LehrerKlasse lk join lk.klasse k join lk.gegenstand g join lk.user u join k.schuljahr sj " +
                "left join lk.fremdLehrer fremd left join fremd.user fl " +
                "where lk.disableKatalog = false and (u = :user or fl = :user) ";
        // The optional current-year clause and its parameter binding at the query below are added
        // under the same flag, so they always match.
        if (useCurrent) sql += "and sj = :curSj ";
        sql += "order by sj.name, k.name, g.name";
        // Clears the JPA shared cache for the whole persistence unit before querying, so the tree
        // reflects changes made by other sessions.
        em.getEntityManagerFactory().getCache().evictAll();

        TypedQuery<Object[]> q = em.createQuery(sql, Object[].class).setParameter("user", u);
        if (useCurrent) q.setParameter("curSj", Schuljahr.current(em));
        List<Object[]> listLK = q.getResultList();
        for (Object[] le : listLK) {
            // The query's path column is not used here; the node path comes from lk.getPath(u),
            // which takes the user into account.
            LehrerKlasse lk = (LehrerKlasse) le[1];
            // Each node is attached to treeTests by its constructor.
            new TestTreeNode(lk, lk.getPath(u), treeTests);
        }
        return treeTests;
    }

    /** Einen gesamten Testbaum laden, der einer bestimmten Klasse zugeordnet ist.
     *  Die Hierarchie des Baums:
     *  - Lehrerklasse(Mathe 8b)
     *  - Teile der Lehrerklasse (falls die Klasse geteilt wurde (6a in Deutsch) und 6a in Mathe):
     *  - Aktivitäten und Ordner der Teile der lehrerklasse
     *  - Aktivitäten und Ordner (Activity)
     * @param em
     * @param k
     * @return
     */
    public static TestTreeNode loadTestTree(EntityManager em, Klasse k) {
        // Unlike the user variant, lists every teaching assignment of the class that has at least
        // one activity, whoever owns it and whether or not its catalog is disabled, and uses the
        // query's path column for each node.
        TestTreeNode treeTests = new TestTreeNode();
        // Testtree anlegen
        String sql = "SELECT distinct CONCAT(  FUNCTION('REPLACE',  sj.name, '/', '-') , '/' , k.name , '/' , g.kuerzel) , lk "+
        "FROM LehrerKlasse lk join lk.klasse k join lk.gegenstand g join lk.user u join k.schuljahr sj " +
        "where k = :klasse and lk.activities IS NOT EMPTY ";
        sql += "order by sj.name, k.name, g.name";
        em.getEntityManagerFactory().getCache().evictAll();

        TypedQuery<Object[]> q = em.createQuery(sql, Object[].class).setParameter("klasse", k);
        List<Object[]> listLK = q.getResultList();
        for (Object[] le : listLK) {
            String path = (String) le[0];
            LehrerKlasse lk = (LehrerKlasse) le[1];
            new TestTreeNode(lk, path, treeTests);
        }
        return treeTests;
    }

    /**
     * Uses the selected node's activity as the folder, so a folder node must be selected.
     */
    public void changeAllTestDatums() {
        Activities folder = selectedTestNode.getActivity();
        changeAllTestDatums(folder, datum);
    }

    /**
     * Walks the folder tree depth first. Each test is reloaded and merged in its own transaction,
     * so a failure rolls back only that test, shows a message and the walk continues with the
     * remaining activities.
     */
    private void changeAllTestDatums(Activities folder, Date datum) {
        folder.getActivities().forEach(a -> {
            if (a.isActivityTest()) {
                try {
                    // Reloads by id so the date is set on the current database state rather than
                    // the copy held in the tree.
                    Test t = Test.find(a.getTest().getId(), em);
                    t.setTestDatum(datum);
                    utx.begin();
                    em.merge(t);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (Exception e1) {
                    }
                    Msg.err(e.getMessage(), e.getStackTrace().toString());
                    e.printStackTrace();
                }
            }
            if (a.isFolder()) {
                changeAllTestDatums(a, datum);
            }
        });
    }

    /**
     * Both filters are optional: a null school year or department drops its clause and its
     * parameter binding together, so passing both null lists every teaching assignment that has
     * activities.
     */
    public static TestTreeNode loadTestTree(EntityManager em, Schuljahr sj, Abteilung a) {
        TestTreeNode treeTests = new TestTreeNode();
        // Testtree anlegen
        String sql = "SELECT distinct CONCAT(  FUNCTION('REPLACE',  sj.name, '/', '-') , '/' , k.name , '/' , g.kuerzel) , lk "+
                "FROM LehrerKlasse lk join lk.klasse k join lk.gegenstand g join lk.user u join k.schuljahr sj " +
                "where lk.activities IS NOT EMPTY "+
                (sj != null ? "and sj = :sj " : "")+
                (a != null ? "and k.abteilung = :a " : "");
        sql += "order by sj.name, k.name, g.name";
        em.getEntityManagerFactory().getCache().evictAll();
        TypedQuery<Object[]> q = em.createQuery(sql, Object[].class);

        if (sj != null) q.setParameter("sj", sj);
        if (a != null) q.setParameter("a", a);
        List<Object[]> listLK = q.getResultList();
        for (Object[] le : listLK) {
            String path = (String) le[0];
            LehrerKlasse lk = (LehrerKlasse) le[1];
            new TestTreeNode(lk, path, treeTests);
        }
        return treeTests;
    }

    /** Update eines Eintrags
     *
     * @param parent
     *            der Kindknoten überprüft wird
     * @param obj
     *            der zu aktualisierende Eintrag
     */
    public void update(TestTreeObject parent, TestTreeObject obj) {
        // Refreshes the node of parent with the given object and rebuilds its children, then
        // selects the node of obj if obj is given and found, otherwise the parent node. If the
        // parent's path is not in the loaded tree, nothing happens. deleteTestGruppe passes null
        // for obj to end up on the parent.
        TestTreeNode par = findNode(getPath(parent), false);
        if (par == null) {
            return;
        }
        par.setData(parent);
        par.reloadChildren();
        TestTreeNode n = null;
        if (obj != null && (n = findNode(getPath(obj), false)) != null) {
            n.setData(obj);
            n.reloadChildren();
            selectNode(n);
        } else {
            selectNode(par);
        }
    }

    /** Diese Methode wird von der tree.xhtml aufgerufen */
    public void workWithTest() {
        // Wenn ich in der Bearbeitung einen Test wechsele, muss das Toolbarmenü angepasst werden
        tb.setSelection(SelTree.Test, selectedTestNode);
        // With no selected node, insertIntoTest becomes null and the following getActivity call
        // throws; the empty catch absorbs it and usedQuestions keeps its old content.
        try {
            setInsertIntoTest(selectedTestNode != null ? selectedTestNode.getTest() : null);
            if (selectedTestNode.getActivity() != null) {
                LehrerKlasse lk = selectedTestNode.getActivity().getLehrerKlasse();
                // Lets the editor show, per question, which activities of this teaching assignment
                // already use it.
                setUsedQuestions(lk);
            }
        } catch (Exception e) {
        }
    }

    /** Diese Methode wird von der tree.xhtml aufgerufen */
    public void workWithFolder() {
        // Wenn ich in der Bearbeitung einen Test wechsele, muss das Toolbarmenü angepasst werden
        tb.setSelection(SelTree.Test, selectedTestNode);
        try {
            // Any exception is ignored, so a failed lookup leaves the folder selection unchanged.
            setInsertIntoFolder(selectedTestNode != null ? selectedTestNode.getActivity() : null);
        } catch (Exception e) {
        }
    }

    /** Diese Methode wird von der Startseite dann aufgerufen, wenn man einen Direktlink auf makeLetto besitzt.
     * oder von der suchFunktion der Aufgabensammlung */
    public void workWith(int idTest, boolean loadLettoWeb) {
        // After opening the test, also shows its first test group in the question list, passing
        // update false so no extra ajax update is sent.
        ConfigApplication.repos.testsRepository.findTestById(idTest).ifPresent(t -> {
            workWith(t, loadLettoWeb);
            if (t.getTestGruppe().size() > 0) {
                ConfigApplication.repos.testsRepository.findTestGruppeById(t.getTestGruppe().get(0).getId()).ifPresent(g -> showGruppe(g, null, false));
            }
        });
    }

    /** Diese Methode wird von der Startseite dann aufgerufen, wenn man einen Direktlink auf makeLetto besitzt.
     * oder von der suchFunktion der Aufgabensammlung */
    public void workWith(Test t, boolean loadLettoWeb) {
        if (t != null && t.getActivity() != null) {
            String path = getPath(t);
            // Only a test with more than one group gets the first group's name appended; with one
            // group the test node itself shows the questions, matching updateNodeForTestGruppe.
            if (t.getTestGruppe().size() > 1) {
                path += "/" + t.getTestGruppe().get(0).getGruppenName();
            }
            // parentIfNotFound is true, so a path that is only partly present still yields the
            // deepest existing ancestor instead of null.
            TestTreeNode node = findNode(path, true);
            if (node != null) {
                reloadTestCat(node);
                calcTestSum(node);
                setInsertIntoTest(t);
                // When the editor page is to be loaded, the node is not selected here and the
                // toolbar is set without an update; the redirect is skipped when the current
                // servlet path already contains makeLetto.
                if (!loadLettoWeb) {
                    selectNode(node);
                }
                tb.setSelection(SelTree.Test, node, !loadLettoWeb);
            }
            if (loadLettoWeb) {
                String pathView = FacesContext.getCurrentInstance().getExternalContext().getRequestServletPath();
                if (pathView==null || !pathView.contains("makeLetto")) {
                    m.setViewName("","","beispiele","",new Object[] {null});
                    Login.redirect("makeLetto/edit.jsf");
                }
            }
        }
    }

    public HashMap<Long, String> getUsedQuestions() {
        return usedQuestions;
    }

    /**
     * Rebuilds the map from scratch. A question used in several activities collects each
     * activity's getNameDate once, joined with a <br/> and newline; e.g. question 7 in tests A and
     * B maps to A, line break, B, and a second group of A that reuses 7 adds nothing because the
     * existing text already contains A.
     */
    public void setUsedQuestions(LehrerKlasse lk) {
        usedQuestions = new HashMap<>();
        List<Activity> activities = getActivities(lk);
        for (Activity a : activities) {
            if (a.isActivityTest()) {
                for (TestGruppe g : a.getTest().getTestGruppe()) {
                    for (TestFrage tf : g.getTestFragen()) {
                        long id = tf.getQuestion().getId();
                        String name = a.getNameDate();
                        if (usedQuestions.containsKey(id)) {
                            String n = usedQuestions.get(id);
                            name =  n.contains(name) ? n : n + "<br/>\n" + name;
                        }
                        usedQuestions.put(id, name);
                    }
                }
            }
        }
    }

    /**
     * Recursive helper that appends every non-folder activity below folder in depth-first order;
     * folders themselves are descended into but not added.
     */
    private static void addActivities(Activity folder, List<Activity> act) {
        for (Activity a : folder.getActivities()) {
            if (!a.isFolder()) {
                act.add(a);
            }
            if (a.isFolder()) {
                addActivities(a,act);
            }
        }
    }
    /**
     * Flattens the teaching assignment: top-level non-folder activities in list order, with each
     * folder's contents inserted where that folder stands.
     */
    public List<Activity> getActivities(LehrerKlasse lk) {
        List<Activity> act = new ArrayList<>();
        for (Activity a : lk.getActivities()) {
            if (!a.isFolder()) {
                act.add(a);
            }
            if (a.isFolder()) {
                addActivities(a,act);
            }
        }
        return act;
    }

    /** Kategorie des Testbaumes neu laden */
    public TestTreeNode reloadTestCat(TestGruppe g) {
        TestTreeNode n = findNode(g.getPath(login.getUser()), false);
        if (n != null) {
            return reloadTestCat(n);
        }
        return null;
    }

    /**
     * Kategorie des Testbaumes neu laden
     *
     * @param node
     *            der Kategorien-Knoten, der neu geladen werden soll
     */
    public TestTreeNode reloadTestCat(TestTreeNode node) {
        // Clears the shared cache, then refetches the node's entity according to its type so
        // reloadChildren sees the database state. A node with no teaching assignment, activity,
        // group or test, such as the root, is returned unchanged.
        em.getEntityManagerFactory().getCache().evictAll();
        if (node.getLehrerKlasse()==null && node.getActivity()==null && node.getTestGruppe()==null && node.getTest()==null) return node;
        TestTreeObject obj = (TestTreeObject) node.getData();

        if (obj instanceof LehrerKlasse) {
            obj = LehrerKlasse.find(obj.getId(), em);
        }
        if (obj instanceof Activity) {
            obj = Activity.find(obj.getId(), em);
        }
        if (obj instanceof Test) {
            obj = Test.find(obj.getId(), em);
        }
        // For a group the parent node is repointed as well: an area (isBereich) of a multi-group
        // test hangs under its parent group, every other group under the test's activity.
        if (obj instanceof TestGruppe) {
            TestGruppe g = TestGruppe.find(obj.getId(), em);
            obj = g;
            Test t = g.getTest();
            if (t.getTestGruppe().size() > 1 && g.isBereich()) {
                ((TestTreeNode)node.getParent()).setData(g.getParent());
            } else {
                ((TestTreeNode)node.getParent()).setData(t.getActivity());
            }
        }
        node.setData(obj);
        node.reloadChildren();
        return node;
    }

    /**
     * Returns true when the question editor has nothing pending or saved it. Otherwise passes this
     * bean and the caller's method name to moodleWeb.callFunction and returns false, so callers
     * return at once.
     */
    public boolean saveQuestion(String callFunction) {
        if (!moodleWeb.saveQuestion()) {
            moodleWeb.callFunction(this, callFunction);
            return false;
        }
        return true;
    }

    /**
     * Returns the user's path for obj with every occurrence of the user name followed by ' - '
     * removed, so it matches node names in this tree; e.g. user name N and path N - 8b/M give
     * 8b/M.
     */
    private String getPath(TestTreeObject obj) {
        String path = obj.getPath(login.getUser());
        if (path.contains(login.getUser().getName() + " - ")) {
            path = path.replace(login.getUser().getName() + " - ", "");
        }
        return path;
    }

    private void selectNode(TestTreeNode sel) {
        selectNode(sel,true);
    }

    /**
     * Keeps a single selection: the old node is cleared, the new one set, then every ancestor up
     * to the root is expanded and unselected so the node is visible. Afterwards the toolbar
     * follows and the client scrolls to the testTree component.
     */
    private void selectNode(TestTreeNode sel, boolean update) {
        // Den alten Knoten deselektieren
        if (selectedTestNode != null) {
            selectedTestNode.setSelected(false);
        }
        // neuen Knoten selektieren
        selectedTestNode = sel;
        sel.setSelected(true);
        // den ganzen Parentpfad bis zum RooNode expanden
        while ((sel = (TestTreeNode) sel.getParent()) != null) {
            sel.setExpanded(true);
            sel.setSelected(false);
        }
        // Toolbar anpassen
        tb.setSelection(SelTree.Test, selectedTestNode,update);
        PrimeFaces.current().executeScript("scrollTo('testTree')");
    }

    /** Wird aufgerufen, wenn die Testbearbeitung beendet wird */
    public void stopTestbearbeitung() {
        setInsertIntoTest(null);
        // A fresh map empties the used-question hints along with the test under edit.
        usedQuestions = new HashMap<>();
    }

    public void stopFolderbearbeitung() {
        setInsertIntoFolder(null);
    }

    public void prepareTest() {
        // Needs a selected node holding a test; the push channel lets the preparation report
        // progress to the browser.
        ejbService.prepareTestQuestions(selectedTestNode.getTest().getId(), new InfoObject(asyncMessages), confQuestionLoad);
    }

    /** Gruppe eines Tests zeigen
     * Wenn im grafischen Editor eine Frage ausgewählt wird und diese hat einen Testeintrag, dann wird er angezeigt */
    public void showGruppe(TestGruppe g, TestFrage tf, boolean update) {
        // The question to show comes from tf's own group at tf's index; without tf the first
        // question of g is used, and an index of -1 (tf not in its group's list) also falls back
        // to 0.
        TestGruppe tg = tf != null ? tf.getTestGruppe() : g;
        int pos = tf != null ? tg.getTestFragen().indexOf(tf) : 0;
        if (pos < 0) pos = 0;
        // The tree path is taken from g, even when tf belongs to another group.
        String path = getPath(g);
        TestTreeNode node = findNode(path, false);
        // If g's node is not in the tree, a detached node is created so selection and the question
        // list still work.
        if (node == null) {
            node = new TestTreeNode();
            tb.setSelection(SelTree.Test, selectedTestNode, update);
        }
        node.setData(g.getTest().getActivity());
        selectNode(node);
        calcTestSum(node);
        setTestQuestionInList(tg, pos, update);
    }


    /** Wird aufgerufen, wenn ein Knoten im Testbaum aufgeklappt wird. Dann werden die Kinder (tiefere Ebene neu
     * geladen, wenn es sich um einen Testordner handelt.
     */
    public void onNodeExpand(NodeExpandEvent event) {
        // Only nodes holding Activities (folders and teaching assignments) react. The entity is
        // refetched so children added by other actions appear, existing children are cleared
        // before reloading, and the node stays expanded.
        TestTreeNode node =  (TestTreeNode) event.getTreeNode();
        if (node.getData() instanceof Activities) {
            Activities a = (Activities) node.getData();
            if (node.getData() instanceof Activity) a = Activity.find(a.getId(), em);
            else if (node.getData() instanceof LehrerKlasse) a = LehrerKlasse.find(a.getId(), em);
            node.setData(a);
            node.getChildren().clear();
            node.reloadChildren();
            node.setExpanded(true);
        }
    }

    /** Wird aufgerufen, wenn ein Knoten im Testbaum zugeklappt wird.
     */
    public void onNodeCollapse(NodeCollapseEvent event) {
        TestTreeNode node =  (TestTreeNode) event.getTreeNode();
        node.setExpanded(false);
    }

    /** Wird aufgerufen, wenn ein TestTreeNode auf einen anderen verschoben wird */
    public void onDragDrop(TreeDragDropEvent event) {
        // Drops onto a node whose data is not Activities are ignored. A drag always moves, never
        // copies, and the drop index sets the position among the target's children.
        TestTreeNode dragNode = (TestTreeNode) event.getDragNode();
        TestTreeNode dropNode = (TestTreeNode) event.getDropNode();
        Activity a = dragNode.getActivity();
        Object to = dropNode.getData();
        if (!(to instanceof Activities)) {
            return;
        }
        copyMoveActivity (a, (Activities) to, event.getDropIndex(), false);
        resetDragOperation(dragNode, dropNode);
    }

    /**
     * Moves or copies a into to at pos, where a negative pos appends, then refreshes source and
     * target nodes. Returns false after a message when moving into another subject, when the
     * target is a non-folder activity or when the transaction fails. Copies may cross subjects,
     * moves may not.
     */
    private boolean copyMoveActivity (Activity a, Activities to, int pos, boolean copy) {
        // The current container: the parent folder, or the teaching assignment for a top-level
        // activity.
        Activities parent = a.getParentFolder() != null ? a.getParentFolder() : a.getLehrerKlasse();
        LehrerKlasse dragLK = parent.getLehrerKlasse();
        LehrerKlasse dropLK = to.getLehrerKlasse();
        if (!dragLK.equals(dropLK) && !copy) {
            // Verschieben in andere Gegenstände ist nicht erlaubt
            Msg.err("Sie können keine Aktivität in ein anderes Fach verschieben!", "");
            return false;
        }
        LehrerKlasse lk = null;
        if (to instanceof Activity && !((Activity)to).isFolder()) {
            // Tests dürfen keine Kinder haben
            Msg.err("Sie können keine Aktivität in einen Test einfügen!", "");
            return false;
        } else {
            lk = to.getLehrerKlasse();
        }
        // Same container: a copy is renamed with the suffix Kopie and credited to the current
        // user; a move removes a first so the add below reinserts it. E.g. list x, a, y, z with a
        // at 1 and pos 3: removal gives x, y, z and add(3) gives x, y, z, a.
        if (parent.equals(to)) {
            if (copy) {
                a = a.clone();
                a.setErsteller(login.getUser());
                a.setName(a.getName()+ " Kopie");
            } else to.getActivities().remove(a);
            if (to instanceof LehrerKlasse) {
                a.setLehrerKlasse(lk);
                a.setParentFolder(null);
            } else if (to instanceof Activity) {
                a.setParentFolder((Activity) to);
                a.setLehrerKlasse(null);
            }
            // Exactly one of teaching assignment or parent folder is set above, matching the kind
            // of container.
            if (pos < 0) {
                to.getActivities().add(a);
            } else to.getActivities().add(pos, a);
            try {
                utx.begin();
                to = em.merge(to);
                utx.commit();
            } catch (Exception e) {
                try {
                    utx.rollback();
                } catch (Exception e1) {
                }
                Msg.err(e.getMessage(), e.getStackTrace().toString());
                e.printStackTrace();
                return false;
            }
        } else {
            // Different container: a copy keeps its name and creator, a move removes a from the
            // old container's list.
            if (copy) {
                a = a.clone();
            } else parent.getActivities().remove(a);
            if (to instanceof LehrerKlasse) {
                a.setLehrerKlasse(lk);
                a.setParentFolder(null);
            } else if (to instanceof Activity) {
                a.setParentFolder((Activity) to);
                a.setLehrerKlasse(null);
            }
            try {
                utx.begin();
                if (pos < 0) {
                    to.getActivities().add(a);
                } else to.getActivities().add(pos, a);
                // Both the target and the activity are merged in one transaction; a test's cache
                // is cleared only after the commit succeeds.
                to = em.merge(to);
                a = em.merge(a);
                utx.commit();
                if (a.isActivityTest()) {
                    ConfigApplication.services.testsService.clearTestCache(a.getTest().getId());
                }
            } catch (Exception e) {
                try {
                    utx.rollback();
                } catch (Exception e1) {
                }
                Msg.err(e.getMessage(), e.getStackTrace().toString());
                e.printStackTrace();
                return false;
            }
        }

        // The target node is refreshed from the saved container and its children refetched; the
        // source node is unselected and, unless it holds the same container, rebuilt too.
        TestTreeNode toNode = findNode(to.getPath(login.getUser()), false);
        toNode.setData(to);
        toNode.setExpanded(true);
        toNode.setChildrenFetched(false);
        toNode.reloadChildren();
        TestTreeNode fromNode = findNode(parent.getPath(login.getUser()), false);
        if (fromNode!=null) fromNode.setSelected(false);
        if (fromNode != null && !toNode.getData().equals(fromNode.getData())) {
            fromNode.setData(parent);
            fromNode.getChildren().clear();
            fromNode.setChildrenFetched(false);
            fromNode.reloadChildren();
        }
        // When an activity is selected it is shown again and the treeTests component is updated,
        // since its content may have moved.
        if (selectedTestNode != null && selectedTestNode.getActivity() != null) {
            Activity act = selectedTestNode.getActivity().isFolder() ? selectedTestNode.getActivity() : selectedTestNode.getActivity().getParentFolder();
            if (act != null) showActivity(selectedTestNode.getActivity());
            PrimeFaces.current().ajax().update("treeTests");
        }
        return true;
    }

    /**
     * Reloads the drop node's parent, the drop node and the container the dragged activity now
     * reports, expanding the latter, then points the toolbar at the dragged node and refreshes the
     * question panels.
     */
    private void resetDragOperation(TestTreeNode drag, TestTreeNode drop) {
        // alte Elternelemente neu setzen
        reloadTestCat((TestTreeNode) drop.getParent());
        // neu Elternelement neu setzen
        reloadTestCat(drop);
        if (drag.getData() instanceof Activity) {
            Activity a = (Activity) drag.getData();
            Activities par = a.getParent()!=null ? a.getParent() : a.getLehrerKlasse();
            TestTreeNode n = findNode(par.getPath(login.getUser()), false);
            n.setExpanded(true);
            reloadTestCat(n);
        }
        tb.setSelection(SelTree.Test, drag,true);
        moodleWeb.updateQuestionFields("questionListForm,treeTests,questionHeader");
    }

    /** Callbackroutine wenn man den grafischen Testbaum wechselt und auf einen knoten klickt */
    public void onTestCategorySelect() {
        // Stops when the editor must save first. Nodes without test or group (folders, links,
        // documents) refetch their activity and show it through showActivity; tests and groups
        // reload their node, the point sum and the first question of the group. Teaching
        // assignment and activity nodes then get their children rebuilt and are expanded.
        if (!saveQuestion("onTestCategorySelect")) return;
        tb.setSelection(SelTree.Test, selectedTestNode, false);
        if (selectedTestNode.getTest() == null && selectedTestNode.getTestGruppe()==null) {
            if (selectedTestNode.getActivity() != null) {
                Activity a = Activity.find(selectedTestNode.getActivity().getId(), em);
                selectedTestNode.setData(a);
                showActivity(selectedTestNode.getActivity());
            }
        } else {
            reloadTestCat(selectedTestNode);
            calcTestSum(selectedTestNode);
            setTestQuestionInList(getTestGruppe(), 0, true);
            moodleWeb.updateQuestionFields("questionListForm,questionHeader,treeTests");
        }
        if (selectedTestNode.getData() instanceof LehrerKlasse || selectedTestNode.getData() instanceof Activity) {
            if (selectedTestNode.getData() instanceof LehrerKlasse) {
                LehrerKlasse lk = LehrerKlasse.find(((LehrerKlasse) selectedTestNode.getData()).getId(), em);
                selectedTestNode.setData(lk);
            }
            selectedTestNode.getChildren().clear();
            selectedTestNode.reloadChildren();
            selectedTestNode.setExpanded(true);
        }
    }

    public void reloadSelected() {
        reloadTestCat(selectedTestNode);
    }

    /**
     * A question activity opens in the editor and returns early; every other kind clears the
     * question list first. Null expands the selected node, a document refreshes the panels, and a
     * link stores its URL, updates the redirect button and runs redirectExternalLink on the
     * client.
     */
    private void showActivity(Activity a) {
        tb.setSelection(SelTree.Test, selectedTestNode);
        if (a != null && a.isQuestion()) {
            moodleWeb.showQuestion(a.getQuestion());
            return;
        }
        setTestQuestionInList(null, 0, true);
        if (a == null) {
            selectedTestNode.setExpanded(true);
            moodleWeb.updateQuestionFields("questionListForm,treeTests,questionHeader");
        } else if (a.isDokument()) {
            moodleWeb.updateQuestionFields("questionListForm,treeTests,questionHeader");
        } else if (a.isLink()) {
            redirectToLink = a.getLinks().getLink();
            PrimeFaces.current().ajax().update("redir:redirectButt");
            PrimeFaces.current().executeScript("redirectExternalLink();");
        }
    }

    /**
     * Pastes the toolbar clipboard into the selected node; nothing happens without a selection or
     * clipboard. Questions pasted onto a folder become HTML question activities. Without a
     * selected group only an Activity can be pasted into a folder or teaching assignment, copied
     * unless the clipboard was cut. With a group, questions or test questions are appended to it.
     * An Activity pasted onto another activity goes right after it.
     */
    public void insertClipToTest() {
        if (!saveQuestion("insertClipToTest")) return;
        if (selectedTestNode == null) return;
        CopyObject copyObject = tb.getCopyObject();
        if (copyObject == null) return;
        Object obj = copyObject.getCopyObject();
        Activity a = selectedTestNode.getActivity();
        if (a != null && a.isFolder() && obj instanceof Question[]) {
            insHtmlQuestion((Question[])obj);
            return;
        }
        tb.setSelection(SelTree.Test, selectedTestNode);
        TestGruppe g = getTestGruppe();
        if (g == null) {
            Object x = selectedTestNode.getData(); // die Auswahl muss ein Ordner oder ein Fach sein
            if (!(x instanceof Activities)) return;
            // The top level of a subject refuses questions; they must go into a folder below it.
            if (x instanceof LehrerKlasse && obj instanceof Question[]) {
                Msg.err("Im Hauptordner des Gegenstandes können keine Fragen zur Strukturierung eingefügt werden.", "");
                return;
            }
            Activities to = (Activities) x;
            if (!(obj instanceof Activity) || !copyMoveActivity((Activity)obj, to, -1, !copyObject.isCut())) {
                Msg.err("Sie können hier keine Fragen über die Zwischenablage einfügen!", "Wählen Sie einen Test oder einen Ordner aus, in dem Sie die Rechte zum Einfügen besitzen");
            }
            return;
        } else if (obj instanceof Question[]) {
            g = insTestQuestion(g, (Question[])obj);
            updateNodeForTestGruppe(g);
        } else if (obj instanceof TestFrage[]){
            TestFrage[] tf = (TestFrage[])obj;
            Question[] questions = new Question[tf.length];
            int i=0;
            for (TestFrage frage : tf) {
                questions[i++] = frage.getQuestion();
            }
            // For cut test questions tf[0]'s group is passed, while delTestQuestion removes each
            // entry from its own group.
            if (copyObject.isCut()) delTestQuestion(tf[0].getTestGruppe(), tf);
            g = insTestQuestion(g, questions);
            updateNodeForTestGruppe(g);
        } else if (obj instanceof Category) {
            Msg.err("Geht nicht!", "");
        } else if (obj instanceof Activity) {
            Object x = selectedTestNode.getData(); // die Auswahl muss eine Activity sein
            if (!(x instanceof Activity)) return;
            Activity cur = (Activity)x;
            Activities to = cur.getParent();
            // Inserts just after the selected activity, e.g. selection at index 2 inserts at 3.
            int pos = to.getActivities().indexOf(cur)+1;
            if (!copyMoveActivity((Activity)obj, to, pos, !copyObject.isCut())) {
                Msg.err("Sie können hier keine Fragen über die Zwischenablage einfügen!", "Wählen Sie einen Test oder einen Ordner aus, in dem Sie die Rechte zum Einfügen besitzen");
            }
            return;
        }
    }

    // #########################################################################################################
    //  Folder und Aktivitäten
    // #########################################################################################################

    /** Suche Path-Eintrag im TestBaum
     */
    public TestTreeNode findNode(String path, boolean parentIfNotFound) {
        // Splits path at slashes and descends one child name per segment from the root. An empty
        // root first rebuilds the question tree and this tree. Activities nodes whose children
        // were never loaded are loaded on the way, since children normally load only on expand.
        // When a segment has no match, returns the last node found if parentIfNotFound, else null;
        // e.g. A-B/8b/M/F/X with X missing yields the F node or null.
        String[] ac = path.split("/");
        if (onlineTests.getChildren().size() == 0) {
            tree.initTree();
            initTestTree();
        }
        TestTreeNode cat = onlineTests;
        for (String name : ac) {
            // Der TestTree wird erst beim Öffnen des Ordners geladen, aber da hier explizit auf ein Element zugegriffen wird, muss man diesen vorher laden
            if (!cat.isActivityLoaded() && (cat.getData() instanceof Activities)) {
                cat.reloadChildren();
                cat.setActivityLoaded(true);
            }
            TestTreeNode catChild = cat.findChild(name);
            if (catChild == null) {
                if (parentIfNotFound) {
                    return cat;
                }
                return null;
            }
            cat = catChild;
        }
        return cat;
    }


    /**
     * Nodes without a test group leave testPunktSumme at its previous value.
     */
    public void calcTestSum(TestTreeNode c) {
        if (c==null) return;
        calcTestSum(c.getTestGruppe());
    }

    public void calcTestSum(TestGruppe g) {
        if (g==null) return;
        setTestPunktSumme(g.calcTestSum());
    }

    /** Top-Dokument importieren
     * @param event
     */
    public void importDocument(FileUploadEvent event) throws Exception {
        // Accepts a folder node or a teaching assignment node. The upload becomes a Dokument
        // unless one with the same MD5 already exists, in which case that record is reused, so
        // identical files share one record. A new Dokument-type activity named after the file is
        // appended to the container and then selected.
        if (!getSelectedTestNode().isFolder() && selectedTestNode.getLehrerKlasse()==null) {
            Msg.err("Der aktuell ausgewählte Eintrag ist kein Ordner!", "Importieren nicht möglich.");
            return;
        }
        Activities imp = selectedTestNode.getLehrerKlasse()!=null ? selectedTestNode.getLehrerKlasse() : getSelectedTestNode().getActivity();
        if (imp instanceof LehrerKlasse) {
            imp = LehrerKlasse.find(imp.getId(), em);
        } else if (imp instanceof Activity) {
            imp = Activity.find(imp.getId(), em);
        }

        try {
            utx.begin();
            UploadedFile file = event.getFile();
            Dokument d = new Dokument();
            d.setInhalt(file);
            Dokument d1 = Dokument.findMD5(d.getMd5(), em);
            d = d1!=null ? d1 : d;
            Activity a = new Activity();
            // getSingleResult throws if no or several ActivityType rows named Dokument exist,
            // which leads to the rollback below.
            ActivityType type = (ActivityType) em.createNamedQuery("ActivityType.find").setParameter("name","Dokument").getSingleResult();
            a.setActivityType(type);
            a.setName(event.getFile().getFileName());
            a.setVisible(true);
            if (imp instanceof Activity) a.setParentFolder(((Activity)imp));
            else if (imp instanceof LehrerKlasse) a.setLehrerKlasse(((LehrerKlasse)imp));
            imp.getActivities().add(a);
            a.setDokument(d);

            a = em.merge(a);
            imp = em.merge(imp);
            utx.commit();

            update(a.getParent(), a);

            PrimeFaces.current().ajax().update("treeTests:testTree", "questionListForm", "questionHeader", "toolbarForm:beurtButt","msg");

        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), "");
            e.printStackTrace();
            init();
        }
    }

    /** Top-Dokument ersetzen
     * @param event
     */
    public void replaceDocument(FileUploadEvent event) throws Exception {
        // Keeps the selected document activity in its place but gives it the new file and renames
        // it to the new file name; the same MD5 reuse applies.
        if (!(getSelectedTestNode().getActivity().isDokument())) {
            Msg.err("Der aktuell ausgewählte Eintrag ist kein Dokument!", "Ersetzen ist nicht möglich.");
            return;
        }
        Activity a = getSelectedTestNode().getActivity();
        Activities imp = a.getLehrerKlasse();

        try {
            utx.begin();
            UploadedFile file = event.getFile();
            Dokument d = new Dokument();
            d.setInhalt(file);
            Dokument d1 = Dokument.findMD5(d.getMd5(), em);
            d = d1!=null ? d1 : d;
            ActivityType type = (ActivityType) em.createNamedQuery("ActivityType.find").setParameter("name","Dokument").getSingleResult();
            a.setActivityType(type);
            a.setName(event.getFile().getFileName());
            a.setVisible(true);
            a.setDokument(d);
            imp = em.merge(imp);
            a = em.merge(a);
            utx.commit();

            update(a.getParent(), a);

            PrimeFaces.current().ajax().update("treeTests:testTree", "questionListForm", "questionHeader", "toolbarForm:beurtButt","msg");

        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), "");
            e.printStackTrace();
            init();
        }
    }

    /** Internet-Link im ausgewählten Ordner anlegen
     * @param name
     * @param link
     */
    public void createLink(String name, String link) throws Exception {
        if (!getSelectedTestNode().isFolder()) {
            Msg.err("Der aktuell ausgewählte Eintrag ist kein Ordner!", "Importieren nicht möglich.");
            return;
        }
        Activities folder = getSelectedTestNode().getActivity();
        if (folder == null) return;
        if (!link.startsWith("http")) link = "http://"+link;

        try {
            utx.begin();

            if (folder instanceof LehrerKlasse) {
                folder = LehrerKlasse.find(folder.getId(), em);
            } else if (folder instanceof Activity) {
                folder = Activity.find(folder.getId(), em);
            }

            InetLink l = new InetLink();
            l.setLink(link);
            Activity a = new Activity();
            ActivityType type = (ActivityType) em.createNamedQuery("ActivityType.find").setParameter("name", "InetLink").getSingleResult();
            a.setActivityType(type);
            a.setName(name);
            a.setVisible(true);
            if (folder instanceof Activity) a.setParentFolder(((Activity)folder));
            else if (folder instanceof LehrerKlasse) a.setLehrerKlasse(((LehrerKlasse)folder));
            folder.getActivities().add(a);
            l.setActivity(a);
            a.setLinks(l);

            em.persist(a);
            folder = em.merge(folder);
            utx.commit();
            update(a.getParent(), a);

            PrimeFaces.current().ajax().update("treeTests:testTree", "questionListForm", "questionHeader", "toolbarForm:beurtButt","msg");

        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            // Failures are printed only, without a message to the user.
            e.printStackTrace();
        }
    }

    /** Neuen Ordner im ausgewählten Ordner oder Gegenstand anlegen
     * @param name
     */
    public void createFolder(String name) {
        // Requires a folder or teaching assignment selection. The container is refetched inside
        // the transaction, the new Folder activity appended at the end, and update then selects
        // it.
        if (!isTestFolder()) {
            Msg.err("Der aktuell ausgewählte Eintrag ist kein Ordner!", "Anlegen nicht möglich.");
            return;
        }
        Activities folder = getOrdner();
        try {
            utx.begin();
            folder = folder instanceof LehrerKlasse ? LehrerKlasse.find(folder.getId(), em) : Activity.find(folder.getId(), em);
            Activity a = new Activity();
            a.setActivityType((ActivityType) em.createNamedQuery("ActivityType.find").setParameter("name", "Folder").getSingleResult());
            a.setName(name);
            a.setVisible(true);
            if (folder instanceof Activity) a.setParentFolder((Activity) folder);
            else a.setLehrerKlasse((LehrerKlasse) folder);
            folder.getActivities().add(a);
            em.persist(a);
            em.merge(folder);
            utx.commit();
            update(a.getParent(), a);
            PrimeFaces.current().ajax().update("treeTests:testTree", "toolbarForm:beurtButt", "msg");
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            Msg.err(e.getMessage(), "");
        }
    }

    public void deleteFolder(TestTreeNode tcat) {
        deleteFolder(tcat,false);
    }

    /** Test/Katalog löschen
     * @param tcat
     *            Katalog
     */
    public void deleteFolder(TestTreeNode tcat, boolean force) {
        // A node without an activity is a teaching assignment: it is removed as a whole only when
        // its school year is always valid (isImmerGueltig), after which the tree is rebuilt;
        // otherwise a warning. A folder must be empty unless force is set, and users whose catalog
        // rights are keineRechte are refused.
        tb.setSelection(SelTree.Test, selectedTestNode);
        Activity a = tcat.getActivity();
        // Ein ganzer Gegenstand (LehrerKlasse) darf hier nur gelöscht werden, wenn sein Schuljahr immer gültig ist
        if (a == null) {
            if (tcat.getLehrerKlasse()!=null) {
                LehrerKlasse lk = tcat.getLehrerKlasse();
                if (lk.getKlasse().getSchuljahr().isImmerGueltig()) {
                    try {
                        utx.begin();
                        lk = em.merge(lk);
                        em.remove(lk);
                        utx.commit();
                        initTestTree();
                    } catch (Exception e) {
                        try {
                            utx.rollback();
                        } catch (Exception e1) {
                        }
                        Msg.err(e.getMessage(), e.getStackTrace().toString());
                        e.printStackTrace();
                    }
                } else {
                    Msg.warn("Ganze Gegenstände können hier auch vom Administrator nicht gelöscht werden", "");
                }
            }
            return;
        }
        if (tcat.getActivity().getActivities().size() > 0 && !force) {
            Msg.warn("Ordner ist nicht leer und kann daher nicht gelöscht werden!", "");
            return;
        }
        LehrerKlasse lk = a.getLehrerKlasse();
        LehrerKlasse.KatalogRechte r = lk.checkRechte(login.getUser());
        if (r == LehrerKlasse.KatalogRechte.keineRechte) {
            Msg.err("Sie haben keine Rechte zum Löschen dieses Tests!","");
            return;
        }
        delActivity(a);
    }

    public void deleteSelected() {
        // Dispatches on the selected node: a group of a single-group test deletes the whole test
        // activity, other groups only the group, a test node its activity, and a folder goes to
        // deleteFolder without force. Other node kinds do nothing.
        TestTreeNode node = selectedTestNode;
        if (node.getTestGruppe()!=null) {
            if (node.getTestGruppe().getTest().getTestGruppe().size()==1) {
                // Bebeitung für einen Test mit einem einzigen Reiter
                deleteActivity(node);
            } else {
                deleteTestGruppe(node);
            }
        } else if (node.getTest()!=null) {
            deleteActivity(node);
        } else if (node.getActivity() != null && node.getActivity().isFolder()) {
            deleteFolder(node);
        }
    }

    /** Activity Löschen (Deletet Test, Ordner, Dokument, 'selektierte Activity aus test Tree', 'selektierte Activity aus tb.selection TestActivity'
     * @param
     */
    public void deleteActivity(TestTreeNode tcat) {
        // Users with keineRechte are refused, extra teachers (fremdLehrer) may only delete
        // activities they created, and any other rights level may delete any activity of the
        // assignment.
        if (tcat == null) return;
        tb.setSelection(SelTree.Test, selectedTestNode);
        Activity a = tcat.getActivity();
        if (a == null) {
            Msg.warn("Aktivität kann nicht geladen werden!", "Löschen ist nicht möglich");
            return;
        }
        LehrerKlasse lk = a.getLehrerKlasse();
        LehrerKlasse.KatalogRechte r = lk.checkRechte(login.getUser());
        if (r == LehrerKlasse.KatalogRechte.keineRechte) {
            Msg.err("Sie haben keine Rechte zum Löschen dieser Aktivität!","");
            return;
        }
        if (r == LehrerKlasse.KatalogRechte.fremdLehrer && !login.getUser().equals(a.getErsteller())) {
            Msg.err("Sie haben diese Aktivität nicht erstellt!", "Sie haben daher keine Rechte zum Löschen!");
            return;
        }
        delActivity(a);
    }

    /** Testgruppe (Reiter oder Bereich) des Knotens löschen
     * @param tcat
     */
    public void deleteTestGruppe(TestTreeNode tcat) {
        // An area (isBereich) is removed from its parent group's area list, a tab from the test's
        // group list; the test cache is cleared, the group deleted, the parent merged, and the
        // parent's node refreshed and selected.
        if (tcat == null) return;
        tb.setSelection(SelTree.Test, selectedTestNode);
        TestGruppe g = tcat.getTestGruppe();
        if (g==null) {
            Msg.warn("Der ausgewählte Knoten enthält keine Testgruppe!", "");
            return;
        }
        // Bereiche sind immer Kinder von Testgruppen
        try {
            utx.begin();
            Object parent = null;
            if (g.isBereich()) {
                TestGruppe par = g.getParent();
                par.getBereiche().remove(g);
                parent  = par;
                ConfigApplication.services.testsService.clearTestCache(par.getTest().getId());
            } else {
                Test par =g.getTest();
                par.getTestGruppe().remove(g);
                parent = par;
                ConfigApplication.services.testsService.clearTestCache(par.getId());
            }
            g = em.merge(g);
            em.remove(g);
            parent = em.merge(parent);
            utx.commit();
            ConfigApplication.services.testsService.clearTestCache(g.getTest().getId());
            update((TestTreeObject) parent, null);
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    /**
     * Removes a from its container, deletes it and selects the activity now at its former index,
     * or the last one. E.g. deleting index 4 of 5 leaves 4 entries, so index 3 is selected;
     * emptying the container gives -1, selects the container and shows nothing.
     */
    private void delActivity(Activity a) {
        Activities act = a.getParent();
        try {
            // Wenn der zerstörte Ordner bei der Bearbeitung des Tests dabei ist, muss die Bearbeitung unterbrochen werden!
            if (insertIntoTest !=null && a.isActivityTest() && insertIntoTest.equals(a.getTest())) {
                insertIntoTest = null;
            }
            utx.begin();
            int pos = act.getActivities().indexOf(a);

            act.getActivities().remove(a);
            a.setParentFolder(null);
            act =  em.merge(act);
            a = em.merge(a);

            em.remove(a);

            utx.commit();
            pos = act.getActivities().size() > pos ? pos : act.getActivities().size()-1;
            a = pos >= 0 ? act.getActivities().get(pos) : null;
            update(act, a);
            showActivity(a);
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    public void updateTestTree(Activities act) {
    }

    /**
     * Returns the selected node's data when it is a folder, activity or teaching assignment, else
     * null.
     */
    public Activities getOrdner() {
        if (selectedTestNode == null) return null;
        if (selectedTestNode.getData() instanceof Activities) {
            return (Activities) selectedTestNode.getData();
        }
        return null;
    }

    // #########################################################################################################
    //  Steuerungs-Flags für das Toolbar Menü
    // #########################################################################################################

    /** Ist der ausgewählte Testbaum ein Test
     * @return
     */
    public boolean isTest() {
        if (selectedTestNode==null) return false;
        return selectedTestNode.getTest() != null;
    }
    /** Ist der ausgewählte Testbaum ein Dokument
     * @return
     */
    public boolean isDocument() {
        if (selectedTestNode==null || selectedTestNode.getActivity() == null) return false;
        return selectedTestNode.getActivity().getDokument() != null;
    }
    /** Ist der ausgewählte Testbaum eine Testgruppe
     * @return
     */
    public boolean isTestGroup() {
        if (selectedTestNode == null ) return false;
        return selectedTestNode.getTestGruppe() != null;
    }
    /** Test des ausgewählten Knotens im Testbaum
     * @return
     */
    public Test getTest() {
        if (selectedTestNode == null ) return null;
        return selectedTestNode.getTest();
    }
    /** Testgruppe des ausgewählten Knotens im Testbaum
     * @return
     */
    public TestGruppe getTestGruppe() {
        if (selectedTestNode == null ) return null;
        return selectedTestNode.getTestGruppe();
    }
    /** Ist der ausgewählte Testbaum ein Testordner
     * @return
     */
    public boolean isTestFolder() {
        if (selectedTestNode==null) return false;
        // True for folders and for teaching assignment nodes, the places where new folders may be
        // created.
        return selectedTestNode.isFolder() || selectedTestNode.getLehrerKlasse()!=null;
    }

    /** Ist der ausgewählte Testbaum eine Beispielsammlung
     * @return
     */
    public boolean isBeispielsammlung() {
        if (selectedTestNode==null) return false;
        if (selectedTestNode.getLehrerKlasse()==null) return false;
        LehrerKlasse lk = selectedTestNode.getLehrerKlasse();
        // A teaching assignment whose school year is always valid counts as an example collection;
        // only such assignments can be deleted by deleteFolder.
        return lk.getKlasse().getSchuljahr().isImmerGueltig();
    }

    /** Ist der ausgewählte Testbaum ein Ordner
     * @return
     */
    public boolean isFolder() {
        if (selectedTestNode==null) return false;
        return selectedTestNode.isFolder();
    }
    /** Ist der ausgewählte Testbaum ein Link
     * @return
     */
    public boolean isLink() {
        if (isActivity()) {
            return selectedTestNode.getActivity().getLinks() != null;
        }
        return false;
    }
    /** Ist der ausgewählte Testbaum eine Aktivität
     * @return
     */
    public boolean isActivity() {
        if (selectedTestNode==null) return false;
        Activity a = selectedTestNode.getActivity();
        return a != null;
    }
    /** true wenn die Datei vorhanden ist
     * @return
     */
    public boolean isTestPrepared() {
        // The service names a preparation file per activity id; the test counts as prepared only
        // when that name is not empty and the file exists.
        if (selectedTestNode==null) return false;
        Activity a = selectedTestNode.getActivity();
        if (a==null) return false;
        // prepared file
        String filename = ConfigApplication.services.testsServiceDatabase.getTestPrepareFile(a.getId());
        if (Cmd.isEmpty(filename)) return false;
        File f = new File(filename);
        return f.exists();
    }
    /** true wenn es sich um einen leeren Ordner handelt
     * @return
     */
    public boolean isEmptyFolder() {
        if (selectedTestNode==null) return false;
        if (selectedTestNode.isFolder()) {
            // For folder nodes the activity is expected to be present, since isFolder describes
            // it.
            return selectedTestNode.getActivity().getActivities().size()==0;
        }
        return false;
    }

    /** Lade das Protokoll
     */
    public void showProtokollTestPrepare () {
        // Reads the preparation file of the selected activity as UTF-8 text; on a read failure the
        // text stays empty.
        protokollTestPrepare = "";
        Activity a = selectedTestNode.getActivity();
        String filename = ConfigApplication.services.testsServiceDatabase.getTestPrepareFile(a.getId());
        try {
            protokollTestPrepare = new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // #########################################################################################################
    //  Test Fragen Funktionen
    // #########################################################################################################

    /** Testfrage selektieren */
    public void setTestQuestionInList(TestGruppe g, int pos, boolean update) {
        // Makes the question at pos of g the only selected row and copies its points into the edit
        // field. With g null or pos beyond the end, the selection and points are cleared and the
        // editor shows no question; selectedTestQuestion keeps its old value then.
        Question q = null;
        if (g != null && g.getTestFragen().size() > pos) {
            TestFrage tf = g.getTestFragen().get(pos);
            q = tf.getQuestion();
            selectedTestQuestions = new TestFrage[1];
            selectedTestQuestions[0] = tf;
            testQuestionPoints = tf.getPoints()+"";
            selectedTestQuestion = tf;
        } else {
            selectedTestQuestions = null;
            testQuestionPoints = "";
        }
        moodleWeb.showQuestion(q);
        if (update) PrimeFaces.current().ajax().update("questionListForm","questionHeader");
    }

   // ---------------------------------------------------------------------------------------------------------
    //   Methods to add questions to tests
    // ---------------------------------------------------------------------------------------------------------

    /** Einfügen der ausgewählten Fragen in eine Testgruppe */
    public void insTestQuestion(TestGruppe g) {
        // The source depends on the toolbar's node: a test tree node means the rows selected in
        // the test question list, anything else the questions selected in the question tree.
        TreeNode selNode = tb.getSelNode();
        if (selNode instanceof TestTreeNode) {
            // Fragen aus dem Testtree auswählen
            Vector<Question> questions = new Vector<>();
            if (selectedTestQuestions==null) {
                Msg.err("Zum Einfügen von Fragen in den Test wählen Sie bitte Fragen aus der Fragesammlung aus.", "Die selektierten Fragen können dann über den Gruppen-Button zum Test hinzugefügt werden.");
                return;
            }
            for (TestFrage tq : selectedTestQuestions) {
                questions.add(tq.getQuestion());
            }
            insTestQuestion(g, questions.toArray(new Question[questions.size()]));
        } else {
            // Fragen aus Tree Auswahl auswählen
            insTestQuestion(g, tree.getSelectedQuestions());
        }
    }

    public void insTestQuestion(TestGruppe g, Question question) {
        Question[] arr = new Question[1];
        arr[0] = question;
        insTestQuestion(g, arr);
    }

    /** Nimmt ausgewählte Fragen und schreibt sie als HTML-Text in einen Ordner */
    public void insHtmlQuestion() {
        // Same source choice as insTestQuestion, but the questions become HTML question activities
        // in the selected folder.
        TreeNode selNode = tb.getSelNode();
        if (selNode instanceof TestTreeNode) {
            // Fragen aus dem Testtree auswählen
            Vector<Question> questions = new Vector<>();
            if (selectedTestQuestions==null) {
                Msg.err("Zum Einfügen von Fragen als HTML-Angaben wählen Sie bitte Fragen aus der Fragesammlung aus.", "Die selektierten Fragen können dann über Button in der Toolbarleiste zum Ordner hinzugefügt werden.");
                return;
            }
            for (TestFrage tq : selectedTestQuestions) {
                questions.add(tq.getQuestion());
            }
            insHtmlQuestion(questions.toArray(new Question[questions.size()]));
        } else {
            // Fragen aus Tree Auswahl auswählen
            insHtmlQuestion(tree.getSelectedQuestions());
        }
    }

    /** Nimmt Fragen und schreibt sie als HTML-Text in einen Ordner
     * @param questions
     */
    public void insHtmlQuestion(Question[] questions) {
        // Creates one HtmlQuestion activity per question, each in its own transaction, refetching
        // the folder every time so it includes the previous insert. A failing question is reported
        // and skipped, and the final message lists only the added ones.
        StringBuilder sb = new StringBuilder();
        ActivityType type = (ActivityType) em.createNamedQuery("ActivityType.find").setParameter("name","HtmlQuestion").getSingleResult();
        Activities folder = getSelectedTestNode().getActivity();

        for (Question qu : questions) {
            if (folder == null) return;
            try {
                utx.begin();

                if (folder instanceof LehrerKlasse) {
                    folder = LehrerKlasse.find(folder.getId(), em);
                } else if (folder instanceof Activity) {
                    folder = Activity.find(folder.getId(), em);
                }

                Activity a = new Activity();
                a.setActivityType(type);
                a.setName(qu.getName());
                a.setVisible(true);
                LehrerKlasse lk = folder.getLehrerKlasse();
                // A creator is recorded only when the current user is not the owner of the
                // teaching assignment; any exception while checking leaves it unset.
                try {User ersteller = lk.getUser().getId() != login.getIdUser() ? login.getUser() : null;
                    a.setErsteller(ersteller);
                } catch (Exception e) {
                }
                if (folder instanceof Activity) a.setParentFolder(((Activity) folder));
                else if (folder instanceof LehrerKlasse) a.setLehrerKlasse(((LehrerKlasse) folder));
                folder.getActivities().add(a);
                a.setQuestion(qu);

                em.persist(a);
                folder = em.merge(folder);
                utx.commit();
                update(a.getParent(), a);

            } catch (Exception e) {
                try {
                    utx.rollback();
                } catch (IllegalStateException | SecurityException | SystemException e1) {
                }
                Msg.err(e.getMessage(), qu.getName());
                e.printStackTrace();
                continue;
            }
            PrimeFaces.current().ajax().update("treeTests:testTree", "questionListForm", "questionHeader", "toolbarForm:beurtButt", "msg");

            if (sb.length()>0) sb.append(", ");
            sb.append(qu.getName());
        }
        Msg.info("Folgende Frage(n) wurden hinzugefügt:", sb.toString());
    }

    /** Callbackroutine wenn man die Selektierte Frage im Test ändert */
    public void onTestQuestionSelect() {
        if (!saveQuestion("onTestQuestionSelect")) return;
        // The first selected row becomes the current question, shown in the editor with its points
        // in the edit field; no selection clears both.
        selectedTestQuestion = selectedTestQuestions != null && selectedTestQuestions.length> 0 ? selectedTestQuestions[0] : null;
        Question q = selectedTestQuestion!=null ? selectedTestQuestion.getQuestion() : null;
        moodleWeb.showQuestion(q);
        tb.setSelection(SelTree.TestQuestion, q);
        testQuestionPoints = selectedTestQuestion!=null ? selectedTestQuestion.getPoints()+"" : "";
        moodleWeb.updateQuestionFields("questionListForm:ptsGes");
    }

    /** Hinzufügen einer Frage in einen Testgruppenbereich */
    public TestGruppe insTestQuestion(TestGruppe g, Question questions[]) {
        // Refetches g, appends a new TestFrage for each question in array order, saves, points the
        // test under edit at this test and refreshes the tree. Returns the merged group, or null
        // when g is null or the save fails. The info message is sent before saving, so it also
        // appears when saving fails.
        if (g == null) return null;
        // Testgruppe neu laden
        g = TestGruppe.find(g.getId(), em);
        StringBuilder sb = new StringBuilder();
        for (Question qu : questions) {
            g.getTestFragen().add(new TestFrage(qu, g));
            if (sb.length()>0) sb.append(", ");
            sb.append(qu.getName());
        }
        Msg.info("Folgende Frage(n) wurden hinzugefügt:", sb.toString());
        try {
            utx.begin();
            g = em.merge(g);
            utx.commit();
            ConfigApplication.services.testsService.clearTestCache(g.getTest().getId());
            testTree.setInsertIntoTest(g.getTest());
            updateNodeForTestGruppe(g);
            return g;
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
            return null;
        }
    }

    public void isolateTestQuestions() {
        if (!saveQuestion("isolateTestQuestions")) return;
        isolateTestQuestion(selectedTestQuestions);
    }

    public void isolateTestQuestion(TestFrage... selectedTestQuestions) {
        // Gives each selected test question its own complete copy of the question in one
        // transaction, so later catalog changes no longer reach the test.
        TestTreeNode selCat = testTree.getSelectedTestNode();
        if (selCat == null) {
            return;
        }
        List<Category> cats = new ArrayList<>();
        int pos = selectedTestQuestions!=null && selectedTestQuestions.length > 0 ? selectedTestQuestions[0].getTestGruppe().getTestFragen().indexOf(selectedTestQuestions[0]) : -1;
        try {
            utx.begin();
            for (TestFrage tf : selectedTestQuestions) {
                Question q = tf.getQuestion().cloneComplete();
                Category c = q.getCategory();
                if (!cats.contains(c)) {
                    cats.add(c);
                }
                q.setChanged(false);
                // Id zero and no category turn the clone into a new, catalog-free question when tf
                // is merged; getIcon shows such questions with the 2 icon variant.
                q.setId(0L);
                q.setCategory(null);
                tf.setQuestion(q);
                tf = em.merge(tf);
                updateNodeForTestGruppe(tf.getTestGruppe());
            }
            utx.commit();
            ConfigApplication.services.testsService.clearTestCache(selCat.getTest().getId());
        } catch (Exception ex) {
            try {
                utx.rollback();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Msg.err("Fehler beim Datenbankzugriff", ex.getMessage());
            ex.printStackTrace();
        }
        // Reselects the row at the first selected question's former index so the editor shows the
        // copy.
        if (pos>=0) {
            selectedTestQuestion = selectedTestNode.getTestGruppe().getTestFragen().get(pos);
            Question q = selectedTestQuestion != null ? selectedTestQuestion.getQuestion() : null;
            moodleWeb.showQuestion(q);
        }

        moodleWeb.updateQuestionFields("questionListForm,tree,questionHeader");
    }

    private TestGruppe getSelTestGroup() {
        return selectedTestNode != null ? selectedTestNode.getTestGruppe() : null;
    }

    /** Neue Fragengruppe für die ausgewählten Testfragen vorbereiten */
    public void groupTestQuestionStart() {
        // Prepares a new group with count 1 and a number one above the highest used in the group;
        // e.g. existing numbers 0 and 2 give 3, and no grouped question gives 0. Refused if any
        // selected question is already grouped.
        TestGruppe g = getSelTestGroup();
        if (selectedTestQuestions==null) return;
        if (selectedTestQuestions.length==0) return;
        for (TestFrage tf : selectedTestQuestions) {
            if (tf.getGruppeVonFragen()!=null) {
                Msg.err("Es darf keine Testfrage gruppiert sein!", "Bitte löschen zuerst alle Gruppierungen in den Testfragen!");
                return;
            }
        }
        int max = -1;
        for (TestFrage tf : g.getTestFragen()) {
            if (tf.getGruppeVonFragen()!=null && tf.getGruppeVonFragen().getNr()>max) {
                max = tf.getGruppeVonFragen().getNr();
            }
        }
        max++;
        fragenGruppe = new FragenGruppe();
        fragenGruppe.setAnzahl(1);
        fragenGruppe.setNr(max);
    }

    /** Änderung der Fragenanzahl für eine Gruppe und eine der gewählten Fragen */
    public void changeGroupTestQuestion() {
        // Opens the grouping dialog for the group of the selected rows; grouped rows must all
        // share the same group, compared by id.
        TestGruppe g = getSelTestGroup();
        if (selectedTestQuestions==null) return;
        if (selectedTestQuestions.length==0) return;
        FragenGruppe fg = null;
        for (TestFrage tf : selectedTestQuestions) {
            if (fg==null) fg = tf.getGruppeVonFragen();
            if (fg!=null && (tf.getGruppeVonFragen()==null || fg.getId()!=tf.getGruppeVonFragen().getId())) {
                Msg.err("Es müssen alle Fragen in der gleichen Fragengruppe sein, um die Anzahl an Fragen in dieser Gruppe ändern zu können", "");
                return;
            }
        }
        if (fg == null) {
            Msg.err("Es muss zumindest eine Frage aus der Fragengruppe markirt sein, um die Anzahl an Fragen in dieser Gruppe ändern zu können", "");
            return;
        }
            fragenGruppe = fg;
            PrimeFaces.current().executeScript("PF('gruppierungsDialog').show();");
    }


    /**
     * A stored group (id above zero) means the dialog edited an existing group, and only the first
     * selected row is saved. A new group must pick fewer questions than are selected, e.g. 3
     * selected allow a count of 1 or 2. All selected rows get the group and the highest points
     * among them, then the list is regrouped so members stand together.
     */
    public void groupTestQuestion() {
        if (fragenGruppe != null && fragenGruppe.getId()>0) {
            saveGruppierung(selectedTestQuestions[0]);
            return;
        }
        TestGruppe g = getSelTestGroup();
        List<TestFrage> sel = Arrays.asList(selectedTestQuestions);
        if (fragenGruppe != null && fragenGruppe.getAnzahl() >= selectedTestQuestions.length) {
            Msg.err("Die Anzahl an ausgewählten Fragen für ein Gruppe muss kleiner sein als die Anzahl an Testfragen, aus denen ausgewählt werden kann.", "");
            fragenGruppe = null;
            return;
        }
        double maxPoints = -100;
        for (TestFrage tf : g.getTestFragen()) {
            if (sel.contains(tf) && tf.getPoints()>maxPoints) maxPoints=tf.getPoints();
        }
        for (TestFrage tf : g.getTestFragen()) {
            if (sel.contains(tf)) {
                tf.setGruppeVonFragen(fragenGruppe);
                tf.setPoints(maxPoints);
            }
        }
        g.setTestFragen(sortedByGruppierung(g.getTestFragen()));
        try {
            utx.begin();
            g = em.merge(g);
            utx.commit();
            ConfigApplication.services.testsService.clearTestCache(g.getTest().getId());
            insertIntoTest = g.getTest();
            updateNodeForTestGruppe(g);
            // The selection is rebuilt from the regrouped list so its rows follow the new order.
            Vector<TestFrage> selQ = new Vector<>(g.getTestFragen());
            selQ.retainAll(sel);
            selectedTestQuestions = new TestFrage[selQ.size()];
            selectedTestQuestions = selQ.toArray(selectedTestQuestions);
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            Msg.err("Fehler beim Speichern der Frage", e.getMessage());
            e.printStackTrace();
            return;
        }
        calcTestSum(g);
    }

    /**
     * Regroups stably: ungrouped questions keep their place, and at the first member of each group
     * number all members of that number are placed together in list order. E.g. a(G1), b, c(G1), d
     * gives a, c, b, d.
     */
    private List<TestFrage> sortedByGruppierung(List<TestFrage> fragenList) {
        List<TestFrage> s = fragenList.stream().collect(Collectors.toList());
        List<TestFrage> sorted = new Vector<>();
        for (TestFrage tf : fragenList) {
            if (tf.getGruppeVonFragen()==null) {
                sorted.add(tf);
            } else {
                if (s.contains(tf)) {
                    List<TestFrage> gr = s.stream().filter(tfr -> tfr.getGruppeVonFragen()!=null && tfr.getGruppeVonFragen().getNr()==tf.getGruppeVonFragen().getNr()).collect(Collectors.toList());
                    sorted.addAll(gr);
                    s.removeAll(gr);
                }
            }
        }
        return sorted;
    }

    /**
     * Saves a single test question; groupTestQuestion uses it when an existing group was edited.
     */
    public void saveGruppierung(TestFrage tf) {
        try {
            utx.begin();
            tf = em.merge(tf);
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            Msg.err("Fehler beim Speichern der Frage", e.getMessage());
            e.printStackTrace();
            return;
        }
    }

    /**
     * Refreshes the test's activity node and selects the group's node when the test has several
     * groups or g is an area; for a single-group test the test node itself ends up selected.
     */
    public void updateNodeForTestGruppe(TestGruppe g) {
        if (g.getTest().getTestGruppe().size() > 1) {
            update(g.getTest().getActivity(), g);
        } else if (g.isBereich()){
            update(g.getTest().getActivity(), g);
        } else {
            update(g.getTest().getActivity(), null);
        }
    }

    /**
     * Clears the group of the selected rows and regroups the list; the points set during grouping
     * remain.
     */
    public void removeGroupTestQuestion() {
        TestGruppe g = getSelTestGroup();
        if (selectedTestQuestions==null) return;
        if (selectedTestQuestions.length==0) return;
        List<TestFrage> sel = Arrays.asList(selectedTestQuestions);
        for (TestFrage tf : g.getTestFragen()) {
            if (sel.contains(tf)) {
                tf.setGruppeVonFragen(null);
            }
        }
        g.setTestFragen(sortedByGruppierung(g.getTestFragen()));
        try {
            utx.begin();
            g = em.merge(g);
            utx.commit();
            insertIntoTest = g.getTest();
            updateNodeForTestGruppe(g);
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            Msg.err("Fehler beim Speichern der Frage", e.getMessage());
            e.printStackTrace();
            return;
        }
        calcTestSum(g);
    }

    /**
     * File name from the question type, with 2 before the extension when the question has no
     * category; e.g. type T without category gives T2.gif.
     */
    public String getIcon(TestFrage tf) {
        String name = tf.getQuestion().getQuestionType().toString();
        if (tf.getQuestion().getCategory() == null) name+=2;
        return name + ".gif";
    }

    public void delTestQuestion() {
        if (!saveQuestion("delTestQuestion")) return;
        TestTreeNode n = testTree.getSelectedTestNode();
        if (n==null) return;
        TestGruppe tg = n.getTestGruppe();

        selectedTestQuestions = delTestQuestion(tg, selectedTestQuestions);
    }

    /** Löschen der Fragen aus einer Testgruppe
     * @param selectedTestQuestions
     */
    public TestFrage[] delTestQuestion(TestGruppe tg, TestFrage[] selectedTestQuestions) {
        // Deletes the given test questions and their TestDetail rows, then selects the question
        // now at the first one's former index, or the last. Returns the new selection, null when
        // the group ended up empty, or the input unchanged when tg is null.
        if (tg == null) return selectedTestQuestions;
        // The position is read before removal so the neighbour can be selected afterwards.
        int pos = tg.getTestFragen().indexOf(selectedTestQuestions[0]);
        try {
            // Testdetails, die zu einer Frage gehören, werden mitgelöscht
            utx.begin();
            for (TestFrage tf : selectedTestQuestions) {
                List<TestDetail> details = em.createQuery("SELECT d FROM TestDetail d WHERE d.frage = :testfrage", TestDetail.class)
                        .setParameter("testfrage", tf)
                        .getResultList();
                for (TestDetail d : details) {
                    em.remove(d);
                }
                TestGruppe g = tf.getTestGruppe();
                g.getTestFragen().remove(tf);
                tf.setTestGruppe(null);
                tf = em.merge(tf);
                em.remove(tf);
                // tg becomes the merged group of each deleted question in turn, so the selection
                // below uses the group of the last one.
                tg =  em.merge(g);
                updateNodeForTestGruppe(g);
            }
            utx.commit();
            pos = pos < tg.getTestFragen().size() ? pos : tg.getTestFragen().size()-1;
            if (pos >= 0 && pos < tg.getTestFragen().size()) {
                selectedTestQuestions = new TestFrage[1];
                selectedTestQuestions[0] = tg.getTestFragen().get(pos);
                Question q = selectedTestQuestions[0].getQuestion();
                selectedTestQuestion = tg.getTestFragen().get(pos);
                moodleWeb.showQuestion(q);
                tb.setSelection(SelTree.TestQuestion, q);
            } else {
                selectedTestQuestions = null;
            }
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            Msg.err("Fehler beim Speichern in der Datenbank", "");
            e.printStackTrace();
        }
        moodleWeb.updateQuestionFields("questionListForm");
        calcTestSum(getSelectedTestNode());
        return selectedTestQuestions;
    }

    /**
     * Parses the points field, e.g. 2.5; an unparsable value or a current question not in the
     * group stops without saving. The new value goes to the current question and to every other
     * question of its question group, since grouped questions share points.
     */
    public void changeTestPoint() {
        if (!saveQuestion("changeTestPoint")) return;
        TestTreeNode n = testTree.getSelectedTestNode();
        if (n==null) return;
        TestGruppe tg = n.getTestGruppe();
        int pos = tg.getTestFragen().indexOf(selectedTestQuestion);
        if (pos < 0) return;
        try {
            List<TestFrage> fragen = tg.getTestFragen();
            TestFrage frage = fragen.get(pos);
            double neuePunkte = Double.parseDouble(testQuestionPoints);
            frage.setPoints(neuePunkte);
            if (frage.getGruppeVonFragen()!=null) {
                for (TestFrage tf : fragen) {
                    if (frage.getGruppeVonFragen().equals(tf.getGruppeVonFragen())) {
                        tf.setPoints(neuePunkte);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("err");
            return;
        }
        try {
            utx.begin();
            tg = em.merge(tg);
            utx.commit();
            calcTestSum(n);
            updateNodeForTestGruppe(tg);
            ConfigApplication.services.testsService.clearTestCache(tg.getTest().getId());
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    public void onPointsEdit(CellEditEvent event) {
        // The cell editor has already written the new value into the row bound as tf; here it is
        // copied to the other members of its question group and their cells are refreshed by
        // client id.
        if (!saveQuestion("changeTestPoint")) return;
        FacesContext context = FacesContext.getCurrentInstance();
        TestFrage frage = (TestFrage) context.getApplication().evaluateExpressionGet(context, "#{tf}", TestFrage.class);
        TestGruppe tg = frage.getTestGruppe();
        List<String> upd = new Vector<>();
        int pos = tg.getTestFragen().indexOf(frage);
        if (pos < 0) return;
        try {
            List<TestFrage> fragen = tg.getTestFragen();
            double neuePunkte = frage.getPoints();
            if (frage.getGruppeVonFragen()!=null) {
                for (TestFrage tf : fragen) {
                    if (frage.getGruppeVonFragen().equals(tf.getGruppeVonFragen())) {
                        tf.setPoints(neuePunkte);
                        upd.add("questionListForm:testquestions:" + fragen.indexOf(tf) + ":tpEdit");
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("err");
            return;
        }
        saveTestGruppe(tg);
        PrimeFaces.current().ajax().update(upd);
    }

    /**
     * The test cache is cleared after the save attempt, including when saving failed.
     */
    public void saveTestGruppe(TestGruppe tg) {
        if (tg == null) return;
        try {
            utx.begin();
            tg = em.merge(tg);
            utx.commit();
            calcTestSum(tg);
            updateNodeForTestGruppe(tg);
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
        ConfigApplication.services.testsService.clearTestCache(tg.getTest().getId());
    }

    /**
     * For an area, sums the percentages of all areas of the parent group; outside 99.99 to 100.001
     * the last area gets the remainder. E.g. areas 30, 50 and last 20 with the first changed to 40
     * sum to 110, so x is 90 and the last becomes 10. If the other areas alone exceed 100 or are
     * negative, only a message is shown.
     */
    public void saveBereichProzent() {
        TestGruppe tg = getTestGruppe();
        if (tg == null) return;
        if (tg.isBereich()) {
            TestGruppe last = null;
            double sum = 0;
            for (TestGruppe b :  tg.getParent().getBereiche()) {
                // the list may hold a separately loaded copy of tg: tg counts with its new value
                last = b.getId() == tg.getId() ? tg : b;
                sum +=last.getProzentBereich();
            }
            if (sum<99.99 || sum >100.001) {
                if (tg.equals(last)) {
                    Msg.err("Der Prozentwert des letzen Bereichs kann nicht geändert werden, da die Summe nicht mehr 100% ergibt!", "");
                }
                double x = sum-last.getProzentBereich();
                if (x>100d || x< 0d) {
                    Msg.err("Der Prozentwert von 100% über alle Bereiche kann nicht erreicht werden!","Korrigieren Sie bitte die Prozentwerte in den anderen Testbereichen!");
                } else {
                    // The last area takes the rest to 100, also after the first message above, so
                    // its value stays within 0 to 100.
                    last.setProzentBereich(100d-x);
                    saveTestGruppe(last);
                }
            }
        }
        saveTestGruppe(tg);
    }

    public void copyTestQuestion(boolean cut) {
        // Copies the selection into a new array with the cut flag, which insertClipToTest reads to
        // decide between copying and moving.
        if (selectedTestQuestions==null) return;
        StringBuilder sb  = new StringBuilder();
        TestFrage[] cp = new TestFrage[selectedTestQuestions.length];
        int i=0;
        for (TestFrage tf : selectedTestQuestions) {
            cp[i] = tf;
            if (sb.length() > 0) sb.append(", ");
            sb.append(tf.getQuestion().getName());
            ++i;
        }
        if (!saveQuestion("copyTestQuestion")) return;
        if (selectedTestQuestions==null) return;
        if (selectedTestQuestions.length==0) return;
        Msg.info("Kopieren von Test-Fragen in die Zwischenablage", sb.toString());
        tb.setCopyObject(new CopyObject(tb.getSelNode(), cp, cut));
        selectedTestQuestions = cp;
    }

    /** Kopiere Aktivität in die Zwischenablage (Link, Test, ...)
     * @param cut
     */
    public void copyActivity(boolean cut) {
        // Folders cannot go into the clipboard; other activities are stored with the cut flag for
        // insertClipToTest.
        if (!saveQuestion("copyActivity")) return;
        tb.setSelection(SelTree.Test, selectedTestNode);
        if (selectedTestNode==null) return;
        StringBuilder sb  = new StringBuilder();
        Activity cp = selectedTestNode.getActivity();
        if (cp==null) return;
        if (cp.isFolder()) return;
        sb.append(cp.getName());
        Msg.info("Kopieren einer Aktivität (Test, Link, ...) in die Zwischenablage", sb.toString());
        tb.setCopyObject(new CopyObject(tb.getSelNode(), cp, cut));
    }

    /** Verschieben einer Frage in dem Tree
     * @param i
     */
    public void moveTestQuestion(int i) {
        // Moves the single selected question by i places, e.g. -1 up and +1 down. Refused at the
        // list ends and when the question or its target neighbour belongs to a question group and
        // the two groups differ, which keeps grouped blocks together.
        if (selectedTestQuestions.length != 1) {
            Msg.warn("Beim Verschieben darf nur eine Frage selektiert sein!","");
            return;
        }
        TestTreeNode n = testTree.getSelectedTestNode();
        if (n==null || n.getTestGruppe()==null) return;
        TestGruppe tg = n.getTestGruppe();
        TestFrage tf = selectedTestQuestions[0];
        int pos = tg.getTestFragen().indexOf(tf);
        if (pos + i < 0 || pos + i >= tg.getTestFragen().size()) {
            Msg.warn("Frage kann nicht mehr verschoben werden!", "");
            return;
        }
        FragenGruppe gr1 = tg.getTestFragen().get(pos).getGruppeVonFragen();
        FragenGruppe gr2 = tg.getTestFragen().get(pos+i).getGruppeVonFragen();
        if (gr1 != null || gr2 != null) {
            if (gr1 !=null && !gr1.equals(gr2)) {
                Msg.err("Testfragen können nicht über Gruppierungen von Fragen hinweg verschoben werden!","");
                return;
            }
            if (gr2 !=null && !gr2.equals(gr1)) {
                Msg.err("Testfragen können nicht über Gruppierungen von Fragen hinweg verschoben werden!","");
                return;
            }
        }
        // Remove then insert; e.g. pos 2 and i 1 puts the question at 3, swapping it with its
        // former neighbour.
        tg.getTestFragen().remove(pos);
        tg.getTestFragen().add(pos+i, tf);
        try {
            utx.begin();
            tg = em.merge(tg);
            utx.commit();
            // Update des Baums
            testTree.setInsertIntoTest(tg.getTest());
            ConfigApplication.services.testsService.clearTestCache(tg.getTest().getId());
            updateNodeForTestGruppe(tg);
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            Msg.err("Fehler beim Speichern in der Datenbank", "");
            e.printStackTrace();
        }
    }

    /** Entscheident für die Css-Klasse ob der Ausschnitt im Testtree eines TestBereichs selectiert ist
     * @return selectedNode
     */
    public String getTestTreeClass() {
        // CSS class selectedNode while the toolbar reports a test node as selected, empty
        // otherwise.
        return tb.isTestNode() ? "selectedNode" : "";
    }

    public TestTreeNode getNode(LehrerKlasse lk) {
        // Uses the path without the user, unlike getPath here, and falls back to the nearest
        // existing ancestor.
        return findNode(lk.getPath(), true);
    }

    public void testMessaging() {
        // Sends a fixed message over the push channel to check that it reaches the browser.
        asyncMessages.send("Meldung");
    }

    public Login getLogin() {
        return login;
    }

    public Date getDatum() {
        return datum;
    }

    public void setDatum(Date datum) {
        this.datum = datum;
    }

    public TestTreeNode getOnlineTests() {
        return onlineTests;
    }
    public void setOnlineTests(TestTreeNode onlineTests) {
        this.onlineTests = onlineTests;
    }

    public Test getInsertIntoTest() {
        return insertIntoTest;
    }
    public void setInsertIntoTest(Test insertIntoTest) {
        this.insertIntoTest = insertIntoTest;
    }

    public Activity getInsertIntoFolder() {
        return insertIntoFolder;
    }
    public void setInsertIntoFolder(Activity insertIntoFolder) {
        this.insertIntoFolder = insertIntoFolder;
    }

    public TestFrage[] getSelectedTestQuestions() {
        return selectedTestQuestions;
    }
    public void setSelectedTestQuestions(TestFrage[] selectedTestQuestions) {
        this.selectedTestQuestions = selectedTestQuestions;
    }

    public TestFrage getSelectedTestQuestion() {
        return selectedTestQuestion;
    }
    public void setSelectedTestQuestion(TestFrage selectedTestQuestion) {
        this.selectedTestQuestion = selectedTestQuestion;
    }

    public String getTestQuestionPoints() {
        return testQuestionPoints;
    }
    public void setTestQuestionPoints(String testQuestionPoints) {
        this.testQuestionPoints = testQuestionPoints;
    }

    public String getRedirectToLink() {
        return redirectToLink;
    }

    public double getTestPunktSumme() {
        return testPunktSumme;
    }

    public void setTestPunktSumme(double testPunktSumme) {
        this.testPunktSumme = testPunktSumme;
    }

    public String getProtokollTestPrepare() {
        return protokollTestPrepare;
    }

    public FragenGruppe getFragenGruppe() {
        return fragenGruppe;
    }

    public void setFragenGruppe(FragenGruppe fragenGruppe) {
        this.fragenGruppe = fragenGruppe;
    }
}
