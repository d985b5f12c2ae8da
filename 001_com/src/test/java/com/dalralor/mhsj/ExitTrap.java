package com.dalralor.mhsj;

import java.security.Permission;

/** Turns the app's System.exit into an Exit thrown to the caller, so a test sees the app end. */
public final class ExitTrap extends SecurityManager {
	public static final class Exit extends SecurityException {
		public final int status;

		Exit(int status) {
			super("System.exit(" + status + ")");
			this.status = status;
		}
	}

	public static void install() {
		if (!(System.getSecurityManager() instanceof ExitTrap)) {
			System.setSecurityManager(new ExitTrap());
		}
	}

	@Override
	public void checkPermission(Permission perm) {
	}

	/** The test thread that installed it: exits elsewhere (the test runner's own) go through. */
	private final Thread thread = Thread.currentThread();

	@Override
	public void checkExit(int status) {
		if (Thread.currentThread() == thread) {
			throw new Exit(status);
		}
	}
}
