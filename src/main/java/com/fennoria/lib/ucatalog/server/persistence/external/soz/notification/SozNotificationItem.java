/*
 * Persists one notification record as a JPA entity in table SOZ_NOTIFICATIONITEM, joined by
 * OBJECTID to the inherited object row, and maps it to JAXB as a NotificationItem element. Each
 * column is held in a typed value wrapper field (object reference, text, date-time, boolean or
 * list). The string, int, boolean and Date getters that JPA and JAXB read unwrap those wrappers.
 * The protected setters hand raw values to the inherited addRelationalColumnValue, keyed by a
 * value type name. The wrapper fields are reassigned only in fillRelationalColumnValues, and two
 * lookup methods turn any of the seventeen value type names into its SQL column or JPA property
 * name.
 */
package com.fennoria.lib.ucatalog.server.persistence.external.soz.notification;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.common.data.IObject;
import com.fennoria.lib.ucatalog.common.utils.xml.JaxbDateFormatAdapter;
import com.fennoria.lib.ucatalog.server.persistence.IUcRelationalObject;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Lob;
import javax.persistence.PostLoad;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.annotations.Type;

/**
 * Declares named sets of value type names, each written as a key, an equals sign and a
 * comma-joined list built with string concatenation, so every added name needs its separating
 * comma. The all set lists the seventeen value types of this entity, and grid picks date, user
 * description and description. The criteria set names from and to variants of the date that match
 * none of the seventeen value type constants. The tree, detail, export and report sets are empty.
 * postLoad selects the all set.
 */
