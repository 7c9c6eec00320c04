package at.letto.math.calculate;

import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.Einheit;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;

/** Result of a calculation: a number, a physical value or an error. */
public abstract class CalcErgebnis {

	/** Evaluates expr; unreadable input gives a CalcError, never an exception. */
	public static CalcErgebnis parse(String expr, CalcParams p) {
		return new Calculate(p).parse(expr);
	}

	/** The unit the value is computed in. */
	public abstract Einheit rechenEinheit();

	public abstract String toTex();

	@Override
	public abstract String toString();

	/** Same unit dimensions as soll and the SI value within the relative tolerance tol; an error matches nothing. */
	public boolean gleich(CalcErgebnis soll, double tol) {
		if (this instanceof CalcError || soll instanceof CalcError) return false;
		double x = Calculate.si(this), y = Calculate.si(soll);
		// The tolerance is relative to soll and is at least 1e-12. Soll 100 with tol 0.01 accepts
		// 99 to 101, and soll 0 accepts only 0.
		return Arrays.equals(Calculate.dim(this), Calculate.dim(soll)) && Math.abs(x - y) <= Math.max(tol, 1e-12) * Math.abs(y);
	}

	/** Number as text: integers without point, else 15 significant digits, very large/small ones as 1.5E-7. */
	static String zahl(double d) {
		// Whole numbers print through long, so 3.0 gives "3" and -0.0 gives "0".
		if (d == Math.rint(d) && Math.abs(d) < 1e15) return "" + (long) d;
		if (!Double.isFinite(d)) return "" + d;
		BigDecimal b = new BigDecimal(d).round(new MathContext(15)).stripTrailingZeros();
		return Math.abs(d) >= 1e-4 && Math.abs(d) < 1e15 ? b.toPlainString() : b.toString();
	}

	static String zahlTex(double d) {
		// "1.5E-7" splits into "1.5" and "-7", and "1E+20" splits into "1" and "20" without the
		// plus sign.
		String[] t = zahl(d).split("E\\+?");
		return t.length == 1 ? t[0] : t[0] + "\\cdot 10^{" + t[1] + "}";
	}
}
