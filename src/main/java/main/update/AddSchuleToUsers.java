/*
 * Connects to the schule database and, in one transaction, assigns the first entry of
 * Schule.findAll to every user whose school is null.
 */
package main.update;

import daten.database.LettoDatabase;
import daten.database.SQLException;
import daten.database.Schule;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

/**
 * Weist allen Benutzern ohne Schule die erste Schule zu
 * 
 */
public class AddSchuleToUsers {

	public static String database = "localhost";
	
	public static void main(String[] args) throws Exception {
		try {
            LettoDatabase.initDatabase("create-or-extend-tables",database, "schule","letto", "DB_PASSWORD");
        } catch (PersistenceException e1) {
            System.out.println("Exception!!!");
            System.out.println("Error: "+e1.toString());
            return;
        } catch (SQLException e) {
            e.printStackTrace();
            System.exit(1);
        }
		
		System.out.println("DB OK!");
		
		EntityManager em = LettoDatabase.em();

		em.getTransaction().begin();
		// Which school counts as first depends on the order the named query returns; with no
		// schools at all, get(0) throws and the transaction is never committed.
		List<Schule> schulen =  em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
		
		String sql = "update User u set u.schule = :schule where u.schule = null"; 
		em.createQuery(sql).setParameter("schule", schulen.get(0)).executeUpdate();

		em.getTransaction().commit();
		
	}

}
