package at.letto.math;

import at.letto.math.einheiten.PrintPrecision;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/** Number formatting. */
public class Werte {
	/** Rounds v as pp says; with kurz, trailing zeros (and a bare decimal point) are removed. */
	public static String doubleToString(double v, PrintPrecision pp, boolean kurz) {
		// Throws NumberFormatException for a NaN or infinite v.
		BigDecimal b = BigDecimal.valueOf(v);
		// With ABS, 2.345 and 2 digits give 2.35. With REL, 1234.5 and 2 digits give 1200.
		b = pp.getMode() == PrintPrecision.PRECISIONMODE.ABS ? b.setScale(pp.getDigits(), RoundingMode.HALF_UP)
				: b.round(new MathContext(pp.getDigits(), RoundingMode.HALF_UP));
		if (kurz) b = b.stripTrailingZeros();
		return b.toPlainString();
	}
}
