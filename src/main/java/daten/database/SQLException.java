/*
 * Checked exception with a message and an optional cause, so callers must catch or declare it.
 */
package daten.database;

// Connection problem of LettoDatabase (not java.sql.SQLException)
public class SQLException extends Exception {

	private static final long serialVersionUID = 1L;

	public SQLException(String message) {
		super(message);
	}

	public SQLException(String message, Throwable cause) {
		super(message, cause);
	}
}
