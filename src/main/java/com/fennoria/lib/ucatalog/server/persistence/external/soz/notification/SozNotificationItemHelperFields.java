package com.fennoria.lib.ucatalog.server.persistence.external.soz.notification;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.UcObjectHelperFields;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDateTime;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;

/**
 * Вспомогательный класс, нужный для частичной доработки серверного класса
 */
public class SozNotificationItemHelperFields<E extends SozNotificationItem> extends UcObjectHelperFields<E> {

	/*
	 * Дополнительное поле экземпляра объекта для размещения реквизита в составе
	 * контейнера реквизитов Тип сообщений
	 */
	public static final String VALUETYPE_NAME_NOTIFICATIONITEM_MESSAGEDIRECTION = "Type_NotificationItem_MessageDirection";

	private static final String VALUETYPE_CAPTION_NOTIFICATIONITEM_MESSAGEDIRECTION = "Тип сообщений";

	/*
	 * Дополнительное поле экземпляра объекта для размещения реквизита в составе
	 * контейнера реквизитов Дата события (с)
	 */
	public static final String VALUETYPE_NAME_NOTIFICATIONITEM_DATEFROM = "Type_NotificationItem_Date_from";

	private static final String VALUETYPE_CAPTION_NOTIFICATIONITEM_DATEFROM = "Дата события (с)";

	/*
	 * Дополнительное поле экземпляра объекта для размещения реквизита в составе
	 * контейнера реквизитов Дата события (по)
	 */
	public static final String VALUETYPE_NAME_NOTIFICATIONITEM_DATETO = "Type_NotificationItem_Date_to";

	private static final String VALUETYPE_CAPTION_NOTIFICATIONITEM_DATETO = "Дата события (по)";

	/*
	 * Индекс значения входящие для элемента списка Тип сообщений
	 */
	public static final int NOTIFICATIONITEM_MESSAGEDIRECTION_INDEX_RECEIVED = 0;
	
	/*
	 * Индекс значения исходящие для элемента списка Тип сообщений
	 */
	public static final int NOTIFICATIONITEM_MESSAGEDIRECTION_INDEX_SENT = 1;

	/*
	 * Экземпляр дополнительного виртуального реквизита Тип сообщений
	 */
	private UcValueList messageDirection;

	/*
	 * Экземпляр дополнительного виртуального реквизита Дата события (с)
	 */
	private UcValueDateTime dateFrom;

	/*
	 * Экземпляр дополнительного виртуального реквизита Дата события (по)
	 */
	private UcValueDateTime dateTo;

	/**
	 * Конструктор по умолчанию
	 */
	public SozNotificationItemHelperFields() {
		super();
	}

	/**
	 * Конструктор экземпляра класса по базовому экземпляру
	 * 
	 * @param ucObject
	 *            Базовый экземпляр объекта
	 */
	public SozNotificationItemHelperFields(UcObject ucObject) {
		super(ucObject);
	}

	/**
	 * Возвращение экземпляра дополнительного виртуального реквизита Тип
	 * сообщений, если экземпляра нет, то выполняет создание нового
	 * 
	 * @return Экземпляр дополнительного виртуального реквизита Тип сообщений
	 */
	public UcValueList getMessageDirection() {
		// Lazy: on first access the composition is searched by name before anything is created, so
		// a stored value is adopted.
		if (this.messageDirection == null) {
			this.initMessageDirection();
		}
		return this.messageDirection;
	}

