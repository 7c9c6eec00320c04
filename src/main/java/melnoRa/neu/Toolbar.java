/*
 * Session-scoped toolbar controller that remembers what kind of item the user last selected and
 * routes each toolbar action (move, delete, copy, cut, paste, help) to the category tree bean, the
 * test tree bean, the question list or the web bean. Every action returns early while no selection
 * or selection kind is set, so setSelection has to run first. The inner Selection keeps both the
 * current kind and the last tree (Test or Kategorie), and getSelNode uses the latter to pick a
 * node. Moving an activity inside a test is saved through the entity manager in a user
 * transaction; category moves are saved through the tree bean.
 */
package melnoRa.neu;

import at.letto.ServerConfiguration;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.Category;

import java.io.Serializable;
import java.util.Arrays;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;

import melnoRa.CopyObject;
import melnoRa.HelpBean;
import melnoRa.LettoWeb;

import org.primefaces.PrimeFaces;
import org.primefaces.model.TreeNode;

/**
 *  Controller der Toolbar
 *
 */
@Named(value = "tb")
@SessionScoped
public class Toolbar implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private TreeBean tree;

    @Inject
    private TestTree testTree;

    @Inject
    private QuestionList qList;

    @Inject
    private LettoWeb moodleWeb;

    @Inject
    private HelpBean help;

    @Inject
    private Login login;

    /**
     * Entity manager and transaction are used only by the Test branch of moveCategory to merge a
     * reordered parent.
     */
    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;

    /**
     * Only set from outside through the setter, and cleared after every paste.
     */
    private CopyObject copyObject;

    /**
     * Null until the first setSelection or clearSelection call; all actions treat null as nothing
     * selected.
     */
    private Selection selection;

	/**
	 * Holds -1 until init runs; checkUser compares it with the logged-in user to detect a user
	 * switch.
	 */
	int idUser=-1;

    @PostConstruct
    public void init() {
		idUser=login.getUser().getId();
    }

    /**
     * Das zur Zeit ausgewählte TreeNote wird entweder vom Test oder Kategorie-Tree genommen
     * @return  treeNode
     */
    public TreeNode getSelNode() {
        // Goes by lastSelected rather than selTree, so after a question in the category tree is
        // picked, the category node is still returned.
        if( selection==null ) return null;
        if( selection.lastSelected==null ) return null;
        if( selection.lastSelected.equals( SelTree.Kategorie)) {
            return tree.getSelNode();
        } else if( selection.lastSelected.equals( SelTree.Test)) {
            return testTree.getSelectedTestNode();
        }
        return null;
    }

    /**
     * Es wurde zuletzt ein Test oder eine Frage selektiert
     * @return
     */
    public boolean isTestNode() {
        if( selection==null || selection.lastSelected==null  ) return false;
        return selection.lastSelected.equals( SelTree.Test) || selection.lastSelected.equals( SelTree.TestQuestion);
    }

    /**
     * Es wurde der Selected Node auf das angegebnene Objekt gesetzt
     * @param name, null oder SelTree
     * @param selected, Object oder null
     */
    public void setSelection( SelTree name, Object selected) {
        // Passes update=false, so the tree components on screen are not refreshed.
        setSelection( name, selected, false);
    }

    public void reload(boolean initTestTree) {
		// Reads the user id again before the trees are rebuilt; the test tree is rebuilt only on
		// request.
		init();
		tree.initTree();
		if (initTestTree) testTree.initTestTree();
	}


    /**
     * Es wurde der Selected Node auf das angegebnene Objekt gesetzt
     * @param name, null oder SelTree
     * @param selected, Object oder null
     * @param update, ob der neue Selected Node am Screen ausgewählt werden soll
     */
    public void setSelection( SelTree name, Object selected, boolean update) {
        // The first call creates the Selection; later calls reuse it, so lastSelected survives
        // when a question kind is set.
        if( selection== null ) {
            selection=new Selection( name, selected);
        } else {
            selection.setSelTree( name);
            selection.setSelected(selected);
        }
        // Tells the client page on each selection change whether the copy and paste keys are
        // active (1) or not (0).
        if( getCopyPaste() ) {
            PrimeFaces.current().executeScript("bindCopyPasteKeys(1)");
        } else {
            PrimeFaces.current().executeScript("bindCopyPasteKeys(0)");
        }
        // Only the Kategorie and Test kinds refresh a component; every other kind updates nothing.
        if( update ) {
            if( selection.selTree.equals(SelTree.Kategorie)) PrimeFaces.current().ajax().update("tree");
            else
            if( selection.selTree.equals(SelTree.Test)) PrimeFaces.current().ajax().update("treeTests");
        }
    }

    /**
     * Die Auswahl wird gelöscht, aber die internen Listen bleiben bestehen (Frage und Test werden weiter angezeigt)
     */
    public void clearSelection() {
        // setSelTree(null) leaves lastSelected untouched, so getSelNode can still resolve the last
        // tree node afterwards.
        if( selection==null ) selection=new Selection( null, null);
        selection.setSelected(null);
        selection.setSelTree(null);
    }

    /**
     * Die Auswahl wird gelöscht und alle internen Listen auch (Frage und Test werden nicht mehr angezeigt)
     */
    public void resetSelection() {
        // With a null kind, getCopyPaste turns false and the client unbinds the copy and paste
        // keys.
        setSelection(null, null );
    }

    /**
     * Darf in der Toolbar Copy und Paste angezeigt werden
     * @return
     */
    public boolean getCopyPaste() {
        // Copy and paste are offered for every selected kind except SubQuestion.
        if( selection==null ) return false;
        if( selection.selTree==null ) return false;
        if( selection.selTree.equals( SelTree.SubQuestion)) return false;
        return true;
    }

    /**
     * Verschieben in i-Richtung oder i-Niveau (+1 nach unten, -1 nach oben)
     * @param i
     */
    public void move(int i) {
        if( selection==null ) return;
        if( selection.selTree==null ) return;
        // Tests are never moved here; subquestions go to the web bean, test questions to the test
        // tree and every other kind to the question list.
        if( selection.selTree.equals( SelTree.Kategorie)) moveCategory(i);
        else if( selection.selTree.equals( SelTree.Test)) return;
        else if( selection.selTree.equals( SelTree.SubQuestion)) moodleWeb.moveSubquestion(i);
        else if( selection.selTree.equals( SelTree.TestQuestion)) testTree.moveTestQuestion(i);
        else qList.moveQuestion( i);
    }


    /**
     * Verschieben der Kategorie in i-Richtung oder i-Niveau (+1 nach unten, -1 nach oben)
     * @param i
     */
    public void moveCategory(int i ) {
        // move calls this only for Kategorie, so the Test case runs only when the method is called
        // directly.
        if( selection==null ) return;
        if( selection.selTree==null ) return;
        Category c;
        int pos=-1;
        int p;
        Activity a;
        // Picks the node from the tree chosen by lastSelected.
        TreeNode selNode=getSelNode();
        switch( selection.selTree ) {
            case Test:
                // Any other node type falls through and nothing is moved.
                if( selNode instanceof TestTreeNode) {
                    TestTreeNode n = (TestTreeNode) selNode;
                    if( n.getActivity()==null ) {Msg.err("Ausgewählte Kategorie enthält keinen Test oder verschiebbare Aktivität",""); return;}
                    Activities par=n.getActivity().getParent();
                    a=n.getActivity();
                    // Example: three activities, p=2, i=-1 moves to index 1; p=2, i=+1 gives 3 >=
                    // 3 and only a warning.
                    p=par.getActivities().indexOf(a);
                    if (p < 0) { Msg.err("Ausgewählte Kategorie kann nicht verschoben werden", ""); return; }
                    if( p+i<0 || p+i>=par.getActivities().size() ) { Msg.warn("Kategore kann nicht mehr verschoben werden!",""); return; }
                    // Removing first shrinks the list by one, so p+i can be at most the new size.
                    // Example: size 3, p=1, i=1 leaves size 2, and the add at index 2 appends at
                    // the end.
                    par.getActivities().remove(p);
                    par.getActivities().add(p+i, a);
                    try {
                        utx.begin();
                            // merge returns the managed parent, so the activity is looked up again
                            // by indexOf in the merged list; if it is not found, a null activity
                            // goes to the test tree update.
                            par = em.merge(par);
                        utx.commit();
                        pos=par.getActivities().indexOf(a);
                        if( pos>=0 ) a=par.getActivities().get(pos); else a=null;
                        testTree.update(par, a );
                    } catch( Exception e ) {
                        // A failing rollback is ignored; the error is shown once with the stack
                        // trace and once as a generic save message.
                        try { utx.rollback(); } catch( Exception e2 ) {}
                        Msg.err( e.getMessage(), Arrays.toString(e.getStackTrace()));
                        e.printStackTrace();
                        Msg.err( "Fehler beim Speichern des Verschiebens in der DB", "");
                    }
                }
                break;
            case Kategorie:
                // Same bounds rule as the Test branch, but with the children of the parent
                // category.
                if( selNode==null  ) { Msg.err("Beim Verschieben muss eine Kategorie ausgewählt sein!",""); return; }
                if( selNode instanceof CategoryTreeNode) {
                    c = tree.getTreeService().getCategory( (CategoryTreeNode) selNode);
                    if( c==null  ) { Msg.err("Beim Verschieben muss eine Kategorie ausgewählt sein!",""); return; }
                    Category par = c.getParent();
                    // A category without a parent cannot be moved.
                    if( par==null ) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"), ""); return; }
                    pos = c.getParent().getCategories().indexOf(c);
                    if (pos + i < 0 || pos + i >= par.getCategories().size()) {
                        Msg.warn("Kategore kann nicht mehr verschoben werden!", "");
                        return;
                    }
                    par.getCategories().remove(pos);
                    par.getCategories().add(pos + i, c);
                    // Persists the reordered parent, then rebuilds the tree around the moved node.
                    tree.saveCat(par);
                    tree.reload_Tree( (CategoryTreeNode) selNode );
                }
                break;
        }
    }

    /**
     * Löschen der Kategorie, Test, Frage
     */
    public void delete() {
        if( selection==null ) return;
        if( selection.selTree==null ) return;
        // SubQuestion and any other kind have no case and are ignored.
        switch( selection.selTree ) {
            case Test:
                testTree.deleteSelected();
                break;
            case Kategorie:
                tree.deleteCategory();
                break;
            case Question:
                tree.delQuestion();
                break;
            case TestQuestion:
                testTree.delTestQuestion();
                break;
        }
    }

    /**
     * Kopieren von Frage, Kategorie und Test
     */
    public void copy() {
        if( selection==null ) return;
        if( selection.selTree==null ) return;
        // The flag is false for copy and true for cut in the tree bean calls.
        if( selection.selTree.equals( SelTree.Question)) tree.copyQuestion(false);
        else if( selection.selTree.equals( SelTree.Kategorie)) Msg.err("Kopieren von Kategorien ist nicht möglich!","Verwenden sie CTRL+X zum Verschieben.");
        else if( selection.selTree.equals( SelTree.TestQuestion)) testTree.copyTestQuestion(false);
        else if( selection.selTree.equals( SelTree.Test)) testTree.copyActivity(false);
    }

    /**
     * Ausschneiden von Frage, Kategorie und Test
     */
    public void cut() {
        if( selection==null ) return;
        if( selection.selTree==null ) return;
        // Categories are not copied but cut in the category tree bean, and an info message
        // confirms the cut.
        if( selection.selTree.equals( SelTree.Question)) tree.copyQuestion(true);
        else if( selection.selTree.equals( SelTree.Kategorie)) { tree.cutCategory(); Msg.info("Kategorie wurde ausgeschnitten",""); }
        else if( selection.selTree.equals( SelTree.Test)) testTree.copyActivity(true);
        else if( selection.selTree.equals( SelTree.TestQuestion)) testTree.copyTestQuestion(true);
    }

    /**
     * Einfügen von Frage, Kategorie und Test
     */
    public void paste() {
        if( selection==null ) return;
        if( selection.selTree==null ) return;
        // Questions are pasted by moving them into the category tree; the Kategorie case picks the
        // test tree when isTestNode reports a test.
        if( selection.selTree.equals( SelTree.Question)) tree.moveQuestion();
        else if( selection.selTree.equals( SelTree.Kategorie)) {
            if( isTestNode()) testTree.insertClipToTest();
            else tree.moveClipToCategory();
        }
        else if( selection.selTree.equals( SelTree.Test)) testTree.insertClipToTest();
        else if( selection.selTree.equals( SelTree.TestQuestion)) testTree.insertClipToTest();
        // Cleared after any paste, even when no branch matched.
        copyObject=null;
    }

    /**
     * Returns the name of the selected item by asking the bean that owns it.
     */
    public String getSelected() {
        if( selection==null ) return "";
        try {
            // A null kind or missing selection in a bean throws, and the catch turns that into an
            // empty string.
            if( selection.selTree.equals( SelTree.Question)) return tree.getSelQuestion().getName();
            if( selection.selTree.equals( SelTree.Kategorie)) {
                if( isTestNode() ) return testTree.getSelectedTestNode().getName();
                else return tree.getSelCat().getName();
            }
            if( selection.selTree.equals( SelTree.Test)) return testTree.getSelectedTestNode().getName();
            // SubQuestion and any kind not handled above give an empty name.
            if( !selection.selTree.equals( SelTree.TestQuestion)) return "";
            return testTree.getSelectedTestQuestion().getQuestion().getName();
        } catch( Exception e ) { return "";}
    }

    /**
     * Wird beim Klick auf den Help-Button in der Toolbar aufgerufen
     */
    public void help() {
        // The help key is the enum's toString value, or "globalhelp" when nothing is selected.
        if( selection==null ) { help.loadHelp("globalhelp"); return; }
        if( selection.selTree!=null )  help.loadHelp( selection.selTree.toString());
        else help.loadHelp("globalhelp");
    }
     
	/**
     * Ausnahme, wenn Schüler eingeloggt sind
     */
    public void checkUser() {
        // Logs out students first; a changed user id then rebuilds both trees for the new user.
        if( login.getUser().getIsStudent()) login.logout();
		if (idUser!=login.getUser().getId()) {
			idUser=login.getUser().getId();
			reload(true);
        }
    }

    /**
     * Speichern des Selektierten Objectes (der Frage, Kategorie oder des Tests)
     */
    public class Selection {
        /**
         * Current kind of the selection; null after clearSelection.
         */
        SelTree selTree;
        Object selected;
        SelTree lastSelected;   // zuletzt wurde ein Test oder eine Kategorie ausgewählt


        public void setSelTree(SelTree selTree) {
            this.selTree = selTree;
            // lastSelected is updated only for Test or Kategorie, so selecting a question keeps
            // the tree it came from.
            if( selTree!=null ) if( selTree.equals( SelTree.Test) || selTree.equals( SelTree.Kategorie)) this.lastSelected=selTree;
        }

        Selection( SelTree sel, Object selected ) {
            this.selTree = sel;
            this.selected = selected;
            // selTree already holds sel at this point, so lastSelected gets the same value.
            if( sel!=null ) if( sel.equals( SelTree.Test) || sel.equals( SelTree.Kategorie)) this.lastSelected=selTree;
        }
        public SelTree getSelTree() { return selTree; }

        public Object getSelected() { return selected; }

        public SelTree getLastSelected() {
            return lastSelected;
        }

        public void setSelected(Object selected) {
            this.selected = selected;
        }

        /**
         * Unlike setSelTree, this accepts any kind as lastSelected.
         */
        public void setLastSelected(SelTree lastSelected) {
            this.lastSelected = lastSelected;
        }
    }

    public CopyObject getCopyObject() {
        return copyObject;
    }

    public void setCopyObject(CopyObject copyObject) {
        this.copyObject = copyObject;
    }

    public Selection getSelection() {
        return selection;
    }

    /**
     * Replaces the whole selection without rebinding the client copy and paste keys.
     */
    public void setSelection(Selection selection) {
        this.selection = selection;
    }
}
