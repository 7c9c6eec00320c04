package melnoRa;

import daten.database.Question;
import daten.database.SubQuestion;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import lombok.Getter;

import melnoRa.neu.SelTree;
import melnoRa.neu.TestTreeNode;
import melnoRa.neu.Toolbar;
import melnoRa.neu.TreeBean;

import org.primefaces.PrimeFaces;
import org.primefaces.model.TreeNode;

/** The question editor: the question shown, its selected sub-question, a function to call again after a failed save, the object to print. */
@Named("lettoWeb")
@SessionScoped
public class LettoWeb implements Serializable {

    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;

    @Inject
    private Toolbar tb;
    @Inject
    private TreeBean tree;

    @Getter
    private Question question;
    @Getter
    private SubQuestion selSubQuestion;

    private Object callTarget;
    private String callMethod;

    /** Saves the shown question if it is marked changed; false if that failed. */
    public boolean saveQuestion() {
        // Nothing shown or nothing changed counts as a successful save.
        if (question == null || !question.isChanged()) return true;
        try {
            // Cleared before merge so the stored copy is not marked changed; restored on failure
            // so a later save tries again.
            question.setChanged(false);
            utx.begin();
            // merge returns the managed instance, which replaces the shown question.
            question = em.merge(question);
            utx.commit();
            return true;
        } catch (Exception e) {
            // Rollback errors are ignored so the message reports the original failure.
            try { utx.rollback(); } catch (Exception e2) { }
            question.setChanged(true);
            Msg.err("Die Frage konnte nicht gespeichert werden!", e.getMessage());
            return false;
        }
    }

    /** Remembers target.method() to be called again by retryFunction. */
    public void callFunction(Object target, String method) {
        callTarget = target;
        callMethod = method;
    }

    public void retryFunction() {
        Object t = callTarget;
        // Cleared before the call, so a remembered call runs at most once, even if it fails.
        callTarget = null;
        if (t == null) return;
        try {
            // The method must be public and take no parameters.
            t.getClass().getMethod(callMethod).invoke(t);
        } catch (Exception e) {
            Msg.err("Die Funktion " + callMethod + " konnte nicht ausgeführt werden!", String.valueOf(e));
        }
    }

    public void updateQuestionFields(String ids) {
        // Example: "a,b" updates the components a and b.
        PrimeFaces.current().ajax().update(ids.split(","));
    }

    public void showQuestion(Question q) {
        question = q;
        // A new question drops the previously selected sub-question.
        selSubQuestion = null;
    }

    /** Selecting a sub-question of the shown question selects it in the toolbar. */
    public void setSelSubQuestion(SubQuestion sq) {
        selSubQuestion = sq;
        tb.setSelection(SelTree.SubQuestion, sq);
    }

    /** The object to print: the selected category or test-tree activity, else the shown question. */
    public Object getPrintObject() {
        SelTree s = tb.getSelection() == null ? null : tb.getSelection().getSelTree();
        TreeNode n = tb.getSelNode();
        // A selected category takes precedence over a test activity and the shown question.
        if (s == SelTree.Kategorie) return tree.getSelCat();
        if (s == SelTree.Test && n instanceof TestTreeNode) return ((TestTreeNode) n).getActivity();
        return question;
    }

    /** Moves the sub-question selected in the toolbar by delta within the shown question. */
    public void moveSubquestion(int delta) {
        Object s = tb.getSelection() == null ? null : tb.getSelection().getSelected();
        if (question == null || !(s instanceof SubQuestion)) return;
        List<SubQuestion> l = question.getSubQuestions();
        int p = l.indexOf(s);
        // Not found, or a target outside 0..size-1, only warns. indexOf compares with equals.
        if (p < 0 || p + delta < 0 || p + delta >= l.size()) {
            Msg.warn("Teilfrage kann nicht mehr verschoben werden!", "");
            return;
        }
        // Example: [A,B,C] with p 0 and delta 1 gives [B,A,C].
        l.add(p + delta, l.remove(p));
        question.setChanged(true);
        saveQuestion();
    }

    /** Shows the question again after it was loaded with another dataset. */
    public void showLoadedPlugin(int datasetNr) {
        updateQuestionFields("questionHeader");
    }
}