	/**
	 * Инициализация экземпляра дополнительного виртуального реквизита Тип
	 * сообщений
	 */
	@SuppressWarnings("deprecation")
	public void initMessageDirection() {
		// Просмотр реквизитного состава объекта
		UcValueComposition notificationItemValue = this.getValue();

		// Если дополнительное поле отсутствует, то производим его создание
		if ((this.messageDirection = (UcValueList) notificationItemValue.getValueByValueTypeName(VALUETYPE_NAME_NOTIFICATIONITEM_MESSAGEDIRECTION)) == null) {
			// По станадарту проверяется описание реквизита на наличие уже
			// существующего описания
			UcValueTypeList messageDirectionValueType = (UcValueTypeList) notificationItemValue.getValueTypeComposition().getValueTypeByValueTypeName(
					VALUETYPE_NAME_NOTIFICATIONITEM_MESSAGEDIRECTION);
			// Reached only when the composition has no value of this name. An existing type is
			// reused as is, so the preset list items below are added only when the type is built
			// here.
			if (messageDirectionValueType == null) {

				// Создание описание типа дополнительного реквизита
				messageDirectionValueType = new UcValueTypeList();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_LIST);
				messageDirectionValueType.setMetaType(metaType);
				messageDirectionValueType.setId(VALUETYPE_NAME_NOTIFICATIONITEM_MESSAGEDIRECTION);
				messageDirectionValueType.setName(VALUETYPE_NAME_NOTIFICATIONITEM_MESSAGEDIRECTION);
				messageDirectionValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_NOTIFICATIONITEM_MESSAGEDIRECTION);
				// Заполняем несколько первоначальных элементов списка
				messageDirectionValueType.addListItem(new UcListItem("0", NOTIFICATIONITEM_MESSAGEDIRECTION_INDEX_RECEIVED, "Полученные"));
				// The indices 0 and 1 must stay equal to
				// NOTIFICATIONITEM_MESSAGEDIRECTION_INDEX_RECEIVED and
				// NOTIFICATIONITEM_MESSAGEDIRECTION_INDEX_SENT: "Полученные" is 0 and
				// "Отправленные" is 1.
				messageDirectionValueType.addListItem(new UcListItem("1", NOTIFICATIONITEM_MESSAGEDIRECTION_INDEX_SENT, "Отправленные"));
				// The virtual flag, like the items, applies only to a type created here. A reused
				// type keeps whatever it already had.
				messageDirectionValueType.setVirtual(true);

				// Добавление в состав типа специфики объекта нового
				// дополнительного типа
				notificationItemValue.getValueTypeComposition().getValueTypes().add(messageDirectionValueType);
			}

