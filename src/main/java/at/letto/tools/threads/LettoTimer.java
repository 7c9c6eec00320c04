package at.letto.tools.threads;

/** Time limits in ms. */
public class LettoTimer {
	public static int getSetDatasetBeanTimer() {
		// 10000 ms = 10 s.
		return 10000;
	}
}
