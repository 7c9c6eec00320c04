/*
 * Backs a session-scoped JSF table that shows 40 datasets of a question. Each row holds the
 * dataset variables' values followed by the subquestion results for that dataset number. Editing a
 * variable cell parses the value, writes it into the dataset definition, reloads the question with
 * that dataset and rebuilds the row. Selecting a row loads the question with the row's dataset.
 * set must run before the other methods, since they all use the stored question.
 */
package melnoRa.dialoge;

import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.testquestion.handler.ExecTimer;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.LicenseKey;
import at.letto.tools.threads.LettoTimer;

import daten.database.MoodleDatasetDefinition;
import daten.database.Question;
import daten.database.SubQuestion;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

import letto.Log;
import letto.components.Msg;
import letto.login.Login;

import melnoRa.LettoWeb;

import org.primefaces.PrimeFaces;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.SelectEvent;

@Named("datasets")
@SessionScoped
public class DatasetBean implements Serializable {

	private static final long serialVersionUID = -1L;
	/**
	 * Set by setWithTimer and read by every Item and event handler.
	 */
	private Question q;

	@Inject
	private Login login;

	@Inject
	private ConfigBean config;

	@Inject
	private LettoWeb letto;

	/**
	 * One table cell. For variable cells obj is the dataset definition, while result cells have
	 * obj null, so change does nothing for them.
	 */
	public class Item {
		private CalcErgebnis wert;
		/**
		 * Row index, which is also the dataset number.
		 */
		private int i;
		private Object obj;

		public Item(MoodleDatasetDefinition ds, int i) {
			this.wert = ds.getWert(i);
			this.i = i;
			this.obj = ds;
		}

		public Item(CalcErgebnis x, int i) {
			this.wert = x;
			this.i = i;
			this.obj = null;
		}

		public void change() {
			LettoConfigDto lettoConfigDto = new LettoConfigDto(
					DatasetBean.this.login.getLicence(), 
					DatasetBean.this.config.get("maximaPath"), 
					DatasetBean.this.config.get("moodle.mac"));
			// The first log call returns an id that the closing call passes back. The closing
			// entry is written only when the dataset branch ran.
			int idLog = Log.MsgFull( "Datasetbean:change", null, login.getUser(), "");
			if (obj instanceof MoodleDatasetDefinition) {
				MoodleDatasetDefinition ds = (MoodleDatasetDefinition) obj;
				if(wert instanceof CalcPhysical) 
					wert = wert.rechenEinheit().getOptEinheit().wertToSIwert((CalcPhysical)wert);
				// A CalcDoubleEinheit is stored as its SI double in text form, and other values as
				// toString.
				ds.setDatasetItem(i, wert instanceof CalcDoubleEinheit ? "" + ((CalcDoubleEinheit) wert).getSIWertD() : ""+wert.toString());
				ArrayList<Item> line = new ArrayList<>();
				// The dataset number is reset and the question reloaded with dataset i. After this
				// q holds row i, not the dataset it held before.
				q.setDsNr(-1);
				q.loadQuestion(this.i, "", false, lettoConfigDto, login.getUser());
				for (MoodleDatasetDefinition ds1 : q.getDatasetDefinitions())
					line.add(new Item(ds1, this.i));
				for (SubQuestion sq : q.getSubQuestions())
					line.add(new Item(sq.getErg(), this.i));
				// The whole row is replaced with fresh Items, so the cells show the recalculated
				// values.
				data.set(this.i, line);
				Log.MsgFull( "Datasetbean:change", idLog, login.getUser(), "");
			}
		}

		public String getWert() {
			return (wert != null ? wert.toString() : "");
		}

		public String getTex() {
			return (wert != null ? wert.toTex() : "");
		}

		public void setWert(String wert) {
			// Typed text is parsed numerically in solution mode.
			this.wert = CalcErgebnis.parse(wert, new CalcParams(ZielEinheit.OPTMODE.NUMERIC,CALCMODE.LOESUNG));
		}

	}

	private ArrayList<ArrayList<Item>> data = new ArrayList<>();

	private ArrayList<String> header = new ArrayList<>();

	private ArrayList<ColumnModel> columns;

	public ArrayList<ColumnModel> getColumns() {
		return columns;
	}

	public void setColumns(ArrayList<ColumnModel> columns) {
		this.columns = columns;
	}

	private ArrayList<Item> selectedLine;

	public DatasetBean() {
	}

	@PostConstruct
	public void init() {

	}

