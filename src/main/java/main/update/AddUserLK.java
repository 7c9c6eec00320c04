/*
 * Replaces the foreign teachers of one fixed LehrerKlasse with one fixed user. The first
 * transaction merges the class with its foreign-teacher list cleared, and the second persists a
 * new KatalogFremdlehrer that links the user to the reloaded class. If the first commit fails, the
 * program rolls back and stops before adding the link.
 */
package main.update;

import daten.database.KatalogFremdlehrer;
import daten.database.LehrerKlasse;
import daten.database.LettoDatabase;
import daten.database.SQLException;
import daten.database.User;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

public class AddUserLK {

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

		User user = User.findUser(7, em);
		LehrerKlasse lk = daten.database.LehrerKlasse.find(11760714, em);
		
		// The list is cleared outside any transaction, so the change reaches the database only
		// through the merge below.
		lk.getFremdLehrer().clear();
		
		try {
			utx.begin();
			em.merge(lk);
			utx.commit();
		} catch (Exception e) {
			// without the removal the new link is not added
			if (utx.isActive()) utx.rollback();
			e.printStackTrace();
			return;
		}
		System.out.println("DEL OK");
		// Both entities are fetched again after the first commit, and the new link is built from
		// these fresh results.
		user = User.findUser(7, em);
		lk = daten.database.LehrerKlasse.find(11760714, em);
		KatalogFremdlehrer f = new KatalogFremdlehrer(user,lk);
		try {
			utx.begin();
			em.persist(f);
			utx.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("OK");
		
	}

}
