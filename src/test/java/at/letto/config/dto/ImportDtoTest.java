/*
 * Tests the import DTOs of students, classes and teachers. It checks how a student login name and
 * Kennzahl are derived and kept, which fields make two DTOs equal, and how a teacher line with its
 * classes is built. klasse turns a short "class:subject,subject" text into a
 * KlasseMitGegenstaenden for the teacher case.
 */
package at.letto.config.dto;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.tools.Cmd;

import daten.database.Gegenstand;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ImportDtoTest {

    @Test
    void studentNamesAndKennzahl() {
        // Umlauts and ß are spelled out and whitespace, including the tab, is dropped; null gives
        // an empty string.
        assertEquals("AeOeUessaeoeue", Cmd.removeUmlaute("Ä Ö Ü\tß äöü"));
        assertEquals("", Cmd.removeUmlaute(null));
        StudentImportDto s = new StudentImportDto("5A", "", null, "Groß Müller", "Jörg", "", "2008-01-02");
        s.defineName(SchuelerName.Vorname_Nachname);
        // Vorname_Nachname lowercases, spells out umlauts, drops spaces and joins first and last
        // name with a dot, so "Groß Müller" becomes grossmueller.
        assertEquals("joerg.grossmueller", s.getName());
        s.defineName(SchuelerName.SokratesID);
        assertEquals("joerg.grossmueller", s.getName(), "a name once set stays");
        s.defineSchuelerkennzahl(7);
        // The expected Kennzahl is the name without its dot, followed by the birthday digits
        // 20080102 and the argument 7, read as a base-36 number and printed in decimal.
        assertEquals(new BigInteger("joerggrossmueller200801027", 36).toString(), s.getSchuelerkennzahl());
        String k = s.getSchuelerkennzahl();
        s.defineSchuelerkennzahl(8);
        assertEquals(k, s.getSchuelerkennzahl(), "an existing Kennzahl stays");

        StudentImportDto t = new StudentImportDto("5A", "", null, "x", "y", "", "");
        t.setName("max_muster");
        t.defineSchuelerkennzahl(1);
        assertEquals("", t.getSchuelerkennzahl(), "no birthday, no Kennzahl");
        t.setGeburtstag("1.1.2008");
        t.defineSchuelerkennzahl(1);
        // The birthday "1.1.2008" contributes 112008, and the underscore of max_muster is dropped.
        assertEquals(new BigInteger("maxmuster1120081", 36).toString(), t.getSchuelerkennzahl());
        StudentImportDto u = new StudentImportDto("5A", "S99", null, "x", "y", "", "1.1.2008");
        u.defineName(SchuelerName.SokratesID);
        // The Sokrates id S99 is lowercased to form the name.
        assertEquals("s99", u.getName());
        StudentImportDto v = new StudentImportDto("5A", null, null, "x", "y", "", "");
        v.defineName(SchuelerName.SokratesID);
        // Without a Sokrates id the name stays null.
        assertNull(v.getName(), "no Kennzahl, no name");
        assertNotEquals(u, v);

        StudentImportDto same = new StudentImportDto("5A", "other", "s99", "", "", "", "");
        // These are equal although most fields differ, because equality and hash code follow class
        // and name here; changing the class breaks it.
        assertEquals(same, u);
        assertEquals(same.hashCode(), u.hashCode());
        same.setKlasse("5B");
        assertNotEquals(same, u);
    }

    @Test
    void klassenAndLehrer() {
        KlasseImportDto k = new KlasseImportDto(3, 1, 2, 4, "5A", "EL", "BMHS", "", 5, null);
        assertEquals(List.of(3, "5"), List.of(k.getId(), k.getSchulstufe()));
        KlasseImportDto other = new KlasseImportDto(9, 1, 0, 0, "5A", "", "", "", 1, null);
        assertEquals(k, other, "same name and school year");
        other.setIdSchuljahr(2);
        assertNotEquals(k, other);

        LehrerImportSingleDto l = new LehrerImportSingleDto("mm", "Muster", "Max", "pw");
        l.setKlassen(Stream.of("5A:M,E", "5B:D", ":M", "5C:").map(ImportDtoTest::klasse).collect(Collectors.toList()));
        // The format is kürzel;last;first;classes;password, with classes joined by "-" as
        // name:subjects. ":M" without a name and "5C:" without subjects are left out, and the
        // password part stays empty until it is set.
        assertEquals("mm;Muster;Max;5A:M,E-5B:D;", l.loadKlassenInfo());
        l.setTempPassword("neu");
        assertEquals("mm;Muster;Max;5A:M,E-5B:D;neu", l.loadKlassenInfo());
    }

    static KlasseMitGegenstaenden klasse(String def) {
        // Limit -1 keeps the empty part after a trailing colon, so "5C:" gives p[1] as an empty
        // string instead of a one-element array. The filter then drops the single empty subject.
        String[] p = def.split(":", -1);
        List<Gegenstand> g = Stream.of(p[1].split(",")).filter(s -> !s.isEmpty()).map(s -> {
            Gegenstand x = new Gegenstand();
            x.setKuerzel(s);
            return x;
        }).collect(Collectors.toList());
        return new KlasseMitGegenstaenden(p[0], g);
    }
}