@UcDataContainerTypeAnnotation(dataContainerTypeDefinitions =
{
	"all="+
		"Type_NotificationItem_NotificationTypeId"+","+
		"Type_NotificationItem_Description"+","+
		"Type_NotificationItem_Date"+","+
		"Type_NotificationItem_SendDate"+","+
		"Type_NotificationItem_ObjectId"+","+
		"Type_NotificationItem_UserId"+","+
		"Type_NotificationItem_IsSent"+","+
		"Type_NotificationItem_DeliveryUserId"+","+
		"Type_NotificationItem_IsMessageSent"+","+
		"Type_NotificationItem_Exported2Mailer"+","+
		"Type_NotificationItem_MessageSentDate"+","+
		"Type_NotificationItem_DeliveryScheduleType"+","+
		"Type_NotificationItem_UserDescription"+","+
		"Type_NotificationItem_ObjectDescription"+","+
		"Type_NotificationItem_Operation"+","+
		"Type_NotificationItem_DeliveryType"+","+
		"Type_NotificationItem_Email",
	"tree=",
	"detail=",
	"grid="+
		"Type_NotificationItem_Date"+","+
		"Type_NotificationItem_UserDescription"+","+
		"Type_NotificationItem_Description",
	"export=",
	"criteria="+
		"Type_NotificationItem_Date_from"+","+
		"Type_NotificationItem_Date_to",
	"report="
})
@XmlRootElement(name="NotificationItem")
@Entity
@Table(name = SozNotificationItem.CLASS_RELATIONAL_TABLE_NAME)
@PrimaryKeyJoinColumn(name="OBJECTID", referencedColumnName="OBJECTID")
public class SozNotificationItem extends UcObject implements IObject, IUcRelationalObject
{
	private static final long serialVersionUID = 1L;
	public static final String CLASS_NAME = "Class_NotificationItem";
	// Used by @Table and returned by getTableName, so the mapped table and the reported table name
	// always agree.
	public static final String CLASS_RELATIONAL_TABLE_NAME = "SOZ_NOTIFICATIONITEM";
	// SQL column names, one per value type, each referenced by the @Column on its getter and
	// returned by getSqlColumnName, so a column rename is made in this one place.
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_NOTIFICATIONTYPEID = "NOTIFICATIONTYPEID";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_DESCRIPTION = "DESCRIPTION";
	// The date value type is stored in EVENTDATE rather than in a column named after the constant.
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_DATE = "EVENTDATE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_SENDDATE = "SENDDATE";
	// The referenced object id goes to REFOBJECTID, which is a separate column from OBJECTID, the
	// primary key join column.
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_OBJECTID = "REFOBJECTID";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_USERID = "USERID";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_ISSENT = "ISSENT";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_DELIVERYUSERID = "DELIVERYUSERID";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_ISMESSAGESENT = "ISMESSAGESENT";
	// The column is MESSAGESENTDATE even though the constant ends in SENDDATE; getSqlColumnName
	// returns this string for the message sent date value type.
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_MESSAGESENDDATE = "MESSAGESENTDATE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_DELIVERYSCHEDULETYPE = "DELIVERYSCHEDULETYPE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_DELIVERYTYPE = "DELIVERYTYPE";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_EXPORTED2MAILER = "EXPORTED2MAILER";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_USERDESCRIPTION = "USERDESCRIPTION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_OBJECTDESCRIPTION = "OBJECTDESCRIPTION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_OPERATION = "OPERATION";
	protected static final String CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_EMAIL = "EMAIL";	
		
	
	// Evaluates to the simple class name SozNotificationItem, which matches the JPA default entity
	// name for this @Entity and is returned by getEjbName.
	protected static final String CLASS_RELATIONAL_EJB_NAME_NOTIFICATIONITEM = SozNotificationItem.class.getSimpleName();
	// JPA property names, each formed from a Value getter name by dropping get and lower-casing
	// the next letter; getEjbColumnName returns them, so renaming a getter requires changing its
	// constant here too.
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_NOTIFICATIONTYPEID = "notificationTypeIdValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_DESCRIPTION = "descriptionValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_DATE = "dateValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_SENDDATE = "sendDateValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_OBJECTID = "objectIdValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_USERID = "userIdValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_ISSENT = "isSentValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_DELIVERYUSERID = "deliveryUserIdValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_ISMESSAGESENT = "isMessageSentValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_MESSAGESENDDATE = "messageSendDateValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_DELIVERYSCHEDULETYPE = "deliveryScheduleTypeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_DELIVERYTYPE = "deliveryTypeValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_EXPORTED2MAILER = "exported2MailerValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_USERDESCRIPTION = "userDescriptionValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_OBJECTDESCRIPTION = "objectDescriptionValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_OPERATION = "operationValue";
	protected static final String CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_EMAIL = "emailValue";
		
	
	// Value type names are the keys of every stored value: setters pass them to
	// addRelationalColumnValue, fillRelationalColumnValues reads with them, and both name lookups
	// compare against them. Public ones can be reached from any class, protected ones only from
	// subclasses and this package.
	protected static final String VALUETYPE_NAME_NOTIFICATIONITEM_NOTIFICATIONTYPEID = "Type_NotificationItem_NotificationTypeId";
	public static final String VALUETYPE_NAME_NOTIFICATIONITEM_DESCRIPTION = "Type_NotificationItem_Description";
	public static final String VALUETYPE_NAME_NOTIFICATIONITEM_DATE = "Type_NotificationItem_Date";
	protected static final String VALUETYPE_NAME_NOTIFICATIONITEM_SENDDATE = "Type_NotificationItem_SendDate";
	protected static final String VALUETYPE_NAME_NOTIFICATIONITEM_OBJECTID = "Type_NotificationItem_ObjectId";
	protected static final String VALUETYPE_NAME_NOTIFICATIONITEM_USERID = "Type_NotificationItem_UserId";
	protected static final String VALUETYPE_NAME_NOTIFICATIONITEM_ISSENT = "Type_NotificationItem_IsSent";
	protected static final String VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYUSERID = "Type_NotificationItem_DeliveryUserId";
	public static final String VALUETYPE_NAME_NOTIFICATIONITEM_ISMESSAGESENT = "Type_NotificationItem_IsMessageSent";
	// This string ends in MessageSentDate while the field and the other constants say
	// messageSendDate; lookups compare against the string, not the Java names.
	protected static final String VALUETYPE_NAME_NOTIFICATIONITEM_MESSAGESENDDATE = "Type_NotificationItem_MessageSentDate";
	public static final String VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYSCHEDULETYPE = "Type_NotificationItem_DeliveryScheduleType";
	public static final String VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYTYPE = "Type_NotificationItem_DeliveryType";
	protected static final String VALUETYPE_NAME_NOTIFICATIONITEM_EXPORTED2MAILER = "Type_NotificationItem_Exported2Mailer";
	public static final String VALUETYPE_NAME_NOTIFICATIONITEM_USERDESCRIPTION = "Type_NotificationItem_UserDescription";
	public static final String VALUETYPE_NAME_NOTIFICATIONITEM_OBJECTDESCRIPTION = "Type_NotificationItem_ObjectDescription";
	public static final String VALUETYPE_NAME_NOTIFICATIONITEM_OPERATION = "Type_NotificationItem_Operation";
	public static final String VALUETYPE_NAME_NOTIFICATIONITEM_EMAIL = "Type_NotificationItem_Email";
	
