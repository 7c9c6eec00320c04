package letto;

import daten.database.Activities;
import daten.database.BeurteilungsartGlobal;

import javax.enterprise.context.RequestScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import lombok.Getter;
import lombok.Setter;

/** The results page: the reports of CalcErgebnisse for the class of the folder selected in the workspace. */
@Named("ergebnisse")
@RequestScoped
@Getter @Setter
public class Ergebnisse {

    @PersistenceContext
    @Getter(lombok.AccessLevel.NONE)
    private EntityManager em;

    private BeurteilungsartGlobal mode; // null: all modes
    private boolean komp, sort;
    private String html = "";

    public void showErgebnisse(Activities folder) {
        // The bean is request-scoped, so html is empty in every request that does not call one of
        // these methods.
        html = new CalcErgebnisse(folder.getLehrerKlasse(), em).showErgebnisse(mode).txt;
    }

    public void showKompetenzen(Activities folder) {
        // mode == null is passed as an extra flag: all modes are shown together.
        html = new CalcErgebnisse(folder.getLehrerKlasse(), em).showKompetenzen(komp, mode, mode == null, sort).txt;
    }
}
