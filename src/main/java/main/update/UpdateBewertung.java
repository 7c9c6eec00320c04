package main.update;

import daten.database.BeurtGruppenDef;
import daten.database.BeurteilungsConfig;
import daten.database.BeurteilungsartGlobal;
import daten.database.LettoDatabase;
import daten.database.SQLException;

import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

import letto.components.Msg;

/**
 * Standalone update program: it deletes all assessment schemes and group definitions, then inserts
 * one fixed default scheme with its assessment types, groups and group definitions by raw SQL.
 */
public class UpdateBewertung {


    public static String database = "localhost";

    public static void main(String[] args) throws Exception {
        try {
            // Connection failures end the run before any data is touched: a PersistenceException
            // returns and an SQLException exits with status 1.
            LettoDatabase.initDatabase("create-or-extend-tables", database, "lettokapfenberg", "letto", "DB_PASSWORD");
        } catch (PersistenceException e1) {
            System.out.println("Exception!!!");
            System.out.println("Error: " + e1.toString());
            return;
        } catch (SQLException e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println("DB OK!");
        EntityManager em = LettoDatabase.em();

        // All three lists are loaded before the delete transaction starts; the list of global
        // assessment types is only printed and never changed.
        List<BeurteilungsConfig> beurteilungsSchemen = em.createQuery("SELECT b FROM BeurteilungsConfig b", BeurteilungsConfig.class).getResultList();
        List<BeurteilungsartGlobal> beurteilungsarten = em.createNamedQuery("BeurteilungsartGlobal.findAll", BeurteilungsartGlobal.class).getResultList();
        List<BeurtGruppenDef> beurteilungsGruppen = em.createQuery("select b from BeurtGruppenDef b", BeurtGruppenDef.class).getResultList();
        System.out.println(beurteilungsarten);
        EntityTransaction utx = em.getTransaction();
        try {
            utx.begin();
            // Each scheme is merged before removal, so the instance handed to remove is the
            // managed copy returned by merge. Removing it from the in-memory list as well leaves
            // that list empty once the loop ends.
            Iterator<BeurteilungsConfig> iterSchemen = beurteilungsSchemen.iterator();
            while (iterSchemen.hasNext()) {
                BeurteilungsConfig schema = iterSchemen.next();
                schema = em.merge(schema);
                em.remove(schema);
                iterSchemen.remove();
            }
            // Group definitions are deleted after the schemes in the same transaction, so a
            // failure in either loop rolls back both.
            Iterator<BeurtGruppenDef> iterGruppen = beurteilungsGruppen.iterator();
            while (iterGruppen.hasNext()) {
                BeurtGruppenDef bg = iterGruppen.next();
                bg = em.merge(bg);
                em.remove(bg);
                iterGruppen.remove();
            }
            utx.commit();

        } catch (Exception e) {
            // A failing rollback is ignored so that the original exception is the one printed. The
            // import below does not run after a failed delete.
            try {utx.rollback();} catch (Exception e1) {}
            e.printStackTrace();
            return;
        }

        try {
            utx.begin();
            // as in an SQL dump: the rows refer to each other and to group definitions by fixed IDs
            String sql = "SET FOREIGN_KEY_CHECKS=0";
            em.createNativeQuery(sql).executeUpdate();

            // import beurteilungsconfig
            sql =  "INSERT INTO `beurteilungsconfig` (`ID`, `BESCHREIBUNG`, `CALCNOTE`, `DEFAULTSCHEMA`, `GEGENSTAENDE`, `GEWICHTUNGHUE`, `GEWICHTUNGRUE`, `GEWICHTUNGSMUE`, `GEWICHTUNGSCHULARBEIT`, `GEWICHTUNGTESTS`, `GEWICHTUNGSSTRING`, `NAME`, `SCHULSTUFEN`, `USEDMODES`, `idUser`, `ANZEIGEKATALOG`, `SCHOWNOTENSCHUELER`, `MINPROZENT`) VALUES\r\n" +
                    "(6167759, '', 1, 1, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'default', NULL, '[Hausuebung, Test, Rechenuebung, Stundenwiederholung, Mahnung, Noten]', NULL, 0, 0, 37.5);";
            // The fixed IDs below point at each other: every assessment type references config
            // 6167759, and every group row references it as well. The scheme must therefore be
            // inserted first.
            em.createNativeQuery(sql).executeUpdate();

            // import beurteilungsart
            sql =  "INSERT INTO `beurteilungsart` (`ID`, `GEWICHTUNG`, `PROZANZEIGE`, `PROZVISIBLE`, `SUBBEURTEILUNGEN`, `ZWISCHENNOTEN`, `idConfig`, `idBeurteilungsart`, `beurteilungsarten_ORDER`, `BEZEICHNUNG`, `BEURTGRUPPE_ID`) VALUES\r\n" +
                    "(6167760, 5, 0, 1, '', 1, 6167759, 6167751, 1, '', 7768343),\r\n" +
                    "(6167766, 1, 0, 1, '', 0, 6167759, 6167752, 2, '', 7768342),\r\n" +
                    "(6167780, 1, 0, 0, '', 0, 6167759, 6167755, 3, '', 7768344),\r\n" +
                    "(6167785, 2, 0, 1, 'Prüfung,Mitarbeit,!Protokoll', 1, 6167759, 6167756, 4, '', 7768343),\r\n" +
                    "(6167792, 0, 0, 0, '', 1, 6167759, 6167757, 5, '', NULL),\r\n" +
                    "(6167799, 3, 0, 1, 'Mitarbeit, !Protokoll', 1, 6167759, 6167758, 6, '', 7768342),\r\n" +
                    "(6671147, 1, 0, 1, '', 1, 6167759, 6167759, 0, '', 7768343),\r\n" +
                    "(8237106, 2, 0, 1, '', 0, 6167759, 6167753, 7, '', 7768342),\r\n" +
                    "(8237114, 5, 0, 1, '', 1, 6167759, 6167754, 8, '', 7768343);\r\n";
            // Each assessment type refers through BEURTGRUPPE_ID to the groups 7768342 to 7768344,
            // which are only inserted in the next statement.
            em.createNativeQuery(sql).executeUpdate();

            // import beurteilungsgruppe
            sql = "INSERT INTO `beurtGruppe` (`ID`, `GEWICHTUNG`, `BEURTGRUPPENDEF_ID`, `BEURTEILUNGSCONFIG_ID`) VALUES\r\n" +
                    "(7768342, 2, 7768329, 6167759),\r\n" +
                    "(7768343, 5, 7768330, 6167759),\r\n" +
                    "(7768344, 1, 7768331, 6167759);\r\n";
            em.createNativeQuery(sql).executeUpdate();

            // import beurtgruppendef: the group definitions the groups refer to, deleted above with all others
            sql = "INSERT INTO `beurtGruppenDef` (`ID`) VALUES (7768329), (7768330), (7768331);\r\n";
            em.createNativeQuery(sql).executeUpdate();

            sql = "SET FOREIGN_KEY_CHECKS=1";
            em.createNativeQuery(sql).executeUpdate();

            utx.commit();
        } catch (Exception e) {
            // Any exception here, including one from an insert, rolls the import back and shows its cause.
            try {utx.rollback();} catch (Exception e1) {}
            Msg.err("Fehler beim Import", e.toString());
        }
    }
}
