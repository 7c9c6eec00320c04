package at.letto.tools.tex;

import java.io.File;

/** Something that can be printed through LaTeX. */
public interface TexPrintable {
	/** Writes the .tex file and compiles it; the PDF, or null if there is nothing to print. */
	File generateFile(TexPrintContext context);

	/** Writes the whole .tex document to context.getFilename()+".tex". */
	void generateTEX(TexPrintContext context);
}
