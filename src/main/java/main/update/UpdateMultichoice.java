/*
 * Three repairs run one after another on a shared entity manager and transaction. First,
 * competences with the same name, school type and department are merged into one, which takes over
 * their assessment links, subquestion links and learning contents, and the rest are deleted.
 * Second, multiple-choice answers of MoodleClozeCalc questions get answer and text aligned when
 * one of them is empty. Third, a competence linked to a Dorreza's learning content but set to
 * another department or school type is replaced there by a new competence of the Dorreza's
 * department and school type. Commits are made per group, per learning content and per Dorreza, so
 * an exception leaves the earlier ones saved.
 */
package main.update;

import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;

import daten.database.Abteilung;
import daten.database.Answer;
import daten.database.Beurteilung;
import daten.database.Category;
import daten.database.Kompetenz;
import daten.database.KompetenzBeurteilung;
import daten.database.KompetenzSubquestion;
import daten.database.Lehrinhalt;
import daten.database.Dorreza;
import daten.database.LettoDatabase;
import daten.database.SQLException;
import daten.database.SchulTyp;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

public class UpdateMultichoice {

    public static String database = "localhost";
    /**
     * These are shared by all three phases. The persistence context lasts across the many
     * transactions, so changes made to managed entities between transactions are flushed by the
     * next commit.
     */
    private static EntityManager em;
    private static EntityTransaction utx;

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
        em = LettoDatabase.em();
        utx = em.getTransaction();
        System.out.println("DB OK");


