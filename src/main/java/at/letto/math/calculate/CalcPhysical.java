/*
 * Number shown in the unit it was written in, as text and as TeX.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;

/** A physical value, e.g. 5 kV. */
public class CalcPhysical extends CalcDoubleEinheit {

	public CalcPhysical(double wert, Einheit einheit) {
		super(wert, einheit);
	}

	@Override
	public String toTex() {
		// Ω and µ become TeX commands, * becomes \cdot and exponents get braces, e.g. m/s^-2
		// becomes m/s^{-2}.
		String e = einheit.getName().replace("Ω", "\\Omega ").replaceAll("[µμ]", "\\\\mu ").replace("*", "\\cdot ")
				.replaceAll("\\^(-?\\d+)", "^{$1}");
		return zahlTex(wert) + "\\,\\mathrm{" + e + "}";
	}

	@Override
	public String toString() {
		// Shows the value in its own unit, e.g. "5 kV", not the SI value.
		return zahl(wert) + " " + einheit.getName();
	}
}
