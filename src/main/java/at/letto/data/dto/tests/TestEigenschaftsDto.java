/*
 * Flat serializable view of a test's settings, joined with fields of its activity and its
 * assessment type. Lombok builds the all-arguments constructor from the field order. Adding,
 * removing or reordering a field therefore changes the constructor that the query calls.
 */
package at.letto.data.dto.tests;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Eigenschaften eines Tests mit Aktivität und Beurteilungsart (Reihenfolge = JPQL-Konstruktor) */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class TestEigenschaftsDto implements Serializable {
    private int id;
    private boolean start;
    private boolean stop;
    private Date testStart;
    private Date testStop;
    private int begrenzung;
    private int dauer;
    private boolean fragenMischen;
    private boolean antwortMischen;
    private boolean fixReihenfolge;
    private boolean pdfForStudent;
    private boolean onRamp;
    private boolean abzugBeiMehrfachantwort;
    private boolean testResults;
    private Integer erlaubteVersuche;   // left join: null ohne Beurteilungsart
    private String name;                // Name der Aktivität
    private boolean visible;
    private double gewichtung;
    /**
     * Boxed Boolean, so it may be null, unlike the primitive flags.
     */
    private Boolean anonym;
    private String modeName;
    /**
     * Also boxed and may be null.
     */
    private Boolean gesundheitsCheck;
    /**
     * Primitive id, always present, while the two ids below are Integer and may be null.
     */
    private int idLk;
    /**
     * Integer rather than int, so a missing assessment stays null instead of 0.
     */
    private Integer idKlassenBeurteilung;
    private Integer idBeurteilung;
    private String password;
    private boolean dontLeave;
    private boolean focuslostOnSizeChange;
    private String license;             // in der Abfrage immer ""
    /**
     * Id of the activity whose name is carried in name.
     */
    private int idActivity;
    private boolean feedback;
    private String beschreibung;
    private Date testDatum;
}
