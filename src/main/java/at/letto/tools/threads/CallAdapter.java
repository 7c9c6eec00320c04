package at.letto.tools.threads;

/** A call that TimerCall runs on a worker thread. */
public abstract class CallAdapter {
	/**
	 * Receives TimerCall's arguments unchanged; any exception or error is caught there and
	 * reported in CallResult.
	 */
	public abstract Object callMethode(Object... objects) throws Exception;

	public abstract String getMethodeName();

	public abstract String getMethodeInfo();
}
