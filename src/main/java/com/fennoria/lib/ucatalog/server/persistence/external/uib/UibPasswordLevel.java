package com.fennoria.lib.ucatalog.server.persistence.external.uib;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.IObject;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;

import java.util.Date;

/**
 * Password level settings record. Its numeric settings are also exposed as virtual list values.
 * These are appended to a value composition built from valueType, so a UI can show each setting as
 * a choice from a fixed range.
 */
public class UibPasswordLevel implements IObject{

	private static final long serialVersionUID = 1L;

	/** Значение для привязки к БД */
	public static final String CLASS_RELATIONAL_TABLE_NAME = "UIB_PASSWORDLEVEL"; 
	/** Одноименный тип в объектной модели */
	public static final String VT_PWDLEVEL = "Type_PasswordLevel";
	/** реквизит Тип уровня пороля "Наименование" */
	public static final String VT_NAME = VT_PWDLEVEL + "_Name";
	/** реквизит Тип уровня пороля "Создан(о) (Пользователь)" */
	public static final String VT_CREATEDBY = VT_PWDLEVEL + "_CreatedBy";	
	/** реквизит Тип уровня пороля "Создан(о) (Дата / время)" */
	public static final String VT_CREATED = VT_PWDLEVEL + "_Created";
	/** реквизит Тип уровня пороля "Изменен(о) (Пользователь)" */
	public static final String VT_CHANGEDBY = VT_PWDLEVEL + "_ChangedBy";	
	/** реквизит Тип уровня пороля "Изменен(о) (Дата / время)" */
	public static final String VT_CHANGED = VT_PWDLEVEL + "_Changed";
	/** реквизит Тип уровня пороля "Длина пароля не менее" */
	public static final String VT_PWDLENGTH = VT_PWDLEVEL + "_PasswordLength";
	/** реквизит Тип уровня пороля "В пароле используются маленькие (строчные) буквы" */
	public static final String VT_SMALLLETTERSREQUIRED = VT_PWDLEVEL + "_SmallLettersRequired";
	/** реквизит Тип уровня пороля "В пароле используются большие (прописные) буквы" */
	public static final String VT_BIGLETTERSREQUIRED = VT_PWDLEVEL + "_BigLettersRequired";
	/** реквизит Тип уровня пороля "В пароле используются цифры" */
	public static final String VT_DIGITSREQUIRED = VT_PWDLEVEL + "_DigitsRequired";
	/** реквизит Тип уровня пороля "В пароле используются спецсимволы" */
	public static final String VT_SPECIALSYMBOLSREQUIRED = VT_PWDLEVEL + "_SpecialSymbolsRequired";
	/** реквизит Тип уровня пороля "Количество предыдущих паролей, не подлежащих повторному использованию" */
	public static final String VT_CHECKPWDHISTORY = VT_PWDLEVEL + "_CheckPasswordHistory";
	/** реквизит Тип уровня пороля "Максимальное количество неуспешных попыток аутентификации" */
	public static final String VT_AUTHENTICATIONATTEMPTSAMOUNT = VT_PWDLEVEL + "_AuthenticationAttemptsAmount";
	/** реквизит Тип уровня пороля "Время блокировки программно-технического средства или учетной записи пользователя в случае достижения установленного максимального количества неуспешных попыток аутентификации (минуты)" */
	public static final String VT_LOCKUSERTIMEMIN = VT_PWDLEVEL + "_LockUserTimeMin";
	/** реквизит Тип уровня пороля "Число дней до смены пароля не более" */
	public static final String VT_PWDVALIDDAYS = VT_PWDLEVEL + "_PasswordValidDays";
	/** реквизит Тип уровня пороля "Число дней выдачи предупреждения о смене пароля" */
	public static final String VT_PWDWARNINGDAYS = VT_PWDLEVEL + "_PasswordWarningDays";
	/** реквизит Тип уровня пороля "Количество попыток восстановления пароля" */
	public static final String VT_PWDRECOVERYATTEMPTSAMOUNT = VT_PWDLEVEL + "_PasswordRecoveryAttemptsAmount";
	/** реквизит Тип уровня пороля "Завершение сессии при неактивности пользователя более (минуты)" */
	public static final String VT_SESSIONVALIDMINUTES = VT_PWDLEVEL + "_SessionValidMinutes";
	/** реквизит Тип уровня пороля "Завершение сессии при непрерывной активности формы «Состояние ИБ» более (часы)" */
	public static final String VT_SESSIONSTATEIBVALIDHOURS = VT_PWDLEVEL + "_SessionStateIBValidHours";
	/** виртуальный тип Тип уровня пороля "Пароль не должен содержать идентификатор пользователя, имя, фамилию" */
	public static final String VT_PWDCOMPARE = VT_PWDLEVEL + "_PasswordCompare";	

