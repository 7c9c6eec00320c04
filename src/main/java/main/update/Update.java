/*
 * In one transaction, cuts the subquestion list of each question of the listed types that has more
 * than one subquestion down to its first entry. The grouped query finds these questions by
 * counting the joined subquestion rows per question id. searchKompetenzen builds a Kompetenz query
 * over Gegenstand, lehrinhalte and dorreza with optional filters.
 */
package main.update;

import daten.database.Gegenstand;
import daten.database.Kompetenz;
import daten.database.Dorreza;
import daten.database.LettoDatabase;
import daten.database.Question;
import daten.database.SQLException;
import daten.database.SubQuestion;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;

/**
 * Entfernt bei Fragen mit mehreren SubQuestions alle außer der ersten
 * 
 */
public class Update {

	public static String database = "localhost";
	
	public static void main(String[] args) throws Exception {
		try {
            LettoDatabase.initDatabase("create-or-extend-tables",database, "lettoschule", "letto", "DB_PASSWORD");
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
		// --------------------------------------------------------------------------------------
		// überzählige SubQuestions löschen

		List<Question> list = em.createQuery("select q " +
												 "from Question q " +
												 "join q.subQuestions sq " +
												 "where q.questionType in (11,12,13,14,15,16,17,18,20,21) " +
												 "group by q.id " +
												 "having count(q.id) > 1", Question.class)
				.getResultList();

		for (Question q : list) {
			// Entries from index 1 onward are collected first and then removed in one removeAll
			// call. Example: [s0,s1,s2] gives lSq [s1,s2] and leaves [s0].
			List<SubQuestion> lSq = new ArrayList<>();
			for (int i = 1; i<q.getSubQuestions().size(); i++) {
				lSq.add(q.getSubQuestions().get(i));
			}
			// Only the collection is changed here; the commit writes the change through whatever
			// mapping subQuestions has.
			q.getSubQuestions().removeAll(lSq);
		}
		em.getTransaction().commit();
	}

	public static List<Kompetenz> searchKompetenzen(EntityManager em, List<Dorreza> lp, List<Gegenstand> g, int schulstufe) {
		String sql = "select k from Gegenstand g join g.lehrinhalte li join li.kompetenzen k join li.dorreza lp where li.gegenstand in :gegenstand ";
		if (lp != null) sql += " and lp in :dorreza";
		if (schulstufe > 0) sql += " and li.jahrgang=:schulstufe";
		// A null lp or a schulstufe of 0 or below leaves out both that condition and its
		// parameter.
		TypedQuery<Kompetenz> q = em.createQuery(sql,Kompetenz.class).setParameter("gegenstand", g);
		if (lp != null) q.setParameter("dorreza", lp);
		if (schulstufe > 0) q.setParameter("schulstufe", schulstufe);
		return q.getResultList();
	}

}
