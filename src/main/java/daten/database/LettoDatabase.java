package daten.database;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

// Database access of the command-line programs (RESOURCE_LOCAL variant of the unit "letto")
public class LettoDatabase {

	/**
	 * One factory per JVM; em() needs a successful initDatabase first.
	 */
	private static EntityManagerFactory emf;

	// user and database name are both "user"
	public static void initDatabase(String ddl, String server, String user, String password) throws SQLException {
		initDatabase(ddl, server, user, user, password);
	}

	// Host, user and password can be overridden by LETTO_DB_HOST, LETTO_DB_USER, LETTO_DB_PASSWORD
	public static void initDatabase(String ddl, String server, String database, String user, String password) throws SQLException {
		Map<String, String> p = new HashMap<>();
		p.put("javax.persistence.transactionType", "RESOURCE_LOCAL");
		p.put("javax.persistence.jtaDataSource", "");
		p.put("javax.persistence.jdbc.driver", "org.mariadb.jdbc.Driver");
		// nullDatabaseMeansCurrent: create-or-extend-tables looks up the columns of this database only
		p.put("javax.persistence.jdbc.url", "jdbc:mariadb://" + env("LETTO_DB_HOST", server) + ":3306/" + database + "?nullDatabaseMeansCurrent=true");
		// An environment variable that is set wins over the argument, even when it is empty.
		p.put("javax.persistence.jdbc.user", env("LETTO_DB_USER", user));
		p.put("javax.persistence.jdbc.password", env("LETTO_DB_PASSWORD", password));
		p.put("eclipselink.ddl-generation", ddl);
		// A new call replaces the factory and closes the previous one.
		if (emf != null) emf.close();
		emf = Persistence.createEntityManagerFactory("letto", p);
		try {
			emf.createEntityManager().close(); // connects and deploys
		} catch (RuntimeException e) {
			// On failure no factory is kept, so em() fails until a later call succeeds.
			emf.close();
			emf = null;
			throw new SQLException("Datenbank " + database + " nicht erreichbar: " + e.getMessage(), e);
		}
	}

	private static String env(String name, String def) {
		String v = System.getenv(name);
		return v != null ? v : def;
	}

	public static EntityManager em() {
		return emf.createEntityManager();
	}
}
