/*
 * Answers holding hexadecimal or binary literals get the units =hex and =bin. Two passes run in
 * turn: first over answers that start with 0x, then over those that start with 0b. Each pass has
 * its own transaction, begun after the query and committed after the loop. An answer is changed
 * only when it parses in numeric mode to a single CalcNumber; it then gets the unit and a
 * tolerance of 0, and its parent's mode becomes CALCULATED. The changes are made on the loaded
 * entities and written by the commit.
 */
package main.update;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcNumber;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;

import daten.database.Answer;
import daten.database.LettoDatabase;
import daten.database.SQLException;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class UpdateHex {
    /**
     * Alle mathematischen Antworten die in hex oder binär sind auf die Einheit =hex bzw. =bin umstellen
     */

    public static String database = "localhost";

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

        System.out.println("Start");
        // LIKE '0x%' matches any answer whose text begins with 0x, including expressions that are
        // not one number; the parse below filters those out.
        List<Answer>  answ = em.createQuery("select a from Answer a where a.answer like '0x%' ").getResultList();
        em.getTransaction().begin();
        for (Answer a : answ) {
            try {
                CalcErgebnis erg = CalcErgebnis.parse(a.getAnswer(), new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.LOESUNG));
                if (erg instanceof CalcNumber) {
                    a.setEinheit("=hex");
                    if (a.getParent().getParent().checkType(QuestionType.MoodleCloze, QuestionType.MoodleNumerical)) {
                        a.getParent().setMode(SQMODE.CALCULATED);
                    } else {
                        a.getParent().setMode(SQMODE.CALCULATED);
                    }
                    a.setTolerance("0");
                }
            } catch (Exception ignored) {}
        }
        System.out.println("Commit");
        em.getTransaction().commit();
        System.out.println("Umwandlung von 0b  = BINÄRZAHLEN");
        // These are the same steps for binary literals. No answer starts with both 0x and 0b, so
        // each answer is handled by at most one pass.
        answ = em.createQuery("select a from Answer a where a.answer like '0b%' ").getResultList();
        em.getTransaction().begin();
        for (Answer a : answ) {
            try {
                CalcErgebnis erg = CalcErgebnis.parse(a.getAnswer(), new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.LOESUNG));
                if (erg instanceof CalcNumber) {
                    a.setEinheit("=bin");
                    if (a.getParent().getParent().checkType(QuestionType.MoodleCloze, QuestionType.MoodleNumerical)) {
                        a.getParent().setMode(SQMODE.CALCULATED);
                    } else {
                        a.getParent().setMode(SQMODE.CALCULATED);
                    }
                    a.setTolerance("0");
                }
            } catch (Exception ignored) {}
        }

        System.out.println("Commit");
        em.getTransaction().commit();
        System.out.println("Done");
    }


}
