package testsupport;

import java.security.Permission;

/** Runs a program's main that ends with System.exit: the exit is stopped, and its status returned (-1: none). */
public class NoExit {

	private static class Exit extends SecurityException {
		final int status;

		Exit(int status) {
			this.status = status;
		}
	}

	/**
	 * On Java 18 and later setSecurityManager throws UnsupportedOperationException unless the JVM
	 * runs with -Djava.security.manager=allow.
	 */
	@SuppressWarnings("removal")
	public static int run(Db.Main main) throws Exception {
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Every other permission passes, so main runs as without a manager.
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				// Leaves main from inside System.exit.
				throw new Exit(status);
			}
		});
		try {
			main.run();
			return -1;
		} catch (Exit e) {
			return e.status;
		} finally {
			System.setSecurityManager(old);
		}
	}
}
