package at.letto.math.plugins;

import daten.database.Question;

/** Plugin data of questions. */
public class PluginInfo {
	public static String reloadAngaben(Question q, String questionText) {
		throw new UnsupportedOperationException("The calculator and the question logic");
	}
}
