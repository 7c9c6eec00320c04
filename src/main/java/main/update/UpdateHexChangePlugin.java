/*
 * Hexadecimal and binary answers are switched to the units =hex and =bin in two passes, each with
 * its own query, loop and commit. The first pass takes answers beginning with 0x, the second those
 * beginning with 0b. Each candidate is parsed with numeric options. Only a result that is a
 * CalcNumber leads to changes: the unit, a tolerance of 0 and the CALCULATED mode on the answer's
 * parent. Anything that throws is skipped silently.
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

public class UpdateHexChangePlugin {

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
        // The pattern matches on the stored text only, so an answer like 0x1F+2 is also loaded and
        // is kept or dropped by the parse.
        List<Answer> answ = em.createQuery("select a from Answer a where a.answer like '0x%' ").getResultList();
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
        // The query runs after the first commit, so the hex changes are already written when the
        // binary pass starts.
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
