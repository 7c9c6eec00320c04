/*
 * Reads and writes a quiz XML document as a tree of Category objects that hangs from an unnamed
 * root category. On read, parseXMLnode copies the quiz element's mode and databaseinfo attributes
 * into the XMLconfig. It then walks the question children in document order. A category or test
 * entry moves the current category through addCategoryPath, and any other type attribute turns the
 * node into a Question added to whatever category is current at that moment. Because the current
 * category is shared state, each question lands in the category of the nearest preceding category
 * entry, or in the root if none precedes it. toXML and save write the tree back under a quiz
 * element.
 */
package letto.xml;

import at.letto.tools.Cmd;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.enums.QuestionType;

import daten.database.Category;
import daten.database.Question;
import daten.moodle.MoodleCategoryException;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLfileMoodle extends XMLfile {
    /**
     * Version codes kept in the config under "version"; the reader falls back to MOODLE_V2, and
     * toXML only tests for MOODLE_V2_SQL.
     */
    public final static String MOODLE_V1 = "10"; // Moodleversion v1
    public final static String MOODLE_V2 = "20"; // xml Moodleversion v2.x
    public final static String MOODLE_V2_SQL = "21"; // sql dump
    public final static String MOODLE_V2_SQL_Online = "22"; // online sql dump


    /**
     * Start of every category path: addCategoryPath restarts here for each path, so paths are
     * always resolved from the root.
     */
    private Category rootCategory; // Rootkategorie
    // aktuelle Kategorie
    private Category actualCategory;

    public XMLfileMoodle() {
        super();
        rootCategory = new Category();
        // The root starts as the current category, so questions that come before any category
        // entry go straight into it.
        rootCategory.setName("");
        actualCategory = rootCategory;
    }

    // prüft den Namen des Rootelements
    @Override
    public boolean checkRootElementName(String element) {
        // Accepts the document only when getElementName yields exactly "quiz"; the comparison is
        // case-sensitive.
        String name = getElementName(element);
        if (name.equals("quiz")) return true;
        else return false;
    }

    @Override
    public void readContentPrepare(Vector<String> inhalt) {
        // '$course$/' entfernen und '$system$/' entfernen
        for (int i = 0; i < inhalt.size(); i++) {
            // replaceAll takes a regex, so the dollar signs and the slash are escaped; e.g.
            // "$course$/Mathe/Algebra" becomes "Mathe/Algebra", which then resolves from the root.
            // Each line is replaced in place in the caller's vector.
            inhalt.set(i, inhalt.get(i).replaceAll("\\$course\\$\\/", "").replaceAll("\\$system\\$\\/", ""));
        }
    }


    @Override
    public XMLsaveable parseXMLnode(Element root, XMLconfig conf, LettoConfigDto lettoConfigDto) {
        // QUIZ-Element suchen
        if (root.getNodeName().equals("quiz") && root.getNodeType() == Node.ELEMENT_NODE) {
            // Standardversion festlegen
            conf.set("version", MOODLE_V2);
            // alle Attribute durchsuchen
            NamedNodeMap attr_quiz = root.getAttributes();
            for (int k = 0; k < attr_quiz.getLength(); k++) {
                if (attr_quiz.item(k).getNodeType() == Node.ATTRIBUTE_NODE &&
                        attr_quiz.item(k).getNodeName().equals("mode")) {
                    String mode = attr_quiz.item(k).getNodeValue();
                    // An empty mode keeps the MOODLE_V2 default; any non-empty value, such as
                    // "sql", is stored as the version string as it stands.
                    if (mode.length() > 0) conf.set("version", mode);
                }
                if (attr_quiz.item(k).getNodeType() == Node.ATTRIBUTE_NODE &&
                        attr_quiz.item(k).getNodeName().equals("databaseinfo")) {
                    // Kept unchanged in the config so toXML can write the same value back.
                    conf.set("databaseinfo",attr_quiz.item(k).getNodeValue());
                }
            }
            NodeList c = root.getChildNodes(); // alle Children bearbeiten
            for (int i = 0; i < c.getLength(); i++) {
                Node node = c.item(i);
                // Only element children named question are handled; whitespace text nodes between
                // them fail the name check and are skipped.
                if (node.getNodeName().equals("question") && node.getNodeType() == Node.ELEMENT_NODE) {
                    // alle Attribute durchsuchen
                    NamedNodeMap attr = node.getAttributes();
                    for (int j = 0; j < attr.getLength(); j++) {
                        // Every attribute is scanned, but only the type attribute counts; the
                        // brace-less if binds the whole if/else chain to that check.
                        if (attr.item(j).getNodeType() == Node.ATTRIBUTE_NODE &&
                                attr.item(j).getNodeName().equals("type"))
                            if (attr.item(j).getNodeValue().equals("category")) {
                                XMLgetCategory(node); // Kategorie gefunden
                            } else if (attr.item(j).getNodeValue().equals("test")) {
                                XMLgetCategory(node); // Testquestion -> eigentlich nur Kategorieinfo
                            } else {
                                // Unknown types are only reported on stdout, and parsing goes on
                                // with the next node.
                                if (!XMLgetQuestion(actualCategory, attr.item(j).getNodeValue(), node, conf.getString("version"), lettoConfigDto))
                                    System.out.println("Fragentyp " + attr.item(j).getNodeValue() + "unbekannt!\n");
                            }
                    }
                }
            }
        }
        // Returned even when the root is not a quiz element, in which case this call added nothing
        // to it.
        return rootCategory;
    }

    private boolean XMLgetQuestion(Category c, String typ, Node n, String version, LettoConfigDto lettoConfigDto) {
        // A null from QuestionType.getType yields false and adds nothing.
        QuestionType qt = QuestionType.getType(typ);
        if (qt != null) {
            // The version string, e.g. "20", is parsed into a FILEVERSION and passed to the
            // Question together with XMLMODE.letto.
            c.addQuestion(new Question(qt, n, XMLnode.XMLMODE.letto, FILEVERSION.parseVersionString("" + version),lettoConfigDto));
            return true;
        }
        return false;
    }

    private void XMLgetCategory(Node n) {
        // Descends question → category → text and passes every text or CDATA child to
        // addCategoryPath; each call restarts from the root, so when there are several text pieces
        // the last one decides.
        NodeList c = n.getChildNodes(); // alle Children bearbeiten
        // category -> text -> text
        for (int i = 0; i < c.getLength(); i++) {
            Node cat = c.item(i);
            if (cat.getNodeName().equals("category") && cat.getNodeType() == Node.ELEMENT_NODE) {
                NodeList c1 = cat.getChildNodes(); // alle Children bearbeiten
                for (int j = 0; j < c1.getLength(); j++) {
                    Node ctext = c1.item(j);
                    if (ctext.getNodeName().equals("text") && ctext.getNodeType() == Node.ELEMENT_NODE) {
                        NodeList c2 = ctext.getChildNodes(); // alle Children bearbeiten
                        for (int k = 0; k < c2.getLength(); k++) {
                            if (c2.item(k).getNodeType() == Node.TEXT_NODE) {
                                addCategoryPath(c2.item(k).getNodeValue());
                            } else if (c2.item(k).getNodeType() == Node.CDATA_SECTION_NODE) {
                                addCategoryPath(c2.item(k).getNodeValue());
                            }
                        }
                    }
                }
            }
        }
    }

    // Kategoriepfad hinzufügen
    public Category addCategoryPath(String categorypath) {
        // Delegates with add=false, so no segment of the path gets the add flag.
        return addCategoryPath(categorypath, false);
    }

    // Kategoriepfad hinzufügen
    // add wird nur beim Hinzufügen der letzten Kategorie des Pfades weitergegeben
    public Category addCategoryPath(String categorypath, boolean add) {
        // Example: "Mathe/Algebra" splits into ["Mathe","Algebra"]; the loop adds Mathe under the
        // root, then Algebra under Mathe, and Algebra becomes the current category. A leading
        // slash yields an empty first segment, and an empty path yields a single empty segment.
        String[] ac = categorypath.split("/");
        actualCategory = rootCategory;
        try {
            for (int i = 0; i < ac.length; i++) {
                // Only the last segment receives add; every intermediate segment gets false.
                boolean addLast = (ac.length - 1) == i ? add : false;
                actualCategory = actualCategory.addCategory(ac[i], actualCategory, addLast);
            }
        } catch (MoodleCategoryException e) {
            // The current category stays at the last segment that was reached before the failure,
            // and null is returned.
            System.out.println("Die Kategorie " + categorypath + " kann nicht hinzugefügt werden!");
            return null;
        }
        return actualCategory;
    }

    @Override
    public void toXML(XMLsaveable object, Vector<String> xml, int tabs, XMLconfig conf) {
        // Only MOODLE_V2_SQL writes mode="sql". Every other version writes an empty mode, which
        // the reader maps to MOODLE_V2. The database info is escaped for the attribute.
        String info = conf.getString("databaseinfo").replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        if (conf.getString("version").equals(MOODLE_V2_SQL))
            xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<quiz mode=\"sql\" databaseinfo=\""+info+"\">\n");
        else xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<quiz mode=\"\" databaseinfo=\""+info+"\">\n");
        // Any other object type produces an empty quiz element.
        if (object instanceof Category) {
            ((Category) object).toXML(xml, XMLnode.XMLMODE.moodle,0);
        }
        xml.add("</quiz>\n");
    }

    /**
     * Always writes MOODLE_V2, which produces mode="", and overwrites version and databaseinfo in
     * the caller's conf. Returns false if toXML throws; otherwise it returns the result of
     * Cmd.writefile.
     */
    static public boolean save(Category category, String filename, String databaseInfo, XMLconfig conf) {
        XMLfileMoodle f = new XMLfileMoodle();
        conf.set("version", MOODLE_V2);
        conf.set("databaseinfo", databaseInfo);
        Vector<String> xml = new Vector<>();
        try {
            // toXML schreibt die XML-Deklaration selbst
            f.toXML(category, xml, 0, conf);
        } catch (Exception e) {
            return false;
        }
        return Cmd.writefile(xml, filename);
    }

}
