/*
 * Reorders questions inside a category. moveQuestion takes the selected question from TreeBean and
 * fetches its category from the tree by id. It locates the question in that category's list, moves
 * it by delta and saves the category through the tree.
 */
package melnoRa.neu;

import daten.database.Category;
import daten.database.Question;

import java.io.Serializable;
import java.util.List;

import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;

import letto.components.Msg;

/** The question list of the selected category. */
@Named
@SessionScoped
public class QuestionList implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private TreeBean tree;

    /** Moves the selected question up (-1) or down (+1) in its category. */
    public void moveQuestion(int delta) {
        Question q = tree.getSelQuestion();
        if (q == null || q.getCategory() == null) return;
        Category c = tree.getCategory(q.getCategory().getId());
        List<Question> l = c.getQuestionList();
        // Questions are matched by id, not by object identity.
        int p = 0;
        while (p < l.size() && l.get(p).getId() != q.getId()) p++;
        // This catches a missing question and moves past either end; e.g. p=0 with delta=-1 only
        // warns.
        if (p >= l.size() || p + delta < 0 || p + delta >= l.size()) {
            Msg.warn("Frage kann nicht mehr verschoben werden!", "");
            return;
        }
        // For [A,B,C] with p=1 and delta=+1, remove gives [A,C], and adding at index 2 gives
        // [A,C,B].
        l.add(p + delta, l.remove(p));
        tree.saveCat(c);
    }
}
