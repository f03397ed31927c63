/*
 * Routes user and organisation screen requests by action and area. Each request goes either to a
 * data-saving proxy or to a handler that loads users, organisational units or responsibility areas
 * into request attributes. That handler then passes the request to a lazily created UserUIBuilder,
 * which builds the response form. Data access goes through a UserController obtained once from
 * ControllerFactory and cached in a field. Views, saves and deletions are written as
 * semicolon-separated records to the "useroperations" log.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozOrgunit;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUser;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUserRole;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibPasswordLevel;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.PasswordLevelController;
import com.fennoria.soz.server.controller.upperlevel.UserController;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * Контроллер для работы с пользователями
 *
 */
public class UserUIController extends UIController {	
	
	/**
	 * Audit log for user operations. Each record is one semicolon-separated line: the codes, a
	 * result flag (0 on success, 1 on failure), the acting user's designation, that user's orgunit
	 * id and a short description of the target.
	 */
	private static Logger userOperationsLogger = Logger.getLogger("useroperations");
        
        private static Logger generalLogger = Logger.getLogger(UserUIController.class);
        
	/**
	 * Set on the first call to getDataController and reused afterwards; read it through that
	 * method, never directly.
	 */
	private UserController dataController;
	
	private UserUIBuilder uiBuilder;

	/**
	 * Branches are tested in order, so a request carrying a "dataController" attribute always goes
	 * to the proxy whatever its action. An area of "user" sends any action not caught earlier to
	 * the user form, including the orgunit actions below. If no branch matches, null is returned.
	 */
	public com.fennoria.soz.server.controller.data.SOZResponse perform(com.fennoria.soz.server.controller.data.SOZRequest request) throws SOZException {		
		SOZResponse response = null;

                String action = request.getAction();
                // "searchchild1" is rewritten as a start search over the users area, and both
                // values are written back into the request parameters.
                if (action.equals("searchchild1")) {
                    action = "startsearch";
                    request.put("action", action);
                    request.put("area", "users");
                }
                
		if (request.hasAttribute("dataController")) {
			response = this.processDataControllerProxy(request);
		} else if (action.equals("startsearch")) {
                    // A request parameter wins over a request attribute of the same name.
                    String area = request.get("area") != null
                            ? request.get("area")
                            : (String) request.getAttribute("area");
                    // The orgunit tree is the default only when no area is given and there is no
                    // "orgunitIds" attribute. For example, an empty area with orgunitIds set goes
                    // to the user search instead.
                    if ((area == null || "".equals(area)) && (request.getAttribute("orgunitIds") == null)) {
                        area = "orgunit";
                    }
                    if ("orgunit".equals(area)) {
                        response = this.processOrgunitStartSearch(request);
                    } else {
                        response = this.processUserStartSearch(request);
                    }
		} else if (action.equals("add") 
				|| (action.equals("edit") && request.get("area") == null)
				|| "user".equals(request.get("area"))) {
			response = this.processUserEdit(request);				
		} else if (action.equals("addResponsibilityArea")) {
                    SozUserRole userRole = (SozUserRole) request.getSession().getUcSession().getRole();
                    // Adding a responsibility area is refused with a validation error unless the
                    // session role is a global administrator.
                    if (!userRole.isAdminGlobal()) {
                        throw new SOZException(Constants.ERROR_VALIDATION, "Данное действие может выполнить только Администратор КЦ СОПКА", true);
                    }
                    response = this.processResponsibilityAreaEdit(request);
		} else if (action.equals("addOrgunit")) {
                        String id = request.getAttribute("id", String.class);
                        // If the id is null or not a number, it stays -1 and takes the below-1000
                        // path. That path needs a global administrator and sets roadId to -1.
                        int idInt = -1;
                        try {
                            idInt = Integer.parseInt(id);
                        } catch (Exception e) {}
                        // идентификаторы меньше 1000 относятся к участкам ответственности
                        if (idInt < 1000) {
                            SozUserRole userRole = (SozUserRole) request.getSession().getUcSession().getRole();
                            if (!userRole.isAdminGlobal()) {
                                throw new SOZException(Constants.ERROR_VALIDATION, "Данное действие может выполнить только Администратор КЦ СОПКА", true);
                            }
                            // For example, id "7" yields roadId 7 (a new orgunit directly under
                            // area 7), while id "1005" yields parentOrgunitId "1005" (a child of
                            // orgunit 1005).
                            request.setAttribute("roadId", idInt);
                        } else {
                            request.setAttribute("parentOrgunitId", id);
                        }
                        // Removing the id makes processOrgunitEdit create a new SozOrgunit instead
                        // of loading an existing one.
                        request.removeAttribute("id");
			response = this.processOrgunitEdit(request);
		} else if (action.equals("editOrgunit")) {
                        String id = request.getAttribute("id", String.class);
                        int idInt = -1;
                        try {
                            idInt = Integer.parseInt(id);
                        } catch (Exception e) {}
                        // Here the id is kept. Below 1000 it is used as a list index into the
                        // responsibility areas; otherwise it loads an existing orgunit.
                        if (idInt < 1000) {
                            response = this.processResponsibilityAreaEdit(request);
                        } else {
                            response = this.processOrgunitEdit(request);
                        }

		} else if (action.equals("changepassword")) {
			response = this.processChangePassword(request);				
		}
		return response;
	}

