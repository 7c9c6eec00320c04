/*
 * Evaluates expressions by descent over the shared string s and cursor pos. summe handles + and -,
 * produkt handles * and /, and vorzeichen handles unary signs and right-associative ^. faktor
 * handles parentheses, numbers with an optional unit, function calls, variables, and pi and e.
 * Results are CalcNumber or CalcPhysical. add, mul and pow work in SI and combine seven-element
 * exponent arrays, so a unit check is a comparison of those arrays. Each syntax or unit problem is
 * thrown as an IllegalArgumentException from fehler, and only parse turns it into a CalcError.
 */
package at.letto.math.calculate;

import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Recursive-descent parser and evaluator of the calculator. */
public class Calculate {
	/**
	 * The hex and binary alternatives come first, so 0xFF gives 255 rather than 0 followed by the
	 * name xFF. No sign is matched here; vorzeichen handles signs.
	 */
	private static final Pattern ZAHL = Pattern.compile("0[xX]([0-9a-fA-F]+)|0[bB]([01]+)|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
	/**
	 * Unit exponent: optional blanks, an optional minus and digits, e.g. " -2".
	 */
	private static final Pattern HOCH = Pattern.compile("\\s*-?\\d+");
	/**
	 * These functions need a unitless argument. ln is the natural log, log is base 10, and angles
	 * are in radians. sqrt and abs are handled separately.
	 */
	private static final Map<String, DoubleUnaryOperator> FUNKTIONEN = Map.of("sin", Math::sin, "cos", Math::cos,
			"tan", Math::tan, "asin", Math::asin, "acos", Math::acos, "atan", Math::atan, "exp", Math::exp,
			"ln", Math::log, "log", Math::log10);

	/**
	 * Supplies the variables that faktor looks up.
	 */
	private final CalcParams params;
	/**
	 * parse resets these on every call, and all helpers read and move them.
	 */
	private String s;
	private int pos;

	Calculate(CalcParams params) {
		this.params = params;
	}

	/**
	 * Public entry with numeric mode, whose variables are the global definitions that CalcParams
	 * copies in.
	 */
	public static Calculate getParser() {
		return new Calculate(new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.LOESUNG));
	}

	public String getHelp() {
		return "<h3>Formeln</h3><ul>"
				+ "<li>Zahlen: <code>12</code>, <code>1.5</code> (Dezimalpunkt), <code>1.5e3</code>, hexadezimal <code>0xFF</code>, binär <code>0b101</code></li>"
				+ "<li>Rechenzeichen: <code>+ - * / ^</code> (<code>^</code> vor <code>* /</code> vor <code>+ -</code>; <code>2^3^2 = 2^9</code>), Klammern <code>( )</code></li>"
				+ "<li>Funktionen: <code>sin cos tan asin acos atan sqrt exp ln log abs</code> (Winkel im Bogenmaß, <code>log</code> zur Basis 10)</li>"
				+ "<li>Konstanten: <code>pi</code>, <code>e</code>; Variablen mit ihrem Namen</li>"
				+ "<li>Einheiten direkt nach einer Zahl: <code>5 kV</code>, <code>5kV</code>, <code>3 m/s</code>, <code>9.81 m/s^2</code>. "
				+ "SI-Einheiten m g s A K mol cd N J W Pa Hz Ohm/Ω C V S F H T Wb l/L min h mit den Vorsilben p n µ/u m c d k M G T</li>"
				+ "<li>Werte mit verschiedener Einheit lassen sich nur multiplizieren und dividieren, nicht addieren.</li></ul>";
	}

	/**
	 * Blank or null input returns an error at once. Otherwise the whole text must be one sum.
	 */
	CalcErgebnis parse(String expr) {
		if (expr == null || expr.isBlank()) return new CalcError("Leerer Ausdruck");
		s = expr;
		pos = 0;
		try {
			CalcErgebnis e = summe();
			// Leftover characters, e.g. "2 3", are an error at the first of them.
			if (skip() < s.length()) throw fehler("unerwartetes Zeichen '" + s.charAt(pos) + "'");
			// Rejects results such as 1/0 = Infinity. si also throws here if the expression is
			// just a variable holding a CalcError, so that message comes back as a new CalcError.
			if (!Double.isFinite(si(e))) throw fehler("Ergebnis ist keine endliche Zahl");
			return e;
		} catch (IllegalArgumentException e) {
			return new CalcError(e.getMessage());
		}
	}

	private IllegalArgumentException fehler(String msg) {
		// pos + 1 gives the 1-based position of the cursor when the error arose.
		return new IllegalArgumentException("Fehler bei Zeichen " + (pos + 1) + " in " + s + ": " + msg);
	}

