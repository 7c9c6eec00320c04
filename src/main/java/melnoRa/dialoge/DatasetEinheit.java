/*
 * Backs a view-scoped bean that edits the unit-supplement entries of a Variable. The Variable is
 * built from the selected tree category's text, or from the "datasetDefault" setting when there is
 * none. save writes the Variable's text back to the category through the tree bean.
 */
package melnoRa.dialoge;

import at.letto.math.Variable;
import at.letto.tools.EH_Erg;

import daten.database.Category;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Conf;

import melnoRa.neu.TreeBean;

@Named("datasetdefault")
@ViewScoped
public class DatasetEinheit implements Serializable {

    private static final long serialVersionUID = -1L;

    @PersistenceContext
    private EntityManager em;


    @Resource
    private UserTransaction utx;

    @Inject
    private TreeBean tree;

    private Category temp;
    private Variable variable;

    @PostConstruct
    public void init() {
        // temp stays null when no node is selected or no category is found, and then the default
        // text is used.
        if (tree.getSelNode() != null) {
            int id = tree.getSelNode().getId();
            temp = tree.getCategory(id);
        }
        if (temp == null) {
            variable = new Variable(Conf.Get("datasetDefault"));
        } else {
            variable = new Variable(temp.findEinheitenKorrText());
        }
    }

    public void save() {
        // The Variable is saved as its toString text.
        tree.changeCategoryKorrText(variable.toString());
    }

    public void delete(String key) {
        variable.getEhErgaenzung().remove(key);
    }

    public void add() {
        // The key is the current time in milliseconds. Two adds in the same millisecond share a
        // key, and the second replaces the first.
        String key = "" + System.currentTimeMillis();
        variable.getEhErgaenzung().put(key, new EH_Erg("Formelzeichen", "I1-10", false, ""));
    }

    public Variable getVariable() {
        return variable;
    }

    public void setVariable(Variable variable) {
        this.variable = variable;
    }

    public Category getTemp() {
        return temp;
    }
}
