package at.letto.data.dto.tests;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Test mit der Anzahl fehlender bzw. offener Testversuche und einem Auswahl-Flag */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class SelectEmptyTestsDTO implements Serializable {
    private int idTest;
    private String activityName;
    /**
     * count and selected are boxed and may be null; unboxing null throws NullPointerException.
     */
    private Long count;
    private Boolean selected;
    private String modeName;
}
