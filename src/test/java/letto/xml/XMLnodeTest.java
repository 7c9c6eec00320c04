/*
 * Checks that each XMLnode writer produces text that a standard DOM parser reads back, through the
 * matching getter, to the value written. It also checks how FILEVERSION maps version strings to
 * its constants. Every round trip goes writer string, then read(), then getter, so the writers'
 * escaping must suit a real XML parser.
 */
package letto.xml;

import static letto.xml.XMLnode.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import letto.xml.XMLfile.FILEVERSION;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class XMLnodeTest {

    /**
     * Parses the fragment as a whole XML document and returns its root element, which is the node
     * the getters take; a fragment with more than one top element fails to parse.
     */
    private static Node read(String line) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(line))).getDocumentElement();
    }

    @Test
    void writersRoundTrip() throws Exception {
        // Holds each character XML treats specially, the CDATA end marker and a non-ASCII letter,
        // so the string writer has to escape all of them.
        String s = "a&b <c> \"d\" 'e' ]]> ä";
        // Indent 2 gives two tabs before the element, and the line ends with a newline.
        assertEquals("\t\t<n>-7</n>\n", XMLInt(2, "n", -7));
        assertEquals(-7, getIntNode(read(XMLInt(2, "n", -7))));
        // The cast makes assertEquals compare two longs for a value written through the long
        // writer.
        assertEquals(12L, (long) getIntNode(read(XMLInt(0, "n", 12L))));
        assertEquals(s, getStringNode(read(XMLString(1, "s", s))));
        // A "]]>" inside the content would end a CDATA section early, so the writer must split
        // around it; the trailing "]]" checks a partial marker too.
        assertEquals(s + "]]>x]]", getCDataNode(read(XMLCData(1, "c", s + "]]>x]]"))));
        // null content reads back as the empty string, not null.
        assertEquals("", getCDataNode(read(XMLCData(1, "c", null))));
        assertEquals(0.1, getDoubleNode(read(XMLDouble(1, "d", 0.1))));
        // A tiny negative value must come back exactly, so the double writer keeps full precision.
        assertEquals(-1.5e-300, getDoubleNode(read(XMLDouble(1, "d", -1.5e-300))));
        assertTrue(getBooleanNode(read(XMLBoolean(1, "b", true))));
        assertFalse(getBooleanNode(read(XMLBoolean(1, "b", false))));
    }

    @Test
    void parseVersionString() {
        assertEquals(FILEVERSION.MOODLE_V1, FILEVERSION.parseVersionString("10"));
        assertEquals(FILEVERSION.MOODLE_V2, FILEVERSION.parseVersionString("20"));
        assertEquals(FILEVERSION.MOODLE_V2_SQL, FILEVERSION.parseVersionString("21"));
        assertEquals(FILEVERSION.MOODLE_V2_SQL_ONLINE, FILEVERSION.parseVersionString("22"));
        // Besides the numeric codes, an empty string gives MOODLE_V2 and "sql" gives
        // MOODLE_V2_SQL.
        assertEquals(FILEVERSION.MOODLE_V2, FILEVERSION.parseVersionString(""));
        assertEquals(FILEVERSION.MOODLE_V2_SQL, FILEVERSION.parseVersionString("sql"));
        // Each constant's toString has to parse back to the same constant.
        for (FILEVERSION v : FILEVERSION.values())
            assertEquals(v, FILEVERSION.parseVersionString(v.toString()));
    }
}
