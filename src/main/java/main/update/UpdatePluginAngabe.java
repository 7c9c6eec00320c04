/*
 * Every question gets removeEinheitFromDatasets called on it and is saved in its own transaction,
 * with its name and id printed first. The run ends with exit status 0.
 */
package main.update;

import daten.database.LettoDatabase;
import daten.database.Question;
import daten.database.SQLException;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

public class UpdatePluginAngabe {


    public static String database = "db.school.example";

    public static void main(String[] args) throws Exception {
        try {
            LettoDatabase.initDatabase("create-or-extend-tables", database, "letto", "DB_PASSWORD");
        } catch (PersistenceException e1) {
            System.out.println("Exception!!!");
            System.out.println("Error: " + e1.toString());
            return;
        } catch (SQLException e) {
            e.printStackTrace();
            System.exit(1);
        }

        EntityManager em = LettoDatabase.em();
        EntityTransaction utx = em.getTransaction();
        System.out.println("Start");
        List<Question> qList = em.createNamedQuery("Question.findAll").getResultList();
        // Because each question commits separately, an exception stops the run with the earlier
        // questions already saved.
        for (Question q : qList) {
            System.out.println(q.getName() + " --- " + q.getId());
            q.removeEinheitFromDatasets();
            utx.begin();
            em.merge(q);
            utx.commit();
        }

        System.out.println("**** Done *****");
        // The JVM ends here explicitly once all questions are done.
        System.exit(0);
    }
}
