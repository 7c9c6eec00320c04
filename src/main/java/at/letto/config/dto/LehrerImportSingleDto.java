package at.letto.config.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * Ein LehrerImport Datensatz mit den Klasseninformationen
 */
@Getter @Setter @NoArgsConstructor
public class LehrerImportSingleDto {
	protected String name="";
	protected String nachname="";
	protected String vorname="";
	private String tempPassword="";
	private String tempPasswordBack="";
	private List<KlasseMitGegenstaenden> klassen = new Vector<>();

    public LehrerImportSingleDto(String name) { this.name = name; }

    public LehrerImportSingleDto(String name, String nachname, String vorname, String tempPassword) {
        this.name = name; this.nachname = nachname; this.vorname = vorname;
        // tempPasswordBack keeps the initial password so loadKlassenInfo can tell whether it was
        // changed.
        this.tempPassword = tempPassword; this.tempPasswordBack = tempPassword;
    }

    /**
     * Ein String mit den Klasseninformationen aufbereiten
     */
    public String loadKlassenInfo() {
        StringBuilder sb = new StringBuilder();
        // Die Benutzerdaten
        sb.append(name); sb.append(";"); sb.append(nachname); sb.append(";"); sb.append(vorname); sb.append(";");

        // Die Klasseninformationen aufbereiten
        // Gives e.g. "mm;Muster;Max;5A:M,E-5B:D;". Classes without a name or without subjects are
        // left out. The password is only appended when it differs from the one given at
        // construction.
        sb.append(klassen.stream().
                        filter(k -> (!k.getName().isEmpty() && k.getGegenstaende().size() > 0)).
                        map(x -> x.getName() + ":" + x.getGegenstaende().stream().map(g -> g.getKuerzel()).collect(Collectors.joining(","))).
                        collect(Collectors.joining("-"))).
          append(";").append(tempPassword.equals(tempPasswordBack) ? "" : tempPassword);
        return sb.toString();
    }

    @Override public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        LehrerImportSingleDto k = (LehrerImportSingleDto) obj;
        // Equality by name only, the same field hashCode uses.
        if (k.name.equals(name)) return true;
        return super.equals(obj);
    }

    @Override public int hashCode() {
        return Objects.hash(name);
    }
}
