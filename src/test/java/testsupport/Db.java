/*
 * Test helpers that open a fresh JDBC connection to the local MariaDB for each call, run one
 * statement or query and close it again. recreate drops and creates a database, and output
 * captures what a main prints by swapping System.out for the duration of the run.
 */
package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** Test databases on the local MariaDB (127.0.0.1:3306, root) and the output of a program's main. */
public class Db {

	/**
	 * exec is called with an empty name by recreate and drop, so the URL names no default
	 * database, which CREATE and DROP DATABASE can run without.
	 */
	public static Connection connect(String db) throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + db, "root", "");
	}

	public static void recreate(String db) throws Exception {
		drop(db);
		// The name goes into backticks as text because JDBC cannot bind identifiers as parameters.
		exec("", "CREATE DATABASE `" + db + "`");
	}

	public static void drop(String db) throws Exception {
		exec("", "DROP DATABASE IF EXISTS `" + db + "`");
	}

	public static int exec(String db, String sql, Object... params) throws Exception {
		try (Connection c = connect(db); PreparedStatement ps = c.prepareStatement(sql)) {
			// JDBC parameters count from 1, so params[0] fills the first question mark.
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		}
	}

	public static List<Object[]> query(String db, String sql, Object... params) throws Exception {
		List<Object[]> rows = new ArrayList<>();
		try (Connection c = connect(db); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			// The result set is closed together with its statement when the try block ends.
			ResultSet rs = ps.executeQuery();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				// Each row is copied out before the connection closes; a query with 3 columns
				// yields Object[3] arrays.
				for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
				rows.add(row);
			}
		}
		return rows;
	}

	public interface Main { void run() throws Exception; }

	/** Runs a program's main and returns what it printed. */
	public static String output(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream flushes automatically and writes UTF-8, the same charset the bytes are
		// decoded with below.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			main.run();
		} finally {
			// System.out is restored even if main throws, so later output is not lost into the
			// buffer.
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}
}
