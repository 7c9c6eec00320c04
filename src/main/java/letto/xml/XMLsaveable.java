package letto.xml;

import java.util.Vector;

// An object that writes itself as XML lines (each ending in "\n").
public interface XMLsaveable {
    /**
     * Appends lines to xml; tabs is the indentation depth passed to XMLnode.tab.
     */
    void toXML(Vector<String> xml, int tabs, XMLconfig conf);
}
