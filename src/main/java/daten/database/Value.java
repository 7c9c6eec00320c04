package daten.database;

import java.io.Serializable;

// Input field of a matrix answer (SubQuestionHtmlDTO.matrixInp); no member is used yet.
public class Value implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after members are added.
	 */
	private static final long serialVersionUID = 1L;
}
