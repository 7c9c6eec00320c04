/*
 * PrimeFaces tree node that wraps one test-tree object: a teacher-class entry, an activity, a test
 * or a test group. Nodes built from a TestTreeObject load their children lazily: fetchChildren
 * runs the first time getChildren, getChildCount or isLeaf is called and creates child nodes from
 * the object's activities, test groups or Bereiche. When a node is placed directly under the root,
 * the constructors split the object's slash path and find or create the folder nodes along it.
 * Each node gets a type string that describes its kind, and nodes compare equal by their name
 * path.
 */
package melnoRa.neu;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.ActivityType;
import daten.database.LehrerKlasse;
import daten.database.Test;
import daten.database.TestGruppe;
import daten.database.TestTreeObject;
import daten.database.User;

import java.util.List;
import java.util.stream.Collectors;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

public class TestTreeNode extends DefaultTreeNode {
	private static final long serialVersionUID = -286196782670156343L;

	/**
	 * Resolves each object's per-user path and is handed on to every child node.
	 */
	private User user;

	private TestTreeObject object;
	/**
	 * False means the children still have to be loaded from object. It is set to true before
	 * loading, so a re-entrant call returns at once.
	 */
	private boolean childrenFetched;

	private boolean activityLoaded = false;

	private String name;
	private boolean visible = true;

	/**
	 * Empty node used as a placeholder child, so that a teacher-class node has a child before its
	 * real content is added.
	 */
	public TestTreeNode() {
		name = "";
		childrenFetched = true;
		object = null;
		user = null;
		setParent(null);
	}

	public TestTreeNode(String name, User user, TestTreeNode parent) {
		this.name = name;
		this.childrenFetched = true;
		this.object = null;
		this.user = user;
		setParent(parent);
	}

	/**
	 * Finds or creates a node for each path segment except the last, then attaches itself as the
	 * last one. For example, "A/B/C" reuses or creates A under node and B under A, then adds this
	 * node as C under B.
	 */
	public TestTreeNode(LehrerKlasse lk, String path, TestTreeNode node) {
		user = lk.getUser();
		childrenFetched = true;

		TestTreeNode n = node;

		String[] ac = path.split("/");
		for (int i = 0; i < ac.length - 1; i++) {
			TestTreeNode x = n.findChild(ac[i]);
			if (x == null) {
				// The new folder is created with n as its parent and added to n's children, and n
				// then moves down to it.
				n.getChildren().add(n = new TestTreeNode(ac[i], user, n));
			} else {
				n = x;
			}
		}

		this.setParent(n);
		n.getChildren().add(this);
		this.getChildren().add(new TestTreeNode()); // Dummy Kind hinzufuegen
		this.name = ac[ac.length - 1];

		this.object = lk;
		setType("folderLK");
	}

	/**
	 * Builds a top-level node with no parent; childrenFetched is true, so no lazy loading happens.
	 */
	public TestTreeNode(Activities a) {
		if (a instanceof LehrerKlasse lk) {
			user = lk.getUser();
			name = lk.getGegenstand().getName() + " (" + user.getName() + ")";
			setType("folderLK");
		} else {
			name = a.getName();
			setType("folder");
			if (a instanceof Activity act && act.isQuestion())
				setType("question");
		}

		object = a;
		childrenFetched = true;
	}

	/**
	 * Lazy node: its children are loaded on first access.
	 */
	public TestTreeNode(TestTreeObject object, User user, TestTreeNode node) {
		super(object);

		this.user = user;

		name = object.getName();
		childrenFetched = false;
		this.object = object;

		// Only a root target, which has no parent, gets the full path expanded into folders.
		// Otherwise only the parent link is set, and the calling fetchChildren adds the node to
		// the child list.
		if (node.getParent() == null) {
			// Direkt unter dem Root-Element wird der ganze Pfad aufgebaut

			TestTreeNode n = node;

			String[] ac = object.getPath(user).split("/");
			for (int i = 0; i < ac.length - 1; i++) {
				TestTreeNode x = n.findChild(ac[i]);
				if (x == null) {
					n.getChildren().add(n = new TestTreeNode(ac[i], user, n));
				} else {
					n = x;
				}
			}
			this.setParent(n);
			n.getChildren().add(this);
			this.name = ac[ac.length - 1];
		} else {
			this.setParent(node);
		}
		
		String typ = "default";
		// The switch compares simple class names, so a subclass with a different name falls
		// through to "default".
		switch (object.getClass().getSimpleName()) {
			case "Activity":
				Activity a = (Activity) object;
				// The checks run in order, so an activity with a test is typed "test" even if it
				// is also a folder.
				if (a.getTest() != null)
					typ = "test";
				else if (a.isFolder())
					typ = "folder";
				else if (a.isDokument())
					typ = "document";
				else if (a.isLink())
					typ = "link";
				else if (a.isQuestion())
					typ = "question";
				break;
				
			case "Test":
				typ = "test";
				break;
				
			case "TestGruppe":
				typ = "testgruppe";
				break;
		}
		setType(typ);
	}

	/**
	 * Walks down from root one path segment at a time, loading children as it goes; it returns
	 * null at the first missing segment.
	 */
	public TestTreeNode find(TestTreeObject object, TestTreeNode root) {
		TestTreeNode n = root;
		for (String a : object.getPath(user).split("/")) {
			n = n.findChild(a);
			if (n == null)
				return null;
		}
		return n;
	}

