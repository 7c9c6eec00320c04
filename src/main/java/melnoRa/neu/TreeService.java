package melnoRa.neu;

import daten.database.Category;

import javax.enterprise.context.ApplicationScoped;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/** Resolves the category behind a node of the category tree. */
@ApplicationScoped
public class TreeService {

    @PersistenceContext
    private EntityManager em;

    public Category getCategory(CategoryTreeNode n) {
        // Null for a null node or an id with no row, as em.find returns null then.
        return n == null ? null : em.find(Category.class, n.getId());
    }
}
