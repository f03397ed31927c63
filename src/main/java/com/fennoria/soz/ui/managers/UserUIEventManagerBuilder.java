package com.fennoria.soz.ui.managers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.uib.ui.managers.AUIEventManagerBuilder;

/**
 * 
 * Построитель обработчиков событий для форм пользователей и организаций
 *
 */
public class UserUIEventManagerBuilder extends AUIEventManagerBuilder {

	/**
	 * Общий набор методов для обратки событий для выбора организации
	 * @param wrapper Объект рендэринга
	 * @return Управляющий событиями
	 * @throws SOZException
	 */
	public AnyWrapperCommonEventManager getOrgunitTreeEventManager(UIWrapper wrapper) throws SOZException {		
		AnyWrapperCommonEventManager orgunitTreeEventManager = new OrgunitTree_EventManager();
		orgunitTreeEventManager.setWrapper(wrapper);
		return orgunitTreeEventManager;
	}
	public UserSearchFormCriteria_EventManager getUserSearchFormCriteriaEventManager() throws SOZException {
		return new UserSearchFormCriteria_EventManager();
	}
	
	/**
	 * Обработка событий для формы поиска
	 * @param wrapper Объект рендэринга
	 * @return Управляющий событиями
	 * @throws SOZException
	 */
	public UserSearchForm_EventManager getUserSearchFormEventManager(UIWrapper wrapper) throws SOZException {		
		UserSearchForm_EventManager searchFormWrapperEventManager = new UserSearchForm_EventManager();
		searchFormWrapperEventManager.setWrapper(wrapper);
		return searchFormWrapperEventManager;
	}
	
	/**
	 * Обработка событий для формы редактирования пользователя
	 * @param wrapper Объект рендэринга
	 * @return Управляющий событиями
	 * @throws SOZException
	 */
	public AnyWrapperCommonEventManager getUserFormEventManager(UIWrapper wrapper) throws SOZException {		
		AnyWrapperCommonEventManager userFormEventManager = new UserForm_EventManager();
		userFormEventManager.setWrapper(wrapper);
		return userFormEventManager;
	}
	
	/**
	 * Обработка событий для формы смены пароля
	 * @param wrapper Объект рендэринга
	 * @return Управляющий событиями
	 * @throws SOZException
	 */
	public AnyWrapperCommonEventManager getChangePasswordFormEventManager(UIWrapper wrapper) throws SOZException {		
		AnyWrapperCommonEventManager changePasswordFormEventManager = new ChangePasswordForm_EventManager();
		changePasswordFormEventManager.setWrapper(wrapper);
		return changePasswordFormEventManager;
	}
	
	/**
	 * Обработка событий для формы редактирования участка ответственности
	 * @param wrapper Объект рендэринга
	 * @return Управляющий событиями
	 * @throws SOZException
	 */
	public AnyWrapperCommonEventManager getResponsibilityAreaFormEventManager(UIWrapper wrapper) throws SOZException {		
		AnyWrapperCommonEventManager responsibilityAreaFormEventManager = new ResponsibilityAreaForm_EventManager();
		responsibilityAreaFormEventManager.setWrapper(wrapper);
		return responsibilityAreaFormEventManager;
	}
	
	/**
	 * Обработка событий для формы редактирования организации - единицы
	 * @param wrapper Объект рендэринга
	 * @return Управляющий событиями
	 * @throws SOZException
	 */
	public AnyWrapperCommonEventManager getOrgunitFormEventManager(UIWrapper wrapper) throws SOZException {		
		AnyWrapperCommonEventManager orgunitFormEventManager = new OrgunitForm_EventManager();
		orgunitFormEventManager.setWrapper(wrapper);
		return orgunitFormEventManager;
	}
	

}
