/*
 * Migrates question data in one transaction. Native SQL renumbers question types 19 to 22, 20 to
 * 14 and 10 to 11, sets mode 2 on the subquestions of type-10 questions before those are
 * renumbered, and copies each subquestion's einheit into the answers joined on idAnswer. Then
 * changeCalcQ moves the maxima code from the answers of the first subquestion into the question,
 * for questions of types 10 to 13. Everything commits together at the end.
 */
package main.update;

import daten.database.Answer;
import daten.database.LettoDatabase;
import daten.database.Question;
import daten.database.SQLException;
import daten.database.SubQuestion;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

/**
 * Stellt Fragetypen um, kopiert die Einheiten in die Antworten und
 * überträgt die Maxima-Berechnungen der Antworten in die Frage
 * 
 */
public class QuestionUpdate {

	public static String database = "letto.school.example";
	
	public static void main(String[] args) throws Exception {
		try {
            LettoDatabase.initDatabase("create-or-extend-tables",database, "letto","DB_PASSWORD");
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
		
		utx.begin();
		
		String sql = "update question q set questiontype=22 where  questiontype = 19";
		em.createNativeQuery(sql).executeUpdate();
		System.out.println("ClozeFragen auf ClozeCalc geändert");

		sql = "update question q set questiontype=14 where  questiontype = 20";
		em.createNativeQuery(sql).executeUpdate();
		System.out.println("TruFalse auf MultiChoice geändert");

		// Must run before the update from 10 to 11 below, because it finds its rows through
		// questiontype = 10.
		sql =
			"update subquestion sq join question q on sq.parent_id = q.id "
			+ "set sq.mode=2 "
			+ "where questiontype = 10";
		em.createNativeQuery(sql).executeUpdate();

		sql = "update question q set questiontype=11 where  questiontype = 10";
		em.createNativeQuery(sql).executeUpdate();
		System.out.println("ClozeFragen auf ClozeCalc geändert");

		sql = "update answer a join subquestion sq  on a.idAnswer = sq.id set a.einheit = sq.einheit";
		em.createNativeQuery(sql).executeUpdate();
		System.out.println("Einheiten in Answer kopieren");
		
		List<Question> questions = em.createQuery(""
											 + "select q from Question q where q.questionType in (10,11,12,13) ").getResultList();
		for (Question q : questions) {
			try {
				// An exception from one question is swallowed, so the remaining questions are
				// still processed.
				changeCalcQ(q);
			} catch (Exception e) {}
		}
		
	    System.out.println("Commit");
		em.getTransaction().commit();
	    
		System.out.println("OK");
	}
	private static void changeCalcQ(Question q) {
		// Questions that already have maxima code are left unchanged.
		if (q.getMaxima().trim().length()>0) return;
		for (Answer a : q.getSubQuestions().get(0).getAnswers()) {
			if (a.getMaxima().trim().length() > 0) {
				String lines[] = a.getMaxima().split("\n");
				String erg = "";
				// Scans backwards for the last non-empty line. Example: "a: 2\nb: a*3" gives erg
				// "b", so the question gets the whole code and the answer keeps "b". A last line
				// "a*3" becomes "erg: a*3", the code is rebuilt with a trailing newline, and the
				// answer gets "erg".
				for (int i = lines.length-1; i>=0; i--) {
					if (lines[i].trim().length() > 0) {
						String[] gl = lines[i].trim().split(":");
						if (gl.length > 1) erg = gl[0]; // Zuweisung vorhanden -> Variablenname als Ergebnis
						else {
							erg="erg"; // nur Formel -> erg: davorgeben
							lines[i] = "erg: " + lines[i];
							StringBuilder builder = new StringBuilder();
                            for (String s : lines) {
                                builder.append(s + '\n');
                            }
							a.setMaxima(builder.toString());
						}
						break; // letzte nicht leere Zeile gefunden
					}
				}
				// When several answers hold code, each later answer overwrites the maxima the
				// question got from an earlier one.
				q.setMaxima(a.getMaxima());
                a.setMaxima(erg);
			}
		}
	}
	
}
