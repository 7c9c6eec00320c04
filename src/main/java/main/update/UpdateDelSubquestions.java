/*
 * Questions of types 11 to 18, 20 and 21 that have more than one subquestion are cut down to their
 * first subquestion. One transaction is opened before the query and committed after all questions
 * are trimmed, and the name of each trimmed question is printed.
 */
package main.update;

import daten.database.LettoDatabase;
import daten.database.Question;
import daten.database.SQLException;
import daten.database.SubQuestion;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class UpdateDelSubquestions {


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
        System.out.println("DB OK!");
        System.out.println("Löschen bei:");
        EntityManager em = LettoDatabase.em();
        em.getTransaction().begin();

        // Joining the subquestions and grouping by question id makes count(q.id) the number of
        // subquestions, so only questions with two or more are returned.
        List<Question> list = em.createQuery("select q from Question q join q.subQuestions sq where q.questionType in (11,12,13,14,15,16,17,18,20,21) group by q.id having count(q.id) > 1", Question.class).getResultList();
        for (Question q : list) {
            // Index 0 is kept. The others are gathered first and removed in one step, so the list
            // is not changed while it is read by index.
            List<SubQuestion> lSq = new ArrayList<>();
            for (int i=1; i<q.getSubQuestions().size(); i++) {
                lSq.add(q.getSubQuestions().get(i));
            }
            System.out.println(q.getName());
            q.getSubQuestions().removeAll(lSq);
        }
        em.getTransaction().commit();
        System.out.println("Fertig!");
    }
}
