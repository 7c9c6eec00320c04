package daten.plugins;

import at.letto.globalinterfaces.LettoPlugin;

import lombok.Getter;

// Plugin of a question: the given data (Angabe) it is configured with, shown in the question text.
@Getter
public class PluginAngabe implements LettoPlugin {

	/**
	 * Both are set only by the constructor; Lombok adds getters and no setters.
	 */
	private final String name;
	private final String config;

	public PluginAngabe(String name, String config) {
		this.name = name;
		this.config = config;
	}

	@Override
	public String getHelp() {
		// The span tag is escaped with &lt; and &gt; so the help shows it as text.
		return "<h3>Plugin Angabe</h3><p>Eine Teilfrage im Modus PLUGIN trägt das Plugin mit ihrem Namen; der Text ihrer ersten Antwort "
				+ "ist die Angabe. Im Fragetext steht sie zwischen <code>&lt;span data-plugin=\"Name\"&gt;</code> und "
				+ "<code>&lt;/span&gt;</code> und wird dort beim Neuladen der Angaben ersetzt.</p>";
	}
}
