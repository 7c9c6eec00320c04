package at.letto.math.enums;

/** What a calculation is for. */
public enum CALCMODE {
	LOESUNG
}
