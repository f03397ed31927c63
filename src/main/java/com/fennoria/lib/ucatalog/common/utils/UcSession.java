/*
 * Holds a user's session data in a serializable bean: identity, organisation and company ids,
 * role, display names and several numeric time settings. Values are only stored and returned, with
 * no checks. The only derivation is that the shorter constructors fill the missing names from the
 * id.
 */
package com.fennoria.lib.ucatalog.common.utils;

import java.io.Serializable;

public class UcSession implements Serializable {
	private static final long serialVersionUID = 1L;

	private String arm;
	private String userId;
	private String orgunitId;
	private String companyId;
	private String roleDesignation;
	private String roleId;

	private String userName;
	private String userDesignation;

	private int mskTimeZoneOffset;
	private boolean changePassword;
	private int sessionValidMinutes;
	private int sessionStateIbValidHours;

	private IUserRole role;

	/**
	 * Leaves every field at its default: strings and role are null, numbers are zero and the flag
	 * is false.
	 */
	public UcSession() {
		super();
	}

	/**
	 * Uses the id as the user name and as the designation.
	 */
	public UcSession(String userId) {
		this(userId, userId);
	}

	/**
	 * The designation defaults to the user name.
	 */
	public UcSession(String userId, String userName) {
		this(userId, userName, userName);
	}

	public UcSession(String userId, String userName, String userDesignation) {
		super();
		this.userId = userId;
		this.userName = userName;
		this.userDesignation = userDesignation;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getArm() {
		return arm;
	}

	public void setArm(String arm) {
		this.arm = arm;
	}

	public String getRoleDesignation() {
		return roleDesignation;
	}

	public void setRoleDesignation(String roleDesignation) {
		this.roleDesignation = roleDesignation;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	/**
	 * The cast is unchecked: T is inferred from the caller's assignment, so a role of another
	 * class fails there with ClassCastException, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T extends IUserRole> T getRole() {
		return (T) role;
	}

	public void setRole(IUserRole role) {
		this.role = role;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserDesignation() {
		return userDesignation;
	}

	public void setUserDesignation(String userDesignation) {
		this.userDesignation = userDesignation;
	}

	public String getOrgunitId() {
		return orgunitId;
	}

	public void setOrgunitId(String orgunitId) {
		this.orgunitId = orgunitId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public int getMskTimeZoneOffset() {
		return mskTimeZoneOffset;
	}

	public void setMskTimeZoneOffset(int mskTimeZoneOffset) {
		this.mskTimeZoneOffset = mskTimeZoneOffset;
	}

	public boolean isChangePassword() {
		return changePassword;
	}

	public void setChangePassword(boolean changePassword) {
		this.changePassword = changePassword;
	}

	public int getSessionValidMinutes() {
		return sessionValidMinutes;
	}

	public void setSessionValidMinutes(int sessionValidMinutes) {
		this.sessionValidMinutes = sessionValidMinutes;
	}

	public int getSessionStateIbValidHours() {
		return sessionStateIbValidHours;
	}

	public void setSessionStateIbValidHours(int sessionStateIbValidHours) {
		this.sessionStateIbValidHours = sessionStateIbValidHours;
	}

}
