package at.letto.tools.threads;

import lombok.Getter;

/** Runs a CallAdapter on a worker thread with a time limit. */
public class TimerCall {
	/** Time a worker gets to end after the interrupt. */
	private static final int GRACE_MS = 1000;

	/**
	 * After the time limit the worker is interrupted: TIMEOUT if it then returns normally (result dropped),
	 * TIMEOUTKILLED if it ends by throwing, ZOMBIE if it still runs after GRACE_MS (it is left as a daemon).
	 */
	public enum RESULT { OK, TIMEOUT, TIMEOUTKILLED, ZOMBIE, RUNTIMEEXCEPTION, EXCEPTION, ERROR }

	@Getter
	public static class CallResult {
		public RESULT status;
		private Object result;
		private RuntimeException runtimeException;
		private Exception exception;
		private Error error;
	}

	public static CallResult callMethode(CallAdapter m, int timeoutms, Object... objects) {
		CallResult w = new CallResult();
		// The worker writes only into w; the caller reads w after join, which makes the writes
		// visible.
		Thread t = new Thread(() -> {
			try {
				w.result = m.callMethode(objects);
				w.status = RESULT.OK;
			} catch (RuntimeException e) {
				w.runtimeException = e;
				w.status = RESULT.RUNTIMEEXCEPTION;
			} catch (Exception e) {
				w.exception = e;
				w.status = RESULT.EXCEPTION;
			} catch (Error e) {
				w.error = e;
				w.status = RESULT.ERROR;
			}
		}, "TimerCall " + m.getMethodeName());
		// Daemon, so a worker that cannot be stopped does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		try {
			t.join(timeoutms);
			// Finished within the limit: w holds the result or the caught throwable.
			if (!t.isAlive()) return w;
			t.interrupt();
			t.join(GRACE_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// Even when the caller is interrupted, the worker is interrupted too; the status is
			// then derived from the current state.
			t.interrupt();
		}
		// A fresh object, so no late result or exception from the worker reaches the caller after
		// a timeout.
		CallResult r = new CallResult();
		r.status = t.isAlive() ? RESULT.ZOMBIE : w.status == RESULT.OK ? RESULT.TIMEOUT : RESULT.TIMEOUTKILLED;
		return r;
	}
}