	/** Подпись Тип уровня пороля "Длина пароля не менее" */
	public static final String VT_CAPTION_PWDLENGTH = "Длина пароля не менее";	
	/** Подпись Тип уровня пороля "Количество предыдущих паролей, не подлежащих повторному использованию" */
	public static final String VT_CAPTION_CHECKPWDHISTORY = "Количество предыдущих паролей, не подлежащих повторному использованию";	
	/** Подпись Тип уровня пороля "Максимальное количество неуспешных попыток аутентификации" */
	public static final String VT_CAPTION_AUTHENTICATIONATTEMPTSAMOUNT = "Максимальное количество неуспешных попыток аутентификации";	
	/** Подпись Тип уровня пороля "Время блокировки программно-технического средства или учетной записи пользователя в случае достижения установленного максимального количества неуспешных попыток аутентификации (минуты)" */
	public static final String VT_CAPTION_LOCKUSERTIMEMIN = "Время блокировки программно-технического средства или учетной записи пользователя в случае достижения установленного максимального количества неуспешных попыток аутентификации (минуты)";
	/** Подпись Тип уровня пороля "Число дней до смены пароля не более" */
	public static final String VT_CAPTION_PWDVALIDDAYS = "Число дней до смены пароля не более";	
	/** Подпись Тип уровня пороля "Число дней выдачи предупреждения о смене пароля" */
	public static final String VT_CAPTION_PWDWARNINGDAYS = "Число дней выдачи предупреждения о смене пароля";
	/** Подпись Тип уровня пороля "Количество попыток восстановления пароля" */
	public static final String VT_CAPTION_PWDRECOVERYATTEMPTSAMOUNT = "Количество попыток восстановления пароля";	
	/** Подпись Тип уровня пороля "Завершение сессии при неактивности пользователя более (минуты)" */
	public static final String VT_CAPTION_SESSIONVALIDMINUTES = "Завершение сессии при неактивности пользователя более (минуты)";
	/** Подпись Тип уровня пороля "Завершение сессии при непрерывной активности формы «Состояние ИБ» более (часы)" */
	public static final String VT_CAPTION_SESSIONSTATEIBVALIDHOURS = "Завершение сессии при непрерывной активности формы «Состояние ИБ» более (часы)";
	
	/**
	 * value is built from this type on the first getValue() call. Both must refer to the same
	 * model for the name lookups below to find anything.
	 */
	private UcValueTypeComposition valueType;
	private UcValueComposition value;
	
	private String id; // Идентификатор
	private String name; // Наименование
	private String createdBy; // Создан(о) (Пользователь)
	private Date created; // Создан(о) (Дата / время)
	private String changedBy; // Изменен(о) (Пользователь)
	private Date changed; // Изменен(о) (Дата / время)
	private int passwordLength; // Длина пароля не менее
	private boolean smallLettersRequired; // В пароле используются маленькие (строчные) буквы
	private boolean bigLettersRequired; // В пароле используются большие (прописные) буквы
	private boolean digitsRequired; // В пароле используются цифры
	private boolean specialSymbolsRequired; // В пароле используются спецсимволы
	private int checkPasswordHistory; // Количество предыдущих паролей, не подлежащих повторному использованию
	private int authenticationAttemptsAmount; // Максимальное количество неуспешных попыток аутентификации
	private int lockUserTimeMin; // Время блокировки программно-технического средства или учетной записи пользователя в случае достижения установленного максимального количества неуспешных попыток аутентификации (минуты)
	private int passwordValidDays; // Число дней до смены пароля не более
	private int passwordWarningDays; // Число дней выдачи предупреждения о смене пароля
	private int passwordRecoveryAttemptsAmount; // Количество попыток восстановления пароля
	private int sessionValidMinutes; // Завершение сессии при неактивности пользователя более (минуты)
	private int sessionStateIBValidHours; // Завершение сессии при непрерывной активности формы «Состояние ИБ» более (часы)
	
	/**
	 * Each list stays null until its getter first runs. After that the cached object is returned,
	 * even if the matching int field has changed since.
	 */
	private UcValueList passwordLengthList;
	private UcValueList checkPasswordHistoryList;
	private UcValueList authenticationAttemptsAmountList;
	private UcValueList lockUserTimeMinList;
	private UcValueList passwordValidDaysList;
	private UcValueList passwordWarningDaysList;
	private UcValueList passwordRecoveryAttemptsAmountList;
	private UcValueList sessionValidMinutesList;
	private UcValueList sessionStateIBValidHoursList;
	
	/**
	 * Unlike the lists, these types are never added to the composition. Their captions are fixed
	 * when each is first built.
	 */
	private UcValueType passwordLengthValidateType;
	private UcValueType passwordHistoryValidateType;
	private UcValueType passwordCompareValidateType;
	
	public UibPasswordLevel() {
		
	}
	
	/**
	 * This constructor leaves valueType unset. setValueType must be called before any list getter
	 * or getPasswordRequirements, because those reach the composition through getValueType() and
	 * getValue().
	 */
	public UibPasswordLevel(String id, String name, String createdBy, Date created, String changedBy, Date changed,
			int passwordLength, boolean smallLettersRequired, boolean bigLettersRequired, boolean digitsRequired,
			boolean specialSymbolsRequired, int checkPasswordHistory, int authenticationAttemptsAmount,
			int lockUserTimeMin, int passwordValidDays, int passwordWarningDays, int passwordRecoveryAttemptsAmount,
			int sessionValidMinutes, int sessionStateIBValidHours) {
		super();
		this.id = id;
		this.name = name;
		this.createdBy = createdBy;
		this.created = created;
		this.changedBy = changedBy;
		this.changed = changed;
		this.passwordLength = passwordLength;
		this.smallLettersRequired = smallLettersRequired;
		this.bigLettersRequired = bigLettersRequired;
		this.digitsRequired = digitsRequired;
		this.specialSymbolsRequired = specialSymbolsRequired;
		this.checkPasswordHistory = checkPasswordHistory;
		this.authenticationAttemptsAmount = authenticationAttemptsAmount;
		this.lockUserTimeMin = lockUserTimeMin;
		this.passwordValidDays = passwordValidDays;
		this.passwordWarningDays = passwordWarningDays;
		this.passwordRecoveryAttemptsAmount = passwordRecoveryAttemptsAmount;
		this.sessionValidMinutes = sessionValidMinutes;
		this.sessionStateIBValidHours = sessionStateIBValidHours;
	}
	

