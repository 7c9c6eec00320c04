package at.letto.tools.tex;

import at.letto.tools.LettoConfigDto;

import daten.database.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** LaTeX helpers and printing to .tex / PDF. */
public class Tex {
	public enum PRINTMODE { PRINTFRAGE, PRINTERGEBNIS, PRINTFORMEL, PRINTINFO }

	/** Escapes text for LaTeX. */
	public static String stringToTex(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder();
		// One pass per character, so backslashes inserted here are never escaped again, as chained
		// replace calls would do. Example: "a_b%" gives "a\_b\%".
		for (char c : s.toCharArray()) {
			switch (c) {
				// The trailing {} keeps following letters from joining the command name, as in
				// "\textbackslashn".
				case '\\': sb.append("\\textbackslash{}"); break;
				case '~': sb.append("\\textasciitilde{}"); break;
				case '^': sb.append("\\textasciicircum{}"); break;
				case '{': case '}': case '$': case '&': case '#': case '_': case '%': sb.append('\\').append(c); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Header table of a test sheet; the arguments are TeX already. */
	public static String generateTestKopf(String geg, String klasse, String gruppe, String testNr, String name,
			String datum, String punkte, String prozent, String note) {
		return "\\noindent\\begin{tabular}{|p{3.7cm}|p{3.7cm}|p{3.7cm}|p{3.7cm}|}\\hline\n"
				+ "Gegenstand: " + geg + " & Klasse: " + klasse + " & Test: " + testNr + " & Gruppe: " + gruppe + "\\\\ \\hline\n"
				+ "\\multicolumn{2}{|l|}{Name: " + name + "} & \\multicolumn{2}{l|}{Datum: " + datum + "}\\\\ \\hline\n"
				+ "Punkte: " + punkte + " & Prozent: " + prozent + " & \\multicolumn{2}{l|}{Note: " + note + "}\\\\ \\hline\n"
				+ "\\end{tabular}\n\n\\vspace{0.5cm}\n";
	}

	/** Heading of question nr: name and points (pointsColor opens a group, e.g. "{\\color{blue}"); line adds a rule below. */
	public static String generateBspKopf(int nr, String name, String pointsColor, String pointsSoll, String pointsIst, boolean line) {
		// pointsColor must open a group with '{' (just "{" when uncolored); the '}' after "Punkte"
		// closes it, and without it the braces are unbalanced.
		return "\\noindent\\textbf{" + name + " " + nr + "}\\hfill " + pointsColor + pointsIst + " / " + pointsSoll + " Punkte}\n"
				+ (line ? "\\\\\\rule{\\linewidth}{0.4pt}\n" : "") + "\n";
	}

	/** Writes the .tex file of doc; returns its path, or a zip of the work directory if doc wrote more files (images). */
	public static String generateTex(TexPrintable doc, String name, TexPrintMode mode, LettoConfigDto cfg, User user) throws IOException {
		// The context creates a new temporary directory, so the directory holds only this print's
		// files.
		TexPrintContext ctx = new TexPrintContext(doc, name, mode, cfg, user);
		doc.generateTEX(ctx);
		File tex = new File(ctx.getFilename() + ".tex");
		if (!tex.exists()) throw new IOException("Keine TeX-Datei erzeugt");
		// The listing is taken before the zip is created, so the zip never contains itself.
		File[] files = tex.getParentFile().listFiles();
		// Only the .tex file was written, so it is returned directly.
		if (files.length == 1) return tex.getAbsolutePath();
		File zip = new File(tex.getParentFile(), ctx.getZielDateiname() + ".zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File f : files) {
				z.putNextEntry(new ZipEntry(f.getName()));
				Files.copy(f.toPath(), z);
			}
		}
		return zip.getAbsolutePath();
	}

	/** Prints the context's document to PDF and returns the PDF's path. */
	public static String generatePDF(TexPrintContext ctx) throws IOException {
		// Restores blank preamble and start values to their defaults before the document uses
		// them.
		ctx.getPp().leerAufStandard();
		File pdf = ctx.getDoc().generateFile(ctx);
		if (pdf == null) throw new IOException("Nichts zu drucken");
		return pdf.getAbsolutePath();
	}

	/** Writes the .tex file of ctx: init, the style lines, start, then per dataset of the print (headed and on its own page when several) what body appends to the TeX buffer. */
	public static void writeTex(TexPrintContext ctx, String init, String start, Runnable body) {
		Vector<Integer> ds = ctx.getMode().getDatasets();
		// Order in the file: preamble, style lines, document start, dataset bodies,
		// \end{document}.
		StringBuilder s = new StringBuilder(init);
		for (String sy : ctx.getPp().moodle_sty) s.append(sy).append('\n');
		s.append(start);
		for (int d : ds) {
			// Dataset numbers are 0-based, the heading is 1-based: dataset 0 prints "Angabe Nr.
			// 1".
			if (ds.size() > 1) s.append("\\textbf{Angabe Nr. ").append(d + 1).append("}\n\n");
			// The buffer is cleared and the dataset set before body runs, so body only appends the
			// current dataset.
			ctx.clearTexCode();
			ctx.setDatasetNr(d);
			body.run();
			ctx.getTexCode().forEach(s::append);
			if (ds.size() > 1) s.append("\\newpage\n");
		}
		try {
			// With no datasets, the file still forms a complete document, with an empty body.
			Files.writeString(Path.of(ctx.getFilename() + ".tex"), s.append("\\end{document}\n"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
