package at.letto.config.dto;

import daten.database.Gegenstand;

import java.util.List;
import java.util.Vector;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Eine Klasse mit den Gegenständen, die ein Lehrer darin unterrichtet */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class KlasseMitGegenstaenden {
    private String name = "";
    /**
     * Starts empty rather than null, but the all-args constructor and the setter can still store
     * null.
     */
    private List<Gegenstand> gegenstaende = new Vector<>();
}
