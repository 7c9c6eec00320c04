package at.letto.tools;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * Allgemeine statische Hilfsmethoden für Texte und Dateien
 */
public class Cmd {

    /** true bei null oder einem Text ohne Zeichen außer Leerzeichen */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Umlaute und ß werden ausgeschrieben (ä→ae, ß→ss), Leerraum wird entfernt; null gibt "" */
    public static String removeUmlaute(String s) {
        if (s == null) return "";
        // Beispiel: "Größe ab" ergibt "Groesseab"; Leerraum wird erst nach dem Ersetzen entfernt,
        // auch innerhalb des Textes.
        return s.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
                .replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue")
                .replace("ß", "ss").replaceAll("\\s+", "");
    }

    /** Schreibt die Zeilen unverändert (UTF-8) in die Datei, legt fehlende Verzeichnisse an; false bei einem IO-Fehler */
    public static boolean writefile(Vector<String> content, String filename) {
        try {
            Path p = createParents(filename);
            try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) {
                // Es wird kein Zeilenende angehängt; jede Zeile muss ihr '\n' selbst enthalten,
                // sonst steht alles in einer Zeile.
                for (String s : content) w.write(s);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Legt eine leere Datei samt fehlender Verzeichnisse an; false bei einem IO-Fehler */
    public static boolean GenerateFile(String path) {
        try {
            Files.write(createParents(path), new byte[0]);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static Path createParents(String filename) throws IOException {
        // toAbsolutePath sorgt dafür, dass auch ein bloßer Dateiname ein Elternverzeichnis hat und
        // getParent nicht null liefert.
        Path p = Paths.get(filename).toAbsolutePath();
        Files.createDirectories(p.getParent());
        return p;
    }
}
