/*
 * Builds the main application layout for one arm and one user. The user's identity fields are
 * stored, and the arm prefix picks the manager package. A menu is then added, loaded from XML and
 * given an event manager created by reflection, unless the pane is a portlet or the arm starts
 * with "soc". Next a task explorer is added, and an optional customizer named in system properties
 * runs against the finished pane. Last, the explorer gets an event manager that either switches to
 * an open task or fetches a new one from the server and registers it.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.events.EventManager;
import com.fennoria.soz.ui.managers.ArmUIController;
import com.fennoria.soz.ui.managers.IArmPaneCustomizer;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;

public class ArmPane extends UILayoutWrapper {

	private String arm;
	private String userId;
	private String userName;
	private String userDesignation;
	private String userRoleId;
	private String userRoleDesignation;
	private String userOrgunitId;
	/**
	 * The constructor never sets the two session lengths; they stay 0 until their setters are
	 * called.
	 */
	private int sessionValidMinutes;
	private int sessionStateIbValidHours;
	
	/**
	 * The title and bottom-line wrappers are only held here; ArmPane itself never adds them to the
	 * layout.
	 */
	private UITitleWrapper titleWrapper;
	private UITitleWrapper bottomLineWrapper;
	private UITaskExplorerWrapper taskExplorerWrapper;
	private UIMenuWrapper menuWrapper;
	/**
	 * Stays null unless the system property "armPaneCustomizerClass_" plus the arm names a class.
	 */
	private IArmPaneCustomizer armPaneCustomizer;
	
	/**
	 * @return the arm
	 */
	public String getArm() {
		return arm;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return the userDesignation
	 */
	public String getUserDesignation() {
		return userDesignation;
	}

	/**
	 * @return the userRoleDesignation
	 */
	public String getUserRoleDesignation() {
		return userRoleDesignation;
	}

	/**
	 * @return the userRoleId
	 */
	public String getUserRoleId() {
		return userRoleId;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @return the userOrgunitId
	 */
	public String getUserOrgunitId() {
		return userOrgunitId;
	}

	public void setUserOrgunitId(String userOrgunitId) {
		this.userOrgunitId = userOrgunitId;
	}

	/**
	 * @return the sessionValidMinutes
	 */
	public int getSessionValidMinutes() {
		return sessionValidMinutes;
	}

	/**
	 * @param sessionValidMinutes the sessionValidMinutes to set
	 */
	public void setSessionValidMinutes(int sessionValidMinutes) {
		this.sessionValidMinutes = sessionValidMinutes;
	}

	/**
	 * @return the sessionStateIbValidHours
	 */
	public int getSessionStateIBValidHours() {
		return sessionStateIbValidHours;
	}

	/**
	 * @param sessionStateIbValidHours the sessionStateIbValidHours to set
	 */
	public void setSessionStateIbValidHours(int sessionStateIbValidHours) {
		this.sessionStateIbValidHours = sessionStateIbValidHours;
	}

	/**
	 * @return the taskExplorerWrapper
	 */
	public UITaskExplorerWrapper getTaskExplorerWrapper() {
		return taskExplorerWrapper;
	}

	/**
	 * @return the menuWrapper
	 */
	public UIMenuWrapper getMenuWrapper() {
		return menuWrapper;
	}

	/**
	 * @return the armPaneCustomizer
	 */
	public IArmPaneCustomizer getArmPaneCustomizer() {
		return armPaneCustomizer;
	}

	/**
	 * @return the titleWrapper
	 */
	public UITitleWrapper getTitleWrapper() {
		return titleWrapper;
	}

	/**
	 * @param titleWrapper the titleWrapper to set
	 */
	public void setTitleWrapper(UITitleWrapper titleWrapper) {
		this.titleWrapper = titleWrapper;
	}

	/**
	 * @return the bottomLineWrapper
	 */
	public UITitleWrapper getBottomLineWrapper() {
		return bottomLineWrapper;
	}

	/**
	 * @param bottomLineWrapper the bottomLineWrapper to set
	 */
	public void setBottomLineWrapper(UITitleWrapper bottomLineWrapper) {
		this.bottomLineWrapper = bottomLineWrapper;
	}

	/**
	 * Установить armPaneCustomizer
	 * @param armPaneCustomizer the armPaneCustomizer to set
	 */
	public void setArmPaneCustomizer(IArmPaneCustomizer armPaneCustomizer) {
		this.armPaneCustomizer = armPaneCustomizer;
	}

	public ArmPane(ArmUIController armUIController, String arm, String userId, String userName, String userDesignation, String userRoleId, String userRoleDesignation, String userOrgunitId, boolean portlet) throws SOZException {
		super("mainApplicationWrapper");
		this.arm = arm;
		this.userId = userId;
		this.userName = userName;
		this.userDesignation = userDesignation;
		this.userRoleId = userRoleId;
		this.userRoleDesignation = userRoleDesignation;
		this.userOrgunitId = userOrgunitId;
		getProperties().setLayoutMargin(5);
		getProperties().setMembersMargin(10);
		// The package that holds the menu XML and event managers is chosen by arm prefix. Prefixes
		// are tested in order, and any unmatched arm falls to com.fennoria.soz.ui.managers.
		String packageName = arm.startsWith("nir2010") ? "com.fennoria.nir2010.ui.managers" : 
							 arm.startsWith("nir2011") ? "com.fennoria.nir2011.ui.managers" : 
							 arm.startsWith("soc") ? "com.fennoria.soc.ui.managers" : 
							 arm.startsWith("uib") ? "com.fennoria.uib.ui.managers" :
							 arm.startsWith("isk") ? "com.fennoria.isk.ui.managers" : 
							 				 		  "com.fennoria.soz.ui.managers";
		// Arms starting with "soc" get no menu. For them, as for portlets, the main menu event
		// manager is set on this pane itself instead.
		boolean withMenu = !arm.startsWith("soc");
		if(!portlet && withMenu) {
			menuWrapper = new UIMenuWrapper(arm + "Menu");
			menuWrapper.getProperties().setContext(false);
			// A role-specific menu is tried first. For example, arm "isk1" and role "5" give
			// "/com/fennoria/isk/ui/managers/menu/isk1_MainMenu_role_5.xml". Any failure there falls
			// back to the arm's general menu file.
			try {
				menuWrapper.getData().loadFromXml(
						getClass().getResourceAsStream(
								"/" + packageName.replaceAll("\\.", "/") + "/menu/" + arm + "_MainMenu_role_"
										+ userRoleId + ".xml"
							)
				);
			} catch (Exception exc) {
				menuWrapper.getData().loadFromXml(
						getClass().getResourceAsStream(
								"/" + packageName.replaceAll("\\.", "/") + "/menu/" + arm + "_MainMenu.xml"
							)
				);
			}
			try {
				// The class name is the package plus ".menu.MainMenuEventManager_" plus the arm;
				// for example, arm "isk1" gives
				// com.fennoria.isk.ui.managers.menu.MainMenuEventManager_isk1. The class needs an
				// accessible no-argument constructor. Any reflection failure is rethrown as a
				// SOZException with ERROR_SYSTEM.
				menuWrapper.setEventManager(
						(EventManager)Class.forName(packageName + ".menu.MainMenuEventManager_" + arm).newInstance()
				);
			} catch (Exception exc) {
				throw new SOZException(Constants.ERROR_SYSTEM, exc);
			}
			// Arms starting with "uib" attach the menu through addChildWrapper; every other arm
			// uses addWrapper.
			if(!arm.startsWith("uib")) {
				addWrapper(menuWrapper);
			} else {
				addChildWrapper(menuWrapper);
			}
		} else {
			try {
				setEventManager(
						(EventManager)Class.forName(packageName + ".menu.MainMenuEventManager_" + arm).newInstance()
				);
			} catch (Exception exc) {
				throw new SOZException(Constants.ERROR_SYSTEM, exc);
			}
		}
		// The explorer is named arm plus "TaskExplorer". It is made asynchronous only for "soc"
		// arms, and only "nir2011" arms get an arm designation.
		taskExplorerWrapper = new UITaskExplorerWrapper(arm + "TaskExplorer");
		taskExplorerWrapper.getProperties().setPortlet(portlet);
		if(arm.startsWith("soc")) {
			taskExplorerWrapper.setAsynchronous(true);
		}
		if(arm.startsWith("nir2011")) {
			taskExplorerWrapper.getProperties().setArmDesignation(Constants.getArmDesignation(arm));
		}
		addWrapper(taskExplorerWrapper);

		// The property must be present and non-empty. The customizer runs after the menu and
		// explorer exist, so it can reach them through the getters. It runs before the explorer's
		// event manager is assigned below, so that assignment is made last. Loading or customizing
		// failures become a SOZException with ERROR_SYSTEM.
		if(ApplicationProperties.getSystemProperty("armPaneCustomizerClass_" + arm) != null &&
				!"".equals(ApplicationProperties.getSystemProperty("armPaneCustomizerClass_" + arm))
		) {
			try {
				armPaneCustomizer = (IArmPaneCustomizer)Class.forName(
						ApplicationProperties.getSystemProperty("armPaneCustomizerClass_" + arm)
				).newInstance();
				armPaneCustomizer.customizeArmPane(this);
			} catch (Exception exc) {
				throw new SOZException(Constants.ERROR_SYSTEM, exc);
			}
		}
		taskExplorerWrapper.setEventManager(
				new CommonEventManager() {

					@Override
					public SOZResponse executeAction(SOZRequest request) throws SOZException {
						// A task that is already open is only made current for the request's
						// client tab, and an empty response is returned.
						String taskId = request.get("taskId");
						UITaskExplorerWrapper taskExplorerWrapper = (UITaskExplorerWrapper)getWrapper();
						if(taskExplorerWrapper.getData().hasTask(taskId)) {
							taskExplorerWrapper.getData().setCurrentTaskId(
									taskId, request.get("clientTabId")
							);
							return new SOZResponse();
						} else {
							// Otherwise the request's "controller" and "action" values name the
							// server method to invoke.
							SOZResponse uiResponse = getDataControllerProxy().invokeServerMethod(
									request, request.get("controller"), 
											 request.get("action"),
											 false
									);
							if(uiResponse.getWrapper() != null) {
								// The server may return its own "taskId", which then replaces the
								// requested one as the key.
								if(uiResponse.get("taskId") != null) {
									taskId = uiResponse.get("taskId", String.class);
								}
								// A root task is added with a null parent. Any other task becomes
								// a child of the current task of the same client tab. The
								// request's taskTitle is passed for both title arguments.
								getTaskExplorerWrapper().getData().addTask(
										taskId, Boolean.parseBoolean(request.get("rootTask")) ? null :
												getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId")), 
												uiResponse.getWrapper(), request.get("taskTitle"), 
												request.get("taskTitle")
								);
								getTaskExplorerWrapper().getData().setCurrentTaskId(
										taskId, request.get("clientTabId")
								);
								return new SOZResponse();
							} else {
								// With no wrapper in the response, no task is added and null is
								// returned.
								return null;
							}
						}
					}
					
				}
		);
	}

}
