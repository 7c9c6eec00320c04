/*
 * Sends a plain UTF-8 text mail through JavaMail, using settings packed into one string, and
 * reports the outcome as a user message instead of throwing.
 */
package letto;

import at.letto.tools.ENCRYPT;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import letto.components.Msg;

public class Mailsystem {

    /** mailParams as written by MailConfig.propertiesToString: JavaMail properties plus from, username, pwd (encrypted) */
    public static void sendMail(String mailParams, String to, String subject, String text) {
        Properties props = new Properties();
        String from = "", username = "", pwd = "";
        // Entries are separated by ';' and split only at the first '=', so a value may itself
        // contain '='; for example, "a=b=c" gives key a the value b=c.
        for (String x : mailParams.split(";")) {
            String[] y = x.split("=", 2);
            // Pieces without '=', including empty ones, are skipped.
            if (y.length < 2) continue;
            if (y[0].equals("from")) from = y[1];
            else if (y[0].equals("username")) username = y[1];
            else if (y[0].equals("pwd")) pwd = ENCRYPT.dec(y[1]);
            else props.put(y[0], y[1]);
        }
        final String u = username, p = pwd;
        // Without a username the session gets no authenticator and sends without credentials.
        Authenticator auth = u.isEmpty() ? null : new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(u, p);
            }
        };
        try {
            MimeMessage m = new MimeMessage(Session.getInstance(props, auth));
            m.setFrom(new InternetAddress(from));
            // InternetAddress.parse splits a comma-separated list, so to may hold several
            // recipients.
            m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            m.setSubject(subject, "UTF-8");
            m.setText(text, "UTF-8");
            Transport.send(m);
            Msg.info("Mail wurde versendet an", to);
        } catch (MessagingException e) {
            Msg.err("Fehler beim Mailversand", e.getMessage());
        }
    }
}
