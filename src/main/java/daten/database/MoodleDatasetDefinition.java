package daten.database;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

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

	@ElementCollection
	@OrderColumn
	private List<String> datasetItems = new ArrayList<>();

	// parsed value of row i, null if the row has no value
	public CalcErgebnis getWert(int i) {
		if (i < 0 || i >= datasetItems.size() || datasetItems.get(i) == null) return null;
		return CalcErgebnis.parse(datasetItems.get(i), new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.LOESUNG));
	}

	public void setDatasetItem(int i, String value) {
		while (datasetItems.size() <= i) datasetItems.add(null);
		datasetItems.set(i, value);
	}

	MoodleDatasetDefinition copy(Question q) {
		MoodleDatasetDefinition d = new MoodleDatasetDefinition();
		d.question = q;
		d.name = name;
		d.datasetItems.addAll(datasetItems);
		return d;
	}
}