	/**
	 * Fetches the "User" controller from ControllerFactory on the first call only, so every
	 * handler shares one instance.
	 */
	public UserController getDataController() throws SOZException {
		if (this.dataController == null) {
			this.dataController = (UserController) ControllerFactory.getController("User");
		}
		return this.dataController;
	}
	
	/**
	 * Built on the first call with this controller as its owner, then reused.
	 */
	public UserUIBuilder getUIBuilder() throws SOZException {
		if (this.uiBuilder == null) {
			this.uiBuilder = new UserUIBuilder(this);
		}
		return this.uiBuilder;
	}
	
	/**
	 * Вызов методов контроллера данных
	 * @param request
	 * @return
	 * @throws SOZException
	 */
	private SOZResponse processDataControllerProxy(SOZRequest request) throws SOZException {
		SOZResponse response = new SOZResponse();
		// Only the save, savePassword, notify, deleteOrgunit and delete actions do anything. Any
		// other action, or a save whose dataObject is none of the three types, returns an empty
		// response.
		if (request.getAction().equals("save")) {
			Object dataObject = request.getAttribute("dataObject");
			if (dataObject instanceof SozUserRole) {
				dataObject = this.getDataController().saveUserRole(request.getSession(), (SozUserRole)dataObject);	
				response.put("dataObject", dataObject);
			} else if (dataObject instanceof SozUser) {
				UcValueContainer userValueContainer = request.getAttribute("valueContainer", UcValueContainer.class);
				int userId = this.getDataController().saveUser(request.getSession(), (SozUser)dataObject, userValueContainer);	
				// The new or existing user's id is returned to the caller as a string under
				// "userId".
				response.put("userId", String.valueOf(userId));
			} else if (dataObject instanceof SozOrgunit) {
				UcValueContainer orgunitValueContainer = request.getAttribute("valueContainer", UcValueContainer.class);
				dataObject = this.getDataController().saveOrgunit(request.getSession(), (SozOrgunit)dataObject, orgunitValueContainer);	
				response.put("dataObject", dataObject);
			}
		} else if (request.getAction().equals("savePassword")) {
			SozUser user = (SozUser) request.getAttribute("user");
			Boolean oneTime = (Boolean) request.getAttribute("oneTime");
			this.getDataController().saveUserPassword(request.getSession(), user, oneTime, false);
			// The session's change-password flag is cleared only for a permanent password. A
			// one-time password leaves the flag set, so the user is still asked to change it.
			if (!oneTime) {
				request.getSession().getUcSession().setChangePassword(false);
			}
		} else if (request.getAction().equals("notify")) {
			SozUser user = (SozUser) request.getAttribute("user");
			this.getDataController().notifyUserAboutTempPassword(request.getSession(), user, true);
		} else if (request.getAction().equals("deleteOrgunit")) {
			this.getDataController().deleteOrgunit(request.getSession(), request.getAttribute("id", String.class));
		} else if (request.getAction().equals("delete")) {
                    
                            // Deleting does not remove the user record. It clears the UIB-user
                            // flag and both password fields, then saves the user.
                            String userId = request.getAttribute("id", String.class);
                            
                            String userName = null;
                            boolean operationOk = false;
                            try {
                                SozUser user = this.getDataController().getUser (request.getSession(), userId);
                                userName = user.getFio()+ ", "+ user.getLogin();
                                user.setUibUser(false);
                                user.setPassword(null);
                                user.setPassword2(null);
                                this.getDataController().saveUser (request.getSession(), user, null);
                                operationOk = true;
                            }  finally {
                                // Runs whether the save succeeded or threw. The result flag is 1
                                // on failure, and userName stays null if getUser failed. The
                                // exception still propagates after logging.
                                userOperationsLogger.info("30;Class_RzdIskUser;203;"+ (operationOk ?0 : 1)+ ";"
                                        + request.getSession().getUcSession().getUserDesignation()+ ";"
                                        + request.getSession().getUcSession().getOrgunitId()+ ";пользователь: "
                                        + userName+ " ("+ userId+ ")");
                            }
		} 
		return response;
	}
	
