/*
 * Serializable row naming one group of a test.
 */
package at.letto.data.dto.tests;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class TestGruppeDto implements Serializable {
    private int id;
    /**
     * Id of the test this group belongs to.
     */
    private int idTest;
    private String gruppenName;
}
