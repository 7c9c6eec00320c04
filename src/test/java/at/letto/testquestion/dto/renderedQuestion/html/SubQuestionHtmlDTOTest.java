/*
 * Tests SubQuestionHtmlDTO: answer numbering, slider settings per mode, plugin lookup through the
 * parent question and deep cloning. It also tests the file name StudentFileDto uses inside a zip.
 */
package at.letto.testquestion.dto.renderedQuestion.html;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.testquestion.dto.renderedQuestion.SchieberSetting;
import at.letto.testquestion.dto.testresult.StudentFileDto;
import at.letto.tools.enums.SQMODE;

import java.util.List;

import org.junit.jupiter.api.Test;

class SubQuestionHtmlDTOTest {

    static AnswerHtmlDTO answer(String text) {
        AnswerHtmlDTO a = new AnswerHtmlDTO();
        a.setHtmlText(text);
        return a;
    }

    static List<Double> slider(SchieberSetting s) {
        return List.of(s.getMin(), s.getMax(), s.getStep());
    }

    @Test
    void answersSliderPluginAndClone() {
        QuestionHtmlDTO q = new QuestionHtmlDTO();
        SubQuestionHtmlDTO sq = new SubQuestionHtmlDTO(q);
        sq.setAnswers(new java.util.Vector<>(List.of(answer("<p>-5;5;0,5</p>"), answer("x"))));
        // setAnswers numbers the answers by their position.
        assertEquals(List.of(0, 1), List.of(sq.getAnswers().get(0).getIndex(), sq.getAnswers().get(1).getIndex()));

        sq.setMode(SQMODE.TEXT);
        // TEXT mode ignores the answers and gives the defaults 0, 100 and 1.
        assertEquals(List.of(0.0, 100.0, 1.0), slider(sq.getSchieberData()));
        sq.setMode(SQMODE.SCHIEBER);
        // In slider mode, min;max;step are read from the first answer with tags removed, and the
        // decimal comma in "0,5" is read as 0.5.
        assertEquals(List.of(-5.0, 5.0, 0.5), slider(sq.getSchieberData()));
        sq.setAnswers(new java.util.Vector<>());
        sq.setAnswer("1;2;x");
        assertEquals(List.of(1.0, 2.0, 1.0), slider(sq.getSchieberData()), "no answer: the answer text, bad parts keep defaults");

        LettoPlugin plugin = () -> "Hilfe";
        q.getPlugins().put("Kreis", plugin);
        assertNull(sq.getPlugin(), "no plugin name");
        sq.setPluginName("Kreis");
        assertNull(sq.getPlugin(), "not in plugin mode");
        sq.setMode(SQMODE.PLUGIN);
        // A plugin comes back only when a name is set, the mode is PLUGIN and the parent's plugin
        // map holds that name.
        assertSame(plugin, sq.getPlugin());
        sq.setPluginName("Dreieck");
        assertNull(sq.getPlugin());

        sq.setAnswers(new java.util.Vector<>(List.of(answer("a"), answer("b"))));
        SubQuestionHtmlDTO c = sq.clone();
        // The clone copies each answer with its text and index but keeps the same parent.
        assertNotSame(sq.getAnswers().get(1), c.getAnswers().get(1));
        assertEquals("b", c.getAnswers().get(1).getHtmlText());
        assertEquals(1, c.getAnswers().get(1).getIndex());
        assertSame(q, c.getParent());
    }

    @Test
    void zipName() {
        // The directory is dropped, and a leading id prefix "5_" moves before the extension as
        // "_5"; without that prefix, as in "a.txt", the id is just appended.
        assertEquals("report_5.pdf", new StudentFileDto("dir/5_report.pdf", 5).getZipName());
        assertEquals("15_x_5.pdf", new StudentFileDto("dir/5_15_x.pdf", 5).getZipName());
        assertEquals("a_7.txt", new StudentFileDto("a.txt", 7).getZipName());
    }
}
