/*
 * Session-scoped JSF bean that holds the category tree of the question library, the selected
 * category node and the selected questions, and runs the edit actions on them. Each change of
 * selection is reported to the injected Toolbar. The Toolbar also holds the clipboard object that
 * copyQuestion and cutCategory fill and paste reads. Every write runs through tx in a user
 * transaction. Only when that commits is the tree rebuilt with reload_Tree, which recreates the
 * nodes from the database and selects the same category by id again.
 */
package melnoRa.neu;

import daten.database.Category;
import daten.database.Question;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import lombok.Getter;

import melnoRa.CopyObject;

import org.primefaces.PrimeFaces;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/** Category tree of the question library with the selected category and questions. */
@Named("tree")
@SessionScoped
public class TreeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;

    @Inject
    private Toolbar tb;
    @Inject
    @Getter
    private TreeService treeService;

    /**
     * Invisible root whose only child, when a root category exists, is the node of that category.
     */
    @Getter
    private TreeNode root;
    @Getter
    private CategoryTreeNode selNode;
    /**
     * Null means no question is selected; getSelectedQuestions turns that into an empty array, so
     * callers never see null.
     */
    private Question[] selectedQuestions;

    /**
     * Starts from an empty tree and clears both selections, because any old nodes are gone. Only
     * the first row of the query is used, and an empty result leaves the tree without nodes.
     */
    public void initTree() {
        root = new DefaultTreeNode();
        selNode = null;
        selectedQuestions = null;
        List<Category> r = em.createNamedQuery("Category.findRoot", Category.class).getResultList();
        if (!r.isEmpty()) new CategoryTreeNode(r.get(0), root).setExpanded(true);
    }

    /**
     * A new category always drops the question selection and switches the toolbar to the category
     * kind; n may be null.
     */
    public void setSelNode(CategoryTreeNode n) {
        selNode = n;
        selectedQuestions = null;
        tb.setSelection(SelTree.Kategorie, n);
    }

    public void setSelectedQuestions(Question[] q) {
        selectedQuestions = q;
        // The toolbar shows the first selected question, or falls back to the category when the
        // array is empty.
        if (getSelQuestion() != null) tb.setSelection(SelTree.Question, getSelQuestion());
        else tb.setSelection(SelTree.Kategorie, selNode);
    }

    public Question[] getSelectedQuestions() {
        return selectedQuestions == null ? new Question[0] : selectedQuestions;
    }

    public Question getSelQuestion() {
        return getSelectedQuestions().length > 0 ? selectedQuestions[0] : null;
    }

    public Category getSelCat() {
        // Reads the category fresh by the node's id, giving null when no node is selected.
        return treeService.getCategory(selNode);
    }

    public Category getCategory(int id) {
        return em.find(Category.class, id);
    }

    /** Stores the unit-correction text of the selected category. */
    public void changeCategoryKorrText(String text) {
        Category c = getSelCat();
        if (c == null) { Msg.err("Keine Kategorie ausgewählt!", ""); return; }
        c.setEinheitenKorrText(text);
        saveCat(c);
    }

    public void saveCat(Category c) {
        // Errors are not thrown here; tx reports them and returns false.
        tx(() -> em.merge(c));
    }

    /** Rebuilds the tree and selects and expands the node with the id of n again. */
    public void reload_Tree(CategoryTreeNode n) {
        initTree();
        // initTree built new node objects, so n is no longer in the tree and its counterpart is
        // looked up by id.
        CategoryTreeNode f = n == null ? null : find(root, n.getId());
        if (f != null) {
            f.setSelected(true);
            // Walks up through every parent, including the invisible root, so the selected node is
            // visible.
            for (TreeNode p = f; p != null; p = p.getParent()) p.setExpanded(true);
        }
        // When no node with that id exists, f is null and the selection is cleared.
        setSelNode(f);
        PrimeFaces.current().ajax().update("tree");
    }

    /**
     * Depth-first search that expects every node below root to be a CategoryTreeNode; any other
     * node type throws ClassCastException.
     */
    private static CategoryTreeNode find(TreeNode t, int id) {
        for (TreeNode c : t.getChildren()) {
            CategoryTreeNode n = (CategoryTreeNode) c;
            if (n.getId() == id) return n;
            if ((n = find(n, id)) != null) return n;
        }
        return null;
    }

    /** Deletes the selected category if it is an empty subcategory. */
    public void deleteCategory() {
        Category c = getSelCat();
        if (c == null) { Msg.err("Keine Kategorie ausgewählt!", ""); return; }
        // Refuses the root category (no parent) and any category that still has subcategories or
        // questions.
        if (c.getParent() == null || !c.getCategories().isEmpty() || !c.getQuestionList().isEmpty()) {
            Msg.err("Nur leere Unterkategorien können gelöscht werden!", "");
            return;
        }
        // The parent node is taken before deletion so that it can be selected again after the
        // reload.
        CategoryTreeNode p = (CategoryTreeNode) selNode.getParent();
        if (tx(() -> {
            // Looks the entity up again inside the transaction to work on a managed instance, and
            // removes it from the parent's list before removing it, so the parent does not keep
            // it.
            Category m = em.find(Category.class, c.getId());
            m.getParent().getCategories().remove(m);
            em.remove(m);
        })) reload_Tree(p);
    }

    public void delQuestion() {
        Question[] qs = getSelectedQuestions();
        if (qs.length == 0) return;
        if (tx(() -> {
            for (Question q : qs) {
                Question m = em.find(Question.class, q.getId());
                m.getCategory().getQuestionList().remove(m);
                em.remove(m);
            }
        })) {
            Msg.info("Folgende Frage(n) wurden gelöscht:", names(qs));
            // Re-setting the same node clears the deleted questions from the selection and returns
            // the toolbar to the category.
            setSelNode(selNode);
        }
    }

    public void copyQuestion(boolean cut) {
        Question[] qs = getSelectedQuestions();
        if (qs.length == 0) return;
        Msg.info("Kopieren von Fragen in die Zwischenablage", names(qs));
        tb.setCopyObject(new CopyObject(tb.getSelNode(), qs, cut));
    }

    public void cutCategory() {
        Category c = getSelCat();
        // Categories can only be cut; the clipboard then holds the category with the cut flag set.
        if (c != null) tb.setCopyObject(new CopyObject(selNode, c, true));
    }

    /** Paste while a question is selected: into the category of that question. */
    public void moveQuestion() {
        Question q = getSelQuestion();
        if (q != null) paste(q.getCategory());
    }

    /** Paste on the selected category. */
    public void moveClipToCategory() {
        paste(getSelCat());
    }

    /** A cut category is re-parented, cut questions are moved and copied questions cloned into target. */
    private void paste(Category target) {
        CopyObject co = tb.getCopyObject();
        // Without a target or clipboard content there is nothing to paste.
        if (target == null || co == null) return;
        Object o = co.getCopyObject();
        boolean ok;
        if (o instanceof Category) {
            int id = ((Category) o).getId();
            // Walks up from the target to the top. If the cut category is the target or one of its
            // ancestors, the move is refused, e.g. moving A into its own subcategory A/B would
            // detach it from the tree.
            for (Category p = target; p != null; p = p.getParent()) {
                if (p.getId() == id) { Msg.err("Eine Kategorie kann nicht in sich selbst verschoben werden!", ""); return; }
            }
            ok = tx(() -> {
                Category c = em.find(Category.class, id), t = em.find(Category.class, target.getId());
                c.getParent().getCategories().remove(c);
                c.setParent(t);
                t.getCategories().add(c);
            });
        } else if (o instanceof Question[]) {
            ok = tx(() -> {
                Category t = em.find(Category.class, target.getId());
                for (Question q : (Question[]) o) {
                    Question m;
                    // Cut questions leave their old category's list; copied questions are new
                    // clones, and the originals stay where they were.
                    if (co.isCut()) {
                        m = em.find(Question.class, q.getId());
                        m.getCategory().getQuestionList().remove(m);
                    } else {
                        m = q.cloneComplete();
                    }
                    m.setCategory(t);
                    // merge returns the managed instance, and that instance is what goes into the
                    // target list.
                    t.getQuestionList().add(em.merge(m));
                }
            });
        } else {
            Msg.err("Hier können nur Fragen und Kategorien eingefügt werden!", "");
            return;
        }
        // Rebuilds the tree only after a commit and keeps the current category selected.
        if (ok) reload_Tree(selNode);
    }

    private static String names(Question[] qs) {
        return Arrays.stream(qs).map(Question::getName).collect(Collectors.joining(", "));
    }

    /** Runs r in a user transaction; on failure rolls back and shows the error. */
    private boolean tx(Runnable r) {
        try {
            utx.begin();
            r.run();
            utx.commit();
            return true;
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e2) { }
            Msg.err("Fehler beim Speichern in der DB", e.getMessage());
            return false;
        }
    }
}
