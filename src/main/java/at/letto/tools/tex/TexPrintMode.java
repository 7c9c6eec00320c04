package at.letto.tools.tex;

import java.util.Vector;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** What to print: mode, 0-based dataset numbers, with sub-categories, page break per item, ruled headings. */
@Getter
@AllArgsConstructor
public class TexPrintMode {
	private final Tex.PRINTMODE printmode;
	/**
	 * 0-based; Tex.writeTex prints one section per entry, and an empty list prints no body.
	 */
	private final Vector<Integer> datasets;
	private final boolean recurse;
	private final boolean newPage;
	private final boolean line;
}
