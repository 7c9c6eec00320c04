package at.letto.config.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Basis der Import-Datensätze; equals bleibt die Identität von Object, da die Unterklassen hashCode
 * nur aus ihren eigenen Feldern bilden.
 */
@Getter @Setter @NoArgsConstructor
public class ImportDto {
    /**
     * Primitive, so an unset id reads as 0.
     */
    protected int id;
}
