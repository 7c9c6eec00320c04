package at.letto.config.dto;

import at.letto.tools.Cmd;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.math.BigInteger;
import java.util.Objects;

/**
 * Ein Import Datensatz für einen Schüler
 */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class StudentImportDto extends ImportDto {
    private String klasse;
    private String schuelerkennzahl;
    private String name;
    private String familienname;
    private String vorname;
    private String email;
    private String geburtstag;

    public void defineName(SchuelerName schuelerName) {
        if (Cmd.isEmpty(name)) {
            switch (schuelerName) {
                case Vorname_Nachname:
                    // For example, "Anna" and "Huber" give "Anna.Huber", which becomes
                    // "anna.huber" after umlaut removal and lowercasing.
                    name = vorname + "." + familienname;
                    name = Cmd.removeUmlaute(name);
                    break;
                case SokratesID: name = schuelerkennzahl; break;
                default:
                    break;
            }
            if (name != null) name = name.toLowerCase().trim();
        }
    }

    /**
     * Wenn keine Schülerkennzahl vorhanden ist, wird diese berechnet
     * aus Name-Benutzer+Geburtstag+Schule
     * @param idSchule ID der Schule
     */
    public void defineSchuelerkennzahl(int idSchule) {
        // A Schülerkennzahl is only generated when none is set and a birthday is present.
        if ((schuelerkennzahl==null || schuelerkennzahl.isEmpty()) &&
            geburtstag!=null && !geburtstag.isEmpty()) {
            // Schülerkennzahl generieren
            String fullName = (name + "-" + geburtstag + "-" + idSchule).replaceAll("[\\W_]", "").replaceAll("\\s+", "");
            // The name, birthday and school id are read as one base-36 number, so upper and lower
            // case letters give the same digits; underscores are dropped with the other signs.
            BigInteger number = new BigInteger(fullName, 36);
            schuelerkennzahl = "" + number.toString();
        }
    }

    @Override public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        StudentImportDto s = (StudentImportDto) obj;
        // Equality by name and klasse, the same fields hashCode uses.
        if (Objects.equals(s.name, name) && Objects.equals(s.klasse, klasse)) return true;
        return super.equals(obj);
    }

    @Override public int hashCode() {
        return Objects.hash(name, klasse);
    }
}
