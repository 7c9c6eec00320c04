/*
 * Gives every TestAntwort that has no timestamp the current time and commits all of them in one
 * transaction.
 */
package main.update;

import daten.database.LettoDatabase;
import daten.database.SQLException;
import daten.database.TestAntwort;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

/**
 * Setzt bei allen TestAntworten ohne Zeitstempel die aktuelle Zeit
 * 
 */
public class UpdateAntwortTime {

	public static String database = "localhost";
	
	public static void main(String[] args) throws Exception {
		try {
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

		// The selection runs before begin; the same entity manager then changes the loaded answers
		// inside the transaction.
		List<TestAntwort> answ = em.createQuery("select a from TestAntwort a where a.timestamp is null").getResultList();
		utx.begin();
		for (TestAntwort a : answ) {
			// Each answer gets its own new Date(), so the timestamps can differ by as much time as
			// the loop takes.
			a.setTimestamp(new Date());
		}
		System.out.println("Commit");
		utx.commit();

		System.out.println("Done");
	}

}
