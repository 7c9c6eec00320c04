/*
 * Serializable view of one test attempt, joined with its group name and the user's names. Lombok
 * builds its constructor from the field order, so the fields must not be reordered.
 */
package at.letto.data.dto.tests;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Ein Testversuch mit Gruppe und Benutzer (Reihenfolge = JPQL-Konstruktor) */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class TestVersuchDto implements Serializable {
    private int id;
    /**
     * Id of the user who made the attempt; userName and the name fields below come from the same
     * user.
     */
    private int idUser;
    private int idTest;
    private int idGruppe;
    /**
     * Whether the attempt has been submitted.
     */
    private boolean finished;
    /**
     * Achieved and reachable points as primitives, so they are never null.
     */
    private double punkteIst;
    private double punkteSoll;
    private Date startdatum;
    private Date stopdatum;
    /**
     * Focus-loss flag, its cleared state and a text log of the events.
     */
    private boolean focusLost;
    private boolean focusLostCleared;
    private String focusLostProtokoll;
    private String gruppenName;
    private int indexStartQuestion;
    private Date openTestTime;
    private Integer idParentAnonym;     // left join: EclipseLink liefert 0 ohne anonymen Elternversuch
    private String reihenfolge;
    private String userName;
    private String nachnameVorname;
    /**
     * Kept as text, like the other name fields.
     */
    private String sokratesID;
}
