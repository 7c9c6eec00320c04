package at.letto.data.dto.tests;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Test und Schüler, für die noch ein leerer Testversuch anzulegen ist */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class CreateEmptyTestVersuchDTO implements Serializable {
    /**
     * Primitive ids: an unset id reads as 0, never null.
     */
    private int idTest;
    private int idUser;
}
