/*
 * Drives HelpBean through a faked faces request and checks the help text it loads for a key, with
 * the revision info, and the wiki links it builds from a key.
 */
package melnoRa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import testsupport.Faces;

class HelpBeanTest {

	@AfterEach
	void noRequest() {
		// Starts an empty request and releases it, so no request context is left for the next
		// test.
		Faces.start("").release();
	}

	@Test
	void helpTextsOfTheKeysTheCodeNamesRevisionAndWikiLinks() {
		HelpBean h = new HelpBean();
		// reload takes the key from the request parameter "key".
		Faces.start("s").params.put("key", "treeForm:Kategorie");
		h.reload();
		assertTrue(h.getHelp().startsWith("Kategorie<br/><p>Eine Kategorie"), h.getHelp());
		h.loadHelp("form:tree/kategorie");
		assertEquals("treeKategorie", h.getHelp());
		h.loadHelpInfo();
		assertTrue(h.getHelp().startsWith("<h3>Revision: 1</h3>info<br/><p>"), h.getHelp());
		h.loadHelp("globalhelp");
		assertTrue(h.getHelp().contains("<br/><p>"));
		h.loadHelpInIFrame("q:question/calc/x");
		// The part before the colon is dropped and each path segment is capitalized and joined by
		// "_": "q:question/calc/x" gives Question_Calc_X.
		assertEquals("https://wiki.example/wiki/index.php?title=Question_Calc_X", h.getHelpLink());
		h.loadHelpInIFrame("inp12");
		// "inp12" leads to a fixed page instead of a built title.
		assertEquals("https://wiki.example/wiki/index.php/Eingabe_von_Resultaten_in_LeTTo", h.getHelpLink());
	}
}
