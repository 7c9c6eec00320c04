package at.letto.math.einheiten;

/** Target unit of a result. */
public class ZielEinheit {
	/** NUMERIC keeps the plain numeric value. */
	public enum OPTMODE { NUMERIC }
}
