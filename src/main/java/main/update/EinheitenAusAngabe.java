/*
 * Loads every question, and for each one with at least one plugin, replaces its question text with
 * the result of PluginInfo.reloadAngaben and merges it in its own transaction.
 */
package main.update;

import at.letto.math.plugins.PluginInfo;

import daten.database.LettoDatabase;
import daten.database.Question;
import daten.database.SQLException;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

/**
 * Lädt bei allen Fragen mit Plugins die Angaben im Fragetext neu
 * 
 */
public class EinheitenAusAngabe {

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
		
		
		// The named query loads all questions into memory at once, before any of them is changed.
		List<Question> qList = em.createNamedQuery("Question.findAll").getResultList();
		for (Question q : qList) {
			if (q.getPluginList().size()>0) {
				System.out.println(q.getName() + " --- " + q.getId());
				String questionText = q.getQuestionText().getText();
				questionText = PluginInfo.reloadAngaben(q,questionText);
				q.getQuestionText().setText(questionText);
				// Each question commits on its own, so an exception partway through leaves the
				// earlier questions already saved.
				utx.begin();
				em.merge(q);
				utx.commit();
			}
		}
		
		System.out.println("**** Done *****");
		System.exit(0);
	}


}