	// Идентификатор
	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	// Наименование
	public String getName () {
		return name;
	}

	// Наименование
	public void setName (String name) {
		this.name = name;
	}
	
	// Создан(о) (Пользователь)
	public String getCreatedBy () {
		return createdBy;
	}

	// Создан(о) (Пользователь)
	public void setCreatedBy (String createdBy) {
		this.createdBy = createdBy;
	}
	
	// Создан(о) (Дата / время)
	public Date getCreated () {
		return created;
	}

	// Создан(о) (Дата / время)
	public void setCreated (Date created) {
		this.created = created;
	}
	
	// Изменен(о) (Пользователь)
	public String getChangedBy () {
		return changedBy;
	}

	// Изменен(о) (Пользователь)
	public void setChangedBy (String changedBy) {
		this.changedBy = changedBy;
	}
	
	// Изменен(о) (Дата / время)
	public Date getChanged () {
		return changed;
	}

	// Изменен(о) (Дата / время)
	public void setChanged (Date changed) {
		this.changed = changed;
	}
	
	// Длина пароля не менее
	public int getPasswordLength() {
		return passwordLength;
	}

	// Длина пароля не менее
	public void setPasswordLength(int passwordLength) {
		this.passwordLength = passwordLength;
	}
	
	// В пароле используются маленькие (строчные) буквы
	public boolean isSmallLettersRequired() {
		return smallLettersRequired;
	}

	// В пароле используются маленькие (строчные) буквы
	public void setSmallLettersRequired(boolean smallLettersRequired) {
		this.smallLettersRequired = smallLettersRequired;
	}
	
	// В пароле используются большие (прописные) буквы
	public boolean isBigLettersRequired() {
		return bigLettersRequired;
	}

	// В пароле используются большие (прописные) буквы
	public void setBigLettersRequired(boolean bigLettersRequired) {
		this.bigLettersRequired = bigLettersRequired;
	}
	
	// В пароле используются цифры
	public boolean isDigitsRequired() {
		return digitsRequired;
	}

	// В пароле используются цифры
	public void setDigitsRequired(boolean digitsRequired) {
		this.digitsRequired = digitsRequired;
	}
	
	// В пароле используются спецсимволы
	public boolean isSpecialSymbolsRequired() {
		return specialSymbolsRequired;
	}

	// В пароле используются спецсимволы
	public void setSpecialSymbolsRequired(boolean specialSymbolsRequired) {
		this.specialSymbolsRequired = specialSymbolsRequired;
	}
	
	// Количество предыдущих паролей, не подлежащих повторному использованию
	public int getCheckPasswordHistory() {
		return checkPasswordHistory;
	}

	// Количество предыдущих паролей, не подлежащих повторному использованию
	public void setCheckPasswordHistory(int checkPasswordHistory) {
		this.checkPasswordHistory = checkPasswordHistory;
	}
	
	// Максимальное количество неуспешных попыток аутентификации
	public int getAuthenticationAttemptsAmount() {
		return authenticationAttemptsAmount;
	}

	// Максимальное количество неуспешных попыток аутентификации
	public void setAuthenticationAttemptsAmount(int authenticationAttemptsAmount) {
		this.authenticationAttemptsAmount = authenticationAttemptsAmount;
	}
	
	// Время блокировки программно-технического средства или учетной записи пользователя в случае достижения установленного максимального количества неуспешных попыток аутентификации (минуты)
	public int getLockUserTimeMin() {
		return lockUserTimeMin;
	}

	// Время блокировки программно-технического средства или учетной записи пользователя в случае достижения установленного максимального количества неуспешных попыток аутентификации (минуты)
	public void setLockUserTimeMin(int lockUserTimeMin) {
		this.lockUserTimeMin = lockUserTimeMin;
	}
	
	// Число дней до смены пароля не более
	public int getPasswordValidDays() {
		return passwordValidDays;
	}

	// Число дней до смены пароля не более
	public void setPasswordValidDays(int passwordValidDays) {
		this.passwordValidDays = passwordValidDays;
	}
	
	// Число дней выдачи предупреждения о смене пароля
	public int getPasswordWarningDays() {
		return passwordWarningDays;
	}

	// Число дней выдачи предупреждения о смене пароля
	public void setPasswordWarningDays(int passwordWarningDays) {
		this.passwordWarningDays = passwordWarningDays;
	}
	
	// Количество попыток восстановления пароля
	public int getPasswordRecoveryAttemptsAmount() {
		return passwordRecoveryAttemptsAmount;
	}

	// Количество попыток восстановления пароля
	public void setPasswordRecoveryAttemptsAmount(int passwordRecoveryAttemptsAmount) {
		this.passwordRecoveryAttemptsAmount = passwordRecoveryAttemptsAmount;
	}
	
	// Завершение сессии при неактивности пользователя более (минуты)
	public int getSessionValidMinutes() {
		return sessionValidMinutes;
	}

