/*
 * Holds one imported class record, with its name, school year, department, type, alias, school
 * level and semester scheme.
 */
package at.letto.config.dto;

import at.letto.tools.enums.Semestrierung;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Objects;

/**
 * Ein Import Datensatz für eine Klasse
 */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class KlasseImportDto extends ImportDto {
    private int     idSchuljahr;
    private int     idAbteilung;
    private int     idDorreza;
    private String  name; //Z.B. 5A
    private String  abteilung;
    private String  typ; //AHS oder BMHS
    private String  alias; // Der alias wird benutzt wenn ein Dorreza gewechselt wird bei gleichbleibendem Namen
    private String  schulstufe;
    private Semestrierung semester;

    public KlasseImportDto(int id, int idSchuljahr, int idAbteilung, int idDorreza, String name, String abteilung, String typ, String alias, int schulstufe, Semestrierung semester) {
        this.id=id;
        this.idSchuljahr = idSchuljahr; this.idAbteilung = idAbteilung;
        this.idDorreza = idDorreza; this.name = name; this.abteilung = abteilung;
        // The school level arrives as a number and is stored as text, so level 5 becomes "5".
        this.typ = typ; this.alias = alias; this.schulstufe = "" + schulstufe; this.semester = semester;
    }

    @Override public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        KlasseImportDto k = (KlasseImportDto) obj;
        // The same name (both may be null) and the same school year make two records equal,
        // whatever their ids or department. Otherwise the parent's comparison decides.
        if (Objects.equals(k.name, name) && k.idSchuljahr == idSchuljahr) return true;
        return super.equals(obj);
    }

    @Override public int hashCode() {
        // Hashes only the name and school year, so records made equal by the rule above share a
        // hash.
        return Objects.hash(name, idSchuljahr);
    }
}
