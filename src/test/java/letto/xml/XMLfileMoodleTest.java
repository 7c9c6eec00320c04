/*
 * Tests XMLfileMoodle in both directions. A category subtree with a calculated cloze question and
 * an essay is saved to a file, read back, and compared both as Moodle-mode XML and field by field.
 * A Moodle quiz string checks that category paths become nested categories, that questions land in
 * the last category, and that unknown question types are skipped. Loading XML whose root is not a
 * quiz gives null.
 */
package letto.xml;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;

import daten.database.Answer;
import daten.database.Category;
import daten.database.MoodleDatasetDefinition;
import daten.database.Question;
import daten.database.SubQuestion;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLfileMoodleTest {

    @Test
    void savedCategoryReadsBackWhole(@TempDir Path dir) throws Exception {
        // The root is named only on the next line; physik and elektrik are created under it.
        Category root = new Category(), physik = child(root, "Physik"), elektrik = child(physik, "Elektrik");
        root.setName("Fragen");
        child(physik, "Mechanik");
        Question q = new Question();
        // The name holds '&' and '<', and the text holds "]]>", which would end a CDATA section,
        // so saving must escape both.
        q.setName("Ohm & <Widerstand>");
        q.setQuestionType(QuestionType.MoodleClozeCalc);
        q.getQuestionText().setText("<p>U = {U} V, I = ?</p>\n]]> bleibt");
        q.setMaxima("I: U/R\nR: 10");
        for (String n : List.of("a", "b")) {
            SubQuestion sq = new SubQuestion();
            sq.setParent(q);
            sq.setName(n);
            sq.setMode(SQMODE.CALCULATED);
            sq.setEinheit("A");
            sq.setGrade(1.5);
            Answer a = new Answer();
            a.setParent(sq);
            a.setAnswer("{I}");
            a.setText("Strom");
            a.setEinheit("mA");
            a.setTolerance("1%");
            a.setMaxima("x: 1");
            sq.getAnswers().add(a);
            q.getSubQuestions().add(sq);
        }
        MoodleDatasetDefinition d = new MoodleDatasetDefinition();
        d.setQuestion(q);
        d.setName("U");
        // Items are set at index 0 and 2 only; the gap at index 1 comes back as null.
        d.setDatasetItem(0, "1.5");
        d.setDatasetItem(2, "3");
        q.getDatasetDefinitions().add(d);
        elektrik.addQuestion(q);
        Question essay = new Question();
        essay.setName("Aufsatz");
        essay.setQuestionType(QuestionType.Essay);
        physik.addQuestion(essay);

        Path file = dir.resolve("physik.xml");
        // Only the physik subtree is saved, not its root.
        assertTrue(XMLfileMoodle.save(physik, file.toString(), "sql", new XMLconfig()));
        Category back = (Category) new XMLfileMoodle().load(Files.newBufferedReader(file), new XMLconfig(), null);
        // The loaded root holds the saved category as its first child.
        Category physik2 = back.getCategories().get(0);
        // Both categories must write identical Moodle XML, so everything that XML holds survives
        // the round trip.
        assertEquals(xml(physik), xml(physik2));
        assertEquals(List.of("Elektrik", "Mechanik"), physik2.getCategories().stream().map(Category::getName).toList());
        Question q2 = physik2.getCategories().get(0).getQuestionList().get(0);
        assertEquals(QuestionType.MoodleClozeCalc, q2.getQuestionType());
        assertEquals(q.getQuestionText().getText(), q2.getQuestionText().getText());
        assertEquals("1%", q2.getSubQuestions().get(1).getAnswers().get(0).getTolerance());
        assertEquals(Arrays.asList("1.5", null, "3"), q2.getDatasetDefinitions().get(0).getDatasetItems());
        assertEquals(QuestionType.Essay, physik2.getQuestionList().get(0).getQuestionType());
    }

    @Test
    void moodleQuizGivesCategoryPathsAndKnownQuestionTypes() {
        // The category path $course$/A/B names nested categories, and the multichoice name text
        // spans several lines.
        String quiz = "<?xml version=\"1.0\"?>\n<quiz>\n<question type=\"category\"><category><text>$course$/A/B</text></category></question>\n"
                + "<question type=\"multichoice\"><name>\n<text>M</text>\n</name></question>\n"
                + "<question type=\"ddwtos\"><name><text>X</text></name></question>\n</quiz>\n";
        Category root = (Category) new XMLfileMoodle().load(new BufferedReader(new StringReader(quiz)), new XMLconfig(), null);
        // A and B become a category chain under the loaded root.
        Category b = root.getCategories().get(0).getCategories().get(0);
        assertEquals("B", b.getName());
        // Only the multichoice question is kept; the ddwtos one is skipped.
        assertEquals(1, b.getQuestionList().size());
        assertEquals("M", b.getQuestionList().get(0).getName());
        assertEquals(QuestionType.Multichoice, b.getQuestionList().get(0).getQuestionType());
        // A root element other than quiz makes load return null.
        assertNull(new XMLfileMoodle().load(new BufferedReader(new StringReader("<letto/>")), new XMLconfig(), null));
    }

    static Category child(Category parent, String name) throws Exception {
        return parent.addCategory(name, parent, false);
    }

    static String xml(Category c) {
        Vector<String> xml = new Vector<>();
        // Writes the category in Moodle mode at indent 0 and joins the fragments for comparison.
        c.toXML(xml, XMLnode.XMLMODE.moodle, 0);
        return String.join("", xml);
    }
}