	// A single static list shared by every instance and returned as is by
	// getRelationalReferencedValueTypeNames, so a caller that modifies the returned list changes
	// it for all notification items; the capacity of 2 matches the two entries added below.
	protected static final List<String> relationalReferencedValueTypeNames = new ArrayList<String>(2);
	static {
		// Only the two list-typed values, delivery type and delivery schedule type, are registered
		// as referenced value types.
		relationalReferencedValueTypeNames.add(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYTYPE);
		relationalReferencedValueTypeNames.add(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYSCHEDULETYPE);
	}
	
	// List item mapping
	public static final int FIELD_Type_NotificationItem_DeliveryType_Email_Index = 0;
	// Delivery type indexes run from 0 to 3; compare these with what getDeliveryTypeValue returns,
	// which is -1 when no list item is set.
	public static final int FIELD_Type_NotificationItem_DeliveryType_Message_Index = 1;
	public static final int FIELD_Type_NotificationItem_DeliveryType_EmailAndMessage_Index = 2;
	public static final int FIELD_Type_NotificationItem_DeliveryType_None_Index = 3;

	// Schedule indexes step by ten, 10, 20 and 30, so they differ from the delivery type indexes 0
	// to 3 and from the -1 that getDeliveryScheduleTypeValue returns for a missing item.
	public static final int FIELD_Type_NotificationItem_DeliveryScheduleType_Runtime_Index = 10;
	public static final int FIELD_Type_NotificationItem_DeliveryScheduleType_Daily_Index = 20;
	public static final int FIELD_Type_NotificationItem_DeliveryScheduleType_Weekly_Index = 30;
	

	// The setters in this class never assign these wrapper fields; they change only when
	// fillRelationalColumnValues rereads them, so a getter reflects a set value only after that
	// has run.
	private UcValueObject notificationTypeId;
	private UcValueObject operationId;
	private UcValueObject objectId;
	private UcValueObject userId;
	private UcValueText description;
	private UcValueText objectDescription;
	private UcValueText userDescription;
	// Date-time wrappers; their Date getters return null when the wrapper itself is null.
	private UcValueDateTime date;
	private UcValueDateTime sendDate;
	// A null boolean wrapper reads as false through the primitive getters, so false does not tell
	// an unset flag from a flag set to false.
	private UcValueBoolean isSent;
	private UcValueObject deliveryUserId;
	private UcValueDateTime messageSendDate;
	private UcValueBoolean isMessageSent;
	private UcValueBoolean exported2Mailer;
	// List wrappers whose stored int is the index of their first list item; see the index
	// constants above for the values.
	private UcValueList deliveryScheduleType;
	private UcValueList deliveryType;
	private UcValueText operation;
	private UcValueText email;
	
	// Helper fields
	private String dataContainerType;
	
