/*
 * Deletes the Klasse with one fixed id in a single transaction, merging it first so that remove
 * gets a managed instance. searchKompetenzen builds a JPQL query that joins Gegenstand to its
 * lehrinhalte, their kompetenzen and their dorreza. It always filters by the given subjects and
 * can also filter by given dorreza entries and a school year.
 */
package main.update;

import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.Kompetenz;
import daten.database.Dorreza;
import daten.database.LettoDatabase;
import daten.database.SQLException;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;

public class DekKlasse {

	public static String database = "localhost";
	
	public static void main(String[] args) throws Exception {
		try {
            LettoDatabase.initDatabase("create-or-extend-tables",database, "letto","letto", "DB_PASSWORD");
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
		
		Long idklasse = 2133585L;
		
		Klasse k = daten.database.Klasse.find(idklasse,em);
		
		em.getTransaction().begin();
		// merge returns the managed copy, and that copy is the one removed; JPA's remove throws
		// IllegalArgumentException for a detached entity.
		k=em.merge(k);
		em.remove(k);
		em.getTransaction().commit();
		
	}

	public static List<Kompetenz> searchKompetenzen(EntityManager em, List<Dorreza> lp, List<Gegenstand> g, int schulstufe) {
		String sql = "select k from Gegenstand g join g.lehrinhalte li join li.kompetenzen k join li.dorreza lp where li.gegenstand in :gegenstand ";
		// Clauses and parameters are added under the same conditions, so a null lp or a schulstufe
		// of 0 or below drops that filter; e.g. schulstufe 3 adds li.jahrgang=3.
		if (lp != null) sql += " and lp in :dorreza";
		if (schulstufe > 0) sql += " and li.jahrgang=:schulstufe";
		TypedQuery<Kompetenz> q = em.createQuery(sql,Kompetenz.class).setParameter("gegenstand", g);
		if (lp != null) q.setParameter("dorreza", lp);
		if (schulstufe > 0) q.setParameter("schulstufe", schulstufe);
		return q.getResultList();
	}

}
