/*
 * Counts the questions in every category and totals them over each subtree. One JPQL aggregate
 * query returns a row per category with its parent id and own question count; the rows are grouped
 * by parent id, and the tree is then built by recursion down from the root category's id. A
 * bottom-up pass fills each node's subtree total. The top node keeps an id-to-node map of every
 * descendant, so counts can be looked up by Category. main is a standalone runner that connects,
 * builds the tree from the root category, prints it and reports the elapsed time.
 */
package melnoRa.neu;

import daten.database.Category;
import daten.database.LettoDatabase;
import daten.database.SQLException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class QuestionCount {
    /**
     * Connection target read only by main.
     */
    public static String server = "localhost";
    public static String database = "school";

    private CatTreeElement main;

    public static void main(String[] args) throws Exception {
        System.out.println("Start");
        try {
            // A PersistenceException is printed and the run continues; an SQLException ends the
            // program.
            LettoDatabase.initDatabase("create-or-extend-tables", server, database, "letto", "PASSWORD");
        } catch (PersistenceException e1) {
            System.out.println("Exception!!!");
            System.out.println("Error: " + e1.toString());
        } catch (SQLException e) {
            e.printStackTrace();
            System.exit(0);
        }
        System.out.println("DB OK");
        EntityManager em = LettoDatabase.em();

        System.out.println("Count Start");

        Date t1 = new Date();

        // getSingleResult requires the named query to return exactly one category, otherwise JPA
        // throws.
        Category root = em.createNamedQuery("Category.findRoot", Category.class).getSingleResult();

        CatTreeElement rootCount = QuestionCount.getRootElement(em, root, null);

        rootCount.printTree();

        Date t2 = new Date();

        System.out.println("Zeit in ms: " + (t2.getTime() - t1.getTime()));

        System.out.println("Done");
    }

    /**
     * Groups every category row by its parent id, then builds the tree from root downward. The
     * users argument is passed along but never read.
     */
    public QuestionCount(EntityManager em, Category root, List<String> users) {
        HashMap<Integer, List<CatQuestCount>> list = new HashMap<>();
        // The left join keeps categories without questions, with a count of 0. The inner join on
        // parent drops categories without a parent, so the top node is created separately with an
        // own count of 0.
        String sql = "select c.id, par.id, count(q) as qAnz, c.name from Category c left join c.questionList q  join c.parent par group by c";
        List<Object> res = em.createQuery(sql, Object.class).getResultList();

        for (Object x : res) {
            // Columns in select order: category id, parent id, question count (COUNT yields a
            // long) and name.
            Object[] line = (Object[]) x;
            int id = (int) line[0];
            int idPar = (int) line[1];
            long qAnz = (long) line[2];
            String name = (String) line[3];
            // Groups rows by parent id so addChildren can fetch one node's children with a single
            // lookup.
            if (!list.containsKey(idPar)) list.put(idPar, new ArrayList<>());
            list.get(idPar).add(new CatQuestCount(id, idPar, (int) qAnz, name));
        }
        // A null parent makes this element allocate the catMap that every descendant is registered
        // in.
        main = new CatTreeElement(root.getId(), 0, null, "");
        main.addChildren(list, main.catMap, users);
        // The grouping map is needed only while the tree is being built.
        list = null;
        // Totals can be computed only after the whole tree is built.
        main.countQuestions();
    }

    public static CatTreeElement getRootElement(EntityManager em, Category root, List<String> users) {
        QuestionCount quAnzTree = new QuestionCount(em, root, users);
        return quAnzTree.main;
    }

    public CatTreeElement getMain() {
        return main;
    }

    public void setMain(CatTreeElement main) {
        this.main = main;
    }

    /**
     * One row of the count query, kept only until the tree is built.
     */
    public class CatQuestCount {
        private int qAnz;
        private int parId;
        private int id;
        private String name = "";

        public CatQuestCount(int id, int parId, int qAnz, String name) {
            this.qAnz = qAnz;
            this.id = id;
            this.parId = parId;
            this.name = name;
        }

        public int getQAnz() {
            return qAnz;
        }

        public void setQAnz(int qAnz) {
            this.qAnz = qAnz;
        }

        public int getParId() {
            return parId;
        }

        public void setParId(int parId) {
            this.parId = parId;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Tree node holding a category's own question count and, after countQuestions, the total for
     * its whole subtree.
     */
    public class CatTreeElement {
        private int id;
        private int sumQuestions;
        private int questions;
        private List<CatTreeElement> children;
        private CatTreeElement parent;
        private String name = "";
        /**
         * Non-null only on the top element, which shares it with all descendants through
         * addChildren.
         */
        private HashMap<Integer, CatTreeElement> catMap;

        public CatTreeElement(int id, int questions, CatTreeElement parent, String name) {
            children = new ArrayList<>();
            this.id = id;
            this.questions = questions;
            this.parent = parent;
            this.name = name;
            if (parent == null) catMap = new HashMap<>();
        }

        /**
         * Builds depth first: each child is registered in catMap and given its own children before
         * it is added here. Categories not reachable from the top id never enter the tree.
         */
        public void addChildren(HashMap<Integer, List<CatQuestCount>> list, HashMap<Integer, CatTreeElement> catMap, List<String> users) {
            if (list.containsKey(this.id)) {
                for (CatQuestCount child : list.get(id)) {
                    CatTreeElement newChild = new CatTreeElement(child.id, child.qAnz, this, child.name);
                    catMap.put(child.id, newChild);
                    newChild.addChildren(list, catMap, users);
                    children.add(newChild);
                }
            }
        }

        @Override
        public String toString() {
            // Prefixes the chain of ancestors. For example, an unnamed top (0 own, 5 total) with
            // child Algebra (3 own, 5 total) gives " (0/5)/Algebra (3/5)".
            String ret = name + " (" + questions + "/" + sumQuestions +")";
            if (parent != null) ret = parent.toString() + "/" + ret;
            return ret;
        }

        public void printTree() {
            System.out.println(this);
            printChildren(this);
        }

        /**
         * Pre-order walk: each node is printed before its children.
         */
        public void printChildren(CatTreeElement cat) {
            cat.children.forEach(c -> {
                System.out.println(c);
                printChildren(c);
            });
        }

        /**
         * Post-order sum. A node with 2 own questions and children totalling 3 and 4 gets 9.
         * Earlier results are reset, so it can be called again after counts change.
         */
        public int countQuestions() {
            sumQuestions = 0;
            for (CatTreeElement ch: children) {
                sumQuestions += ch.countQuestions();
            }
            sumQuestions += questions;
            return sumQuestions;
        }

        /**
         * Returns -1 when the id is not in the map, which includes the top category's own id. It
         * also returns -1 when called on a node other than the top one, whose catMap is null.
         */
        public int getSumAnz(Category c) {
            try {
                return catMap.get(c.getId()).sumQuestions;
            } catch (Exception e) {
                return -1;
            }
        }

        public int getAnz(Category c) {
            try {
                return catMap.get(c.getId()).questions;
            } catch (Exception e) {
                return -1;
            }
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getSumQuestions() {
            return sumQuestions;
        }

        public void setSumQuestions(int sumQuestions) {
            this.sumQuestions = sumQuestions;
        }

        public int getQuestions() {
            return questions;
        }

        public void setQuestions(int questions) {
            this.questions = questions;
        }

        public List<CatTreeElement> getChildren() {
            return children;
        }

        public void setChildren(List<CatTreeElement> children) {
            this.children = children;
        }

        public CatTreeElement getParent() {
            return parent;
        }

        public void setParent(CatTreeElement parent) {
            this.parent = parent;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public HashMap<Integer, CatTreeElement> getCatMap() {
            return catMap;
        }

        public void setCatMap(HashMap<Integer, CatTreeElement> catMap) {
            this.catMap = catMap;
        }
    }
}
