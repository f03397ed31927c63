/*
 * Describes why a login failed, built through five static factories that each mark one case: wrong
 * credentials, a lock time in minutes, a login attempt count, an expired password or a locked
 * account. Unused fields stay 0 or false, not -1 as in ForgotPasswordResult.
 */
package com.fennoria.soz.server.controller.data;

public class WrongLoginDescriptor {
	
	private boolean wrongLogin;
	private int lockUserTimeMin;
	private int loginAttempts;
	private boolean passwordExpired;
	private boolean accountLocked;

	public static WrongLoginDescriptor wrongLogin() {
		return new WrongLoginDescriptor(true, 0, 0, false, false);
	}

	public static WrongLoginDescriptor lockUserTimeMin (int lockUserTimeMin) {
		return new WrongLoginDescriptor(false, lockUserTimeMin, 0, false, false);
	}

	public static WrongLoginDescriptor loginAttempts (int loginAttempts) {
		return new WrongLoginDescriptor(false, 0, loginAttempts, false, false);
	}
	
	public static WrongLoginDescriptor passwordExpired () {
		return new WrongLoginDescriptor(false, 0, 0, true, false);
	}

	public static WrongLoginDescriptor accountLocked() {
		return new WrongLoginDescriptor(false, 0, 0, false, true);
	}

	private WrongLoginDescriptor() {
	}

	private WrongLoginDescriptor (boolean wrongLogin, int lockUserTimeMin, int loginAttempts, 
			boolean passwordExpired, boolean accountLocked) {
		this.wrongLogin = wrongLogin;
		this.lockUserTimeMin = lockUserTimeMin;
		this.loginAttempts = loginAttempts;
		this.passwordExpired = passwordExpired;
		this.accountLocked = accountLocked;
	}
	
	public boolean isWrongLogin() {
		return wrongLogin;
	}

	public int getLockUserTimeMin() {
		return lockUserTimeMin;
	}

	/**
	 * The lock time and the attempt count have setters, so they can be changed after a factory
	 * builds the object; the three flags are fixed once built.
	 */
	public void setLockUserTimeMin(int lockUserTimeMin) {
		this.lockUserTimeMin = lockUserTimeMin;
	}

	public int getLoginAttempts() {
		return loginAttempts;
	}

	public void setLoginAttempts(int loginAttempts) {
		this.loginAttempts = loginAttempts;
	}

	public boolean isPasswordExpired() {
		return passwordExpired;
	}

	public boolean isAccountLocked() {
		return accountLocked;
	}
}