	/**
	 * Returns the position after any blanks, so callers can compare it with s.length().
	 */
	private int skip() {
		while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
		return pos;
	}

	/**
	 * Consumes c only if it is the next non-blank character. On a miss, pos still stays after the
	 * skipped blanks.
	 */
	private boolean eat(char c) {
		if (skip() < s.length() && s.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	/**
	 * An identifier starts with a letter and may go on with letters, digits or '_'. It returns
	 * null if none starts here. µ and Ω count as letters, so µF is read as one name.
	 */
	private String name() {
		int start = skip();
		if (pos < s.length() && Character.isLetter(s.charAt(pos)))
			while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) pos++;
		return pos > start ? s.substring(start, pos) : null;
	}

	private CalcErgebnis summe() {
		// Left-associative: 5 - 2 - 1 = (5 - 2) - 1 = 2.
		CalcErgebnis a = produkt();
		while (true) {
			if (eat('+')) a = add(a, produkt(), 1);
			else if (eat('-')) a = add(a, produkt(), -1);
			else return a;
		}
	}

	private CalcErgebnis produkt() {
		// Left-associative: 8 / 2 / 2 = 2.
		CalcErgebnis a = vorzeichen();
		while (true) {
			if (eat('*')) a = mul(a, vorzeichen(), 1);
			else if (eat('/')) a = mul(a, vorzeichen(), -1);
			else return a;
		}
	}

	private CalcErgebnis vorzeichen() {
		// The sign is applied after the rest is parsed, and ^ recurses into vorzeichen. So -2^2 =
		// -4, 2^-1 = 0.5 and 2^3^2 = 2^9.
		if (eat('-')) return mul(new CalcNumber(-1), vorzeichen(), 1);
		if (eat('+')) return vorzeichen();
		CalcErgebnis a = faktor();
		return eat('^') ? pow(a, vorzeichen()) : a;
	}

	private CalcErgebnis klammer() {
		CalcErgebnis a = summe();
		// klammer is only called after '(' has been consumed.
		if (!eat(')')) throw fehler("')' erwartet");
		return a;
	}

	private CalcErgebnis faktor() {
		// Order: parenthesis, then a number with its unit, then a name. The name is a function if
		// '(' follows, otherwise a variable, pi or e.
		if (eat('(')) return klammer();
		Matcher m = ZAHL.matcher(s).region(pos, s.length());
		if (m.lookingAt()) {
			pos = m.end();
			// Hex and binary digits go through BigInteger, so long digit strings do not overflow.
			double w = m.group(1) != null ? new BigInteger(m.group(1), 16).doubleValue()
					: m.group(2) != null ? new BigInteger(m.group(2), 2).doubleValue() : Double.parseDouble(m.group());
			Einheit e = einheit();
			// No unit gives a plain number. A unit whose exponents cancel folds its factor into a
			// number, e.g. 6 km/m = 6000. Any other unit keeps the value as written.
			return e == null ? new CalcNumber(w) : Arrays.equals(e.getDim(), new int[7]) ? new CalcNumber(w * e.getFaktor()) : new CalcPhysical(w, e);
		}
		String n = name();
		if (n == null) throw fehler(pos < s.length() ? "unerwartetes Zeichen '" + s.charAt(pos) + "'" : "Ausdruck unvollständig");
		if (eat('(')) return funktion(n, klammer());
		// Variables are checked before pi and e, so a variable named e hides the constant.
		CalcErgebnis v = params.getVars().get(n);
		if (v != null) return v;
		if (n.equals("pi")) return new CalcNumber(Math.PI);
		if (n.equals("e")) return new CalcNumber(Math.E);
		throw fehler("unbekannter Name " + n);
	}

	/** A unit written after a number (kV, m/s^2, kg*m/s^2), null if none follows. */
	private Einheit einheit() {
		// Joins unit factors with * or /, e.g. kg*m/s^2 becomes one Einheit whose factor is the
		// product of the parts.
		Einheit e = einheitFaktor();
		while (e != null) {
			// Remembers the position before the operator so it can be given back.
			int p = pos;
			int sign = eat('*') ? 1 : eat('/') ? -1 : 0;
			Einheit f = sign == 0 ? null : einheitFaktor();
			if (f == null) {
				// If no unit follows, the operator belongs to the arithmetic: in 5 kV * 2, parsing
				// stops after kV and produkt reads * 2.
				pos = p;
				return e;
			}
			e = e.mal(f, sign);
		}
		// Only reached when the first factor is not a unit.
		return null;
	}

	private Einheit einheitFaktor() {
		int start = pos;
		String n = name();
		Einheit e = n == null ? null : Einheit.fromName(n);
		// name() has already advanced pos, so a name that is not a unit is given back by resetting
		// pos.
		if (e == null) pos = start;
		else if (eat('^')) {
			Matcher m = HOCH.matcher(s).region(pos, s.length());
			if (!m.lookingAt()) throw fehler("ganzzahlige Hochzahl der Einheit erwartet");
			pos = m.end();
			e = e.hoch(Integer.parseInt(m.group().trim()));
		}
		return e;
	}

	private CalcErgebnis funktion(String n, CalcErgebnis a) {
		// sqrt(4 m^2) = 2 m, because each exponent must halve to an integer; sqrt(2 m) is an
		// error.
		if (n.equals("sqrt")) return pow(a, new CalcNumber(0.5));
		// abs keeps the written unit of a physical value; any other value becomes a plain number.
		if (n.equals("abs")) return a instanceof CalcPhysical p ? new CalcPhysical(Math.abs(p.wert), p.einheit) : new CalcNumber(Math.abs(si(a)));
		if (!FUNKTIONEN.containsKey(n)) throw fehler("unbekannte Funktion " + n);
		if (a instanceof CalcDoubleEinheit) throw fehler(n + " braucht eine Zahl ohne Einheit");
		return new CalcNumber(FUNKTIONEN.get(n).applyAsDouble(si(a)));
	}

	/**
	 * A CalcError throws with its own message.
	 */
	static double si(CalcErgebnis x) {
		if (x instanceof CalcNumber n) return n.wert;
		if (x instanceof CalcDoubleEinheit d) return d.getSIWertD();
		throw new IllegalArgumentException(x.toString());
	}

	static int[] dim(CalcErgebnis x) {
		// A unitless result counts as all-zero exponents.
		return x instanceof CalcDoubleEinheit d ? d.einheit.getDim() : new int[7];
	}

	private static CalcErgebnis ausSI(double w, int[] d) {
		// Zero exponents give a plain number. Otherwise the first matching named SI unit is used,
		// e.g. W, or a unit built from base units.
		return Arrays.equals(d, new int[7]) ? new CalcNumber(w) : new CalcPhysical(w, Einheit.si(d));
	}

	/** a + b (sign 1) or a - b (sign -1); the result keeps a's unit. */
	private CalcErgebnis add(CalcErgebnis a, CalcErgebnis b, int sign) {
		// Computed in SI before the unit check. Example: 1 kV + 500 V gives 1000 + 500 = 1500, and
		// 1500 / 1000 = 1.5 in kV.
		double w = si(a) + sign * si(b);
		// Exponent arrays that differ, e.g. 5 V + 2, are an error.
		if (!Arrays.equals(dim(a), dim(b))) throw fehler("Einheiten passen nicht zusammen: " + a + (sign > 0 ? " + " : " - ") + b);
		return a instanceof CalcPhysical p ? new CalcPhysical(w / p.einheit.getFaktor(), p.einheit) : new CalcNumber(w);
	}

	/** a * b (sign 1) or a / b (sign -1); a plain number keeps the other's unit, else the result is in SI. */
	private CalcErgebnis mul(CalcErgebnis a, CalcErgebnis b, int sign) {
		double x = si(a), y = si(b);
		// Scaling by a plain number keeps the unit: 5 kV * 2 = 10 kV and 5 kV / 2 = 2.5 kV.
		if (a instanceof CalcPhysical p && b instanceof CalcNumber)
			return new CalcPhysical(sign > 0 ? p.wert * y : p.wert / y, p.einheit);
		// Multiplication only; 2 / 5 kV goes on to the SI case.
		if (sign > 0 && a instanceof CalcNumber && b instanceof CalcPhysical p) return new CalcPhysical(x * p.wert, p.einheit);
		// Exponents add or subtract. 2 A * 3 V has the exponents of W, giving 6 W, and 1 / 2 ms
		// gives 500 Hz.
		int[] d = dim(a).clone();
		for (int i = 0; i < 7; i++) d[i] += sign * dim(b)[i];
		return ausSI(sign > 0 ? x * y : x / y, d);
	}

	private CalcErgebnis pow(CalcErgebnis a, CalcErgebnis b) {
		double x = si(a), k = si(b);
		// The exponent must be unitless.
		if (b instanceof CalcDoubleEinheit) throw fehler("die Hochzahl braucht eine Zahl ohne Einheit");
		int[] d = dim(a).clone();
		for (int i = 0; i < 7; i++) {
			double di = d[i] * k;
			// Each exponent times k must be an integer within 1e-9: (2 m)^3 = 8 m^3, but (2 m)^0.5
			// is an error.
			if (Math.abs(di - Math.rint(di)) > 1e-9) throw fehler("die Einheit von " + a + " lässt sich nicht so potenzieren");
			d[i] = (int) Math.rint(di);
		}
		return ausSI(Math.pow(x, k), d);
	}
}
