/*
 * Parses a slider definition into minimum, maximum and step, and exposes them through getters.
 */
package at.letto.testquestion.dto.renderedQuestion;

import java.io.Serializable;

import lombok.Getter;

/**
 * Einstellungen eines Schiebers: Definition "min;max;schritt" (HTML-Tags werden ignoriert);
 * fehlende oder ungültige Teile behalten die Vorgabe 0;100;1.
 */
@Getter
public class SchieberSetting implements Serializable {
    private double min = 0;
    private double max = 100;
    private double step = 1;

    public SchieberSetting() {
    }

    public SchieberSetting(String definition) {
        // Null keeps all three defaults.
        if (definition == null) return;
        // Tags are removed before splitting, e.g. "<b>0</b>;10;0,5" gives 0, 10 and 0.5.
        String[] p = definition.replaceAll("<[^>]*>", "").split(";");
        min = part(p, 0, min);
        max = part(p, 1, max);
        step = part(p, 2, step);
    }

    private static double part(String[] p, int i, double def) {
        try {
            // A comma is accepted as the decimal separator.
            return Double.parseDouble(p[i].trim().replace(',', '.'));
        } catch (Exception e) {
            return def;
        }
    }
}
