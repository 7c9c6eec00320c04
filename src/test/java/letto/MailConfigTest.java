/*
 * Checks that MailConfig saves mail properties, sender and password through ConfigBean and a new
 * instance loads them again. Sending is refused while the receiver or the text is empty, and
 * otherwise goes to a GreenMail SMTP server. ConfigApplication is set up first so ConfigBean has a
 * configuration to write into.
 */
package letto;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import letto.config.application.ConfigApplication;
import letto.login.Login;
import melnoRa.dialoge.ConfigBean;
import testsupport.Beans;
import testsupport.Db;
import testsupport.Faces;

class MailConfigTest {

	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@AfterAll
	static void drop() throws Exception {
		Faces.start("").release();
		Db.drop("t7_mail");
	}

	@Test
	void savedPropertiesSendAMailAndAnEmptyReceiverOrTextIsRefused() throws Exception {
		EntityManager em = Beans.em("t7_mail");
		Beans.inject(new ConfigApplication(), em, Beans.utx(em)).init();
		ConfigBean conf = Beans.inject(new ConfigBean(), new Login());
		MailConfig mail = Beans.inject(new MailConfig(), conf);
		mail.init();
		assertTrue(mail.getProps().isEmpty());
		mail.addProperty("mail.smtp.host", "127.0.0.1");
		mail.addProperty("mail.smtp.port", "" + smtp.getSmtp().getPort());
		mail.addProperty("mail.debug", "true");
		// A property added and then deleted must not be saved.
		mail.delProperty("mail.debug");
		mail.setFrom("schule@example.invalid");
		mail.setPwd("p;w=d");
		mail.saveConfig();
		// The password does not appear verbatim in the stored mailParams, although a new instance
		// reads it back below.
		assertFalse(conf.get("mailParams").contains("p;w=d"));

		MailConfig again = Beans.inject(new MailConfig(), conf);
		again.init();
		// Only the two remaining keys, in this order.
		assertEquals(List.of("mail.smtp.host", "mail.smtp.port"), List.copyOf(again.getProps().keySet()));
		assertEquals("schule@example.invalid", again.getFrom());
		assertEquals("p;w=d", again.getPwd());

		Faces f = Faces.start("s");
		again.setSub("Test");
		again.setMsg("Hallo");
		// No receiver yet, so this send is refused; the next one has a receiver but empty text.
		again.sendMail();
		again.setTo("lehrer@example.invalid");
		again.setMsg("");
		again.sendMail();
		assertEquals(List.of("Der Mail-Empfänger ist nicht gesetzt! Das Versenden der Mail wird abgebrochen",
				"Der Inhalt der Mail ist leer! Das Versenden der Mail wird abgebrochen"), f.messages);
		// Neither refused send reached the server.
		assertEquals(0, smtp.getReceivedMessages().length);

		again.setMsg("Hallo");
		again.sendMail();
		MimeMessage[] got = smtp.getReceivedMessages();
		// On failure, the recorded Faces messages show why sending failed.
		assertEquals(1, got.length, f.messages.toString());
		assertEquals("Test", got[0].getSubject());
		assertEquals("lehrer@example.invalid", got[0].getAllRecipients()[0].toString());
		assertEquals("Hallo", got[0].getContent().toString().trim());
		em.close();
	}
}
