package daten.database;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintable;

import daten.moodle.ScoreInfo;
import daten.plugins.PluginAngabe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.*;

import letto.xml.XMLconfig;
import letto.xml.XMLfile;
import letto.xml.XMLnode;

import lombok.Getter;
import lombok.Setter;

import org.eclipse.persistence.annotations.Convert;
import org.eclipse.persistence.annotations.Converter;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.foundation.AbstractDirectMapping;
import org.eclipse.persistence.sessions.Session;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// Question of the question library: text, calculation (maxima), datasets and subquestions.
@Entity
@Table(name="question")
@NamedQuery(name="Question.findAll", query="SELECT q FROM Question q")
@Getter @Setter
public class Question implements LettoQuestion, TexPrintable {


	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private long id;

	private String name;

	@Converter(name="questionType", converterClass=TypeConverter.class)
	@Convert("questionType")
	private QuestionType questionType;

	@ManyToOne
	@JoinColumn(name="idCategory")
	private Category category;

	@Lob
	private String maxima = "";

	@Embedded
	private QuestionText questionText = new QuestionText();

	@OneToMany(mappedBy="parent", cascade=CascadeType.ALL, orphanRemoval=true)
	@OrderColumn
	private List<SubQuestion> subQuestions = new ArrayList<>();

	@OneToMany(mappedBy="question", cascade=CascadeType.ALL, orphanRemoval=true)
	@OrderColumn
	private List<MoodleDatasetDefinition> datasetDefinitions = new ArrayList<>();

	// editor state: unsaved changes, loaded dataset row (-1 = none), configuration of the last load
	@Transient
	private boolean changed;
	@Transient
	private int dsNr = -1;
	@Transient
	private LettoConfigDto lettoConfigDto;
	// values of the loaded dataset row
	@Transient
	private CalcParams werte;

	public Question() {
	}

	// Stores questionType as its ordinal like @Enumerated, but also lets JPQL compare it with numbers (q.questionType in (11,12)).
	public static class TypeConverter implements org.eclipse.persistence.mappings.converters.Converter {
		@Override
		public Object convertObjectValueToDataValue(Object v, Session s) {
			// Anything that is not a QuestionType, such as a number in a JPQL comparison, passes
			// through unchanged.
			return v instanceof QuestionType ? ((QuestionType) v).ordinal() : v;
		}

		@Override
		public Object convertDataValueToObjectValue(Object d, Session s) {
			// A stored number outside the range of QuestionType.values() throws
			// ArrayIndexOutOfBoundsException.
			return d == null ? null : QuestionType.values()[((Number) d).intValue()];
		}

		@Override
		public boolean isMutable() {
			return false;
		}

		/**
		 * Declares the column as Integer, which matches the ordinals written above.
		 */
		@Override
		public void initialize(DatabaseMapping m, Session s) {
			((AbstractDirectMapping) m).setFieldClassification(Integer.class);
		}
	}

	// <question type=".."> of an .lto file (the type attribute gives the type)
	public Question(Category parent, Node n, LettoConfigDto cfg) {
		this(QuestionType.getType(((Element) n).getAttribute("type")), n, XMLnode.XMLMODE.letto, XMLfile.FILEVERSION.LETTO_XML_V1, cfg);
		// The category is set only after this(...), because the delegating call has to come first.
		category = parent;
	}

	// Reads what toXML writes; a Moodle question gives at least type, name and text.
	public Question(QuestionType type, Node n, XMLnode.XMLMODE mode, XMLfile.FILEVERSION version, LettoConfigDto cfg) {
		questionType = type;
		lettoConfigDto = cfg;
		// Unknown elements are skipped. SubQuestion elements keep their file order, which becomes
		// the list order.
		for (Node c : XMLnode.getChildElements(n)) switch (c.getNodeName()) {
			case "id": id = XMLnode.getLongNode(c); break;
			case "name": name = XMLnode.getTextNode(c); break;
			case "questiontext": questionText.setText(XMLnode.getTextNode(c)); break;
			case "maxima": maxima = XMLnode.getCDataNode(c); break;
			case "SubQuestion": subQuestions.add(SubQuestion.fromXML(this, c)); break;
			case "dataset_definitions":
				for (Node d : XMLnode.getChildElements(c)) datasetDefinitions.add(MoodleDatasetDefinition.fromXML(this, d));
		}
	}

