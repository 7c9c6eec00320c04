/*
 * Drives the dataset table bean with a question that has forty datasets and checks the rows and
 * columns the bean builds. It then edits a cell with a unit, which rewrites the stored dataset
 * value, and edits a cell with unreadable input, which puts an error in the row instead of
 * throwing. Selecting a row sets the question's dataset number and recomputes the sub-question
 * result. The cell-edit event is a Mockito mock that reports its column header only after the new
 * value has been read, as a p:columns cell does.
 */
package melnoRa.dialoge;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import daten.database.Question;
import daten.database.User;

import java.util.ArrayList;
import java.util.List;

import letto.login.Login;

import melnoRa.LettoWeb;

import org.junit.jupiter.api.Test;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CellEditEvent;

import testsupport.Beans;
import testsupport.Fragen;

class DatasetBeanTest {

	@Test
	void vierzigZeilenUndGeaenderterWert() throws Exception {
		Question q = new Question();
		q.setMaxima("P: U*I");
		List<String> u = new ArrayList<>(), i = new ArrayList<>();
		for (int n = 1; n <= 40; n++) {
			u.add("" + n);
			i.add(n % 2 == 0 ? "2" : "0.5");
		}
		Fragen.ds(q, "U", u.toArray(new String[0]));
		Fragen.ds(q, "I", i.toArray(new String[0]));
		// The two sub-questions become columns T0 (P = U*I) and T1 (U+I). For row 0 that gives T0
		// = 1*0.5 = 0.5 and T1 = 1 + 0.5 = 1.5.
		Fragen.teil(q, 1, "", "P", "");
		Fragen.teil(q, 1, "U+I", "", "");
		Login login = Beans.inject(new Login(), new User());
		DatasetBean bean = Beans.inject(new DatasetBean(), login, Beans.inject(new ConfigBean(), login), new LettoWeb());

		bean.set(q);
		List<ArrayList<DatasetBean.Item>> data = bean.getData();
		assertEquals(40, data.size());
		assertEquals(List.of("U", "I", "T0", "T1"), bean.getColumns().stream().map(DatasetBean.ColumnModel::getHeader).toList());
		assertEquals("[1, 0.5, 0.5, 1.5]", werte(data.get(0)));
		assertEquals("[40, 2, 80, 42]", werte(data.get(39)));
		// No row has been selected yet, so the question's dataset number is still -1.
		assertEquals(-1, q.getDsNr());

		bean.onCellEdit(zelle(5, "I", "0.5 kA")); // the typed value comes with the event, as on the page
		// Row 5 has U=6, and "0.5 kA" reads as 500. So T0 = 6*500 = 3000 and T1 = 6 + 500 = 506,
		// and the stored dataset item becomes "500.0".
		assertEquals("[6, 500, 3000, 506]", werte(data.get(5)));
		assertEquals("500.0", q.getDatasetDefinitions().get(1).getDatasetItems().get(5));
		bean.onCellEdit(zelle(6, "U", "2 +* 3")); // unreadable input: no exception, the row shows the message
		assertTrue(werte(data.get(6)).contains("Fehler"), werte(data.get(6)));

		// Row 3 has U=4 and I=2, so selecting it sets dsNr to 3 and the first sub-question's
		// result to 4*2 = 8.
		bean.setSelectedLine(data.get(3));
		bean.onRowSelect(null);
		assertEquals(3, q.getDsNr());
		assertEquals("8", q.getSubQuestions().get(0).getErg().toString());
	}

	/** The cellEdit event of a p:columns cell: its header text is known only once the event has read the typed value. */
	private static CellEditEvent<?> zelle(int zeile, String spalte, String neu) {
		// Deep stubs let getColumn().getHeaderText() be stubbed in one chain without a separate
		// column mock.
		CellEditEvent<?> e = mock(CellEditEvent.class, RETURNS_DEEP_STUBS);
		// The one-element array lets the answers below change the header. It stays "" until
		// getNewValue is called, so a bean that reads the header first sees an empty name.
		String[] kopf = { "" };
		when(e.getRowIndex()).thenReturn(zeile);
		when(e.getColumn().getHeaderText()).thenAnswer(a -> kopf[0]);
		doAnswer(a -> { kopf[0] = spalte; return neu; }).when(e).getNewValue();
		// The source is a bare DataTable mock, so any call the bean makes on it returns a default
		// value.
		doReturn(mock(DataTable.class)).when(e).getSource();
		return e;
	}

	/**
	 * Collects the displayed value of each item in a row in List.toString form, e.g. "[1, 0.5,
	 * 0.5, 1.5]".
	 */
	private static String werte(List<DatasetBean.Item> zeile) {
		return zeile.stream().map(DatasetBean.Item::getWert).toList().toString();
	}
}
