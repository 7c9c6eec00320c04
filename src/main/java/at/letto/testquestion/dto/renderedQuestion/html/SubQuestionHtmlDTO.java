package at.letto.testquestion.dto.renderedQuestion.html;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.dto.ValidationInfoDto;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.testquestion.dto.renderedQuestion.SchieberSetting;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.SQMODE;

import daten.database.Value;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Subfrage
 * htmlText ist wenn vorhanden immer weiter unten als die Antworten anzuzeigen !
 */

@Getter
@Setter
@AllArgsConstructor
public class SubQuestionHtmlDTO implements Serializable,Cloneable {

    private QuestionHtmlDTO parent;            // Parent
    private String name;                       // Name der Frage
    private int idSq;                          // ID der Frage
    private String htmlText = "";              // Fragetext
    private String answer = "";                // Antwort
    private SQMODE mode;                       // Modus bei Mathematik Frage AB für Antwort oder Bedingung
    private String zielTyp;                    // Bei Mehrfachauswahl entscheidet sich die Darstellung dadurch ob single oder multi Antwort erlaubt ist.
    private AntwortenMischen antwortenMischen; // Festlegung ob die Antwortmöglichkeiten gemischt oder absteigend der Vorgabe nach angeordnet sind
    private String feedback;                   // Allgemeines Feedback
    // Matrixantworten
    private List<List<Value>> matrixInp = null;              // Inputfelder für Matrix

    private ValidationInfoDto validierungsInfo;

    private boolean visible=true;                  // soll die Subquestion sichtbar gerechnet werden ?

    // strukturierte Antwortendaten
    private List<AnswerHtmlDTO> answers = new Vector<>();      // Liste von AnswerHtmlDTO

    // Plugins in Questions bzw. SubQuestions
    private PluginDto pluginDto;    // Daten des Plugins falls Frage ein Plugin ist.
    private String pluginName;      // Name des Plugins

    // answersSorted sind die Antworten in der Reihenfolge wie sie angezeigt werden müssen
    private List<AnswerHtmlDTO> answersSorted = new Vector<>();  // Liste von AnswerHtmlDTO zur Anzeige

    public SubQuestionHtmlDTO(QuestionHtmlDTO parent) {
        this.parent = parent;
    }

    /**
     * Renumbers index from 0 in list order, so indices always match positions after every set; the
     * list is kept, not copied, and a null list throws.
     */
    public void setAnswers(List<AnswerHtmlDTO> answers) {
        this.answers = answers;
        int i=0;
        for (AnswerHtmlDTO answerHtml : answers) {
            answerHtml.setIndex(i++);
        }
    }

    /**
     * Only slider mode reads settings; the first answer's text is used if present, otherwise the
     * plain answer string is the fallback.
     */
    public SchieberSetting getSchieberData() {
        if (mode!=SQMODE.SCHIEBER) return new SchieberSetting();
        try {
            return new SchieberSetting(answers.get(0).getHtmlText());
        } catch (Exception e) {
            return new SchieberSetting(answer);
        }
    }

    /**
     * Needs both a non-empty plugin name and PLUGIN mode; mode must not be null here or equals
     * throws.
     */
    public LettoPlugin getPlugin() {
        if (pluginName==null || pluginName.length()<1) return null;
        if (!mode.equals(SQMODE.PLUGIN)) return null;
        return parent.getPlugin(pluginName);
    }

    @Override
    public String toString() {
        return "SubQuestionHtmlDTO{htmlText='" + htmlText + "'}";
    }

    /**
     * super.clone() is shallow: parent, answersSorted and matrixInp stay shared, only answers are
     * cloned and reindexed.
     */
    @Override
    public SubQuestionHtmlDTO clone() {
        try {
            SubQuestionHtmlDTO sq = (SubQuestionHtmlDTO) super.clone();
            sq.setAnswers(getAnswers().stream().map(a -> a.clone()).collect(Collectors.toList()));
            return sq;
        } catch (Exception e) {
            // On any failure the same instance comes back, so callers may get no copy at all.
            return this;
        }
    }
}
