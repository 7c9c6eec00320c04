package daten.database;

// Node object of the test tree
public interface TestTreeObject {

	int getId();

	String getName();

	/**
	 * Slash-separated path in the test tree; TestGruppe builds it on its test's path.
	 */
	String getPath(User u);
}
