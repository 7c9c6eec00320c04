/*
 * Stores one node of a teacher's activity tree. Folders nest through parentFolder and activities,
 * and a node can carry a test, document, link, project or question. setParentFolder, setName and
 * setLehrerKlasse each call definePath, which refreshes the cached path and idLk of the node and
 * of every node below it. getLehrerKlasse resolves the class from an assessment first and
 * otherwise by walking up the parent folders. The XML constructor and toXML read and write a whole
 * subtree. For printing, generateFile calls generateTEX, which writes one .tex file and calls
 * toTEX once per dataset to fill the context's tex code.
 */
package daten.database;

import at.letto.math.Werte;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import letto.config.application.ConfigApplication;
import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.eclipse.persistence.annotations.CascadeOnDelete;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Table(name="activity")
@NamedQueries({
	@NamedQuery(name="Activity.findAll", query="SELECT a FROM Activity a"),
	@NamedQuery(name="Activity.find", query="SELECT a FROM Activity a where a.id = :id")
})
public class Activity implements Activities,ActivityMember,XMLsaveable,TestTreeObject,TexPrintable {

	public final static String XMLTAG = "Activity";
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;
		
	@ManyToOne(cascade={ CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name="idDokument")
	private Dokument dokument;
	
	// orphanRemoval = true -> Kaskadiere beim Delete
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name="idTest")
	private Test test;
	
