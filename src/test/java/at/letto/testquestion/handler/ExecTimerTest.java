/*
 * Checks that ExecTimer.execWithTimer calls a method of this object by name through reflection and
 * returns its result, or returns null on a timeout, a thrown runtime exception or an unknown
 * method. A handler on the Msg logger collects the log messages, so each kind of failure is told
 * apart by the start of the last message.
 */
package at.letto.testquestion.handler;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import letto.components.Msg;

import org.junit.jupiter.api.Test;

public class ExecTimerTest {
	public String echo(String s) {
		return s + "!";
	}

	public void slow() throws InterruptedException {
		// Sleeps far past the 200 ms limit used below, so only the timer can end the call early.
		Thread.sleep(20000);
	}

	public void abbruch() {
		throw new IllegalStateException("Abbruch");
	}

	@Test
	void execWithTimer() {
		List<String> msg = new ArrayList<>();
		Handler h = new Handler() {
			public void publish(LogRecord r) { msg.add(r.getMessage()); }
			public void flush() { }
			public void close() { }
		};
		// Messages logged through Msg reach the logger named after that class; the handler is
		// removed in finally so later tests stop adding to this list.
		Logger logger = Logger.getLogger(Msg.class.getName());
		logger.addHandler(h);
		try {
			assertEquals("a!", ExecTimer.execWithTimer(this, 2000, "echo", "a"));
			assertEquals(List.of(), msg);
			long t = System.currentTimeMillis();
			assertNull(ExecTimer.execWithTimer(this, 200, "slow"));
			// The 5000 ms bound shows the call returns soon after its 200 ms limit instead of
			// waiting the full 20 s.
			assertTrue(System.currentTimeMillis() - t < 5000);
			assertTrue(msg.get(msg.size() - 1).startsWith("Timeout bei der Ergebnisberechnung!"), msg.toString());
			assertNull(ExecTimer.execWithTimer(this, 2000, "abbruch"));
			assertTrue(msg.get(msg.size() - 1).startsWith("Runtime-Exception"), msg.toString());
			assertNull(ExecTimer.execWithTimer(this, 2000, "fehlt"));
			assertTrue(msg.get(msg.size() - 1).startsWith("Methode fehlt konnte nicht aufgerufen werden"), msg.toString());
		} finally {
			logger.removeHandler(h);
		}
	}
}
