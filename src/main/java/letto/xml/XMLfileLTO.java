/*
 * Reads and writes the .lto format on top of XMLfile.load. The root check accepts only a start tag
 * named "letto". Parsing copies the root's mode and databaseinfo attributes into conf and returns
 * the first LehrerKlasse or Activity child element. Writing emits the XML declaration and the root
 * tag with the LETTO_XML_V1 mode, then the object's lines, then the closing tag.
 */
package letto.xml;

import at.letto.tools.LettoConfigDto;

import daten.database.Activity;
import daten.database.LehrerKlasse;

import java.io.BufferedReader;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// The .lto class export: <letto mode=".." databaseinfo=".."> holding one LehrerKlasse.
public class XMLfileLTO extends XMLfile {

    public static Object loadXML(BufferedReader in, XMLconfig conf, LettoConfigDto cfg) {
        return new XMLfileLTO().load(in, conf, cfg);
    }

    @Override
    public boolean checkRootElementName(String element) {
        return getElementName(element).equals("letto");
    }

    // Returns the LehrerKlasse (class export) or Activity of the file, null when it holds neither.
    @Override
    public XMLsaveable parseXMLnode(Element root, XMLconfig conf, LettoConfigDto cfg) {
        // DOM getAttribute returns "" for a missing attribute, so both options are always set.
        conf.set("version", root.getAttribute("mode"));
        conf.set("databaseinfo", root.getAttribute("databaseinfo"));
        NodeList c = root.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            Node node = c.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            // Only element children are examined; the first LehrerKlasse or Activity wins, and any
            // later siblings are ignored.
            if (node.getNodeName().equals("LehrerKlasse")) return new LehrerKlasse(node, conf, cfg);
            if (node.getNodeName().equals(Activity.XMLTAG)) return new Activity(null, node, conf, cfg);
        }
        return null;
    }

    @Override
    public void toXML(XMLsaveable object, Vector<String> xml, int tabs, XMLconfig conf) {
        xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<letto mode=\"" + FILEVERSION.LETTO_XML_V1
                + "\" databaseinfo=\"" + conf.getString("databaseinfo") + "\">\n");
        // The object's lines are indented one tab deeper than the root element.
        object.toXML(xml, tabs + 1, conf);
        xml.add("</letto>\n");
    }
}
