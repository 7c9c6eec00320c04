/*
 * Runs as a stand-alone batch that rebuilds per-subquestion answer records for stored test
 * answers. It connects to the database and loads every TestDetail. For each detail's last answer
 * it adds TestAnswerSubQuestion entries, either copied directly or rescored through the question.
 * Everything is committed in one transaction at the end.
 */
package main.update;

import daten.database.LettoDatabase;
import daten.database.Question;
import daten.database.SQLException;
import daten.database.SubQuestion;
import daten.database.TestAnswerSubQuestion;
import daten.database.TestAntwort;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.moodle.ScoreInfo;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class UpdateTestAntworten {
    /**
     * Host name handed to initDatabase together with the fixed user name and password.
     */
    static public String database = "db.school.example";

    public static void main(String[] args) throws Exception {
        try {
            // A PersistenceException only prints the error and returns, while an SQLException ends
            // the JVM with status 1.
            daten.database.LettoDatabase.initDatabase( "create-or-extend-tables", database, "letto", "<db-password>");
        } catch ( PersistenceException e1) {
            System.out.println("Exception!!!");
            System.out.println("Error: " + e1.toString());
            return;
        } catch (SQLException e) {
            e.printStackTrace();
            System.exit(1);
        }

        EntityManager em = daten.database.LettoDatabase.em();

        System.out.println("Start");

        List<TestDetail> details = em.createNamedQuery("TestDetail.findAll").getResultList();
        // The details are loaded before the transaction begins. One commit at the end covers every
        // detail, so a failure there loses the whole run.
        em.getTransaction().begin();
        int i = 0;
        for(TestDetail td : details) {
            try {
                // A null anywhere along answer, detail, question or subquestions throws
                // NullPointerException. The catch below swallows it, so that detail is skipped but
                // still counted.
                TestAntwort a = td.getLastAnswer();
                TestFrage tf = a.getTestDetail().getFrage();
                Question q = tf.getQuestion();
                // With exactly one subquestion no rescoring is needed: the test question's points
                // and the answer's points go straight into the single subanswer, e.g. 4 possible
                // and 3 reached give the entry (4, 3).
                if (q.getSubQuestions().size() == 1) {
                    // nur teilantwort ... neu auffüllen
                    TestAnswerSubQuestion addAnsw = new TestAnswerSubQuestion(tf.getPoints(), a.getPoints(), q.getSubQuestions().get(0), a);
                    a.getAntwortenSubquestions().add(addAnsw);
                } else {
                    // The answer is loaded into the question before score is called on it.
                    q.setAnswers(a);
                    ScoreInfo scoreInfo = q.score(a);
                    double punkteTestfrage = tf.getPoints();
                    double punkteQuestion = q.getPunkte();
                    // Scales subquestion points from the question's scale to the test's, e.g. 10
                    // test points over 5 question points gives korr 2, so a 1.5-point subanswer
                    // becomes 3. A question without points gives its subanswers no points.
                    double korr = punkteQuestion == 0 ? 0 : punkteTestfrage / punkteQuestion;

                    for (SubQuestion sq : q.getSubQuestions()) {
                        // The score info is looked up by SubQuestion. A missing entry makes info
                        // null, and the exception skips the rest of this detail while keeping
                        // subanswers already added.
                        ScoreInfo info = scoreInfo.subInfo.get(sq);
                        TestAnswerSubQuestion addAnsw = new TestAnswerSubQuestion(info.sq.getGrade() * korr, info.punkte * korr, info.sq, a);
                        a.getAntwortenSubquestions().add(addAnsw);
                    }
                }
            } catch (NullPointerException n) {
                // Frage wurde nicht beantwortet
            }
            // The counter is printed for every detail, including skipped ones.
            System.out.println(i++);
        }
        System.out.println("Commit");
        em.getTransaction().commit();

        System.out.println("DONE!");
    }
}
