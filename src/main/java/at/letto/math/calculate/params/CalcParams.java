package at.letto.math.calculate.params;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

/** Settings of one calculation and the variables it may use; they start with the global definitions. */
@Getter
public class CalcParams {
	/**
	 * "x: 5 kV;" gives the name x and the expression " 5 kV".
	 */
	private static final Pattern ZUWEISUNG = Pattern.compile("\\s*([A-Za-z_]\\w*)\\s*:(.*?);?\\s*");
	/**
	 * setGlobal swaps this map as a whole, and each new CalcParams copies whichever map is
	 * current.
	 */
	private static volatile Map<String, CalcErgebnis> global = Map.of();

	private final ZielEinheit.OPTMODE optmode;
	private final CALCMODE calcmode;
	/**
	 * The copy is taken at construction, so later setGlobal calls leave existing instances
	 * unchanged.
	 */
	private final Map<String, CalcErgebnis> vars = new HashMap<>(global);

	public CalcParams(ZielEinheit.OPTMODE optmode, CALCMODE calcmode) {
		this.optmode = optmode;
		this.calcmode = calcmode;
	}

	/** Evaluates the lines "name: expression" of text in order into vars; other lines are skipped. */
	public CalcParams define(String text) {
		if (text != null)
			for (String line : text.split("\\R")) {
				Matcher m = ZUWEISUNG.matcher(line);
				// Lines run in order with this object, so a line can use names defined above it. A
				// failing expression is stored as a CalcError, and a repeated name overwrites the
				// earlier one.
				if (m.matches()) vars.put(m.group(1), CalcErgebnis.parse(m.group(2), this));
			}
		return this;
	}

	/** Replaces the global definitions (configuration moodle.mac) by those of text. */
	public static void setGlobal(String text) {
		CalcParams p = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.LOESUNG);
		// Cleared so that definitions dropped from text do not survive from the old global set.
		p.vars.clear();
		global = Map.copyOf(p.define(text).vars);
	}
}
