/*
 * Stores one dataset variable of a question as a list of values indexed by dataset row, with gaps
 * held as null. fromXML fills it from a Moodle dataset_definition element whose items are numbered
 * from 1, and toXML writes the same shape back while skipping gaps; getWert parses one stored text
 * into a numeric result. copy gives a new unsaved definition for another question with the same
 * name and items.
 */
package daten.database;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.persistence.*;

import letto.xml.XMLnode;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Node;

// Dataset variable of a question: one value (SI number as text) per dataset row.
@Entity
@Table(name="moodleDatasetDefinition")
@Getter @Setter
public class MoodleDatasetDefinition {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@ManyToOne
	private Question question;

	private String name;

	/**
	 * OrderColumn stores each item's list index in the database, so rows load in the same order.
	 */
	@ElementCollection
	@OrderColumn
	private List<String> datasetItems = new ArrayList<>();

	// parsed value of row i, null if the row has no value
	public CalcErgebnis getWert(int i) {
		// Negative or out-of-range rows and gaps give null instead of throwing.
		if (i < 0 || i >= datasetItems.size() || datasetItems.get(i) == null) return null;
		// Parsed anew on every call, with numeric target-unit mode and LOESUNG calculation mode.
		return CalcErgebnis.parse(datasetItems.get(i), new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.LOESUNG));
	}

	public void setDatasetItem(int i, String value) {
		while (datasetItems.size() <= i) datasetItems.add(null);
		datasetItems.set(i, value);
	}

	// Moodle <dataset_definition> with its name and the numbered (from 1) items that have a value
	static MoodleDatasetDefinition fromXML(Question q, Node n) {
		MoodleDatasetDefinition d = new MoodleDatasetDefinition();
		d.question = q;
		for (Node c : XMLnode.getChildElements(n)) {
			if (c.getNodeName().equals("name")) d.name = XMLnode.getTextNode(c);
			if (c.getNodeName().equals("dataset_items")) for (Node item : XMLnode.getChildElements(c)) {
				// Reset for each item; an item without number keeps nr 0, which becomes index -1
				// below and throws.
				int nr = 0;
				String value = null;
				for (Node x : XMLnode.getChildElements(item)) {
					if (x.getNodeName().equals("number")) nr = XMLnode.getIntNode(x);
					if (x.getNodeName().equals("value")) value = XMLnode.getStringNode(x);
				}
				// Moodle numbers items from 1, the list from 0.
				d.setDatasetItem(nr - 1, value);
			}
		}
		return d;
	}

	void toXML(Vector<String> xml, int tabs) {
		xml.add(XMLnode.tab(tabs) + "<dataset_definition>\n");
		xml.add(XMLnode.XMLText(tabs + 1, "name", name));
		xml.add(XMLnode.tab(tabs + 1) + "<dataset_items>\n");
		// Index i is written as number i+1, so fromXML puts it back at the same position; null
		// gaps produce no item.
		for (int i = 0; i < datasetItems.size(); i++)
			if (datasetItems.get(i) != null) xml.add(XMLnode.tab(tabs + 2) + "<dataset_item>\n" + XMLnode.XMLInt(tabs + 3, "number", i + 1)
					+ XMLnode.XMLString(tabs + 3, "value", datasetItems.get(i)) + XMLnode.tab(tabs + 2) + "</dataset_item>\n");
		xml.add(XMLnode.tab(tabs + 1) + "</dataset_items>\n");
		xml.add(XMLnode.tab(tabs) + "</dataset_definition>\n");
	}

	MoodleDatasetDefinition copy(Question q) {
		MoodleDatasetDefinition d = new MoodleDatasetDefinition();
		d.question = q;
		d.name = name;
		// The item strings go into this new object's own list; the copy has id 0 until persisted.
		d.datasetItems.addAll(datasetItems);
		return d;
	}
}
