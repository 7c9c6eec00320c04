package daten.database;

import at.letto.math.Werte;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintable;

import daten.moodle.MoodleCategoryException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.persistence.*;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import lombok.Getter;
import lombok.Setter;

// Category of the question library; the categories form a tree below the root (no parent).
@Entity
@Table(name="category")
@NamedQuery(name="Category.findRoot", query="SELECT c FROM Category c WHERE c.parent IS NULL")
@Getter @Setter
public class Category implements XMLsaveable, TexPrintable {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	private String name;

	@ManyToOne
	private Category parent;

	/**
	 * Persisting or merging a category carries over new subcategories and questions added by
	 * addCategory and addQuestion. The order column keeps their list order.
	 */
	@OneToMany(mappedBy="parent", cascade={ CascadeType.PERSIST, CascadeType.MERGE })
	@OrderColumn
	private List<Category> categories = new ArrayList<>();

	@OneToMany(mappedBy="category", cascade={ CascadeType.PERSIST, CascadeType.MERGE })
	@OrderColumn
	private List<Question> questionList = new ArrayList<>();

	/**
	 * Owning side: Kompetenz.kompetenzCategories is mapped by this list, so links are stored only
	 * when changed here.
	 */
	@ManyToMany
	private List<Kompetenz> kompetenzen = new ArrayList<>();

	// unit-correction text of this category (serialised at.letto.math.Variable), empty = inherit
	@Lob
	private String einheitenKorrText;

	// own unit-correction text, else the nearest one of the parents, else ""
	public String findEinheitenKorrText() {
		// A blank text counts as unset, so the search goes on to the parent.
		for (Category c = this; c != null; c = c.parent)
			if (c.einheitenKorrText != null && !c.einheitenKorrText.isBlank()) return c.einheitenKorrText;
		return "";
	}

	public void addQuestion(Question q) {
		// Question.category is the owning side of questionList, so without this the link would not
		// be stored.
		q.setCategory(this);
		questionList.add(q);
	}

	// The child of parent with this name, created if missing; with add a second one of that name is refused.
	public Category addCategory(String name, Category parent, boolean add) throws MoodleCategoryException {
		// Searches the children of parent, not of this. A child without a name never matches, and
		// neither does a null name, so a null name always creates a new child.
		for (Category c : parent.categories)
			if (c.name != null && c.name.equals(name)) {
				if (add) throw new MoodleCategoryException("Die Kategorie " + name + " existiert bereits!");
				return c;
			}
		Category c = new Category();
		c.name = name;
		// The child's parent is the owning side of categories; the list alone would store no link.
		c.parent = parent;
		parent.categories.add(c);
		return c;
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		toXML(xml, XMLnode.XMLMODE.letto, tabs);
	}

	// Quiz entries: this category's path below the root ("$course$/" first for Moodle), its questions, then the subcategories.
	public void toXML(Vector<String> xml, XMLnode.XMLMODE mode, int tabs) {
		String path = "";
		// The root adds nothing. For root > A > B this gives "A/B", and the root itself gets an
		// empty path.
		for (Category c = this; c.parent != null; c = c.parent) path = c.name + (path.isEmpty() ? "" : "/" + path);
		xml.add(XMLnode.tab(tabs + 1) + "<question type=\"category\">\n"
				+ XMLnode.XMLText(tabs + 2, "category", (mode == XMLnode.XMLMODE.moodle ? "$course$/" : "") + path)
				+ XMLnode.tab(tabs + 1) + "</question>\n");
		// Questions come before the subcategories, and each subcategory writes its own category
		// entry with its full path.
		for (Question q : questionList) q.toXML(xml, tabs + 1, null);
		for (Category c : categories) c.toXML(xml, mode, tabs);
	}

	@Override
	public File generateFile(TexPrintContext context) {
		context.setZielDateiname(Objects.toString(name, "Kategorie"));
		generateTEX(context);
		return context.compileTex();
	}

	@Override
	public void generateTEX(TexPrintContext context) {
		Tex.writeTex(context, context.getPp().DocInit, context.getPp().DocStart, () -> toTEX(context));
	}

	// Its name and questions for the context's dataset (a page each with newPage), then with recurse the subcategories.
	public void toTEX(TexPrintContext context) {
		context.getTexCode().add("\\section*{" + Tex.stringToTex(name) + "}\n");
		// Numbering restarts at 1 in every category.
		int nr = 0;
		for (Question q : questionList) {
			q.loadQuestion(context.getDatasetNr(), context.getTestDataset(), false, context.getLettoConfigDto(), context.getUser());
			// Points are rounded to two decimals, read after loadQuestion has prepared the
			// question for the context's dataset.
			String punkte = Werte.doubleToString(q.getPunkte(), new PrintPrecision(PrintPrecision.PRECISIONMODE.ABS, 2), true);
			context.getTexCode().add(Tex.generateBspKopf(++nr, Tex.stringToTex(q.getName()), "{\\color{blue}", punkte, "", context.getMode().isLine()));
			context.getTexCode().add(q.toTEX(context) + (context.getMode().isNewPage() ? "\\newpage\n" : "\\vspace{0.5cm}\n"));
		}
		if (context.getMode().isRecurse()) for (Category c : categories) c.toTEX(context);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		// Unsaved categories (id 0) equal only themselves.
		return id != 0 && id == ((Category) obj).id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