        /****  Anpassung der Mehrfachbenennungen *******************************************************************/
        String s = "select kompetenz, idSchultyp, idAbteilung from kompetenz \n" +
                "group by kompetenz, idSchultyp, idAbteilung \n" +
                "having count(*) > 1";
        // Duplicates are rows that share name, school type and department (either may be null).
        // The casts below assume that both IDs come back from the driver as Integer.
        List<?> res = em.createNativeQuery(s).getResultList();
        // Each row is one duplicate group: name, school type id and department id.
        for (Object line : res) {
            Object[] el = (Object[])line;
            String k = (String)el[0];
            Integer idTyp = (Integer)el[1];
            Integer idAbt = (Integer)el[2];

            // The name is compared as the group by above compares it, so only the duplicates are found.
            List<Kompetenz> doubleKomp = em.createQuery("select k from Kompetenz k where k.kompetenz = :komp and (k.abteilung.id = :a or k.abteilung is null and :a is null) and (k.schultyp.id = :typ or k.schultyp is null and :typ is null) ", Kompetenz.class)
                    .setParameter("komp", k)
                    .setParameter("a", idAbt)
                    .setParameter("typ", idTyp)
                    .getResultList();
            // noDel becomes the first competence of the group that has any assessment or
            // subquestion link, and each later linked competence hands its links over to it.
            Kompetenz noDel = null;
            for (Kompetenz k1 : doubleKomp) {
                // Teile alle Beurteilungen auf
                if (k1.getBeurteilungsLink().size() > 0) {
                    // enthält die Kompetenz schon Beurteilungen
                    if (noDel == null) {
                        // erste beurteilte Kompetenz als NoDel merken
                        noDel = k1;
                    } else {
                        // nicht die erste Kompetenz, Beurteilung übertragen
                        for (KompetenzBeurteilung bl : k1.getBeurteilungsLink()) {
                            Beurteilung b = bl.getBeurteilung();
                            // This logs class name, subject short name, user and competence name
                            // of each moved assessment.
                            System.out.printf("B: %s, %s , %s, %s", b.getLehrerKlasse().getKlasse().getName(),
                                    b.getLehrerKlasse().getGegenstand().getKuerzel(), b.getUser(), k1.getKompetenz());
                            // Both sides of the link are updated: the link points to noDel, and
                            // noDel's list gains it once.
                            bl.setKompetenz(noDel);
                            if (!noDel.getBeurteilungsLink().contains(bl)) {
                                noDel.getBeurteilungsLink().add(bl);
                            }
                        }
                        // The list is cleared only after the loop, so it is not changed while it
                        // is iterated.
                        k1.getBeurteilungsLink().clear();
                    }
                }
                // Teile alle Subquestion - Zuordnungen auf
                if (k1.getSubQuestionsLink().size() > 0) {
                    // enthält die Kompetenz schon Subquestion-Zuordnungen
                    if (noDel == null || noDel == k1) {
                        // erste zugeordnete Kompetenz als NoDel merken
                        noDel = k1;
                    } else {
                        // nicht die erste Kompetenz, Zuordnungen übertragen
                        for (KompetenzSubquestion bl : k1.getSubQuestionsLink()) {
                            bl.setKompetenz(noDel);
                            if (!noDel.getSubQuestionsLink().contains(bl)) {
                                noDel.getSubQuestionsLink().add(bl);
                            }
                        }
                        k1.getSubQuestionsLink().clear();
                    }
                }
            }
            if (noDel == null) {
                // When no competence has links, for example two unused copies, the first loaded
                // one survives and the others are deleted.
                noDel = doubleKomp.get(0);
            }
            // One transaction per group writes the deletions together with the link changes made
            // above on managed entities.
            utx.begin();
            if (noDel != null) {
                for (Kompetenz k1 : doubleKomp) {
                    // lösche alle Kompetenzen  außer nodel
                    if (!k1.equals(noDel)) {
                        String inhalt = "";
                        // Each learning content of a doomed competence is moved to noDel on both
                        // sides of the many-to-many link, so no learning content still points to
                        // the removed competence.
                        for (Lehrinhalt li : k1.getLehrinhalte()) {
                            if (inhalt.length() > 0) inhalt = inhalt + ",";
                            // The log text lists subject, year, semester and content; the newline
                            // and spaces start each entry on its own indented line.
                            inhalt = inhalt + String.format("%s,%s,%s,%s\n       ",
                                    li.getGegenstand().getKuerzel(), li.getJahrgang(), li.getSemester(), li.getLehrinhalt());
                            if (!noDel.getLehrinhalte().contains(li)) {
                                noDel.getLehrinhalte().add(li);
                            }
                            // entferne zuerst die alte Kompetenz aus der Liste
                            li.getKompetenzen().remove(k1);
                            // dann füge nur den neuen in die Liste
                            if (!li.getKompetenzen().contains(noDel)) {
                                li.getKompetenzen().add(noDel);
                            }
                        }
                        k1.getLehrinhalte().clear();

                        System.out.printf("*** %s --- %s", inhalt, k1.getKompetenz());
                        // merge returns the managed instance, which remove needs.
                        k1 = em.merge(k1);
                        em.remove(k1);
                    }
                }
            }
            // The group is committed here, before the next duplicate group is read.
            em.merge(noDel);
            utx.commit();
        }

        /****  Abgleich von Antwort und Text bei Multichoice-Subquestions *******************************************************************/
        utx.begin();
        // This selects every answer of MULTICHOICE subquestions in MoodleClozeCalc questions.
        String sql = "select a from Question q join q.subQuestions sq join sq.answers a where q.questionType = :typ and sq.mode = :mode";
        List<Answer> answers = em.createQuery(sql, Answer.class)
                .setParameter("typ", QuestionType.MoodleClozeCalc)
                .setParameter("mode", SQMODE.MULTICHOICE)
                .getResultList();
        for (Answer a : answers) {
            // An empty side is filled from the other. When both are filled but differ, the pair is
            // only printed for checking by hand; when both are empty, nothing changes.
            if (a.getAnswer().isEmpty() && !a.getText().isEmpty()) {
                a.setAnswer(a.getText());
            } else if (a.getText().isEmpty() && !a.getAnswer().isEmpty()) {
                a.setText(a.getAnswer());
            } else if (!a.getText().equals(a.getAnswer())) {
                System.out.println(a.getAnswer() + " --- " + a.getText() + " --- " + a.getParent().getParent().getName());
            }
        }
        utx.commit();

