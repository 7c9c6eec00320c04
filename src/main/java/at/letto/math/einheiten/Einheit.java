package at.letto.math.einheiten;

import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcPhysical;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/** A unit: exponents of the SI base units (kg, m, s, A, K, mol, cd), factor to SI and the name as written. */
@Getter
public class Einheit {
	/**
	 * Index order of dim. def's exponents after the factor follow it, so def("N", 1, 1, 1, -2, 0)
	 * is kg*m/s^2.
	 */
	private static final String[] BASIS = {"kg", "m", "s", "A", "K", "mol", "cd"};
	/**
	 * Insertion order decides which name si picks: Ω comes before Ohm, and 1/s prints as Hz.
	 */
	private static final Map<String, Einheit> UNITS = new LinkedHashMap<>();
	/**
	 * Micro is accepted as µ, μ or u. Only one single-letter prefix is allowed per unit.
	 */
	private static final Map<Character, Double> PREFIX = Map.ofEntries(Map.entry('p', 1e-12), Map.entry('n', 1e-9),
			Map.entry('µ', 1e-6), Map.entry('μ', 1e-6), Map.entry('u', 1e-6), Map.entry('m', 1e-3), Map.entry('c', 1e-2),
			Map.entry('d', 1e-1), Map.entry('k', 1e3), Map.entry('M', 1e6), Map.entry('G', 1e9), Map.entry('T', 1e12));

	static {
		def("m", 1, 0, 1, 0, 0);
		// Gram carries 1e-3, so the prefix k gives kg the factor 1, matching the SI base.
		def("g", 1e-3, 1, 0, 0, 0);
		def("s", 1, 0, 0, 1, 0);
		def("A", 1, 0, 0, 0, 1);
		def("K", 1, 0, 0, 0, 0, 1);
		def("mol", 1, 0, 0, 0, 0, 0, 1);
		def("cd", 1, 0, 0, 0, 0, 0, 0, 1);
		def("N", 1, 1, 1, -2, 0);
		def("J", 1, 1, 2, -2, 0);
		def("W", 1, 1, 2, -3, 0);
		def("Pa", 1, 1, -1, -2, 0);
		def("Hz", 1, 0, 0, -1, 0);
		def("C", 1, 0, 0, 1, 1);
		def("V", 1, 1, 2, -3, -1);
		def("Ω", 1, 1, 2, -3, -2);
		def("Ohm", 1, 1, 2, -3, -2);
		def("S", 1, -1, -2, 3, 2);
		def("F", 1, -1, -2, 4, 2);
		def("H", 1, 1, 2, -2, -2);
		def("T", 1, 1, 0, -2, -1);
		def("Wb", 1, 1, 2, -2, -1);
		// A litre is 1e-3 m^3.
		def("l", 1e-3, 0, 3, 0, 0);
		def("L", 1e-3, 0, 3, 0, 0);
		def("min", 60, 0, 0, 1, 0);
		def("h", 3600, 0, 0, 1, 0);
	}

	private final String name;
	private final int[] dim;
	private final double faktor;

	private Einheit(String name, int[] dim, double faktor) {
		this.name = name;
		// The array can be shared, because prefixed units reuse the registered one and getDim
		// returns it as is. Callers clone it before changing it, as Calculate does.
		this.dim = dim;
		this.faktor = faktor;
	}

	private static void def(String name, double faktor, int... d) {
		// copyOf pads missing exponents with 0.
		UNITS.put(name, new Einheit(name, Arrays.copyOf(d, 7), faktor));
	}

	/** The unit of a name like kV, ms or Ohm, null if the name is none. */
	public static Einheit fromName(String n) {
		Einheit e = UNITS.get(n);
		// An exact name wins over a prefix, so min is minutes, mol is mole and Pa is pascal. mm
		// and mmol take the prefix m.
		if (e != null || n.length() < 2 || !PREFIX.containsKey(n.charAt(0))) return e;
		e = UNITS.get(n.substring(1));
		// The name stays as written, so kV has the factor 1000.
		return e == null ? null : new Einheit(n, e.dim, e.faktor * PREFIX.get(n.charAt(0)));
	}

	/** The coherent SI unit of these dimensions: a named one (V, W, ...) or built from the base units. */
	public static Einheit si(int[] d) {
		// A registered unit with factor 1 and these dimensions wins. Otherwise the name is built,
		// so 1/V gives s^3*A/kg/m^2 and only negative exponents give m^-2.
		for (Einheit e : UNITS.values())
			if (e.faktor == 1 && Arrays.equals(e.dim, d)) return e;
		String z = "", n = "", alle = "";
		for (int i = 0; i < 7; i++) {
			if (d[i] > 0) z += (z.isEmpty() ? "" : "*") + BASIS[i] + (d[i] > 1 ? "^" + d[i] : "");
			if (d[i] < 0) n += "/" + BASIS[i] + (d[i] < -1 ? "^" + -d[i] : "");
			if (d[i] != 0) alle += (alle.isEmpty() ? "" : "*") + BASIS[i] + "^" + d[i];
		}
		// d is cloned, so later changes to the caller's array do not reach the unit.
		return new Einheit(z.isEmpty() ? alle : z + n, d.clone(), 1);
	}

	/** This unit times (sign 1) or divided by (sign -1) f, as written. */
	public Einheit mal(Einheit f, int sign) {
		int[] d = dim.clone();
		for (int i = 0; i < 7; i++) d[i] += sign * f.dim[i];
		// Names join as written, so m and then /s^2 give m/s^2.
		return new Einheit(name + (sign > 0 ? "*" : "/") + f.name, d, sign > 0 ? faktor * f.faktor : faktor / f.faktor);
	}

	/**
	 * The factor is raised too, so km^2 has the factor 1e6.
	 */
	public Einheit hoch(int k) {
		int[] d = dim.clone();
		for (int i = 0; i < 7; i++) d[i] *= k;
		return new Einheit(name + "^" + k, d, Math.pow(faktor, k));
	}

	/**
	 * The same dimensions in coherent SI, so kV gives V.
	 */
	public Einheit getOptEinheit() {
		return si(dim);
	}

	/** p expressed in this unit. */
	public CalcErgebnis wertToSIwert(CalcPhysical p) {
		// Mismatching dimensions give a CalcError, not an exception.
		if (!Arrays.equals(dim, p.rechenEinheit().dim)) return new CalcError("Einheit " + p.rechenEinheit().name + " passt nicht zu " + name);
		// 1500 V expressed in kV gives 1.5 kV.
		return new CalcPhysical(p.getSIWertD() / faktor, this);
	}
}
