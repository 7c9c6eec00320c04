/*
 * Plain numeric result without a unit.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;

/** A plain number without unit. */
public class CalcNumber extends CalcErgebnis {
	final double wert;

	public CalcNumber(double wert) {
		this.wert = wert;
	}

	@Override
	public Einheit rechenEinheit() {
		// Exponent zero in all seven base units.
		return Einheit.si(new int[7]);
	}

	@Override
	public String toTex() {
		// Formatted by zahl, e.g. 3.0 gives "3" and 1.5e-7 gives "1.5E-7".
		return zahlTex(wert);
	}

	@Override
	public String toString() {
		return zahl(wert);
	}
}
