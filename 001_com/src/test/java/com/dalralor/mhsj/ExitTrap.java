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

	@Override
	public void checkExit(int status) {
		throw new Exit(status);
	}
}
