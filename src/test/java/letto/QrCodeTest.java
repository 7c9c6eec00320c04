/*
 * Checks QrCode's course key, course link and QR image, the return to the QR view through the
 * navigation tree, and self-registration through Register with accepting and rejecting the waiting
 * entries. The image is decoded with ZXing to confirm it holds the link. MockFaces supplies the
 * mocked JSF context whose calls are verified.
 */
package letto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.verify;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import daten.database.SchuelerKlasse;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import melnoRa.neu.Workspace;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import testsupport.Beans;
import testsupport.Db;
import testsupport.MockFaces;

class QrCodeTest {

	@AfterAll
	static void drop() throws Exception {
		Db.drop("t8_qr");
		MockFaces.uninstall();
	}

	@Test
	void courseKeyQrImageAndRegistrationsAcceptedAndRejected() throws Exception {
		Workspace w = new Workspace("t8_qr");
		QrCode qr = Beans.inject(new QrCode(), w.em, w.utx, w.m);
		qr.loadKurs(w.lk1);
		// loadKurs has stored a key for the course, read here straight from the database.
		String key = (String) Db.query("t8_qr", "select kurskennung from lehrerKlasse where id = ?", w.lk1.getId()).get(0)[0];
		// 32 lowercase hex characters.
		assertTrue(key.matches("[0-9a-f]{32}"), key);
		assertEquals("https://localhost/letto/register.jsf?kurskey=" + key, qr.getKursLink());
		BinaryBitmap img = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
				ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(qr.getQrImage()))))));
		assertEquals(qr.getKursLink(), new MultiFormatReader().decode(img).getText());
		// Loading again keeps the existing key rather than making a new one.
		qr.loadKurs(w.lk1);
		assertTrue(qr.getKursLink().endsWith(key));

		// the recorded view is rebuilt by #{qr.loadQr(key)}
		w.m.navToOldTreeLink();
		verify(MockFaces.context.getApplication().getExpressionFactory()).createMethodExpression(any(), eq("#{qr.loadQr}"), isNull(), any());
		verify(MockFaces.context.getExternalContext()).redirect("/letto/qr.jsf");

		register(w, "anna", key);
		register(w, "berta", key);
		// An unknown key is refused with a message.
		register(w, "carl", "falsch");
		assertTrue(MockFaces.messages().contains("Unbekannter Kursschlüssel!"));
		Register again = register(w, "anna", key);
		// Registering a name already taken does not complete.
		assertEquals(false, again.isDone());

		qr.loadTeilnehmer();
		List<SchuelerKlasse> open = qr.getTeilnehmerOpen();
		assertEquals(List.of("anna", "berta"), open.stream().map(sk -> sk.getUser().getName()).sorted().collect(Collectors.toList()));
		// One waiting entry is accepted and the other rejected, after which nothing is left
		// waiting.
		qr.commitTeilnehmer(open.stream().filter(sk -> sk.getUser().getName().equals("anna")).findFirst().get());
		qr.rejectTeilnehmer(qr.getTeilnehmerOpen().get(0));
		assertEquals(List.of(), qr.getTeilnehmerOpen());
		// Only the accepted student remains in 1A, with an empty key on the class row.
		assertEquals(List.of("anna:1A:"), Db.query("t8_qr", "select u.name, k.name, sk.kurskennung from user u join schuelerKlasse sk on sk.idUser = u.id join klasse k on k.id = sk.idKlasse")
				.stream().map(r -> r[0] + ":" + r[1] + ":" + r[2]).collect(Collectors.toList()));
		// Exactly one student with a password is left, so the rejected registration leaves no such
		// account.
		assertEquals(1L, Db.query("t8_qr", "select count(*) from user where isStudent = 1 and password is not null").get(0)[0]);
	}

	/**
	 * Fills and submits the registration form: the last name is the name in upper case and the
	 * password is fixed.
	 */
	private static Register register(Workspace w, String name, String key) throws Exception {
		Register r = Beans.inject(new Register(), w.em, w.utx);
		r.setKurskey(key);
		r.setName(name);
		r.setNachname(name.toUpperCase());
		r.setPassword("geheim");
		r.register();
		return r;
	}
}
