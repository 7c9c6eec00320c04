/*
 * Holds the state of one LaTeX print: document, mode, configuration, user, print parameters, a
 * fresh temporary work directory and the buffer of TeX lines. Tex.writeTex clears texCode and sets
 * datasetNr before each dataset, then appends the buffer; compileTex runs pdflatex on the written
 * .tex file and renames the PDF to zielDateiname.
 */
package at.letto.tools.tex;

import at.letto.tools.LettoConfigDto;

import daten.database.User;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;

/** State of one print: its own work directory, the settings and the TeX buffer. */
@Getter
public class TexPrintContext {
	private static final int PDFLATEX_TIMEOUT_S = 120;

	private final TexPrintable doc;
	private final TexPrintMode mode;
	private final LettoConfigDto lettoConfigDto;
	private final User user;
	private final PrintParameter pp = new PrintParameter();
	/** Explicit dataset text for Question.loadQuestion; "" = none. */
	private final String testDataset = "";
	/** The .tex path without extension, inside the work directory. */
	private final String filename;
	@Setter
	private int datasetNr;
	private Vector<String> texCode = new Vector<>();
	private String zielDateiname;

	public TexPrintContext(TexPrintable doc, String filename, TexPrintMode mode, LettoConfigDto lettoConfigDto, User user) {
		this.doc = doc;
		this.mode = mode;
		this.lettoConfigDto = lettoConfigDto;
		this.user = user;
		try {
			// Each context gets its own directory, so prints with the same name do not overwrite
			// each other.
			this.filename = new File(Files.createTempDirectory("tex").toFile(), safe(filename)).getAbsolutePath();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		zielDateiname = new File(this.filename).getName();
	}

	private static String safe(String name) {
		// Every character other than ASCII letters, digits, '_', '.' or '-' becomes '_', e.g.
		// "Test 1/a" gives "Test_1_a".
		return name.replaceAll("[^\\w.-]", "_");
	}

	public void clearTexCode() {
		// Replaces rather than empties the vector, so a list taken earlier from getTexCode keeps
		// its lines.
		texCode = new Vector<>();
	}

	/** Name (without extension) of the PDF or zip handed out. */
	public void setZielDateiname(String name) {
		zielDateiname = safe(name);
	}

	/** Runs pdflatex on filename.tex and returns the PDF, named after setZielDateiname. */
	public File compileTex() {
		File tex = new File(filename + ".tex");
		try {
			// Runs in the work directory so aux, log and pdf land beside the .tex; nonstopmode and
			// halt-on-error stop pdflatex from waiting for input on a TeX error, and its output is
			// discarded, so diagnostics are only in the .log.
			Process p = new ProcessBuilder("pdflatex", "-interaction=nonstopmode", "-halt-on-error", tex.getName())
					.directory(tex.getParentFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (!p.waitFor(PDFLATEX_TIMEOUT_S, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				throw new IllegalStateException("pdflatex: Zeitlimit überschritten bei " + tex);
			}
			if (p.exitValue() != 0) throw new IllegalStateException("pdflatex: Fehler, siehe " + filename + ".log");
			File pdf = new File(tex.getParentFile(), zielDateiname + ".pdf");
			// pdflatex names the PDF after the .tex file; it is renamed to zielDateiname,
			// replacing an existing file.
			Files.move(new File(filename + ".pdf").toPath(), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return pdf;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("pdflatex unterbrochen", e);
		}
	}
}
