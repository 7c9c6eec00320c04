package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;

import java.math.BigDecimal;
import java.math.MathContext;

/** A number with a unit. */
public abstract class CalcDoubleEinheit extends CalcErgebnis {
	final double wert;
	final Einheit einheit;

	protected CalcDoubleEinheit(double wert, Einheit einheit) {
		this.wert = wert;
		this.einheit = einheit;
	}

	/** The value in SI, rounded to 15 significant digits so that 5 µF gives 5.0E-6. */
	public double getSIWertD() {
		double d = wert * einheit.getFaktor();
		// Infinity and NaN pass unchanged, since new BigDecimal throws on them.
		return Double.isFinite(d) ? new BigDecimal(d).round(new MathContext(15)).doubleValue() : d;
	}

	@Override
	public Einheit rechenEinheit() {
		return einheit;
	}
}
