/*
 * Gives every Test that has no Gruppierung a new Gruppierung of its own, one per test, and commits
 * this in one transaction. After the message it ends the JVM with status 0.
 */
package main.update;

import daten.database.Gruppierung;
import daten.database.LettoDatabase;
import daten.database.SQLException;
import daten.database.Test;
import daten.database.TestVersuch;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class UpdateTestGruppierung {

    /**
     * Host name handed to initDatabase.
     */
    static public String database = "localhost";
    public static void main(String[] args) throws Exception {
        System.out.println("Connecting ...");
        try {
            // A PersistenceException returns after printing, while an SQLException exits with
            // status 1.
            daten.database.LettoDatabase.initDatabase( "create-or-extend-tables", database, "letto", "<db-password>");
        } catch ( PersistenceException e1) {
            System.out.println("Exception!!!");
            System.out.println("Error: " + e1.toString());
            return;
        } catch (SQLException e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println("DB OK!");

        EntityManager em = daten.database.LettoDatabase.em();
        em.getTransaction().begin();

        // The JPQL compares with null through "=", and the result is read inside the open
        // transaction.
        List<Test> open = em.createQuery("select t from Test t where t.gruppierung = null", Test.class).getResultList();
        for(Test t : open) {
            // Both sides of the link are set, so the test and its new group refer to each other in
            // memory before the test is merged.
            Gruppierung g = new Gruppierung();
            t.setGruppierung(g);
            g.getTests().add(t);
            em.merge(t);
        }

        em.getTransaction().commit();

        System.out.println("Gruppierung erzeugt!");
        // The JVM stops here with status 0.
        System.exit(0);

        System.out.print("Start Summenbidung .");
        int i = 0;
        em.getTransaction().begin();
        List<TestVersuch> versuche = em.createQuery("select v from TestVersuch v where v.finished = false,", TestVersuch.class).getResultList();
        for(TestVersuch v : versuche) {
            v.calcPoints();
            if (i%10==0) System.out.print(".");
            if (++i > 800 ) {
                i=0;
                System.out.println();
            }
        }
        em.getTransaction().commit();

        System.out.println("\nSummen erzeugt!");

        em.getTransaction().begin();
        em.createQuery("update TestVersuch set usedForKatalog = true").executeUpdate();
        em.getTransaction().commit();

        System.out.println("Katolg-Update OK!");

        System.out.println("Mehrfachversuche usedForKatalog ...");

        em.getTransaction().begin();
        versuche = em.createQuery("select v from TestVersuch v group by v.test having count(v) > 1 ", TestVersuch.class).getResultList();
        i=0;
        for(TestVersuch v : versuche) {
            v.markTestVersuch(em,false);
            System.out.print(".");
            if (++i > 80 ) {
                i=0;
                System.out.println();
            }

        }
        em.getTransaction().commit();


        System.out.println();
        System.out.println("Done!");

    }
}
