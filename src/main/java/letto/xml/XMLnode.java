/*
 * Static helpers that write one element per line, indented with tabs and ending in "\n", paired
 * with readers that parse a node's text content back. XMLText nests the value in a <text> child,
 * which getTextNode reads back.
 */
package letto.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

// Writers for one-line XML elements and the readers that parse them back.
public class XMLnode {

    public enum XMLMODE { letto, moodle }

    public static String tab(int n) {
        // String.repeat throws IllegalArgumentException for a negative n.
        return "\t".repeat(n);
    }

    private static String element(int tabs, String tag, String content) {
        return tab(tabs) + "<" + tag + ">" + content + "</" + tag + ">\n";
    }

    public static String XMLInt(int tabs, String tag, long value) {
        return element(tabs, tag, Long.toString(value));
    }

    public static String XMLString(int tabs, String tag, String value) {
        String s = value == null ? "" : value;
        // & is replaced first, otherwise the & of every new entity would be escaped again; for
        // example, "a<b" becomes "a&lt;b".
        s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
        return element(tabs, tag, s);
    }

    // "]]>" inside the text is split over two CDATA sections.
    public static String XMLCData(int tabs, String tag, String value) {
        String s = value == null ? "" : value;
        // For example, "x]]>y" becomes <![CDATA[x]]]]><![CDATA[>y]]>, and the text content of the
        // two sections joins back to "x]]>y".
        return element(tabs, tag, "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>");
    }

    // Moodle style <tag><text>value</text></tag>, read back by getTextNode
    public static String XMLText(int tabs, String tag, String value) {
        // XMLString is called with no indent, and trim drops its trailing newline, giving
        // <tag><text>v</text></tag> on one line.
        return tab(tabs) + "<" + tag + ">" + XMLString(0, "text", value).trim() + "</" + tag + ">\n";
    }

    public static String XMLDouble(int tabs, String tag, double value) {
        return element(tabs, tag, Double.toString(value));
    }

    public static String XMLBoolean(int tabs, String tag, boolean value) {
        return element(tabs, tag, Boolean.toString(value));
    }

    public static int getIntNode(Node n) {
        // The text is trimmed so the whitespace of indented files parses; non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(n.getTextContent().trim());
    }

    public static long getLongNode(Node n) {
        return Long.parseLong(n.getTextContent().trim());
    }

    public static String getStringNode(Node n) {
        // Unlike the numeric readers, this reader does not trim the text, so surrounding
        // whitespace is kept.
        return n.getTextContent();
    }

    public static String getCDataNode(Node n) {
        return n.getTextContent();
    }

    // the content of the child <text>, else of the node itself
    public static String getTextNode(Node n) {
        // Only direct child elements are searched, and the first <text> among them is used.
        for (Node c : getChildElements(n)) if (c.getNodeName().equals("text")) return c.getTextContent();
        return n.getTextContent();
    }

    public static List<Node> getChildElements(Node n) {
        List<Node> l = new ArrayList<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            if (c.getNodeType() == Node.ELEMENT_NODE) l.add(c);
        return l;
    }

    public static double getDoubleNode(Node n) {
        return Double.parseDouble(n.getTextContent().trim());
    }

    public static boolean getBooleanNode(Node n) {
        // parseBoolean gives true only for "true" in any case; every other text gives false
        // without throwing.
        return Boolean.parseBoolean(n.getTextContent().trim());
    }
}
