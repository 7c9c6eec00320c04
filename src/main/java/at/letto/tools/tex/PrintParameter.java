package at.letto.tools.tex;

import java.util.Vector;

/** Document preambles and starts of a print, and the style lines written after the preamble. */
public class PrintParameter {
	private static final String INIT = "\\documentclass[a4paper,11pt]{article}\n\\usepackage[utf8]{inputenc}\n\\usepackage[T1]{fontenc}\n"
			+ "\\usepackage{amsmath,amssymb,graphicx,xcolor}\n\\usepackage[margin=2cm]{geometry}\n\\setlength{\\parindent}{0pt}\n";
	private static final String START = "\\begin{document}\n";

	/**
	 * Public and mutable, so configuration can overwrite each value; blank values are restored by
	 * leerAufStandard.
	 */
	public String DocInit = INIT, DocInitTest = INIT, DocInitQuestion = INIT;
	public String DocStart = START, DocStartTest = START, DocStartQuestion = START;
	public Vector<String> moodle_sty = new Vector<>();

	/** Values left empty (configuration not set) get the defaults back. */
	void leerAufStandard() {
		// Tex.generatePDF calls this before printing, so null or blank entries never reach the
		// document.
		DocInit = std(DocInit, INIT);
		DocInitTest = std(DocInitTest, INIT);
		DocInitQuestion = std(DocInitQuestion, INIT);
		DocStart = std(DocStart, START);
		DocStartTest = std(DocStartTest, START);
		DocStartQuestion = std(DocStartQuestion, START);
	}

	private static String std(String s, String d) {
		// isBlank treats whitespace-only values as empty, too.
		return s == null || s.isBlank() ? d : s;
	}
}
