package melnoRa.neu;

import daten.database.Category;

import lombok.Getter;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/** Node of the category tree; holds the category name and id and builds the nodes of all subcategories. */
public class CategoryTreeNode extends DefaultTreeNode {

    private static final long serialVersionUID = 1L;

    @Getter
    private final int id;

    public CategoryTreeNode(Category c, TreeNode parent) {
        super(c.getName(), parent);
        id = c.getId();
        // Builds the whole subtree at construction; each child attaches itself to this node, in
        // the order of getCategories.
        for (Category k : c.getCategories()) new CategoryTreeNode(k, this);
    }
}
