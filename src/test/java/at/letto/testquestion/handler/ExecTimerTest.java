package at.letto.testquestion.handler;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ExecTimerTest {
	public String echo(String s) {
		return s + "!";
	}

	public void slow() throws InterruptedException {
		Thread.sleep(20000);
	}

	@Test
	void execWithTimer() {
		assertEquals("a!", ExecTimer.execWithTimer(this, 2000, "echo", "a"));
		long t = System.currentTimeMillis();
		assertNull(ExecTimer.execWithTimer(this, 200, "slow"));
		assertTrue(System.currentTimeMillis() - t < 5000);
	}
}