	@Override
	public String toString() {
		String erg = name;
		// Children are listed only when already fetched, so printing never triggers a load.
		if (childrenFetched)
			erg += getChildren().toString();
		return erg;
	}

	public TestGruppe getTestGruppe() {
		if (object instanceof Activity) {
			Activity a = (Activity) object;
			// A single group is returned only when it has no Bereiche. Multiple groups, or one
			// group with Bereiche, give null.
			if (a.getTest() != null && a.getTest().getTestGruppe().size() == 1) {
				TestGruppe g = a.getTest().getTestGruppe().get(0);
				return g.getBereiche().size() == 0 ? g : null;
			}
		}
		if (object instanceof TestGruppe) {
			TestGruppe g = (TestGruppe) object;
			return g;
		}
		return null;
	}

	public Test getTest() {
		if (object instanceof Activity) {
			Activity a = (Activity) object;
			if (a.getTest() != null)
				return a.getTest();
		}
		if (object instanceof Test) {
			return (Test) object;
		}
		return null;
	}

	public Activity getActivity() {
		if (object instanceof Activity) {
			return (Activity) object;
		}
		return null;
	}

	public ActivityType getActivityType() {
		if (object instanceof Activity) {
			return ((Activity) object).getActivityType();
		}
		return null;
	}

	public LehrerKlasse getLehrerKlasse() {
		if (object instanceof LehrerKlasse) {
			return (LehrerKlasse) object;
		}
		return null;
	}

	public boolean isFolder() {
		Activity a = getActivity();
		if (a == null)
			return false;
		return a.getActivityType().getDescription().equals("Folder");
	}

	/**
	 * Each of these three overrides loads the children first, so the tree component always sees
	 * the lazily loaded list.
	 */
	@Override
	public List<TreeNode> getChildren() {
		fetchChildren();
		return super.getChildren();
	}

	@Override
	public int getChildCount() {
		fetchChildren();
		return super.getChildCount();
	}

	@Override
	public boolean isLeaf() {
		fetchChildren();
		return super.isLeaf();
	}

	@Override
	public Object getData() {
		// Nodes without an object return themselves, so getData never returns null.
		return object != null ? object : this;
	}

	public void setData(TestTreeObject obj) {
		object = obj;
	}

	/**
	 * Equality is by the slash-joined name path, so same-named siblings compare equal; hashCode
	 * follows the same path.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		TestTreeNode n = (TestTreeNode) obj;
		return n.getPath().equals(getPath());
	}

	@Override
	public int hashCode() {
		return getPath().hashCode();
	}

	public void reloadChildren() {
		// Nodes without an object have nothing to load from and stay marked as loaded. The others
		// discard their children and reload them at once.
		childrenFetched = object == null;

		if (!childrenFetched) {
			// The superclass list is used here because the override would call fetchChildren.
			super.getChildren().clear();

			fetchChildren();
		}
	}

	public String getPath() {
		// Climbs to the root, prepending names. For example, B under A under a root named "" gives
		// "/A/B".
		String p = name == null ? "" : name;
		TestTreeNode n = this;
		while ((n = (TestTreeNode) n.getParent()) != null) {
			p = n.name + "/" + p;
		}
		return p;
	}

	public TestTreeNode findChild(String name) {
		TestTreeNode node = this;
		// getChildren loads this node's children if needed, and every child is cast to
		// TestTreeNode.
		for (TreeNode n : node.getChildren()) {
			node = (TestTreeNode) n;
			if (name.equals(node.getName()))
				return node;
		}
		return null;
	}

	private void fetchChildren() {
		if (!childrenFetched) {
			childrenFetched = true;

			super.getChildren().clear();

			List<TestTreeNode> childNodes = null;

			// If the object matches more than one of the following checks, a later non-null list
			// replaces an earlier one.
			if (object instanceof Activities) {
				childNodes = ((Activities) object).getActivities().stream()
						.map(item -> new TestTreeNode(item, user, this)).collect(Collectors.toList());
			}

			if (object instanceof Activity) {
				Activity a = (Activity) object;
				// More than one test group gives one node per group. With exactly one group, its
				// Bereiche become the children, but only when there are at least two.
				if (a.getTest() != null && a.getTest().getTestGruppe().size() > 1) {
					childNodes = a.getTest().getTestGruppe().stream().map(item -> new TestTreeNode(item, user, this))
							.collect(Collectors.toList());
				} else if (a.getTest() != null && a.getTest().getTestGruppe().size() == 1) {
					TestGruppe g = a.getTest().getTestGruppe().get(0);
					if (g.getBereiche() != null && g.getBereiche().size() > 1) {
						childNodes = g.getBereiche().stream().map(item -> new TestTreeNode(item, user, this))
								.collect(Collectors.toList());
					}
				}
			}

			if (object instanceof TestGruppe) {
				TestGruppe g = (TestGruppe) object;
				if (g.getBereiche() != null && g.getBereiche().size() > 1) {
					childNodes = g.getBereiche().stream().map(item -> new TestTreeNode(item, user, this))
							.collect(Collectors.toList());
				}
			}
			List<TreeNode> childr = super.getChildren();
			if (childNodes != null) {
				for (TestTreeNode ch : childNodes) {
					childr.add(ch);
				}
			}
		}
	}

	public void setChildrenFetched(boolean childrenFetched) {
		this.childrenFetched = childrenFetched;
	}

	public boolean isActivityLoaded() {
		return activityLoaded;
	}

	public void setActivityLoaded(boolean activityLoaded) {
		this.activityLoaded = activityLoaded;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

}
