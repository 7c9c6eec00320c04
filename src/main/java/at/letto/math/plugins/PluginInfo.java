package at.letto.math.plugins;

import daten.database.Question;
import daten.plugins.PluginAngabe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plugin data of questions. */
public class PluginInfo {
	/** The text with the content of each <span data-plugin="name"> replaced by the Angabe of that plugin of q. */
	public static String reloadAngaben(Question q, String questionText) {
		// Pattern.quote and quoteReplacement take the name and config literally, so $ or \ in them
		// needs no escaping. DOTALL with .*? lets the content span lines up to the first </span>.
		for (PluginAngabe p : q.getPluginList())
			questionText = Pattern.compile("(<span data-plugin=\"" + Pattern.quote(p.getName()) + "\">).*?(</span>)", Pattern.DOTALL)
					.matcher(questionText).replaceAll("$1" + Matcher.quoteReplacement(p.getConfig()) + "$2");
		return questionText;
	}
}