        /****  Anpassung der Kompetenzen in den Lehrplänen *******************************************************************/
        List<Dorreza> lehrpl = em.createNamedQuery("Dorreza.findAll", Dorreza.class).getResultList();
        for (Dorreza lp : lehrpl) {
            // A Dorreza without a department or school type has nothing to compare against and is
            // skipped.
            if (lp.getAbteilung() == null || lp.getSchultyp() == null) continue;
            for (Lehrinhalt li : lp.getLehrinhalte()) {
                // A ListIterator lets a competence be replaced in place: remove then add puts the
                // new one at the same position, and next() does not return it, so it is not
                // checked again.
                ListIterator<Kompetenz> iterKomp = li.getKompetenzen().listIterator();
                while (iterKomp.hasNext()) {
                    Kompetenz k = iterKomp.next();
                    // A missing department or school type is filled from the Dorreza, which can
                    // make the competence match. For example, a competence with no department in a
                    // Dorreza of department 3 with the same school type gets department 3 and is
                    // kept as it is.
                    if (k.getAbteilung() == null) {
                        k.setAbteilung(lp.getAbteilung());
                    }
                    if (k.getSchultyp() == null) {
                        k.setSchultyp(lp.getSchultyp());
                    }
                    if (k.getAbteilung().getId() == lp.getAbteilung().getId() &&
                            k.getSchultyp().getId() == lp.getSchultyp().getId()) {
                        continue;
                    }
                    // A competence of another department or school type is not altered. Instead, a
                    // copy with the same name and knowledge texts is made for the Dorreza's
                    // department and school type.
                    Kompetenz newKomp = new Kompetenz(k.getKompetenz(), lp.getAbteilung(), lp.getSchultyp());
                    newKomp.setBasiswissen(k.getBasiswissen());
                    newKomp.setErweiterungswissen(k.getErweiterungswissen());
                    newKomp.setAbteilung(lp.getAbteilung());
                    newKomp.setSchultyp(lp.getSchultyp());
                    em.persist(newKomp); // managed at once, so the merge of li and the categories share it
                    //  Ersetze die Kompetenz k in diesem Lehrinhalt durch newKomp
                    iterKomp.remove();
                    // The old competence loses only this learning content; it stays in the
                    // database with its other links.
                    k.getLehrinhalte().remove(li);
                    newKomp.getLehrinhalte().add(li);
                    iterKomp.add(newKomp);

                    // prüfe alle Beurteilungen der Kompetenz
                    Iterator<KompetenzBeurteilung> iter = k.getBeurteilungsLink().iterator();
                    while (iter.hasNext()) {
                        KompetenzBeurteilung link = iter.next();
                        Abteilung a = link.getBeurteilung().getLehrerKlasse().getKlasse().getAbteilung();
                        SchulTyp typ = link.getBeurteilung().getLehrerKlasse().getKlasse().getSchultyp();
                        // die Beurteilung wird von der alten auf die neue Kompetenz übertragen
                        if (k.getAbteilung() == a && k.getSchultyp() == typ) continue; // dann ist eh alles korrekt,keine
                        // Anpassungen notwendig
                        Beurteilung beurteilung = link.getBeurteilung();
                        // entferne Link zwischen der alten Kompetenz und der Beurteilung und setze zur neuen Kompetenz
                        KompetenzBeurteilung clone = new KompetenzBeurteilung();
                        clone.setLevel(link.getLevel());
                        clone.setBeurteilung(beurteilung);
                        clone.setKompetenz(newKomp);
                        newKomp.getBeurteilungsLink().add(clone);
                        beurteilung.getKompetenzenLink().remove(link);
                        // Link auch aus der alten Kompetenz und aus der Datenbank entfernen
                        iter.remove();
                        em.remove(link);
                    }
                    // Korrektur bei den Kategorien
                    newKomp.getKompetenzCategories().addAll(k.getKompetenzCategories());
                    for (Category cat : k.getKompetenzCategories()) {
                        cat.getKompetenzen().add(newKomp);
                    }
                }
                // This commit flushes every pending change of the context, including the new
                // competences and moved links made for this learning content.
                utx.begin();
                em.merge(li);
                utx.commit();
            }
            // The Dorreza itself is merged and committed after all its learning contents.
            utx.begin();
            em.merge(lp);
            utx.commit();
        }

        System.out.println("Korrektur OK");
    }

}
