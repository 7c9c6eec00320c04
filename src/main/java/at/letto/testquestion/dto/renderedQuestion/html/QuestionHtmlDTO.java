package at.letto.testquestion.dto.renderedQuestion.html;

import at.letto.globalinterfaces.LettoPlugin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/** Gerenderte Frage; hält die Plugin-Instanzen der Frage nach Namen */
@Getter
public class QuestionHtmlDTO implements Serializable {
    /**
     * Schlüssel ist der Plugin-Name; die Map selbst ist fest, nur ihr Inhalt ändert sich, einen
     * Setter gibt es nicht.
     */
    private final Map<String, LettoPlugin> plugins = new HashMap<>();

    /** Plugin-Instanz dieser Frage oder null */
    public LettoPlugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }
}
