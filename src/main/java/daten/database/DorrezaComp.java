package daten.database;

// Element of a curriculum (Deskriptor or Lehrinhalt)
public interface DorrezaComp {

	/**
	 * Lets Deskriptor and Lehrinhalt be handled together by their jahrgang field.
	 */
	int getJahrgang();
}