	// Element <question type="..">; conf null: question of a Moodle quiz (without id),
	// NoQuestions=1: only type, id and name (the reference Question.find resolves on import).
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		// A null type gives "". Otherwise a leading "Moodle" is dropped and the rest lowercased,
		// so MoodleCalculated becomes "calculated".
		String type = questionType == null ? "" : questionType.name().replaceFirst("^Moodle", "").toLowerCase();
		xml.add(XMLnode.tab(tabs) + "<question type=\"" + type + "\">\n");
		// Only written with a config, so a Moodle quiz question has no id.
		if (conf != null) xml.add(XMLnode.XMLInt(tabs + 1, "id", id));
		xml.add(XMLnode.XMLText(tabs + 1, "name", name));
		if (conf == null || conf.getInt("NoQuestions") != 1) {
			xml.add(XMLnode.XMLText(tabs + 1, "questiontext", questionText.getText()));
			xml.add(XMLnode.XMLCData(tabs + 1, "maxima", maxima));
			for (SubQuestion sq : subQuestions) sq.toXML(xml, tabs + 1);
			// The wrapper is left out when there are no definitions; the reading constructor then
			// adds none.
			if (!datasetDefinitions.isEmpty()) {
				xml.add(XMLnode.tab(tabs + 1) + "<dataset_definitions>\n");
				for (MoodleDatasetDefinition d : datasetDefinitions) d.toXML(xml, tabs + 2);
				xml.add(XMLnode.tab(tabs + 1) + "</dataset_definitions>\n");
			}
		}
		xml.add(XMLnode.tab(tabs) + "</question>\n");
	}

	// The loaded dataset row as LaTeX: the info (PRINTINFO), else the text with the values of {name},
	// then the calculation lines (PRINTFORMEL) and the subquestions' results (PRINTFORMEL, PRINTERGEBNIS).
	public String toTEX(TexPrintContext context) {
		Tex.PRINTMODE m = context.getMode().getPrintmode();
		// With no row loaded the map is empty, so placeholders stay as written and values print as
		// "--".
		Map<String, CalcErgebnis> v = werte == null ? Map.of() : werte.getVars();
		StringBuilder t = new StringBuilder();
		if (m == Tex.PRINTMODE.PRINTINFO) {
			t.append(Tex.stringToTex(name + " (" + questionType + ", ID " + id + ", " + getPunkte() + " Punkte)")).append("\n\n");
			for (MoodleDatasetDefinition d : datasetDefinitions) t.append(Tex.stringToTex(d.getName())).append(" = ").append(wertTex(v.get(d.getName()))).append("\n\n");
			return t.toString();
		}
		// Line breaks and paragraph or div ends become blank lines and all other tags are dropped.
		// &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
		String text = questionText.getText() == null ? "" : questionText.getText().replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n\n")
				.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
		// A placeholder is {word}. Names not among the values are kept literally, braces included.
		Matcher p = Pattern.compile("\\{(\\w+)\\}").matcher(text);
		int i = 0;
		// i is the end of the previous match, so only the text between placeholders is escaped.
		for (; p.find(); i = p.end())
			t.append(Tex.stringToTex(text.substring(i, p.start()))).append(v.containsKey(p.group(1)) ? wertTex(v.get(p.group(1))) : Tex.stringToTex(p.group()));
		// Text after the last placeholder, or the whole text if there is none.
		t.append(Tex.stringToTex(text.substring(i))).append("\n\n");
		if (m == Tex.PRINTMODE.PRINTFORMEL)
			for (String l : maxima.split("\\R")) if (!l.isBlank()) t.append("\\texttt{").append(Tex.stringToTex(l.trim())).append("}\n\n");
		// PRINTFRAGE prints only the text. Subquestions without a result are left out.
		if (m != Tex.PRINTMODE.PRINTFRAGE)
			for (SubQuestion sq : subQuestions) if (sq.getErg() != null) t.append(Tex.stringToTex(sq.getName())).append(": ").append(wertTex(sq.getErg())).append("\n\n");
		return t.toString();
	}

	private static String wertTex(CalcErgebnis w) {
		return w == null ? "--" : "$" + w.toTex() + "$";
	}

	// This question for each dataset of the print.
	@Override
	public void generateTEX(TexPrintContext context) {
		Tex.writeTex(context, context.getPp().DocInitQuestion, context.getPp().DocStartQuestion, () -> {
			// force is false, so a row that is already loaded is not computed again.
			loadQuestion(context.getDatasetNr(), context.getTestDataset(), false, context.getLettoConfigDto(), context.getUser());
			context.getTexCode().add(toTEX(context));
		});
	}

	@Override
	public File generateFile(TexPrintContext context) {
		// A question without a name gets the file name "Frage".
		context.setZielDateiname(Objects.toString(name, "Frage"));
		generateTEX(context);
		return context.compileTex();
	}

	// Loads dataset row dsNr and computes the results, unless that row is loaded already and force is false.
	public void loadQuestion(int dsNr, String dataset, boolean force, LettoConfigDto cfg, User u) {
		// The config is stored even when the row is already loaded and nothing is recomputed.
		lettoConfigDto = cfg;
		if (dsNr == this.dsNr && !force) return;
		loadDataset(dsNr, dataset);
		calcResults(false, false);
	}

	// The values of row dsNr of the datasets (none for dsNr < 0), then the lines "name: value" of dataset.
	public void loadDataset(int dsNr, String dataset) {
		this.dsNr = dsNr;
		// Replaced on every call, so values of a previous row never carry over.
		werte = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.LOESUNG);
		for (MoodleDatasetDefinition d : datasetDefinitions) {
			CalcErgebnis w = d.getWert(dsNr);
			// Definitions without a value for this row are left out, so their placeholders stay
			// literal.
			if (w != null) werte.getVars().put(d.getName(), w);
		}
		werte.define(dataset);
	}

	// Evaluates the calculation text over the loaded values, then each subquestion's result (the flags change nothing here).
	public void calcResults(boolean a, boolean b) {
		// A fresh set, so definitions from maxima never end up in werte.
		CalcParams p = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.LOESUNG);
		// Without a loaded row, maxima is evaluated on its own.
		if (werte != null) p.getVars().putAll(werte.getVars());
		p.define(maxima);
		for (SubQuestion sq : subQuestions) sq.calc(p);
	}

	// Entry i of the answer goes to subquestion i.
	public void setAnswers(TestAntwort a) {
		// Missing entries give null, so that subquestion cannot be right. Entries beyond the last
		// subquestion are ignored.
		for (int i = 0; i < subQuestions.size(); i++)
			subQuestions.get(i).setAntwort(i < a.getAntworten().size() ? a.getAntworten().get(i) : null);
	}

	// Grades the answer on the loaded dataset row: a subquestion answered right gets its grade, else 0.
	public ScoreInfo score(TestAntwort a) {
		setAnswers(a);
		// Results are recomputed on the row already loaded; score does not load a row itself.
		calcResults(false, false);
		ScoreInfo s = new ScoreInfo();
		for (SubQuestion sq : subQuestions) {
			ScoreInfo sub = new ScoreInfo();
			sub.sq = sq;
			// All or nothing per subquestion: there are no partial points.
			sub.punkte = sq.richtig() ? sq.getGrade() : 0;
			s.subInfo.put(sq, sub);
			s.punkte += sub.punkte;
		}
		return s;
	}

	// One plugin per subquestion of mode PLUGIN, named like it and configured by the text of its first answer.
	public List<PluginAngabe> getPluginList() {
		List<PluginAngabe> l = new ArrayList<>();
		for (SubQuestion sq : subQuestions)
			if (sq.getMode() == SQMODE.PLUGIN)
				l.add(new PluginAngabe(sq.getName(), sq.getAnswers().isEmpty() ? "" : sq.getAnswers().get(0).getText()));
		return l;
	}

	// Dataset values with a unit become their SI number, as DatasetBean stores them.
	public void removeEinheitFromDatasets() {
		for (MoodleDatasetDefinition d : datasetDefinitions)
			for (int i = 0; i < d.getDatasetItems().size(); i++)
				if (d.getWert(i) instanceof CalcDoubleEinheit w) d.setDatasetItem(i, "" + w.getSIWertD());
	}

	public boolean checkType(QuestionType... types) {
		return Arrays.asList(types).contains(questionType);
	}

	// maximum points of the question
	public double getPunkte() {
		double p = 0;
		for (SubQuestion sq : subQuestions) p += sq.getGrade();
		return p;
	}

	// Copy with subquestions, answers and datasets; id 0, same category.
	public Question cloneComplete() {
		// The id stays 0 and the editor state starts fresh (dsNr -1, no values).
		Question q = new Question();
		q.name = name;
		q.questionType = questionType;
		// The category is shared, not copied.
		q.category = category;
		q.maxima = maxima;
		q.questionText.setText(questionText.getText());
		// The copied children point to the copy, so the cascade persists them with it.
		for (SubQuestion sq : subQuestions) q.subQuestions.add(sq.copy(q));
		for (MoodleDatasetDefinition d : datasetDefinitions) q.datasetDefinitions.add(d.copy(q));
		return q;
	}

	// The stored question: by id when sameDB, else (or if the id is unknown) the only one with this name; null otherwise.
	public static Question find(Question q, boolean sameDB, EntityManager em) {
		if (sameDB) {
			// Only an id from the same database can mean the same question.
			Question f = em.find(Question.class, q.id);
			if (f != null) return f;
		}
		List<Question> l = em.createQuery("SELECT q FROM Question q WHERE q.name = :name", Question.class)
				.setParameter("name", q.name).getResultList();
		// No match or several matches with the same name both give null.
		return l.size() == 1 ? l.get(0) : null;
	}
}
