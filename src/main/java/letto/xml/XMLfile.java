package letto.xml;

import at.letto.tools.LettoConfigDto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

// Base of the XML file formats: loads a file into a DOM and hands the root element to the subclass.
public abstract class XMLfile {

    public enum FILEVERSION {
        /**
         * toString gives the mode text that is written to and parsed from files.
         */
        LETTO_XML_V1("lettoV1"), MOODLE_V1("10"), MOODLE_V2("20"), MOODLE_V2_SQL("21"), MOODLE_V2_SQL_ONLINE("22");

        private final String mode;

        FILEVERSION(String mode) {
            this.mode = mode;
        }

        @Override
        public String toString() {
            return mode;
        }

        // "" (and any unknown value) is Moodle v2, "sql" is the Moodle sql dump.
        public static FILEVERSION parseVersionString(String s) {
            // "sql" is the mode of no constant, so it is checked before the loop. s must not be
            // null.
            if (s.equals("sql")) return MOODLE_V2_SQL;
            for (FILEVERSION v : values()) if (v.mode.equals(s)) return v;
            return MOODLE_V2;
        }
    }

    public XMLfile() {
    }

    // Tag name of a start tag, e.g. "<quiz mode=\"\">" gives "quiz".
    public String getElementName(String element) {
        String s = element.trim();
        if (s.startsWith("<")) s = s.substring(1);
        // Example: "<letto/>" gives "letto".
        return s.split("[\\s/>]", 2)[0];
    }

    /**
     * The base class accepts any root element.
     */
    public boolean checkRootElementName(String element) {
        return true;
    }

    /**
     * Hook for subclasses to change the raw lines before they are joined and parsed.
     */
    public void readContentPrepare(Vector<String> lines) {
    }

    public abstract XMLsaveable parseXMLnode(Element root, XMLconfig conf, LettoConfigDto cfg);

    public abstract void toXML(XMLsaveable object, Vector<String> xml, int tabs, XMLconfig conf);

    // Returns null when the file is not well-formed XML or its root element is not accepted.
    public XMLsaveable load(BufferedReader in, XMLconfig conf, LettoConfigDto cfg) {
        try {
            Vector<String> lines = new Vector<>();
            for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            readContentPrepare(lines);
            String content = String.join("\n", lines);
            int start = content.indexOf('<');
            // Skips "<?...?>" and "<!...>" tags, so the root check sees the first real element.
            while (start >= 0 && start + 1 < content.length() && "?!".indexOf(content.charAt(start + 1)) >= 0)
                start = content.indexOf('<', start + 1);
            int end = start < 0 ? -1 : content.indexOf('>', start);
            // Returns null without parsing when no element tag is found or the root is rejected.
            if (end < 0 || !checkRootElementName(content.substring(start, end + 1))) return null;
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // A file with a DOCTYPE declaration throws a SAXException and so loads as null.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(content))).getDocumentElement();
            return parseXMLnode(root, conf, cfg);
        } catch (IOException | ParserConfigurationException | SAXException e) {
            return null;
        }
    }
}
