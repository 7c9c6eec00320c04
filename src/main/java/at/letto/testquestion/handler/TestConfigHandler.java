/*
 * Session-scoped JSF bean that edits the test of the activity it holds. onChangeTestmode renumbers
 * the activity name, copies visibility, stamps the test date and ensures at least one group. It
 * also writes the group count into gruppenzahl, which onChangeTestGruppe parses to grow or shrink
 * the group list. Question edits change group lists in memory only; saveNewTest merges the
 * activity inside a UserTransaction, and cancelCreateTest discards it.
 */
package at.letto.testquestion.handler;

import daten.database.Activity;
import daten.database.BeurteilungsartGlobal;
import daten.database.Question;
import daten.database.Test;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestGruppe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.moodle;

import lombok.Getter;
import lombok.Setter;

import melnoRa.neu.TreeBean;

/**
 * Handler für die Testkonfiguration
 */
@Named
@SessionScoped
public class TestConfigHandler implements Serializable {

    /**
     * The group count is held as text; onChangeTestGruppe parses it with Integer.parseInt, so
     * non-numeric text throws NumberFormatException there.
     */
    @Getter @Setter
    private String gruppenzahl;

    @PersistenceContext
    private EntityManager em;

    @Resource
    private UserTransaction utx;

    @Inject
    private Login l;

    @Inject
    private ConfigApplication configApplication;

    @Inject
    private moodle main;

    @Inject
    private TreeBean tree;


    public void validateTestDate(FacesContext context, UIComponent component, Object value) {

    }

    // Um welche Lokation im Baum handelt es sich ?
    enum LocalMode {lokal,normal,fragesammlung}

    public boolean changeTest(Activity activity) {
        return true;
    }

    public void onChangeTestGruppe() {
        if (activity==null) return;
        Test t = activity.getTest();
        if (t==null) return;
        int anz = Integer.parseInt(gruppenzahl);
        // Example: four groups and "2" remove indices 3 and 2, which keeps the first two groups
        // with their questions. One group and "3" append "Gruppe 2" and "Gruppe 3". Equal counts
        // change nothing.
        if (t.getTestGruppe().size()>anz) {
            // Gruppen löschen wenn die Anzahl nach unten geht
            int i=t.getTestGruppe().size()-1;
            while(i>=anz) t.getTestGruppe().remove(i--);
        } else {
            // Gruppen hinzufügen
            for(int k=t.getTestGruppe().size();k<anz;k++) {
                TestGruppe g = new TestGruppe();
                g.setGruppenName("Gruppe "+(k+1));
                g.setTest(t);
                t.getTestGruppe().add(g);
            }
        }
    }

    public void onChangeTestmode() {
        Test t = activity.getTest();
        int anz = Activity.getTestAnz(activity.getLehrerKlasse(),t.getMode());
        boolean found=false;
        for (BeurteilungsartGlobal ba : configApplication.getOnlineTests()) {
            // The name is replaced only when it is null or contains the name of a configured
            // online test type, so a custom name stays as it is.
            if (activity.getName()==null || activity.getName().contains(ba.getName())) {
                found=true;
                break;
            }
        }
        if (found) {
            anz++;
            // Example: if getTestAnz gives 2, the name becomes "3. " followed by the mode name.
            activity.setName(""+anz+". "+t.getModeName());
        }
        activity.setVisible(t.isVisible());
        gruppenzahl= ""+activity.getTest().getTestGruppe().size();
        // Each mode change resets the test date to now.
        t.setTestDatum(new Date());
        if (t.getTestGruppe().size()==0) {
            // Standardgruppe bei Tests anlegen falls nicht vorhanden
            TestGruppe g = new TestGruppe();
            g.setGruppenName("Gruppe 1");
            g.setTest(t);
            t.getTestGruppe().add(g);
        }

    }

    @Getter @Setter
    Activity activity = null;

    public String cancelCreateTest() {
        // Dropping activity discards its unsaved edits, because nothing is merged.
        activity=null;
        main.navToOldTreeLink();
        return "";
    }

    private void saveTest() {
        try {
            utx.begin();
            // merge returns the managed copy, which replaces activity so that later edits and
            // saves work on it.
            activity = em.merge(activity);
            utx.commit();
            Msg.info("Testeinstellungen wurden erfolgreich gespeichert!", "");
        } catch (NotSupportedException | SystemException | RuntimeException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
                e1.printStackTrace();
            }
            Msg.err("Fehler beim Speichern der Testeinstellungen!", e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    public String saveNewTest() {
        saveTest();
        return "";
    }

    // Frage zur ausgewählten Testgruppe hinzufügen
    public void insTestQuestion(TestGruppe g) {
        // The question comes from the tree selection. Nothing happens without a group or a
        // selection, and the same question can be added twice.
        Question qu=tree.getSelQuestion();
        if (g==null || qu==null) return;
        g.getTestFragen().add(new TestFrage(qu,g));
        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Frage hinzugefügt:", qu.getName());
        FacesContext.getCurrentInstance().addMessage(null, message);
    }

    // Frage aus der ausgewählten Testgruppe löschen
    public void delTestQuestion(TestFrage q, TestGruppe g) {
        if (activity==null) return;
        Test t = activity.getTest();
        if (t==null) return;
        // For a question not in the group, this check makes the call a no-op; clearing its group
        // removes the back reference.
        if (g.getTestFragen().contains(q)) {
            g.getTestFragen().remove(q);
            q.setTestGruppe(null);
        }
    }

    public void selTestQuestion(TestFrage qu) {
        TestDetail d = new TestDetail();
        d.setFrage(qu);
        d.setUser(l.getUser());
        d.setTestAntworten(new ArrayList<>());
    }


}