	public void set(Question q) {
		// ExecTimer calls setWithTimer by name, so the name and argument order here must match
		// that method.
		ExecTimer.execWithTimer(this, LettoTimer.getSetDatasetBeanTimer(), "setWithTimer",  q, login.getLicence(), login.getUser());
	}
	public void setWithTimer(Question q, LicenseKey licence, User u) {
		this.q = q;
		data = new ArrayList<>();
		header = new ArrayList<>();
		columns = new ArrayList<ColumnModel>();
		// Column indices follow the cell order of each row, variables first, e.g. 2 variables and
		// 3 subquestions give editable indices 0 and 1 and read-only 2 to 4.
		int i = 0;
		for (MoodleDatasetDefinition ds : q.getDatasetDefinitions())
			columns.add(new ColumnModel(ds.getName(), i++, true));
		for (SubQuestion sq : q.getSubQuestions())
			columns.add(new ColumnModel(sq.getName(), i++, false));

		// Loading 40 datasets leaves q on the last one, so the prior dataset number is restored
		// after the loop.
		int dsnr = q.getDsNr();
		// Always 40 rows, datasets 0 to 39.
		for (i = 0; i < 40; i++) {
			ArrayList<Item> line = new ArrayList<>();
			q.loadDataset(i, "");
			// Results are calculated for this dataset before the subquestion cells read them.
			q.calcResults(false, false);
			for (MoodleDatasetDefinition ds : q.getDatasetDefinitions())
				line.add(new Item(ds, i));
			for (SubQuestion sq : q.getSubQuestions())
				line.add(new Item(sq.getErg(), i));
			data.add(line);
		}
		q.loadQuestion(dsnr,  "", false, q.getLettoConfigDto(), u);
	}

	public void onCellEdit(CellEditEvent event) {
		// Reading the typed value also selects the edited p:columns column, so its header text
		// below is that column's and not empty.
		String neu = (String) event.getNewValue();
		for (ColumnModel col : columns) {
			int i = event.getRowIndex();
			// Columns are matched by header text, and with duplicate names the first match wins.
			if (col.header.equals(event.getColumn().getHeaderText())) {
				Item x = data.get(i).get(col.index);
				x.setWert(neu);
				x.change();
				break;
			}
		}

		DataTable s = (DataTable) event.getSource();
		// Stores a client id like "<tableId>:3:isAutomatic" for row 3. updateSelectedRow then
		// sends it as an ajax update and clears it.
		upd = s.getClientId(FacesContext.getCurrentInstance()) + ":" + event.getRowIndex() + ":isAutomatic";
	}

	public void onRowSelect(SelectEvent event) {
		LettoConfigDto lettoConfigDto = new LettoConfigDto(
				login.getLicence(), 
				config.get("maximaPath"), 
				config.get("moodle.mac"));
		int idLog = Log.MsgFull( "Datasetbean:onRowSelect", null, login.getUser(), "qID: " + q.getId());
		try {
			// The first cell's i is the dataset number. A null selection throws and is reported
			// through Msg.
			int lineNr = selectedLine.get(0).i;
			q.loadQuestion(lineNr, "",  false, lettoConfigDto, login.getUser());
			letto.showLoadedPlugin(lineNr);
		}catch(Exception e) { Msg.err("Fehler beim Laden des Datensatzes", String.valueOf(e)); };
		Log.MsgFull( "Datasetbean:onRowSelect", idLog, login.getUser(), "qID: " + q.getId());
	}

	private String upd = "";

	public void updateSelectedRow() {
		PrimeFaces.current().ajax().update(upd);
		upd = "";
	}

	/**
	 * Describes one dynamic column: header text, cell index within a row, and whether it is
	 * editable.
	 */
	public static class ColumnModel implements Serializable {

		private static final long serialVersionUID = 1L;

		private String header;

		private int index;

		private boolean editable;

		public ColumnModel(String header, int index, boolean editable) {
			this.header = header;
			this.index = index;
			this.setEditable(editable);
		}

		public String getHeader() {
			return header;
		}

		public int getIndex() {
			return index;
		}

		public boolean isEditable() {
			return editable;
		}

		public void setEditable(boolean editable) {
			this.editable = editable;
		}
	}

	public ArrayList<String> getHeader() {
		return header;
	}

	public void setHeader(ArrayList<String> header) {
		this.header = header;
	}

	public ArrayList<ArrayList<Item>> getData() {
		return data;
	}

	public void setData(ArrayList<ArrayList<Item>> data) {
		this.data = data;
	}

	public ArrayList<Item> getSelectedLine() {
		return selectedLine;
	}

	public void setSelectedLine(ArrayList<Item> selectedLine) {
		this.selectedLine = selectedLine;
	}

}
