/*
 * Immutable outcome of a password recovery request, built only through its four static factories
 * because both constructors are private and there are no setters. Each factory sets the fields for
 * one case and fills the unused int fields with -1, so -1 means not applicable.
 */
package com.fennoria.soz.server.controller.data;

public class ForgotPasswordResult {
	
	private boolean wrongLogin;
	private boolean accountLocked;
	private int lockUserTimeMin;
	private int passwordRecoveryAttempts;

	public static ForgotPasswordResult wrongLogin() {
		return new ForgotPasswordResult(true, -1, false, -1);
	}

	public static ForgotPasswordResult lockUserTimeMin(int lockUserTimeMin) {
		return new ForgotPasswordResult(false, lockUserTimeMin, false, -1);
	}
	
	public static ForgotPasswordResult accountLocked() {
		return new ForgotPasswordResult(false, -1, true, -1);
	}
	
	/**
	 * Like accountLocked(), this gives an object whose isAccountLocked() is true; only this one
	 * holds a non-negative attempt count, which is what tells the two apart.
	 */
	public static ForgotPasswordResult passwordRecoveryAttempts(int passwordRecoveryAttempts) {
		return new ForgotPasswordResult(false, -1, true, passwordRecoveryAttempts);
	}

	private ForgotPasswordResult() {
	}

	private ForgotPasswordResult(boolean wrongLogin, int lockUserTimeMin, boolean accountLocked, int passwordRecoveryAttempts) {
		this.wrongLogin = wrongLogin;
		this.lockUserTimeMin = lockUserTimeMin;
		this.accountLocked = accountLocked;
		this.passwordRecoveryAttempts = passwordRecoveryAttempts;
	}

	public boolean isWrongLogin() {
		return wrongLogin;
	}

	public int getLockUserTimeMin() {
		return lockUserTimeMin;
	}

	public boolean isAccountLocked() {
		return accountLocked;
	}

	public int getPasswordRecoveryAttempts() {
		return passwordRecoveryAttempts;
	}
}
