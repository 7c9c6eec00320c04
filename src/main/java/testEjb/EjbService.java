package testEjb;

import at.letto.tools.LettoConfigDto;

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

    /** Writes the protocol of a test's questions to the prepare file of its activity, reporting progress through info. */
    @Asynchronous
    public void prepareTestQuestions(int idTest, InfoObject info, LettoConfigDto cfg) {
        Test t = Test.find(idTest, em);
        if (t == null || t.getActivity() == null) { info.send("Test " + idTest + " wurde nicht gefunden!"); return; }
        String file = ConfigApplication.services.testsServiceDatabase.getTestPrepareFile(t.getActivity().getId());
        if (file == null || file.isEmpty()) { info.send("Keine Protokolldatei für den Test " + idTest); return; }
        List<String> lines = new ArrayList<>();
        for (TestGruppe g : t.getTestGruppe()) {
            for (TestFrage tf : g.getTestFragen()) {
                lines.add(tf.getQuestion().getName());
                info.send("Frage " + lines.size() + ": " + tf.getQuestion().getName());
            }
        }
        try {
            Path p = Paths.get(file);
            if (p.getParent() != null) Files.createDirectories(p.getParent());
            Files.write(p, lines, StandardCharsets.UTF_8);
            info.send("Test vorbereitet: " + lines.size() + " Fragen");
        } catch (IOException e) {
            info.send("Fehler beim Schreiben von " + file + ": " + e.getMessage());
        }
    }
}