			// Создание и добавление в состав свойств полученного дополнительного
			// свойства UC
			this.messageDirection = (UcValueList) BusinessDataHandler.createEmptyValue(messageDirectionValueType);
			// Appended only on this branch, so repeated calls never add a second value of this
			// name.
			notificationItemValue.getValues().add(this.messageDirection);
		}
	}

	/**
	 * Возвращение экземпляра дополнительного виртуального реквизита Дата
	 * события (с), если экземпляра нет, то выполняет создание нового
	 * 
	 * @return Экземпляр дополнительного виртуального реквизита Дата события (с)
	 */
	public UcValueDateTime getDateFrom() {
		// Same lookup-then-create order as getMessageDirection. A date already in the composition
		// is returned rather than replaced.
		if (this.dateFrom == null) {
			this.initDateFrom();
		}
		return this.dateFrom;
	}

	/**
	 * Инициализация экземпляра дополнительного виртуального реквизита Дата
	 * события (с)
	 */
	@SuppressWarnings("deprecation")
	public void initDateFrom() {
		// Просмотр реквизитного состава объекта
		UcValueComposition notificationItemValue = this.getValue();

		// Если дополнительное поле отсутствует, то производим его создание
		if ((this.dateFrom = (UcValueDateTime) notificationItemValue.getValueByValueTypeName(VALUETYPE_NAME_NOTIFICATIONITEM_DATEFROM)) == null) {
			// По станадарту проверяется описание реквизита на наличие уже
			// существующего описания
			UcValueTypeDateTime dateFromValueType = (UcValueTypeDateTime) notificationItemValue.getValueTypeComposition().getValueTypeByValueTypeName(
					VALUETYPE_NAME_NOTIFICATIONITEM_DATEFROM);
			// Same order as initMessageDirection: find the value, then find the type, then create.
			// A stored type keeps its own caption and flags.
			if (dateFromValueType == null) {

				// Создание описание типа дополнительного реквизита
				dateFromValueType = new UcValueTypeDateTime();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_DATETIME);
				dateFromValueType.setMetaType(metaType);
				dateFromValueType.setId(VALUETYPE_NAME_NOTIFICATIONITEM_DATEFROM);
				dateFromValueType.setName(VALUETYPE_NAME_NOTIFICATIONITEM_DATEFROM);
				dateFromValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_NOTIFICATIONITEM_DATEFROM);
				dateFromValueType.setVirtual(true);

				// Добавление в состав типа специфики объекта нового
				// дополнительного типа
				notificationItemValue.getValueTypeComposition().getValueTypes().add(dateFromValueType);
			}

			// Создание и добавление в состав свойств полученного дополнительного
			// свойства UC
			this.dateFrom = (UcValueDateTime) BusinessDataHandler.createEmptyValue(dateFromValueType);
			notificationItemValue.getValues().add(this.dateFrom);
		}
	}

	/**
	 * Возвращение экземпляра дополнительного виртуального реквизита Дата
	 * события (по), если экземпляра нет, то выполняет создание нового
	 * 
	 * @return Экземпляр дополнительного виртуального реквизита Дата события (по)
	 */
	public UcValueDateTime getDateTo() {
		if (this.dateTo == null) {
			this.initDateTo();
		}
		return this.dateTo;
	}

	/**
	 * Инициализация экземпляра дополнительного виртуального реквизита Дата
	 * события (по)
	 */
	@SuppressWarnings("deprecation")
	public void initDateTo() {
		// Просмотр реквизитного состава объекта
		UcValueComposition notificationItemValue = this.getValue();

		// Если дополнительное поле отсутствует, то производим его создание
		if ((this.dateTo = (UcValueDateTime) notificationItemValue.getValueByValueTypeName(VALUETYPE_NAME_NOTIFICATIONITEM_DATETO)) == null) {
			// По станадарту проверяется описание реквизита на наличие уже
			// существующего описания
			UcValueTypeDateTime dateToValueType = (UcValueTypeDateTime) notificationItemValue.getValueTypeComposition().getValueTypeByValueTypeName(
					VALUETYPE_NAME_NOTIFICATIONITEM_DATETO);
			// Mirrors initDateFrom with the "to" name and caption. The two dates are separate
			// values, and nothing here relates one to the other.
			if (dateToValueType == null) {

				// Создание описание типа дополнительного реквизита
				dateToValueType = new UcValueTypeDateTime();
				UcMetaType metaType = new UcMetaType();
				metaType.setId(Constants.METATYPE_DATETIME);
				dateToValueType.setMetaType(metaType);
				dateToValueType.setId(VALUETYPE_NAME_NOTIFICATIONITEM_DATETO);
				dateToValueType.setName(VALUETYPE_NAME_NOTIFICATIONITEM_DATETO);
				dateToValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_NOTIFICATIONITEM_DATETO);
				dateToValueType.setVirtual(true);

				// Добавление в состав типа специфики объекта нового
				// дополнительного типа
				notificationItemValue.getValueTypeComposition().getValueTypes().add(dateToValueType);
			}

			// Создание и добавление в состав свойств полученного дополнительного
			// свойства UC
			this.dateTo = (UcValueDateTime) BusinessDataHandler.createEmptyValue(dateToValueType);
			notificationItemValue.getValues().add(this.dateTo);
		}
	}

	/**
	 * Выполняет клонирование экземпляра вспомогательного класса
	 * SozNotificationItem
	 */
	@Override
	public Object clone(UcObject ucObject) throws CloneNotSupportedException {
		// Выполняется клонирование базовых полей
		SozNotificationItemHelperFields<SozNotificationItem> newNotificationItemHelperFields = (SozNotificationItemHelperFields<SozNotificationItem>) super
				.clone(ucObject);

		// Делается необходимая настройка после клонирования
		UcValueComposition valueComposition = (UcValueComposition) ucObject.getValue();
		// Rebinds the fields to the values named in ucObject's composition, so the copy refers to
		// ucObject's values rather than to this instance's. A missing name gives null and is
		// recreated by the getter. A value of that name but another class makes the cast throw
		// ClassCastException.
		newNotificationItemHelperFields.messageDirection = (UcValueList) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_NOTIFICATIONITEM_MESSAGEDIRECTION);
		newNotificationItemHelperFields.dateFrom = (UcValueDateTime) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_NOTIFICATIONITEM_DATEFROM);
		newNotificationItemHelperFields.dateTo = (UcValueDateTime) valueComposition.getValueByValueTypeName(VALUETYPE_NAME_NOTIFICATIONITEM_DATETO);
		return newNotificationItemHelperFields;
	}
}
