/*
 * Parses unit-supplement lines into an insertion-ordered map of EH_Erg and writes them back in the
 * same semicolon format.
 */
package at.letto.math;

import at.letto.tools.EH_Erg;

import java.util.LinkedHashMap;

import lombok.Getter;

/** Unit supplement list, one line per entry: bez;datasetInit;replace;einheit */
public class Variable {
	@Getter
	private final LinkedHashMap<String, EH_Erg> ehErgaenzung = new LinkedHashMap<>();

	public Variable(String text) {
		if (text == null) return;
		// \R splits on any line break.
		for (String line : text.split("\\R")) {
			// -1 keeps trailing empty fields, so "a;b;true;" still has four.
			String[] f = line.split(";", -1);
			// Other lines, including blank ones, are skipped. Keys are the running count "0", "1",
			// ….
			if (f.length == 4)
				ehErgaenzung.put("" + ehErgaenzung.size(), new EH_Erg(f[0], f[1], Boolean.parseBoolean(f[2]), f[3]));
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Entry order follows the keys; every line ends with a newline.
		for (EH_Erg e : ehErgaenzung.values())
			sb.append(e.getBez()).append(';').append(e.getDatasetInit()).append(';').append(e.isReplace()).append(';').append(e.getEinheit()).append('\n');
		return sb.toString();
	}
}
