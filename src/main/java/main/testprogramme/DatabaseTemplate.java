/*
 * Skeleton for one-off database programs: it connects, opens an entity manager and runs an empty
 * transaction between the Start and Done messages, which is where the real changes would go.
 */
package main.testprogramme;

import daten.database.LettoDatabase;
import daten.database.SQLException;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

/**
 * Vorlage für Programme, die Datenbankmanipulationen durchführen
 */
public class DatabaseTemplate {

	public static String database = "localhost";
	
	public static void main(String[] args) throws Exception {
		try {
            // A PersistenceException ends main normally. An SQLException exits the JVM with status
            // 1.
            LettoDatabase.initDatabase("create-or-extend-tables",database, "letto", "DB_PASSWORD");
        } catch (PersistenceException e1) {
            System.out.println("Exception!!!");
            System.out.println("Error: "+e1.toString());
            return;
        } catch (SQLException e) {
            e.printStackTrace();
            System.exit(1);
        }
		
		EntityManager em = LettoDatabase.em();
		
		EntityTransaction utx = em.getTransaction();
		System.out.println("Start");
		
		try {
			utx.begin();
			// Any exception between begin and commit is printed, and the program still reaches
			// Done.
			utx.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("Done");
		
	}

}
