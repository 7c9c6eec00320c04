package at.letto.math.einheiten;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Output precision: ABS = digits after the decimal point, REL = significant digits. */
@Getter
@AllArgsConstructor
public class PrintPrecision {
	public enum PRECISIONMODE { ABS, REL }

	private final PRECISIONMODE mode;
	/**
	 * Not checked: with REL, 0 digits means no rounding, and a negative count throws.
	 */
	private final int digits;
}