	@ManyToOne
	@JoinColumn(name="idQuestion")
	private Question question; 
	
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name="idLink")
	private InetLink inetLink;
	
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name="idProject")
	private Project project;
		
	@ManyToOne
	@JoinColumn(name="idActivityType")
	private ActivityType activityType;
	
	@ManyToOne
	@JoinColumn(name="idLehrerKlasse")
	private LehrerKlasse lehrerKlasse;
	
	// The foreign key is declared with ON DELETE CASCADE, so deleting a folder row in the database
	// also deletes the rows of its children.
	@ManyToOne
	@JoinColumn(name="idParentActivity", foreignKey=@ForeignKey(name="FK_activity_idParentActivity", foreignKeyDefinition="FOREIGN KEY (idParentActivity) REFERENCES activity (ID) ON DELETE CASCADE"))
	private Activity parentFolder;
	
	// Child order is persisted in folder_ORDER, so a child's position in this list is kept across
	// loads. @CascadeOnDelete tells EclipseLink to leave the deletion of children to the database
	// cascade declared on parentFolder.
	@OneToMany(mappedBy="parentFolder", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn(name="folder_ORDER")
	@CascadeOnDelete
	private List<Activity> activities = new ArrayList<Activity>();
	
	@OneToOne(mappedBy="activity")
	private KlassenBeurteilung klassenBeurteilung;
	
	// Removing this activity also removes its Beurteilung. The KlassenBeurteilung relation above
	// has no cascade.
	@OneToOne(mappedBy="activity", cascade = CascadeType.REMOVE)
	private Beurteilung beurteilung;

	private User ersteller = null;
	
	@Column( length=100 )
	private String name;
	
	@Lob
	private String path = "";  //Pfad aus den Ordnernamen bis zum Ordner mit der LehrerKlasse, siehe definePath()
	private int idLk;		   //ID der LehrerKlasse, -1 wenn keine gefunden wurde
	
	private boolean visible;
	
	@Transient
	public static SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy"); 
	
	public Activity() {
	}
	
	public Activity(String name) {
		this.name = name;
	}
	
	@Override
	public String getPath(User u) {
		try {
			if (getParent() instanceof LehrerKlasse)
				return ((LehrerKlasse)getParent()).getPath(u)+"/"+name;
			if (getParent() instanceof Activity)
				return ((Activity)getParent()).getPath(u)+"/"+name;
			return "";
		} catch (Exception e) {
			return "";
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Activity a = (Activity)obj;
		// Unsaved entities (id 0) compare by identity. Saved ones compare by id alone. hashCode
		// follows both, so renaming an activity keeps its hash.
		if (a.id == 0)		
			return super.equals(obj);
		else
			return (a.getId() == this.id);
	}
	
	@Override
	public int hashCode() {
		return id == 0 ? super.hashCode() : Objects.hash(id);
	}
	
	public Activity getParentFolder() {
		return parentFolder;
	}
	// Only the back reference is set. This activity is not added to the parent's activities list
	// here, but path and idLk are recomputed against the new parent.
	public void setParentFolder(Activity parentFolder) {
		this.parentFolder = parentFolder;
		definePath();
	}
	
	public ActivityType getActivityType() {
		return activityType;
	}
	public void setActivityType(ActivityType activityType) {
		this.activityType = activityType;
	}
	
	public static Activity find(long id, EntityManager em) {
		// The factory's whole shared cache is evicted first, so the query reads current rows. Any
		// failure, including no matching row, returns null.
		em.getEntityManagerFactory().getCache().evictAll();
		try {
			return (Activity) em.createNamedQuery("Activity.find")
					.setParameter("id", id)
					.getSingleResult();
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public String toString() {
		return ""+id+"-"+name;
	}
	
	/**
	 * Zählt rekursiv alle Tests mit dem angegebenen Modus
	 * @param act Activities, deren Unterelemente durchsucht werden
	 * @param mode gesuchter Modus des Tests
	 * @return Anzahl der Tests, -1 wenn act null ist
	 */
	public static int getTestAnz( Activities act, BeurteilungsartGlobal mode) {
		int anz = 0; 
		if (act == null) return -1;
		for ( Activity a : act.getActivities() ) {			
			// A child counts when its test mode equals mode. Folders are searched recursively, so
			// tests at any depth count, and a folder that itself carries a matching test counts as
			// well.
			if (a.getTest() != null && a.getTest().getMode() != null && a.getTest().getMode().equals(mode)) anz++;
			if (a.isFolder()) {
				anz+=getTestAnz(a,mode);
			}
		}
		return anz;
	}

	//
	//   klont eine Activity

	public Activity clone() {
		// The clone has id 0, so it is unsaved and compares by identity. Children, parent folder,
		// lehrerKlasse and path are not copied: the clone starts detached with an empty child
		// list. Type and question are shared with the original.
		Activity dest = new Activity();
		
		// basisdaten übernehmen
		dest.id = 0;
		dest.activities = new ArrayList<Activity>();
		dest.activityType = this.activityType;
		dest.name = this.name;
		dest.visible= this.visible;
		dest.question = this.question;
		
		//dokument
		dest.dokument = null;
		if (this.dokument != null) {
			dest.dokument = this.dokument;
			// Because dest has id 0, contains compares by identity, so the fresh clone is appended
			// to the shared document's activity list.
			if (!dest.dokument.getActivities().contains(dest))
				dest.dokument.getActivities().add(dest);
		}
		// inetlink: the clone gets its own link with the same address, the original keeps its one
		dest.inetLink=null;
		if (this.inetLink != null) {
			dest.inetLink=new InetLink();
			dest.inetLink.setLink(this.inetLink.getLink());
			dest.inetLink.setActivity(dest);
		}
		// Project: likewise its own
		dest.project=null;
		if (this.project != null) {
			// The new Project is empty: apart from its link back to the clone, nothing of the
			// original project is carried over.
			dest.project=new Project();
			dest.project.setActivity(dest);
		}

		// Test
		if (this.test != null ) {
			// The test is copied through Test.clone and then pointed at the clone, so the two
			// activities do not share a test.
			dest.test = this.test.clone();
			dest.test.setActivity(dest);
		}
		return dest;
	}
	
	
	
	//-------------------
	// TEX-Funktionen
	public void toTEX(TexPrintContext context) {
		// Works per test group. In PRINTFRAGE mode it takes anz questions from each grouping,
		// chosen by dataset number; otherwise it takes all of the group's questions. It then
		// appends a header and every chosen question to the context's tex code.
		String t="";
		PrintPrecision pp = new PrintPrecision(PrintPrecision.PRECISIONMODE.ABS,2);
		if (getTest() == null) return;
		Test test = getTest();
		for (TestGruppe gr : test.getTestGruppe()) {
			Vector<TestFrage> fragen = new Vector<TestFrage>();
			if (context.getMode().getPrintmode() == Tex.PRINTMODE.PRINTFRAGE) {
				for (List<TestFrage> gruppierung: gr.getFragenGruppierungen()) {
					int anzGruppeGesamt = gruppierung.size();
					int anz = 1;
					if (gruppierung.get(0).getGruppeVonFragen() != null) {
						anz = gruppierung.get(0).getGruppeVonFragen().getAnzahl();
					}
					
					// Auswahl der Fragen je Datensatz, modulo Anzahl der Fragen in der Gruppierung
					for (int i=0;i<anz;i++) {
						// Rotates through the grouping by dataset. For example, with anz=2 and 5
						// questions, dataset 0 gets indices 0 and 1, and dataset 3 gets (6%5)=1
						// and (7%5)=2. If anz exceeds the grouping size, questions repeat.
						int nr = (context.getDatasetNr()*anz+i) % anzGruppeGesamt;
						TestFrage frage  = gruppierung.get(nr);
						fragen.add(frage);
					}
				}
			} else if (gr.getTestFragen().size() > 0) {
				for (TestFrage q: gr.getTestFragen()) {
					fragen.add(q);
				}
			}
			if (fragen.size()>0) {
				String klasse ="";
				String geg = "";
				String testNr = "";
				String gruppe = "";
				String datum = "";
				String name = "";
				String prozent = "";
				String note = "";
				String punkte = "";
	
				// Class name, subject short name, activity name, group letter and test date fill
				// the header. Name, points, percent and grade are passed empty, so those header
				// fields print blank.
				klasse = Tex.stringToTex(getActivity().getLehrerKlasse().getKlasse().getName());
				geg = Tex.stringToTex(getActivity().getLehrerKlasse().getGegenstand().getKuerzel());
				testNr = Tex.stringToTex(getActivity().getName());
				gruppe = Tex.stringToTex(gr.getGruppenBuchstabe());
				Date dat = test.getTestDatum();
				if (dat == null) datum ="";
				else datum = Tex.stringToTex(Datum.toString(dat));
	
	
				context.getTexCode().add(Tex.generateTestKopf(geg, klasse, gruppe, testNr, name, datum, punkte, prozent, note));
				context.getTexCode().add(t);
				boolean first = true;
				int bspnr=0;
				for (TestFrage tq : fragen) {
					bspnr++;
					if (!first) context.getTexCode().add("\\vspace{0.5cm}");
					first=false;
					Question q = tq.getQuestion();
					// The question is loaded for the current dataset before it is rendered, so its
					// TeX output uses that dataset's values.
					q.loadQuestion(context.getDatasetNr(),context.getTestDataset(),false,context.getLettoConfigDto(), context.getUser());
					String pointsSoll = Werte.doubleToString(tq.getPoints(), pp, true);
					
					// \filbreak lets LaTeX break the page before a question rather than inside it.
					context.getTexCode().add("\\filbreak\n");
					context.getTexCode().add(Tex.generateBspKopf(bspnr, "Bsp", "{\\color{blue}", pointsSoll, "", context.getMode().isLine()));
					context.getTexCode().add(q.toTEX(context)+"\n");
				}
				// Every printed group ends with \newpage, so each group starts on its own page.
				context.getTexCode().add("\n\\newpage");
			}
		}
	}
	
	/**
	 * Erstellt für diese Aufgabe eine Datei aus dem TEX-Code
	 * @param context Kontext für die TEX-Generierung
	 * @return die kompilierte Datei, null wenn kein Test vorhanden ist
	 */
	public File generateFile(TexPrintContext context) {
		if (getTest() == null) return null;
		Test test = getTest();
		// The target file name joins subject, school year, class, activity name, test number and
		// description with "-". getLehrerKlasse must resolve, because its subject and class are
		// read without a null check.
		String p = getLehrerKlasse().getGegenstand().getKuerzel()+"-"+
				getLehrerKlasse().getKlasse().getSchuljahr().getName()+"-"+
				getLehrerKlasse().getKlasse().getName()+"-"+
				getName()+"-"+
				test.getTestNr()+"-"+
				test.getBeschreibung();
		context.setZielDateiname(p);
		generateTEX(context);
		return context.compileTex();
	}
	
	/**
	 * Erstellt für diesen Test alle Angaben als TEX-Datei
	 * @param context Kontext für die TEX-Generierung
	 */
	public void generateTEX(TexPrintContext context) {
		// Writes the parts in a fixed order: preamble, Moodle style lines, colour definitions,
		// document start, one block per dataset, and finally \end{document}. The file is
		// overwritten, not appended to.
		FileWriter fw = null;
		try {
			if (getTest() == null) return;
			String texfile = context.getFilename() + ".tex"; 
			Cmd.GenerateFile(texfile);
			fw = new FileWriter(texfile,false);

			fw.write(context.getPp().DocInitTest);
			
	    	// moodle test style laden
	    	Vector<String> sty = context.getPp().moodle_sty;
	    	for (String sy: sty) {
	    		fw.write(sy+"\n");
	    	}
	    	fw.write("\\definecolor{colorangabefehler}{cmyk}{0.3,0.3,0.0,0}\n"+
	        		"\\definecolor{colorok}{cmyk}{0.3,0.0,0.3,0}\n"+
	        		"\\definecolor{coloroktext}{cmyk}{0.7,0,0.7,0.3}\n"+
	        		"\\definecolor{colorteilrichtig}{cmyk}{0.0,0.0,0.3,0}\n"+
	        		"\\definecolor{colortextteilrichtig}{cmyk}{0.0,0.12,1,0.5}\n"+
	        		"\\definecolor{colorinfo}{cmyk}{0.8,0.2,1,0.2}\n"+
	        		"\\definecolor{colorfalsch}{cmyk}{0.0,0.3,0.3,0}\n"
			);
	
			// dokument Start
			fw.write(context.getPp().DocStartTest);
			// With more than one dataset, each block gets a 1-based heading and ends on a new
			// page. For example, datasets [0,1] print "Angabe Nr. 1" and "Angabe Nr. 2". A single
			// dataset prints with no heading.
			for (int ds : context.getMode().getDatasets()) {
				if (context.getMode().getDatasets().size()>1) {
					fw.write("\\textbf{Angabe Nr. "+(ds+1)+"}\n\n");
				}
				// toTEX appends to the context's list, so it is cleared for each dataset;
				// otherwise earlier datasets' code would be written again.
				context.clearTexCode();
				context.setDatasetNr(ds);
				toTEX(context);
				for (String ts : context.getTexCode()) {
					fw.write(ts);
				}
				if (context.getMode().getDatasets().size()>1) {
					fw.write("\\newpage\n");
				}
			}
			fw.write("\\end{document}\n");
			fw.close();
		} catch ( IOException e ) {
			System.out.println("Die Datei konnte nicht geschrieben werden!");
			// The failure is printed and then rethrown unchecked, so callers such as generateFile
			// get no compiled file.
			throw new UncheckedIOException(e);
		} finally {
			try { if (fw != null) fw.close(); } catch (IOException e) { }
		}
	}
	

	@Override
	public Klasse getKlasse() {
		LehrerKlasse lk = getLehrerKlasse();
		if (lk == null) return null;
		return lk.getKlasse();		
	}
	
	@Override
	public LehrerKlasse getLehrerKlasse() {
		// Order of precedence: this activity's own KlassenBeurteilung, then its Beurteilung, then
		// the nearest lehrerKlasse found walking up parentFolder. Returns null if none is found.
		// Ancestors' assessments are not consulted.
		Activity a = this;
		if( a.getKlassenBeurteilung() != null ) {
			return a.getKlassenBeurteilung().getLehrerKlasse();
		}
		if( a.getBeurteilung() != null ) {
			return a.getBeurteilung().getLehrerKlasse();
		}
		while (a.lehrerKlasse == null) {
			a = a.parentFolder;
			if (a == null)
				return null;
		}
		return a.lehrerKlasse;
	}
	
	// Setzt path und idLk dieser Activity und aller Unter-Activities neu
	public void definePath() {
		
		// Children are recomputed first. Each child reads its ancestors' name and lehrerKlasse
		// fields, not their path, so this order does not change their result.
		activities.forEach(a -> a.definePath());
		
		path = this.name;
		// These idLk values stay only when the parent chain below finds no LehrerKlasse; a
		// LehrerKlasse found there counts first.
		if( klassenBeurteilung != null ) {
			idLk = klassenBeurteilung.getLehrerKlasse().getId();
		}
		if( beurteilung != null ) {
			idLk = beurteilung.getLehrerKlasse().getId();
		}
		
		// suche obersten übergeordneten Ordner mit lehrerKlasse
		Activity a = this;
		// The loop climbs to the root folder whatever lies between. It stops at the root only if
		// the root has a lehrerKlasse, and otherwise steps past it to null. For example, for root
		// R (with a class), folder F and this node T, path becomes "R/F/T" and idLk becomes R's
		// class id. Without a class on R, path is "/R/F/T" and idLk is -1. Unlike getLehrerKlasse,
		// a lehrerKlasse on a middle folder is not used.
		while(		a != null					// suche nicht bis über das root objekt hinaus
				&& (a.lehrerKlasse == null 	// ohne klasse weitersuchen
				||	a.parentFolder != null)) {	// mit klasse nur weitersuchen, wenn es noch einen übergeordneten Ordner gibt
			// Suche nach der Klasse
			a = a.parentFolder;
			// Integriere den Pfad
			// Mögliche Exception abfangen
			String p = path != null ? path : "";
			String name = a != null ? (a.name != null ? a.name : "") : "";
			// Erstellt den Pfad von unten (dem Element selbst) nach oben
			path = name + "/" + p;
		}
		// Wenn keine lehrerKlasse gefunden wurde, wird idLk auf -1 gesetzt (ohne Beurteilung)
		idLk = (a != null) && (a.lehrerKlasse != null) ? a.lehrerKlasse.getId()
				: (klassenBeurteilung != null || beurteilung != null ? idLk : -1);
		
	}
	

	
	public void setLehrerKlasse(LehrerKlasse lehrerKlasse) {
		this.lehrerKlasse = lehrerKlasse;
		definePath();
	}

	@Override
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public String getNameDate() {
		// If there is no test or no test date, the exception falls back to the bare name.
		try {
			return name+" ("+df.format(this.getTest().getTestDatum())+")";
		} catch (Exception e) {
			return name;
		}
		
	}
	
	public String getNamePath() {
		return getNamePath(true);
	}
	
	public String getNamePath(boolean nameWithDate) {
		Activity a = this;
		String path = nameWithDate?getNameDate():name;
		int max = 0;
		// Prepends at most five ancestor names, so deeper ancestors are left out. Unlike
		// getPath(User), the class's own path is not included.
		while (a.parentFolder != null && (max<5)) {		
			a = a.parentFolder;
			path= a.name+"/"+path;
			max++;
		}
		return path;
	}
		
	
	@Override
	public String getName() {
		return name;
	}
	public void setName(String name) {
		// Keeps the value within the 100-character column: the first 100 characters. A null name
		// throws here.
		if (name.length()>100)
			name = name.substring(0,100);
		this.name = name;
		definePath();
	}
	
	
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public Activities getParent() {
		// Prefers the folder. Only a top-level activity falls back to the class resolved by
		// getLehrerKlasse.
		if (this.getParentFolder()!=null) return parentFolder;
		return this.getLehrerKlasse();
	}
	
	
	@Override
	public List<Activity> getActivities() {
		return activities;
	}
	@Override
	public void setActivities(List<Activity> activities) {
		this.activities = activities;
	}
	
	public Activity getActivity() {
		return this;
	}
	
	public void setActivity(Activity a) {
	}
	
	public boolean isFolder() {
		// Types are matched by their description text. isFolder alone tolerates a missing type;
		// the other type checks need one.
		if (getActivityType()==null) return false;
		return getActivityType().getDescription().equals("Folder");
	}
	
	public boolean isActivityTest() {
		return getActivityType().getDescription().equals("Test");
	}
	
	public boolean isDokument() {
		return getActivityType().getDescription().equals("Dokument");
	}
	
	public boolean isQuestion() {
		// Decided by whether a question is attached, not by the activity type.
		return question != null;
	}
	
	public boolean isLink() {
		return getActivityType().getDescription().equals("InetLink");
	}

	
	public Dokument getDokument() {
		return dokument;
	}
	public void setDokument(Dokument dokument) {
		this.dokument = dokument;
	}


	public Test getTest() {
		return test;
	}
	public void setTest(Test test) {
		this.test = test;
	}

	public InetLink getLinks() {
		return inetLink;
	}
	public void setLinks(InetLink inetLink) {
		this.inetLink = inetLink;
	}
	
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public Beurteilung getBeurteilung() {
		return beurteilung;
	}


	public void setBeurteilung(Beurteilung beurteilung) {
		this.beurteilung = beurteilung;
	}

	public User getErsteller() {
		return ersteller;
	}

	public void setErsteller(User ersteller) {
		this.ersteller = ersteller;
	}

	@SuppressWarnings("unused")
	public Activity(Activity parent, Node n, XMLconfig conf, LettoConfigDto lettoConfigDto) {
		NodeList c = n.getChildNodes();
		parentFolder = parent;		
		for (int i=0;i<c.getLength();i++) {
			Node node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
//-------------------- XML-Daten einlesen Activity			
				if (node.getNodeName().equals("id")) {
					id = XMLnode.getIntNode(node);
				}
				if (node.getNodeName().equals("Activity")) {
					activities.add(new Activity(this, node, conf,lettoConfigDto));
				}
				if (node.getNodeName().equals("ActivityType")) {
					activityType = new ActivityType(node,conf);
				}
				if (node.getNodeName().equals("name")) {
					name = XMLnode.getStringNode(node);
				}
				if (node.getNodeName().equals("Test")) {
					test = new Test(this, node, conf,lettoConfigDto);
				}
				if (node.getNodeName().equals("question")) {
					// The question is built with a null parent argument.
					question = new Question(null, node, lettoConfigDto);
				}
				if (node.getNodeName().equals("Dokument")) {
					// Documents are deduplicated by MD5: if a stored document has the same hash,
					// it replaces the freshly parsed one. This needs the application's
					// EntityManager, otherwise a RuntimeException is thrown.
					dokument  = new Dokument(this, node, conf);
					EntityManager em = ConfigApplication.getEntityManager();
					if (em == null) throw new RuntimeException("Entity-Manager steht nicht zur Verfügung");
					Dokument docExisting = Dokument.findMD5(dokument.getMd5(), em);
					if (docExisting != null) {
						dokument = docExisting;
					}			
				}
				if (node.getNodeName().equals("Link")) {
					inetLink = new InetLink(this, node, conf);
				}
				if (node.getNodeName().equals("visible")) {
					visible = XMLnode.getBooleanNode(node);
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs)+"<Activity>\n");
		// The id is always written as 0, so importing through the XML constructor yields an
		// unsaved activity that compares by identity. The project, class and assessments are not
		// written, and an activity type is required.
		xml.add(XMLnode.XMLInt(tabs+1, "id", 0L));
		for ( Activity a : activities) {
			a.toXML(xml,tabs+1,conf);
		}
		activityType.toXML(xml,tabs+1,conf);
		if(dokument != null)
			dokument.toXML(xml, tabs+2, conf);
		if(inetLink != null)
			inetLink.toXML(xml, tabs+2, conf);
		if(question != null)
			question.toXML(xml,tabs+2,conf);
		xml.add(XMLnode.XMLString(tabs+1, "name", name));
		if( test != null) {
			test.toXML(xml, tabs+2, conf);
		}
		xml.add(XMLnode.XMLBoolean(tabs+1,"visible",visible));
		xml.add(XMLnode.tab(tabs)+"</Activity>\n");
	}

	public Question getQuestion() {
		return question;
	}

	public InetLink getInetLink() {
		return inetLink;
	}

	public String getPath() {
		return path;
	}

	public int getIdLk() {
		return idLk;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public void setInetLink(InetLink inetLink) {
		this.inetLink = inetLink;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setIdLk(int idLk) {
		this.idLk = idLk;
	}

	public KlassenBeurteilung getKlassenBeurteilung() {
		return klassenBeurteilung;
	}

	public void setKlassenBeurteilung(KlassenBeurteilung klassenBeurteilung) {
		this.klassenBeurteilung = klassenBeurteilung;
	}

}