	/**
	 * Загрузка формы поиска
	 */
	private SOZResponse processOrgunitStartSearch(SOZRequest request) throws SOZException {
		// Builds the orgunit tree used to choose where to search.
		return this.getUIBuilder().loadOrgunitTree(request);
	}
	
	private SOZResponse processUserStartSearch(SOZRequest request) throws SOZException {
		try {
			// The user list is shown only if the "Type_Incident_Orgunit" list has at least one
			// active item. Otherwise a system error asks for the organisation structure to be
			// created first. A catalogue lookup failure is wrapped as a system error too.
			UcValueTypeList incidentOrgunitList = (UcValueTypeList) this.getDataController()
					.getValueTypeManager()
					.getValueType(Constants.UIB_DOMAINID, "Type_Incident_Orgunit", true);
			if (incidentOrgunitList.getActiveListItems().isEmpty()) {
				throw new SOZException(Constants.ERROR_SYSTEM, "Для начала работы необходимо создать структуру организации", true);
			}
		} catch (UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
		return this.getUIBuilder().loadUserList(request);
	}
	

	private SOZResponse processUserEdit(SOZRequest request) throws SOZException {
		// For "add", the id is the orgunit that will hold the new user. For other actions it is
		// the user's own id.
		String id = request.get("id");
		SozUser user;
		SozOrgunit orgunit;
		if (request.getAction().equals("add")) {
			user = new SozUser();
			orgunit = this.getDataController().getOrgunit(id);
			user.setOrgunitId(id);
			user.setOrgunit(orgunit.getName());
			user.setUibUser(true);
		} else {
			user = this.getDataController().getUser(request.getSession(), id);
			orgunit = this.getDataController().getOrgunit(user.getOrgunitId());
		}
		
		// Password levels are attached to the user before the form is built, so the form can offer
		// them.
		List<UibPasswordLevel> passwordLevels = this.getDataController("uibPasswordLevel", PasswordLevelController.class).getPasswordLevels();
		user.initPasswordLevelList(passwordLevels);
		request.setAttribute("user", user);
		request.setAttribute("orgunit", orgunit);
		
		SOZResponse response = this.getUIBuilder().loadUserForm(request);		
		
		// Only opening an existing user is logged, and only after the form has been built. If
		// loadUserForm throws, no record is written.
		if (!request.getAction().equals("add")) {
			UcSession session = request.getSession().getUcSession();
			userOperationsLogger.info("30;Class_RzdIskUser;104;0;"+ session.getUserDesignation()+ ";"
					+session.getOrgunitId() + ";"+ user.getFio());
		}
		return response;		
	}
	
	private SOZResponse processResponsibilityAreaEdit(SOZRequest request) throws SOZException {
            try {
                // A null id gives a blank form for a new area. Otherwise the id is parsed as an
                // index into the "Type_Incident_Orgunit" list, and opening that area is logged
                // with its name and note.
                String id = request.getAttribute("id", String.class);
                if (id != null) {
                    UcValueTypeList valueTypeIncident = (UcValueTypeList) this.getDataController()
                        .getValueTypeManager()
                        .getValueType(Constants.UIB_DOMAINID, "Type_Incident_Orgunit", true);
                    UcListItem responsibilityArea = valueTypeIncident.getListItemByIndex(Integer.parseInt(id));
                    request.setAttribute("responsibilityArea", responsibilityArea);
                    UcSession session = request.getSession().getUcSession();
                    userOperationsLogger.info("30;Class_Orgunit;235;0;"+ session.getUserDesignation()+ ";"
                        +session.getOrgunitId() + ";"+ responsibilityArea.getName()
                        + " - " + responsibilityArea.getNote());
                }
                return this.getUIBuilder().loadResponsibilityAreaForm(request);
            } catch (UCatalogException ucexc) {
                throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
            }
	}
	

	private SOZResponse processOrgunitEdit(SOZRequest request) throws SOZException {
            try {
                // The id is set only by editOrgunit. addOrgunit removes it and leaves roadId or
                // parentOrgunitId instead.
                String id = request.getAttribute("id", String.class);
                
                SozOrgunit orgunit;
                if (id != null) {
                    orgunit = this.getDataController().getOrgunit(id);
                } else {
                    orgunit = new SozOrgunit();
                    if (request.hasAttribute("roadId")) {
                        orgunit.setRoadId(request.getAttribute("roadId", Integer.class));
                    } else if (request.hasAttribute("parentOrgunitId")) {
                        orgunit.setParentOrgunitId(request.getAttribute("parentOrgunitId", String.class));
                    }
                }
                // A parent orgunit takes precedence over a road id. A new child inherits the
                // parent's roadId: with parentOrgunitId "1005", roadId is copied from orgunit
                // 1005, and the parent itself is passed to the form.
                if (!StringUtils.isEmpty(orgunit.getParentOrgunitId())) {
                    SozOrgunit parentOrgunit = this.getDataController().getOrgunit(orgunit.getParentOrgunitId());
                    if (orgunit.getId() == null) {
                        orgunit.setRoadId(parentOrgunit.getRoadId());
                    }
                    request.setAttribute("parentOrgunit", parentOrgunit);
                } else if (orgunit.getRoadId() != -1) {
                    UcValueTypeList valueTypeIncident = (UcValueTypeList) this.getDataController()
                            .getValueTypeManager()
                            .getValueType(Constants.UIB_DOMAINID, "Type_Incident_Orgunit", true);
                    UcListItem responsibilityArea = valueTypeIncident.getListItemByIndex(orgunit.getRoadId());
                    request.setAttribute("responsibilityArea", responsibilityArea.getNote());
                }
                
                // Only opening an existing orgunit is logged; creating a new one is not.
                if (id != null) {
                    UcSession session = request.getSession().getUcSession();
                    userOperationsLogger.info("30;Class_Orgunit;234;0;"+ session.getUserDesignation()+ ";"
                            +session.getOrgunitId() + ";"+ orgunit.getName());
                }
                request.setAttribute("orgunit", orgunit);
                return this.getUIBuilder().loadOrgunitForm(request);
            } catch (UCatalogException ucexc) {
                throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
            }
	}
	
	/**
	 * Подготовка данные для смены пароля
	 * @param request
	 * @return
	 * @throws SOZException
	 */
	private SOZResponse processChangePassword(SOZRequest request) throws SOZException {
		
		// Loads the user of the current session rather than one named in the request, and fills in
		// that user's stored password. The user's password level is then looked up so the change
		// form can show its rules.
		SozUser user = this.getDataController().getUser(request.getSession().getUcSession().getUserId());
		user.setPassword(this.getDataController().getUserPassword(user.getId()));
		
		UibPasswordLevel passwordLevel = this.getDataController("uibPasswordLevel", PasswordLevelController.class)
				.getPasswordLevel(user.getPasswordLevel());
		request.setAttribute("user", user);
		request.setAttribute("passwordLevel", passwordLevel);
		
		return this.getUIBuilder().loadChangePasswordForm(request);	
		
	}

}
