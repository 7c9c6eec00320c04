/*
 * Failed calculation result that carries its message instead of a value.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;
import at.letto.tools.tex.Tex;

/** A calculation that failed; toString is the message. */
public class CalcError extends CalcErgebnis {
	private final String msg;

	public CalcError(String msg) {
		this.msg = msg;
	}

	@Override
	public Einheit rechenEinheit() {
		// An error has no unit, so asking for one throws with the message.
		throw new IllegalStateException(msg);
	}

	@Override
	public String toTex() {
		// The message is escaped for TeX and set as text.
		return "\\text{" + Tex.stringToTex(msg) + "}";
	}

	@Override
	public String toString() {
		return msg;
	}
}