	// Завершение сессии при неактивности пользователя более (минуты)
	public void setSessionValidMinutes(int sessionValidMinutes) {
		this.sessionValidMinutes = sessionValidMinutes;
	}
	
	// Завершение сессии при непрерывной активности формы «Состояние ИБ» более (часы)
	public int getSessionStateIBValidHours() {
		return sessionStateIBValidHours;
	}

	// Завершение сессии при непрерывной активности формы «Состояние ИБ» более (часы)
	public void setSessionStateIBValidHours(int sessionStateIBValidHours) {
		this.sessionStateIBValidHours = sessionStateIBValidHours;
	}
	
	/**
	 * Длина пароля не менее:
	 * набор значений от 4 до 20
	 */
	public UcValueList getPasswordLengthList() {
		// The list is built only once. A later setPasswordLength does not move its selection.
		if (passwordLengthList == null)
			initPasswordLengthList();
		
		return passwordLengthList;
	}
	
	/**
	 * A value already in the composition under VT_PWDLENGTH wins. In that case the passwordLength
	 * field is not used for the selection, and no second type is appended.
	 */
	public void initPasswordLengthList () throws RuntimeException {
		passwordLengthList = (UcValueList) getValue().getValueByValueTypeName(VT_PWDLENGTH);
		if (passwordLengthList == null) {
			UcValueTypeList passwordLengthListValueType = new UcValueTypeList();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_LIST);
			passwordLengthListValueType.setMetaType(metaType);
			
			passwordLengthListValueType.setId(VT_PWDLENGTH);
			passwordLengthListValueType.setName(VT_PWDLENGTH);
			passwordLengthListValueType.setVirtual(true);
			passwordLengthListValueType.setMandatory(true);
			passwordLengthListValueType.getUIExtension().setCaption(VT_CAPTION_PWDLENGTH);
			
			// Item ids are the numbers as text, and indexes run from 0 alongside them. 4 gets
			// index 0, 8 gets index 4 and 20 gets index 16, for 17 items in all.
			int index = 0;
			for (int i = 4; i < 21; i++)
				passwordLengthListValueType.addListItem(new UcListItem(String.valueOf(i), index++, String.valueOf(i)));
			
			passwordLengthList = (UcValueList) BusinessDataHandler.createEmptyValue(passwordLengthListValueType);
			// The stored selection is an index, not the number. passwordLength 8 selects index 4.
			// A value outside 4..20, including the int default 0, matches no item and falls back
			// to index 0, which shows as 4.
			UcListItem currentListItem = passwordLengthListValueType.getListItemById(String.valueOf(this.passwordLength));
			passwordLengthList.setValue(currentListItem != null ? currentListItem.getIndex() : 0);
			
			// These two additions are what let the lookup at the top of this method find the value
			// on a later call. getValueType() must not be null here, or this line throws
			// NullPointerException.
			getValue().getValues().add(passwordLengthList);
			getValueType().getValueTypes().add(passwordLengthListValueType);
		}
	}
	

	/**
	 * Количество предыдущих паролей, не подлежащих повторному использованию:
	 * набор значений от 1 до 5
	 */
	public UcValueList getCheckPasswordHistoryList() {
		if (checkPasswordHistoryList == null)
			initCheckPasswordHistoryList();
		
		return checkPasswordHistoryList;
	}
	
	/**
	 * Same pattern as initPasswordLengthList. A value already present under VT_CHECKPWDHISTORY
	 * takes precedence over the checkPasswordHistory field.
	 */
	public void initCheckPasswordHistoryList () throws RuntimeException {
		checkPasswordHistoryList = (UcValueList) getValue().getValueByValueTypeName(VT_CHECKPWDHISTORY);
		if (checkPasswordHistoryList == null) {
			UcValueTypeList checkPasswordHistoryListValueType = new UcValueTypeList();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_LIST);
			checkPasswordHistoryListValueType.setMetaType(metaType);
			
			checkPasswordHistoryListValueType.setId(VT_CHECKPWDHISTORY);
			checkPasswordHistoryListValueType.setName(VT_CHECKPWDHISTORY);
			checkPasswordHistoryListValueType.setVirtual(true);
			checkPasswordHistoryListValueType.setMandatory(true);
			checkPasswordHistoryListValueType.getUIExtension().setCaption(VT_CAPTION_CHECKPWDHISTORY);
			
			int index = 0;
			// Five items, 1 through 5, at indexes 0 through 4.
			for (int i = 1; i < 6; i++)
				checkPasswordHistoryListValueType.addListItem(new UcListItem(String.valueOf(i), index++, String.valueOf(i)));
			
			checkPasswordHistoryList = (UcValueList) BusinessDataHandler.createEmptyValue(checkPasswordHistoryListValueType);
			UcListItem currentListItem = checkPasswordHistoryListValueType.getListItemById(String.valueOf(this.checkPasswordHistory));
			// checkPasswordHistory 3 selects index 2. A value of 0 or 6 matches nothing and
			// selects index 0, shown as 1.
			checkPasswordHistoryList.setValue(currentListItem != null ? currentListItem.getIndex() : 0);
			
			getValue().getValues().add(checkPasswordHistoryList);
			getValueType().getValueTypes().add(checkPasswordHistoryListValueType);
		}
	}

	/**
	 * Максимальное количество неуспешных попыток аутентификации:
	 * набор значений от 3 до 20
	 */
	public UcValueList getAuthenticationAttemptsAmountList() {
		if (authenticationAttemptsAmountList == null)
			initAuthenticationAttemptsAmountList();
	
		return authenticationAttemptsAmountList;
	}
	
	/**
	 * Same pattern as initPasswordLengthList, keyed by VT_AUTHENTICATIONATTEMPTSAMOUNT.
	 */
	public void initAuthenticationAttemptsAmountList () throws RuntimeException {
		authenticationAttemptsAmountList = (UcValueList) getValue().getValueByValueTypeName(VT_AUTHENTICATIONATTEMPTSAMOUNT);
		if (authenticationAttemptsAmountList == null) {
			UcValueTypeList authenticationAttemptsAmountListValueType = new UcValueTypeList();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_LIST);
			authenticationAttemptsAmountListValueType.setMetaType(metaType);
			
			authenticationAttemptsAmountListValueType.setId(VT_AUTHENTICATIONATTEMPTSAMOUNT);
			authenticationAttemptsAmountListValueType.setName(VT_AUTHENTICATIONATTEMPTSAMOUNT);
			authenticationAttemptsAmountListValueType.setVirtual(true);
			authenticationAttemptsAmountListValueType.setMandatory(true);
			authenticationAttemptsAmountListValueType.getUIExtension().setCaption(VT_CAPTION_AUTHENTICATIONATTEMPTSAMOUNT);
			
			int index = 0;
			// 18 items, 3 through 20. The index is the value minus 3, so 5 is at index 2.
			for (int i = 3; i < 21; i++)
				authenticationAttemptsAmountListValueType.addListItem(new UcListItem(String.valueOf(i), index++, String.valueOf(i)));
			
			authenticationAttemptsAmountList = (UcValueList) BusinessDataHandler.createEmptyValue(authenticationAttemptsAmountListValueType);
			UcListItem currentListItem = authenticationAttemptsAmountListValueType.getListItemById(String.valueOf(this.authenticationAttemptsAmount));
			// A value below 3 or above 20 falls back to index 0, shown as 3.
			authenticationAttemptsAmountList.setValue(currentListItem != null ? currentListItem.getIndex() : 0);
			
			getValue().getValues().add(authenticationAttemptsAmountList);
			getValueType().getValueTypes().add(authenticationAttemptsAmountListValueType);
		}
	}
	
	/**
	 * Время блокировки программно-технического средства или учетной записи пользователя в случае достижения установленного максимального количества неуспешных попыток аутентификации (минуты):
	 * набор значений от 10 до 100 (с шагом 10)
	 */
	public UcValueList getLockUserTimeMinList() {
		if (lockUserTimeMinList == null)
			initLockUserTimeMinList();
		
		return lockUserTimeMinList;
	}
	
	/**
	 * Same pattern as initPasswordLengthList, keyed by VT_LOCKUSERTIMEMIN.
	 */
	public void initLockUserTimeMinList () throws RuntimeException {
		lockUserTimeMinList = (UcValueList) getValue().getValueByValueTypeName(VT_LOCKUSERTIMEMIN);
		if (lockUserTimeMinList == null) {
			UcValueTypeList lockUserTimeMinListValueType = new UcValueTypeList();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_LIST);
			lockUserTimeMinListValueType.setMetaType(metaType);
			
			lockUserTimeMinListValueType.setId(VT_LOCKUSERTIMEMIN);
			lockUserTimeMinListValueType.setName(VT_LOCKUSERTIMEMIN);
			lockUserTimeMinListValueType.setVirtual(true);
			lockUserTimeMinListValueType.setMandatory(true);
			lockUserTimeMinListValueType.getUIExtension().setCaption(VT_CAPTION_LOCKUSERTIMEMIN);
			
			int index = 0;
			// Ten items, 10, 20 and so on up to 100. The index is value / 10 - 1, so 30 is at
			// index 2.
			for (int i = 10; i < 101; i += 10)
				lockUserTimeMinListValueType.addListItem(new UcListItem(String.valueOf(i), index++, String.valueOf(i)));
			
			lockUserTimeMinList = (UcValueList) BusinessDataHandler.createEmptyValue(lockUserTimeMinListValueType);
			UcListItem currentListItem = lockUserTimeMinListValueType.getListItemById(String.valueOf(this.lockUserTimeMin));
			// Only exact multiples of 10 match. lockUserTimeMin 25 finds no item and selects index
			// 0, shown as 10.
			lockUserTimeMinList.setValue(currentListItem != null ? currentListItem.getIndex() : 0);
			
			getValue().getValues().add(lockUserTimeMinList);
			getValueType().getValueTypes().add(lockUserTimeMinListValueType);
		}
	}

	/**
	 * Число дней до смены пароля не более:
	 * набор значений от 30 до 180 (с шагом 15)
	 */
	public UcValueList getPasswordValidDaysList() {
		if (passwordValidDaysList == null)
			initPasswordValidDaysList();
		
		return passwordValidDaysList;
	}
	
	/**
	 * Same pattern as initPasswordLengthList, keyed by VT_PWDVALIDDAYS.
	 */
	public void initPasswordValidDaysList () throws RuntimeException {
		passwordValidDaysList = (UcValueList) getValue().getValueByValueTypeName(VT_PWDVALIDDAYS);
		if (passwordValidDaysList == null) {
			UcValueTypeList passwordValidDaysListValueType = new UcValueTypeList();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_LIST);
			passwordValidDaysListValueType.setMetaType(metaType);
			
			passwordValidDaysListValueType.setId(VT_PWDVALIDDAYS);
			passwordValidDaysListValueType.setName(VT_PWDVALIDDAYS);
			passwordValidDaysListValueType.setVirtual(true);
			passwordValidDaysListValueType.setMandatory(true);
			passwordValidDaysListValueType.getUIExtension().setCaption(VT_CAPTION_PWDVALIDDAYS);
			
			int index = 0;
			// Eleven items, 30, 45 and so on up to 180. The index is (value - 30) / 15, so 90 is
			// at index 4.
			for (int i = 30; i < 181; i += 15)
				passwordValidDaysListValueType.addListItem(new UcListItem(String.valueOf(i), index++, String.valueOf(i)));
			
			passwordValidDaysList = (UcValueList) BusinessDataHandler.createEmptyValue(passwordValidDaysListValueType);
			UcListItem currentListItem = passwordValidDaysListValueType.getListItemById(String.valueOf(this.passwordValidDays));
			// A value off the 15-day step, such as 100, selects index 0, shown as 30.
			passwordValidDaysList.setValue(currentListItem != null ? currentListItem.getIndex() : 0);
			
			getValue().getValues().add(passwordValidDaysList);
			getValueType().getValueTypes().add(passwordValidDaysListValueType);
		}
	}

	/**
	 * Число дней выдачи предупреждения о смене пароля:
	 * набор значений от 5 до 10
	 */
	public UcValueList getPasswordWarningDaysList() {
		if (passwordWarningDaysList == null)
			initPasswordWarningDaysList();
		
		return passwordWarningDaysList;
	}
	
	/**
	 * Same pattern as initPasswordLengthList, keyed by VT_PWDWARNINGDAYS.
	 */
	public void initPasswordWarningDaysList () throws RuntimeException {
		passwordWarningDaysList = (UcValueList) getValue().getValueByValueTypeName(VT_PWDWARNINGDAYS);
		if (passwordWarningDaysList == null) {
			UcValueTypeList passwordWarningDaysListValueType = new UcValueTypeList();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_LIST);
			passwordWarningDaysListValueType.setMetaType(metaType);
			
			passwordWarningDaysListValueType.setId(VT_PWDWARNINGDAYS);
			passwordWarningDaysListValueType.setName(VT_PWDWARNINGDAYS);
			passwordWarningDaysListValueType.setVirtual(true);
			passwordWarningDaysListValueType.setMandatory(true);
			passwordWarningDaysListValueType.getUIExtension().setCaption(VT_CAPTION_PWDWARNINGDAYS);
			
			int index = 0;
			// Six items, 5 through 10. 7 is at index 2.
			for (int i = 5; i < 11; i++)
				passwordWarningDaysListValueType.addListItem(new UcListItem(String.valueOf(i), index++, String.valueOf(i)));
			
			passwordWarningDaysList = (UcValueList) BusinessDataHandler.createEmptyValue(passwordWarningDaysListValueType);
			UcListItem currentListItem = passwordWarningDaysListValueType.getListItemById(String.valueOf(this.passwordWarningDays));
			passwordWarningDaysList.setValue(currentListItem != null ? currentListItem.getIndex() : 0);
			
			getValue().getValues().add(passwordWarningDaysList);
			getValueType().getValueTypes().add(passwordWarningDaysListValueType);
		}
	}
	
	/**
	 * Количество попыток восстановления пароля:
	 * набор значений от 4 до 10
	 */
	public UcValueList getPasswordRecoveryAttemptsAmountList() {
		if (passwordRecoveryAttemptsAmountList == null)
			initPasswordRecoveryAttemptsAmountList();
			
		return passwordRecoveryAttemptsAmountList;
	}
	
	/**
	 * Same pattern as initPasswordLengthList, keyed by VT_PWDRECOVERYATTEMPTSAMOUNT.
	 */
	public void initPasswordRecoveryAttemptsAmountList () throws RuntimeException {
		passwordRecoveryAttemptsAmountList = (UcValueList) getValue().getValueByValueTypeName(VT_PWDRECOVERYATTEMPTSAMOUNT);
		if (passwordRecoveryAttemptsAmountList == null) {
			UcValueTypeList passwordRecoveryAttemptsAmountListValueType = new UcValueTypeList();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_LIST);
			passwordRecoveryAttemptsAmountListValueType.setMetaType(metaType);
			
			passwordRecoveryAttemptsAmountListValueType.setId(VT_PWDRECOVERYATTEMPTSAMOUNT);
			passwordRecoveryAttemptsAmountListValueType.setName(VT_PWDRECOVERYATTEMPTSAMOUNT);
			passwordRecoveryAttemptsAmountListValueType.setVirtual(true);
			passwordRecoveryAttemptsAmountListValueType.setMandatory(true);
			passwordRecoveryAttemptsAmountListValueType.getUIExtension().setCaption(VT_CAPTION_PWDRECOVERYATTEMPTSAMOUNT);
			
			int index = 0;
			// Seven items, 4 through 10. The index is the value minus 4.
			for (int i = 4; i < 11; i++)
				passwordRecoveryAttemptsAmountListValueType.addListItem(new UcListItem(String.valueOf(i), index++, String.valueOf(i)));
			
			passwordRecoveryAttemptsAmountList = (UcValueList) BusinessDataHandler.createEmptyValue(passwordRecoveryAttemptsAmountListValueType);
			UcListItem currentListItem = passwordRecoveryAttemptsAmountListValueType.getListItemById(String.valueOf(this.passwordRecoveryAttemptsAmount));
			passwordRecoveryAttemptsAmountList.setValue(currentListItem != null ? currentListItem.getIndex() : 0);
			
			getValue().getValues().add(passwordRecoveryAttemptsAmountList);
			getValueType().getValueTypes().add(passwordRecoveryAttemptsAmountListValueType);
		}
	}

	/**
	 * Завершение сессии при неактивности пользователя более (минуты):
	 * набор значений от 5 до 60 (с шагом 5)
	 */
	public UcValueList getSessionValidMinutesList() {
		if (sessionValidMinutesList == null)
			initSessionValidMinutesList();
		
		return sessionValidMinutesList;
	}
	
	/**
	 * Same pattern as initPasswordLengthList, keyed by VT_SESSIONVALIDMINUTES.
	 */
	public void initSessionValidMinutesList () throws RuntimeException {
		sessionValidMinutesList = (UcValueList) getValue().getValueByValueTypeName(VT_SESSIONVALIDMINUTES);
		if (sessionValidMinutesList == null) {
			UcValueTypeList sessionValidMinutesListValueType = new UcValueTypeList();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_LIST);
			sessionValidMinutesListValueType.setMetaType(metaType);
			
			sessionValidMinutesListValueType.setId(VT_SESSIONVALIDMINUTES);
			sessionValidMinutesListValueType.setName(VT_SESSIONVALIDMINUTES);
			sessionValidMinutesListValueType.setVirtual(true);
			sessionValidMinutesListValueType.setMandatory(true);
			sessionValidMinutesListValueType.getUIExtension().setCaption(VT_CAPTION_SESSIONVALIDMINUTES);
			
			int index = 0;
			// Twelve items, 5, 10 and so on up to 60. 15 is at index 2.
			for (int i = 5; i < 61; i += 5)
				sessionValidMinutesListValueType.addListItem(new UcListItem(String.valueOf(i), index++, String.valueOf(i)));
			
			sessionValidMinutesList = (UcValueList) BusinessDataHandler.createEmptyValue(sessionValidMinutesListValueType);
			UcListItem currentListItem = sessionValidMinutesListValueType.getListItemById(String.valueOf(this.sessionValidMinutes));
			// A value off the 5-minute step, such as 7, selects index 0, shown as 5.
			sessionValidMinutesList.setValue(currentListItem != null ? currentListItem.getIndex() : 0);
			
			getValue().getValues().add(sessionValidMinutesList);
			getValueType().getValueTypes().add(sessionValidMinutesListValueType);
		}
	}

	/**
	 * Завершение сессии при непрерывной активности формы «Состояние ИБ» более (часы)
	 * набор значений от 6 до 60 (с шагом 6)
	 */
	public UcValueList getSessionStateIBValidHoursList() {
		if (sessionStateIBValidHoursList == null)
			initSessionStateIBValidHoursList();
		
		return sessionStateIBValidHoursList;
	}
	
	/**
	 * Same pattern as initPasswordLengthList, keyed by VT_SESSIONSTATEIBVALIDHOURS. Being private,
	 * it is reached only through its getter.
	 */
	private void initSessionStateIBValidHoursList () throws RuntimeException {
		sessionStateIBValidHoursList = (UcValueList) getValue().getValueByValueTypeName(VT_SESSIONSTATEIBVALIDHOURS);
		if (sessionStateIBValidHoursList == null) {
			UcValueTypeList sessionStateIBValidHoursListValueType = new UcValueTypeList();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_LIST);
			sessionStateIBValidHoursListValueType.setMetaType(metaType);
			
			sessionStateIBValidHoursListValueType.setId(VT_SESSIONSTATEIBVALIDHOURS);
			sessionStateIBValidHoursListValueType.setName(VT_SESSIONSTATEIBVALIDHOURS);
			sessionStateIBValidHoursListValueType.setVirtual(true);
			sessionStateIBValidHoursListValueType.setMandatory(true);
			sessionStateIBValidHoursListValueType.getUIExtension().setCaption(VT_CAPTION_SESSIONSTATEIBVALIDHOURS);
			
			int index = 0;
			// Ten items, 6, 12 and so on up to 60. 24 is at index 3.
			for (int i = 6; i < 61; i += 6)
				sessionStateIBValidHoursListValueType.addListItem(new UcListItem(String.valueOf(i), index++, String.valueOf(i)));
			
			sessionStateIBValidHoursList = (UcValueList) BusinessDataHandler.createEmptyValue(sessionStateIBValidHoursListValueType);
			UcListItem currentListItem = sessionStateIBValidHoursListValueType.getListItemById(String.valueOf(this.sessionStateIBValidHours));
			// A value off the 6-hour step, such as 10, selects index 0, shown as 6.
			sessionStateIBValidHoursList.setValue(currentListItem != null ? currentListItem.getIndex() : 0);
			
			getValue().getValues().add(sessionStateIBValidHoursList);
			getValueType().getValueTypes().add(sessionStateIBValidHoursListValueType);
		}
	}
	
	public UcValueType getPasswordLengthValidateType() {
		if (passwordLengthValidateType == null)
			initPasswordLengthValidateType();
		
		return passwordLengthValidateType;
	}
	
	/**
	 * The caption takes passwordLength as it is at the first call. With 8 it reads "Длина пароля
	 * не менее 8 символов", and a later setPasswordLength does not change it. This type shares the
	 * VT_PWDLENGTH id and name with the list type, but it has its own meta type and is kept only
	 * in this field.
	 */
	private void initPasswordLengthValidateType () throws RuntimeException {
			passwordLengthValidateType = new UcValueType();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_BOOLEAN);
			passwordLengthValidateType.setMetaType(metaType);
			
			passwordLengthValidateType.setId(VT_PWDLENGTH);
			passwordLengthValidateType.setName(VT_PWDLENGTH);
			passwordLengthValidateType.setVirtual(true);
			passwordLengthValidateType.getUIExtension().setCaption(new StringBuilder().append("Длина пароля не менее ").append(getPasswordLength()).append(" символов").toString());
	}
	
	public UcValueType getPasswordHistoryValidateType() {
		if (passwordHistoryValidateType == null)
			initPasswordHistoryValidateType();
		
		return passwordHistoryValidateType;
	}
	
	/**
	 * The caption takes checkPasswordHistory at the first call. With 3 it reads "Пароль не
	 * совпадает с 3 предыдущими паролями".
	 */
	private void initPasswordHistoryValidateType () throws RuntimeException {
			passwordHistoryValidateType = new UcValueType();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_BOOLEAN);
			passwordHistoryValidateType.setMetaType(metaType);
			
			passwordHistoryValidateType.setId(VT_CHECKPWDHISTORY);
			passwordHistoryValidateType.setName(VT_CHECKPWDHISTORY);
			passwordHistoryValidateType.setVirtual(true);
			passwordHistoryValidateType.getUIExtension().setCaption(new StringBuilder().append("Пароль не совпадает с ").append(getCheckPasswordHistory()).append(" предыдущими паролями").toString());
	}
	
	public UcValueType getPasswordCompareValidateType() {
		if (passwordCompareValidateType == null)
			initPasswordCompareValidateType();
		
		return passwordCompareValidateType;
	}
	
	/**
	 * The caption is constant, so unlike the other two validate types it does not depend on any
	 * field.
	 */
	private void initPasswordCompareValidateType () throws RuntimeException {
			passwordCompareValidateType = new UcValueType();
			UcMetaType metaType = new UcMetaType();
			metaType.setId(Constants.METATYPE_BOOLEAN);
			passwordCompareValidateType.setMetaType(metaType);
			
			passwordCompareValidateType.setId(VT_PWDCOMPARE);
			passwordCompareValidateType.setName(VT_PWDCOMPARE);
			passwordCompareValidateType.setVirtual(true);
			passwordCompareValidateType.getUIExtension().setCaption(new StringBuilder().append("Пароль не должен содержать идентификатор пользователя, имя, фамилию").toString());
	}
	
	/**
	 * Builds a bulleted text with one " - " line per rule. The length, history and compare lines
	 * always appear. Each flag line appears only when its flag is true, and its caption comes from
	 * the composition type with the matching VT_ name. Those types must therefore exist whenever
	 * their flag is set. The last line has no trailing newline. With lowercase and digits
	 * required, the result is five lines: length, lowercase, digits, history, compare.
	 */
	public String getPasswordRequirements() {
		return new StringBuilder()
				.append(" - ").append(getPasswordLengthValidateType().getUIExtension().getCaption()).append("\n")
				.append(isSmallLettersRequired() ? new StringBuilder().append(" - ").append(getValueType().getValueTypeByValueTypeName(VT_SMALLLETTERSREQUIRED).getUIExtension().getCaption()).append("\n").toString() : "")
				.append(isBigLettersRequired() ? new StringBuilder().append(" - ").append(getValueType().getValueTypeByValueTypeName(VT_BIGLETTERSREQUIRED).getUIExtension().getCaption()).append("\n").toString() : "")
				.append(isDigitsRequired() ? new StringBuilder().append(" - ").append(getValueType().getValueTypeByValueTypeName(VT_DIGITSREQUIRED).getUIExtension().getCaption()).append("\n").toString() : "")
				.append(isSpecialSymbolsRequired() ? new StringBuilder().append(" - ").append(getValueType().getValueTypeByValueTypeName(VT_SPECIALSYMBOLSREQUIRED).getUIExtension().getCaption()).append("\n").toString() : "")
				.append(" - ").append(getPasswordHistoryValidateType().getUIExtension().getCaption()).append("\n")
				.append(" - ").append(getPasswordCompareValidateType().getUIExtension().getCaption()).toString();
	}
	
	public String getDataContainerType() {
		return null;
	}

	public void setDataContainerType(String dataContainerType) {

	}

	public String getClassId() {
		return null;
	}

	public void setClassId(String classId) {

	}

	/**
	 * Returns the field as set. It is null until setValueType is called, and every init method
	 * dereferences it.
	 */
	public UcValueTypeComposition getValueType() {
		return valueType;
	}

	/**
	 * Replacing the type does not reset value or any cached list or validate type. They keep
	 * pointing at the earlier model.
	 */
	public void setValueType(UcValueTypeComposition valueType) {
		this.valueType = valueType;
	}

	/**
	 * Built once from valueType and then cached. valueType has to be set before the first call, or
	 * the composition is created from whatever valueType holds at that moment and is never
	 * rebuilt.
	 */
	public UcValueComposition getValue() {
		if (value == null) 
			value = (UcValueComposition) BusinessDataHandler.createEmptyValue(valueType);
		
		return this.value;
	}
	
}
