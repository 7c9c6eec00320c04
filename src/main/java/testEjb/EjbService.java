/*
 * Runs as an asynchronous EJB job, so the caller returns at once and progress reaches the user
 * only through info. It loads the test and resolves the protocol file of the test's activity. It
 * then visits every group and, breadth first, all nested areas, computes each question with cfg
 * and collects one line per question. Finally it writes all lines to the file. A missing test,
 * activity or file name ends the job with a message before anything is computed.
 */
package testEjb;

import at.letto.math.calculate.CalcError;
import at.letto.tools.LettoConfigDto;

import daten.database.Question;
import daten.database.SubQuestion;
import daten.database.Test;
import daten.database.TestFrage;
import daten.database.TestGruppe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Asynchronous;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import letto.config.application.ConfigApplication;

/** Background jobs of the test tree. */
@Stateless
public class EjbService {

    @PersistenceContext
    private EntityManager em;

    /** Loads and computes each question of a test through cfg and writes its results or error messages as the protocol to the prepare file of its activity, reporting progress through info. */
    @Asynchronous
    public void prepareTestQuestions(int idTest, InfoObject info, LettoConfigDto cfg) {
        Test t = Test.find(idTest, em);
        if (t == null || t.getActivity() == null) { info.send("Test " + idTest + " wurde nicht gefunden!"); return; }
        String file = ConfigApplication.services.testsServiceDatabase.getTestPrepareFile(t.getActivity().getId());
        if (file == null || file.isEmpty()) { info.send("Keine Protokolldatei für den Test " + idTest); return; }
        List<String> lines = new ArrayList<>();
        List<TestGruppe> gruppen = new ArrayList<>(t.getTestGruppe());
        // gruppen grows while the index loop runs, so areas of areas are visited too; a for-each
        // loop over the same list would throw ConcurrentModificationException.
        for (int i = 0; i < gruppen.size(); i++) gruppen.addAll(gruppen.get(i).getBereiche()); // the areas hold questions too
        for (TestGruppe g : gruppen) {
            for (TestFrage tf : g.getTestFragen()) {
                Question q = tf.getQuestion();
                q.loadQuestion(0, "", false, cfg, null);
                String line = q.getName();
                for (SubQuestion sq : q.getSubQuestions())
                    if (sq.getErg() != null) line += (sq.getErg() instanceof CalcError ? " Fehler in " : " ") + sq.getName() + ": " + sq.getErg();
                lines.add(line);
                // The running number is the count of lines so far, so it numbers questions across
                // all groups.
                info.send("Frage " + lines.size() + ": " + line);
            }
        }
        try {
            Path p = Paths.get(file);
            // getParent is null for a bare file name; otherwise any missing folders are created
            // before writing.
            if (p.getParent() != null) Files.createDirectories(p.getParent());
            // Files.write with default options creates the file or replaces an earlier protocol.
            Files.write(p, lines, StandardCharsets.UTF_8);
            info.send("Test vorbereitet: " + lines.size() + " Fragen");
        } catch (IOException e) {
            info.send("Fehler beim Schreiben von " + file + ": " + e.getMessage());
        }
    }
}