	// Created on first use by getHelperFields and cloned for the copy in clone; package-private,
	// so classes in this package can reach it directly.
	SozNotificationItemHelperFields<SozNotificationItem> helperFields;

	
	@XmlAttribute
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_NOTIFICATIONTYPEID)
	public String getNotificationTypeIdValue()
	{
		// Only the referenced object's id string is written to the column; a null wrapper gives a
		// null column and no XML attribute value.
		return this.notificationTypeId!=null ? this.notificationTypeId.getObjectId() : null;
	}
	protected void setNotificationTypeIdValue(final String notificationTypeId)
	{
		// The raw id goes to the inherited store under its value type name; the notificationTypeId
		// field is reassigned only by fillRelationalColumnValues.
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_NOTIFICATIONTYPEID, notificationTypeId);
	}
	
	@XmlAttribute
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_OBJECTID)
	public String getObjectIdValue()
	{
		return this.objectId!=null ? this.objectId.getObjectId() : null;
	}
	protected void setObjectIdValue(final String objectId)
	{
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_OBJECTID, objectId);
	}
	
	@XmlAttribute
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_USERID)
	public String getUserIdValue()
	{
		return this.userId!=null ? this.userId.getObjectId() : null;
	}
	protected void setUserIdValue(final String userId)
	{
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_USERID, userId);
	}
	
	// @Lob with Hibernate's TextType maps the description as a long text column rather than a
	// length-limited varchar; the same mapping is used for both descriptions below.
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@XmlAttribute
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_DESCRIPTION)
	public String getDescriptionValue()
	{
		return this.description!=null ? this.description.getText() : null;
	}
	protected void setDescriptionValue(final String description)
	{
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_DESCRIPTION, description);
	}
	
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@XmlAttribute
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_USERDESCRIPTION)
	public String getUserDescriptionValue()
	{
		return this.userDescription!=null ? this.userDescription.getText() : null;
	}
	protected void setUserDescriptionValue(final String userDescription)
	{
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_USERDESCRIPTION, userDescription);
	}
	
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@XmlAttribute
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_OBJECTDESCRIPTION)
	public String getObjectDescriptionValue()
	{
		return this.objectDescription!=null ? this.objectDescription.getText() : null;
	}
	protected void setObjectDescriptionValue(final String objectDescription)
	{
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_OBJECTDESCRIPTION, objectDescription);
	}
	
	@XmlJavaTypeAdapter(value = JaxbDateFormatAdapter.class)
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_ISSENT)
	public boolean getIsSentValue() { return this.isSent!=null ? this.isSent.getValue() : false; }
	protected void setIsSentValue(final boolean isSent) {
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_ISSENT, isSent);
	}
	
	@XmlJavaTypeAdapter(value = JaxbDateFormatAdapter.class)
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_ISMESSAGESENT)
	public boolean getIsMessageSentValue() { return this.isMessageSent!=null ? this.isMessageSent.getValue() : false; }
	protected void setIsMessageSentValue(final boolean isMessageSent) {
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_ISMESSAGESENT, isMessageSent);
	}
	
		
	@XmlJavaTypeAdapter(value = JaxbDateFormatAdapter.class)
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_DATE)
	public Date getDateValue() { return this.date!=null ? this.date.getValue() : null; }
	protected void setDateValue(Date date) {
		// A java.sql.Timestamp, as JDBC may supply, is replaced by a plain Date with the same
		// millisecond value, dropping any sub-millisecond nanos. Example: a Timestamp at 1000 ms
		// with 500000 extra nanos becomes a Date of 1000 ms. The null check only guards the
		// instanceof test, which is false for null anyway.
		if(date!=null && date instanceof Timestamp){
			date = new Date(date.getTime());
		}
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_DATE, date);
	}
	
	@XmlJavaTypeAdapter(value = JaxbDateFormatAdapter.class)
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_SENDDATE)
	public Date getSendDateValue() { return this.sendDate!=null ? this.sendDate.getValue() : null; }
	protected void setSendDateValue(Date sendDate) {
		// Same Timestamp to Date conversion as setDateValue, keeping whole milliseconds only.
		if(sendDate!=null && sendDate instanceof Timestamp){
			sendDate = new Date(sendDate.getTime());
		}
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_SENDDATE, sendDate);
	}
	
	@XmlJavaTypeAdapter(value = JaxbDateFormatAdapter.class)
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_MESSAGESENDDATE)
	public Date getMessageSendDateValue() { return this.messageSendDate!=null ? this.messageSendDate.getValue() : null; }
	protected void setMessageSendDateValue(Date messageSendDate) {
		// Same Timestamp to Date conversion as setDateValue, keeping whole milliseconds only.
		if(messageSendDate!=null && messageSendDate instanceof Timestamp){
			messageSendDate = new Date(messageSendDate.getTime());
		}
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_MESSAGESENDDATE, messageSendDate);
	}
	
	
	@XmlAttribute
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_DELIVERYUSERID)
	public String getDeliveryUserIdValue()
	{
		return this.deliveryUserId!=null ? this.deliveryUserId.getObjectId() : null;
	}
	protected void setDeliveryUserIdValue(final String deliveryUserId)
	{
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYUSERID, deliveryUserId);
	}
	
	@XmlElement
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_DELIVERYTYPE)
	public int getDeliveryTypeValue() { 
		// Takes the first element that toArray yields, so if several items are present only that
		// one counts. A null wrapper, a null item collection or an empty one all give -1. Example:
		// a single item with index 2 yields 2, the EmailAndMessage constant.
		if (this.deliveryType != null && this.deliveryType.getListItems() != null && !this.deliveryType.getListItems().isEmpty()){
			return ((UcListItem)this.deliveryType.getListItems().toArray()[0]).getIndex(); 
		} else {
			return -1;
		}
	}
	protected void setDeliveryTypeValue(final int deliveryType) {
		// Stores the int index itself as the column value; the deliveryType list wrapper is
		// rebuilt only by fillRelationalColumnValues.
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYTYPE, deliveryType);
	}
	
	@XmlElement
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_DELIVERYSCHEDULETYPE)
	public int getDeliveryScheduleTypeValue() { 
		// Same first-item rule as getDeliveryTypeValue: a single weekly item returns 30, and no
		// item returns -1, which matches no schedule constant.
		if (this.deliveryScheduleType != null && this.deliveryScheduleType.getListItems() != null && !this.deliveryScheduleType.getListItems().isEmpty()){
			return ((UcListItem)this.deliveryScheduleType.getListItems().toArray()[0]).getIndex(); 
		} else {
			return -1;
		}
	}
	protected void setDeliveryScheduleTypeValue(final int deliveryScheduleType) {
		// Stores the int index; the deliveryScheduleType wrapper is rebuilt only by
		// fillRelationalColumnValues.
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYSCHEDULETYPE, deliveryScheduleType);
	}
	
	@XmlJavaTypeAdapter(value = JaxbDateFormatAdapter.class)
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_EXPORTED2MAILER)
	public boolean getExported2MailerValue() { return this.exported2Mailer!=null ? this.exported2Mailer.getValue() : false; }
	protected void setExported2MailerValue(final boolean exported2Mailer) {
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_EXPORTED2MAILER, exported2Mailer);
	}
	

	
	@XmlAttribute
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_OPERATION)
	public String getOperationValue()
	{
		// Reads the text wrapper operation; the operation column holds that text, not an object
		// id.
		return this.operation!=null ? this.operation.getText() : null;
	}
	protected void setOperationValue(final String operation)
	{
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_OPERATION, operation);
	}
	
	@XmlAttribute
	@UcXmlTransientAnnotation
	@Column(name = SozNotificationItem.CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_EMAIL)
	public String getEmailValue()
	{
		return this.email!=null ? this.email.getText() : null;
	}
	protected void setEmailValue(final String email)
	{
		this.addRelationalColumnValue(SozNotificationItem.VALUETYPE_NAME_NOTIFICATIONITEM_EMAIL, email);
	}
	
	// Wrapper getters are @Transient and @XmlTransient so that only the Value getters are mapped;
	// they hand out the wrapper object itself, which is null until fillRelationalColumnValues has
	// assigned it.
	@XmlTransient
	@Transient
	public UcValueObject getNotificationTypeId() 
	{
		return this.notificationTypeId;
	}
	
	@XmlTransient
	@Transient
	public UcValueObject getObjectId() 
	{
		return this.objectId;
	}
	
	@XmlTransient
	@Transient
	public UcValueObject getOperationId() 
	{
		return this.operationId;
	}
	
	@XmlTransient
	@Transient
	public UcValueObject getUserId() 
	{
		return this.userId;
	}
	
	@XmlTransient
	@Transient
	public UcValueObject getDeliveryUserId() 
	{
		return this.deliveryUserId;
	}
	
	@XmlTransient
	@Transient
	public UcValueText getDescription() 
	{
		return this.description;
	}
	
	
	@XmlTransient
	@Transient
	public UcValueText getObjectDescription() 
	{
		return this.objectDescription;
	}
	
	@XmlTransient
	@Transient
	public UcValueText getUserDescription() 
	{
		return this.userDescription;
	}
	
	@XmlTransient
	@Transient
	public UcValueDateTime getDate() 
	{
		return this.date;
	}
	
	@XmlTransient
	@Transient
	public UcValueDateTime getSendDate() 
	{
		return this.sendDate;
	}
	
	@XmlTransient
	@Transient
	public UcValueDateTime getMessageSendDate() 
	{
		return this.messageSendDate;
	}
	
	
	@XmlTransient
	@Transient
	public UcValueBoolean getIsSent() 
	{
		return this.isSent;
	}
	
	
	@XmlTransient
	@Transient
	public UcValueBoolean getIsMessageSent() 
	{
		return this.isMessageSent;
	}
	
	@XmlTransient
	@Transient
	public UcValueList getMessageDirection() {
		// Message direction has no column in this table; it is read from the helper object, which
		// is created on first access.
		return getHelperFields().getMessageDirection();
	}

	@XmlTransient
	@Transient
	public UcValueDateTime getDateFrom() {
		// The lower date bound comes from the helper object, not from any column of this entity.
		return getHelperFields().getDateFrom();
	}

	@XmlTransient
	@Transient
	public UcValueDateTime getDateTo() {
		// The upper date bound also comes from the helper object, so reading it creates the helper
		// if needed.
		return getHelperFields().getDateTo();
	}
	
	@XmlTransient
	@Transient
	public UcValueList getDeliveryScheduleType() 
	{
		return this.deliveryScheduleType;
	}
	
	@XmlTransient
	@Transient
	public UcValueList getDeliveryType() 
	{
		return this.deliveryType;
	}
	
	@XmlTransient
	@Transient
	public UcValueBoolean getExported2Mailer() 
	{
		return this.exported2Mailer;
	}
	
	@XmlTransient
	@Transient
	public UcValueText getOperation() 
	{
		return this.operation;
	}
	
	@XmlTransient
	@Transient
	public UcValueText getEmail() 
	{
		return this.email;
	}
		
	@Override 
	@PostLoad
	public void postLoad() throws UCatalogException {
		
		// The inherited post-load work runs first; only then is the data container type set to
		// all, the set that lists every column of this entity.
		super.postLoad();
		
		this.setDataContainerType("all");
	}
	
	@Override	
	public void fillRelationalColumnValues() {
	
		// Superclass values are filled first. Each wrapper field is then reread by its value type
		// name and cast to the field's declared wrapper type, so a stored value of another wrapper
		// type throws ClassCastException. A null result casts without error and leaves the field
		// null, which the Value getters treat as unset.
		super.fillRelationalColumnValues();
		objectId = (UcValueObject)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_OBJECTID);
		notificationTypeId = (UcValueObject)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_NOTIFICATIONTYPEID);
		userId = (UcValueObject)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_USERID);
		description = (UcValueText)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_DESCRIPTION);
		userDescription = (UcValueText)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_USERDESCRIPTION);
		objectDescription = (UcValueText)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_OBJECTDESCRIPTION);
		date = (UcValueDateTime)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_DATE);
		sendDate = (UcValueDateTime)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_SENDDATE);
		messageSendDate = (UcValueDateTime)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_MESSAGESENDDATE);
		isSent = (UcValueBoolean)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_ISSENT);
		isMessageSent = (UcValueBoolean)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_ISMESSAGESENT);
		deliveryUserId = (UcValueObject)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYUSERID);
		deliveryScheduleType = (UcValueList)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYSCHEDULETYPE);
		deliveryType = (UcValueList)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYTYPE);
		exported2Mailer = (UcValueBoolean)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_EXPORTED2MAILER);
		operation = (UcValueText)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_OPERATION);
		email = (UcValueText)getRelationalColumnValue(VALUETYPE_NAME_NOTIFICATIONITEM_EMAIL);
	}
	
	@Override
	public void replaceRelationalColumnValue(String relationalColumnValueTypeName, UcValue newValue)
	{
	}
	
	
	@Override 
	public void refreshRelationalColumnValues(EntityManager entityManager) throws UCatalogException
	{
		// fillRelationalColumnValues must run after the inherited refresh, so the wrapper fields
		// are reassigned from the refreshed values rather than left pointing at the old ones.
		super.refreshRelationalColumnValues(entityManager);
		fillRelationalColumnValues();
	}
	
	@Override 
	public boolean equals(Object object)
	{
		// Any object that is not a SozNotificationItem is unequal; for two notification items the
		// result rests entirely on the superclass, since no field of this class is compared.
		if (object instanceof SozNotificationItem)
		{
			if (!super.equals(object))
				return false;
			
			return true;
		}
		else
			return false;
	}
	
	
	// Transient for both JPA and XML, so the chosen set is neither stored nor serialized, and
	// postLoad sets it back to all on every load.
	@Override
	@XmlTransient	
	@UcXmlTransientAnnotation
	@Transient
	public String getDataContainerType() {
		return this.dataContainerType;
	}
	@Override
	public void setDataContainerType(String dataContainerType) {
		// Plain assignment with no check that the name matches one of the sets declared on the
		// class.
		this.dataContainerType = dataContainerType;
	}
	
	

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Whatever super.clone leaves in helperFields is replaced by a helper cloned with the copy
		// as its argument. A null helper stays null on the copy and is created lazily there on
		// first access.
		SozNotificationItem newNotificationItem = (SozNotificationItem)super.clone();
		
		if (this.helperFields != null)
			newNotificationItem.helperFields = (SozNotificationItemHelperFields)this.helperFields.clone(newNotificationItem);
		
		return newNotificationItem;
	}
	
	
	@XmlTransient	
	@UcXmlTransientAnnotation
	@Transient
	private SozNotificationItemHelperFields<SozNotificationItem> getHelperFields()
	{
		// Lazy creation: the helper is built with this item as its argument on first access by any
		// of the helper-backed getters, and reused afterwards.
		if (helperFields == null)
			helperFields = new SozNotificationItemHelperFields<SozNotificationItem>(this);
				
		return helperFields;
	}

	@Override
	@XmlTransient	
	@UcXmlTransientAnnotation
	@Transient
	public List<UcValue> getRelationalReferencedValues()
	{
		// Returns a new empty list on each call, so anything a caller adds to it is not kept by
		// the item.
		return new ArrayList<UcValue>();
	}
	
	@Override
	@XmlTransient	
	@UcXmlTransientAnnotation
	@Transient
	public List<String> getRelationalReferencedValueTypeNames()
	{
		// Returns the shared static list itself, not a copy.
		return relationalReferencedValueTypeNames;
	}
	
	@Override
	@XmlTransient	
	@UcXmlTransientAnnotation
	@Transient
	public String getTableName()
	{
		return SozNotificationItem.CLASS_RELATIONAL_TABLE_NAME;
	}
	
	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getSqlColumnName(String valueTypeName)
	{
		// Compares the name against each of the seventeen value type names in turn; an unknown
		// name yields null, and a null name throws NullPointerException because equals is called
		// on it. Example: Type_NotificationItem_Date yields EVENTDATE.
		if (valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_OBJECTID))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_OBJECTID;
		else if (valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_NOTIFICATIONTYPEID))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_NOTIFICATIONTYPEID;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_USERID))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_USERID;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYUSERID))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_DELIVERYUSERID;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_DESCRIPTION))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_DESCRIPTION;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_USERDESCRIPTION))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_USERDESCRIPTION;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_OBJECTDESCRIPTION))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_OBJECTDESCRIPTION;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_DATE))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_DATE;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_SENDDATE))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_SENDDATE;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_MESSAGESENDDATE))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_MESSAGESENDDATE;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_ISSENT))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_ISSENT;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_ISMESSAGESENT))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_ISMESSAGESENT;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYSCHEDULETYPE))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_DELIVERYSCHEDULETYPE;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYTYPE))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_DELIVERYTYPE;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_EXPORTED2MAILER))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_EXPORTED2MAILER;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_OPERATION))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_OPERATION;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_EMAIL))
			return CLASS_RELATIONAL_COLUMN_NAME_NOTIFICATIONITEM_EMAIL;
		else
			return null;
	}
	
	@Override
	@XmlTransient	
	@UcXmlTransientAnnotation
	@Transient
	public String getEjbName() {
		// Returns the simple class name held in CLASS_RELATIONAL_EJB_NAME_NOTIFICATIONITEM.
		return SozNotificationItem.CLASS_RELATIONAL_EJB_NAME_NOTIFICATIONITEM;	
	}
	
	@Override
	@UcXmlTransientAnnotation
	@Transient
	public String getEjbColumnName(String valueTypeName){
		
		// Same branching as getSqlColumnName but returns the JPA property name; for example
		// Type_NotificationItem_MessageSentDate yields messageSendDateValue. An unknown name gives
		// null and a null name throws NullPointerException.
		if (valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_OBJECTID))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_OBJECTID;
		else if (valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_NOTIFICATIONTYPEID))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_NOTIFICATIONTYPEID;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_USERID))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_USERID;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYUSERID))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_DELIVERYUSERID;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_DATE))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_DATE;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_DESCRIPTION))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_DESCRIPTION;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_USERDESCRIPTION))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_USERDESCRIPTION;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_OBJECTDESCRIPTION))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_OBJECTDESCRIPTION;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_SENDDATE))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_SENDDATE;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_MESSAGESENDDATE))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_MESSAGESENDDATE;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_ISSENT))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_ISSENT;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_ISMESSAGESENT))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_ISMESSAGESENT;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYSCHEDULETYPE))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_DELIVERYSCHEDULETYPE;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_DELIVERYTYPE))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_DELIVERYTYPE;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_EXPORTED2MAILER))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_EXPORTED2MAILER;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_OPERATION))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_OPERATION;
		else if(valueTypeName.equals(VALUETYPE_NAME_NOTIFICATIONITEM_EMAIL))
			return CLASS_RELATIONAL_EJB_COLUMN_NAME_NOTIFICATIONITEM_EMAIL;
		else
			return null;
	}

	// Both original object accessors always throw UCatalogException with ERROR_ILLEGAL_USAGE, so
	// any caller that reads or sets an original object on a notification item fails.
	@XmlTransient
	@UcXmlTransientAnnotation
	@Transient
	public UcObject getOriginalObject() throws UCatalogException {
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}
	
	public void setOriginalObject(UcObject originalObject) throws UCatalogException {
		throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
	}
}
