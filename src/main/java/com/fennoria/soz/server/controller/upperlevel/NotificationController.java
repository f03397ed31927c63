package com.fennoria.soz.server.controller.upperlevel;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.SearchCriteriaProperties;
import com.fennoria.lib.ucatalog.common.data.ValueDateSearchCriteriaProperty;
import com.fennoria.lib.ucatalog.common.data.ValueObjectSearchCriteriaProperty;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.MailSender;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUser;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationItem;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.ui.proxy.smartclient.data.ObjectResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class NotificationController extends ADataController
{
	private static Logger userOperationsLogger = Logger.getLogger("useroperations");
	private static Logger logger = Logger.getLogger(NotificationController.class);

	public List<UcObject> getNotificationTypes(SOZSessionData sessionData, SozNotificationType criteriaSozNotificationType, boolean objectIdEmptyAsValue, boolean userIdEmptyAsValue, boolean createUserSettingIfEmpty) throws SOZException
	{
		try
		{
			SearchCriteriaProperties criteriaProperties = new SearchCriteriaProperties();
			if (criteriaSozNotificationType.getUserId().isEmpty() && userIdEmptyAsValue)
			{
				ValueObjectSearchCriteriaProperty userCriteriaProperty = new ValueObjectSearchCriteriaProperty();
				userCriteriaProperty.setValueTypeId(criteriaSozNotificationType.getUserId().getValueTypeId());
				userCriteriaProperty.setEmptyAsValue(true);
				criteriaProperties.addProperty(userCriteriaProperty);
			}

			if (criteriaSozNotificationType.getObjectId().isEmpty() && objectIdEmptyAsValue)
			{
				ValueObjectSearchCriteriaProperty objectCriteriaProperty = new ValueObjectSearchCriteriaProperty();
				objectCriteriaProperty.setValueTypeId(criteriaSozNotificationType.getObjectId().getValueTypeId());
				objectCriteriaProperty.setEmptyAsValue(true);
				criteriaProperties.addProperty(objectCriteriaProperty);
			}

			List<UcObject> notificationTypes = getObjectManager().searchObjects(criteriaSozNotificationType, criteriaSozNotificationType.getName().getValueTypeId(), true, criteriaProperties);
			if (criteriaSozNotificationType.getUserId().isEmpty())
			{
				for (Iterator<UcObject> notificationTypesIterator = notificationTypes.iterator(); notificationTypesIterator.hasNext();)
				{
					SozNotificationType notificationType = (SozNotificationType) notificationTypesIterator.next();
					if (notificationType.getName().getText().equals("Notificationtype_Email") || notificationType.getName().getText().equals("Notificationtype_Email_And_Message") || notificationType.getName().getText().equals("Notificationtype_Message"))
					{
						notificationTypesIterator.remove();
					}
				}
			}

			if (!criteriaSozNotificationType.getUserId().isEmpty() && criteriaSozNotificationType.getObjectId().isEmpty())
			{
				String userId = criteriaSozNotificationType.getUserId().getObjectId();
				criteriaSozNotificationType.getUserId().setObjectId(null);

				ValueObjectSearchCriteriaProperty userCriteriaProperty = new ValueObjectSearchCriteriaProperty();
				userCriteriaProperty.setValueTypeId(criteriaSozNotificationType.getUserId().getValueTypeId());
				userCriteriaProperty.setEmptyAsValue(true);
				criteriaProperties.addProperty(userCriteriaProperty);

				List<UcObject> generalNotificationTypes = getObjectManager().searchObjects(criteriaSozNotificationType, criteriaSozNotificationType.getName().getValueTypeId(), true, criteriaProperties);
				for (Iterator<UcObject> notificationTypesIterator = generalNotificationTypes.iterator(); notificationTypesIterator.hasNext();)
				{
					SozNotificationType notificationType = (SozNotificationType) notificationTypesIterator.next();
					if (notificationType.getName().getText().equals("Notificationtype_Email") || notificationType.getName().getText().equals("Notificationtype_Email_And_Message") || notificationType.getName().getText().equals("Notificationtype_Message"))
					{
						notificationTypesIterator.remove();
					}
				}

				Map<String, SozNotificationType> userNotificationTypesByName = BusinessDataHandler.convertObjectCollection2Map(BusinessDataHandler.convert2ObjectList(notificationTypes, SozNotificationType.class), "Type_NotificationType_Name");

				int notificationTypesAmount = generalNotificationTypes.size();
				for (int index = 0; index < notificationTypesAmount; index++)
				{
					SozNotificationType notificationType = (SozNotificationType) generalNotificationTypes.get(index);
					if (userNotificationTypesByName.containsKey(notificationType.getName().getText()))
					{
						generalNotificationTypes.set(index, userNotificationTypesByName.get(notificationType.getName().getText()));
					}
					else
					{
						notificationType = (SozNotificationType) notificationType.clone();
						notificationType.getUserId().setObjectId(userId);

						if (createUserSettingIfEmpty)
						{
							notificationType = (SozNotificationType) saveUcObject(sessionData, notificationType);
						}

						generalNotificationTypes.set(index, notificationType);
					}
				}

				notificationTypes = generalNotificationTypes;
			}

			return notificationTypes;
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
		catch (CloneNotSupportedException cnsexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, cnsexc);
		}
	}

	public void saveNotificationTypes(SOZSessionData sessionData, Collection<UcObject> notificationTypes) throws SOZException
	{
		if (notificationTypes == null || notificationTypes.isEmpty())
		{
			return;
		}

		StringBuilder valueChanges = new StringBuilder();
		for (UcObject notificationType : notificationTypes)
		{
			String itemValueChanges = BusinessDataHandler.getValueChanges(notificationType.getValue(), new String[0]);

			saveUcObject(sessionData, notificationType);

			if (!StringUtils.isEmpty(itemValueChanges))
			{
				if (valueChanges.length() > 0)
				{
					valueChanges.append(", ");
				}

				valueChanges.append("[" + ((SozNotificationType) notificationType).getName().getText() + "]: (" + itemValueChanges + ")");
			}
		}

		if (valueChanges.length() > 0)
		{
			boolean generalSettings = ((SozNotificationType) notificationTypes.toArray()[0]).getUserId().isEmpty();

			UcSession session = sessionData.getUcSession();
			userOperationsLogger.info("30;Class_NotificationType;401;0;" + session.getUserDesignation() + ";" + session.getOrgunitId() + ";" + (generalSettings ? "общие настройки" : "пользователь: " + session.getUserName()) + ", изменения: " + valueChanges.toString());
		}
	}

	public SozNotificationItem prepareNotificationItem(String operation, String targetUserId, String objectId) throws SOZException
	{
		try
		{
			SozNotificationType criteriaSozNotificationType = BusinessDataHandler.createEmptyObject(Constants.SOZ_DOMAINID, SozNotificationType.class, getEntityManager());
			SearchCriteriaProperties criteriaProperties = new SearchCriteriaProperties();
			criteriaSozNotificationType.getUserId().setObjectId(targetUserId);
			criteriaSozNotificationType.getObjectId().setObjectId(objectId);
			criteriaSozNotificationType.getOperation().setText(operation);

			if (criteriaSozNotificationType.getObjectId().isEmpty())
			{
				ValueObjectSearchCriteriaProperty objectCriteriaProperty = new ValueObjectSearchCriteriaProperty();
				objectCriteriaProperty.setValueTypeId(criteriaSozNotificationType.getObjectId().getValueTypeId());
				objectCriteriaProperty.setEmptyAsValue(true);
				criteriaProperties.addProperty(objectCriteriaProperty);
			}

			// load notification type for target user
			List<UcObject> notificationTypes = getObjectManager().searchObjects(criteriaSozNotificationType, null, true, criteriaProperties);

			// if no settings are found - then look for common settings
			if (notificationTypes.isEmpty() && objectId == null)
			{
				criteriaSozNotificationType.getUserId().setObjectId(null);

				ValueObjectSearchCriteriaProperty userCriteriaProperty = new ValueObjectSearchCriteriaProperty();
				userCriteriaProperty.setValueTypeId(criteriaSozNotificationType.getUserId().getValueTypeId());
				userCriteriaProperty.setEmptyAsValue(true);
				criteriaProperties.addProperty(userCriteriaProperty);

				notificationTypes = getObjectManager().searchObjects(criteriaSozNotificationType, null, true, criteriaProperties);
			}

			if (notificationTypes.isEmpty())
			{
				// no notification type for user is defined
				return null;
			}

			// get notification rule
			SozNotificationType notificationType = (SozNotificationType) notificationTypes.get(0);
			// check if notification is active
			if (!notificationType.getState().equals(10))
			{
				// nothing to do of, no need to send notification
				return null;
			}

			// generate notification for user
			SozNotificationItem notificationItem = BusinessDataHandler.createEmptyObject(Constants.SOZ_DOMAINID, SozNotificationItem.class, getEntityManager());
			notificationItem.getNotificationTypeId().setObjectId(notificationType.getId());
			notificationItem.getNotificationTypeId().setObject(notificationType);
			notificationItem.getOperation().setText(notificationType.getOperation().getText());
			notificationItem.getObjectId().setObjectId(objectId);
			notificationItem.getDate().setValue(new Date());
			notificationItem.getDeliveryUserId().setObjectId(targetUserId);
			notificationItem.getDeliveryScheduleType().setValue(notificationType.getDeliveryScheduleType().getSingleListItem().getIndex());
			notificationItem.getDeliveryType().setValue(notificationType.getDeliveryType().getSingleListItem().getIndex());

			return notificationItem;
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}

	public String searchNotificationItemIds(SozNotificationItem criteriaNotificationItem, String sortFieldName, boolean sortAscending) throws SOZException
	{
		try
		{
			SearchCriteriaProperties searchCriteriaProperties = new SearchCriteriaProperties();
			searchCriteriaProperties.setLoadObjects(false);
			searchCriteriaProperties.setReturnIdsInSingleObjectAsString(true);

			List<UcObject> notificationItemIds = searchNotificationItems(criteriaNotificationItem, sortAscending, searchCriteriaProperties);
			return notificationItemIds.isEmpty() ? new String() : notificationItemIds.get(0).getId();
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}

	public int getNotificationItemAmount(SozNotificationItem criteriaNotificationItem) throws SOZException
	{
		try
		{
			SearchCriteriaProperties searchCriteriaProperties = new SearchCriteriaProperties();
			searchCriteriaProperties.setObtainCount(true);

			List<UcObject> notificationItemIds = searchNotificationItems(criteriaNotificationItem, true, searchCriteriaProperties);
			return Integer.parseInt(notificationItemIds.get(0).getId());
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}

	private List<UcObject> searchNotificationItems(SozNotificationItem criteriaNotificationItem, boolean sortAscending, SearchCriteriaProperties searchCriteriaProperties) throws UCatalogException
	{
		Date dateFrom = criteriaNotificationItem.getDateFrom().getValue();
		Date dateTo = criteriaNotificationItem.getDateTo().getValue();
		if (dateFrom != null)
		{
			criteriaNotificationItem.getDate().setValue(DateTimeUtils.floorHourMinSec(dateFrom));
		}
		else
		{
			criteriaNotificationItem.getDate().setValue(null);
		}

		if (dateTo != null)
		{
			dateTo = DateTimeUtils.ceilHourMinSec(dateTo);
		}

		if (dateFrom != null || dateTo != null)
		{
			ValueDateSearchCriteriaProperty dateSearchCriteriaProperty = new ValueDateSearchCriteriaProperty();
			dateSearchCriteriaProperty.setValueTypeId(criteriaNotificationItem.getDate().getValueTypeId());

			if (!criteriaNotificationItem.getDate().isEmpty())
			{
				dateSearchCriteriaProperty.setOperator(3);
			}
			if (dateTo != null)
			{
				dateSearchCriteriaProperty.setAdditionalValue(dateTo);
				dateSearchCriteriaProperty.setAdditionalOperator(4);
			}

			searchCriteriaProperties.addProperty(dateSearchCriteriaProperty);
		}

		String sortValueTypeId = criteriaNotificationItem.getDate().getValueTypeId();
		List<UcObject> notificationItemIds = getObjectManager().searchObjects(criteriaNotificationItem, sortValueTypeId, sortAscending, searchCriteriaProperties);

		criteriaNotificationItem.getDateTo().setValue(dateTo);
		return notificationItemIds;
	}

	public ObjectResultSet<SozNotificationItem> getJSONNotificationItemByIds(Collection<String> notificationItemIds, Collection<UcValueType> valueTypes) throws UCatalogException
	{
		logger.info("NotificationController >> getJSONNotificationItemByIds --> notificationItemIds: " + notificationItemIds);

		Connection connection = null;
		ResultSet resultSet = null;

		try
		{
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			String tableName = "SOZ_NOTIFICATIONITEM";
			StringBuilder sql = createJSONSQL(tableName, valueTypes, notificationItemIds);

			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(sql.toString()));

			ObjectResultSet<SozNotificationItem> objectResultSet = new ObjectResultSet<SozNotificationItem>();
			objectResultSet.setObjectIds(new ArrayList<String>(notificationItemIds));
			while (resultSet.next())
			{
				objectResultSet.addObject(resultSet.getString(1), resultSet.getString(2));
			}

			return objectResultSet;
		}
		catch (Exception exc)
		{
			throw new UCatalogException(com.fennoria.lib.ucatalog.common.Constants.ERROR_DATABASE_ACCESS, exc);
		}
		finally
		{
			if (resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch (Exception exc)
				{
				}
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception exc)
				{
				}
			}
		}
	}

	public void createNotificationItem(SOZSessionData sessionData, String senderUserId, String senderUserDescription, String objectDescription, SozNotificationType notificationType, String message) throws SOZException
	{
		try
		{
			// generate notification for user and save it
			SozNotificationItem notificationItem = BusinessDataHandler.createEmptyObject(Constants.SOZ_DOMAINID, SozNotificationItem.class, getEntityManager());
			notificationItem.getNotificationTypeId().setObjectId(notificationType.getId());
			notificationItem.getNotificationTypeId().setObject(notificationType);
			notificationItem.getUserId().setObjectId(senderUserId);
			notificationItem.getUserDescription().setText(senderUserDescription);
			notificationItem.getObjectId().setObjectId(notificationType.getObjectId().getObjectId());
			notificationItem.getObjectDescription().setText(objectDescription);
			notificationItem.getDescription().setText(message);
			notificationItem.getDate().setValue(new Date());
			notificationItem.getDeliveryUserId().setObjectId(notificationType.getUserId().getObjectId());
			notificationItem.getDeliveryScheduleType().setValue(notificationType.getDeliveryScheduleType().getSingleListItem().getIndex());
			notificationItem.getDeliveryType().setValue(notificationType.getDeliveryType().getSingleListItem().getIndex());

			saveUcObject(sessionData, notificationItem);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}

	public void createGeneralNotificationItem(SOZSessionData sessionData, int senderUserId, int deliveryUserId, String notificationTypeName, String message) throws SOZException
	{
		createGeneralNotificationItem(sessionData, senderUserId, deliveryUserId, notificationTypeName, message, false, false);
	}

	public void createGeneralNotificationItem(SOZSessionData sessionData, int senderUserId, int deliveryUserId, String notificationTypeName, String message, boolean isMessageSent, boolean isSent) throws SOZException
	{
		Connection connection = null;
		ResultSet resultSet = null;
		boolean ownTransaction = getEntityManager() == null;
		try
		{
			if (ownTransaction)
			{
				EntityManagerFactory entityManagerFactory = (EntityManagerFactory) InitialContextManager.lookup("entityManagerFactory");
				setEntityManager(entityManagerFactory.createEntityManager());
				getEntityManager().getTransaction().begin();
			}

			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			PreparedStatement preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery("select OBJECTID from SOZ_NOTIFICATIONTYPE where \tNAME = ?"));
			preparedStatement.setString(1, notificationTypeName);
			resultSet = preparedStatement.executeQuery();
			resultSet.next();
			String notificationTypeId = resultSet.getString(1);

			SozNotificationType notificationType = (SozNotificationType) getUcObject(notificationTypeId);

			// generate notification for user and save it
			SozNotificationItem notificationItem = BusinessDataHandler.createEmptyObject(Constants.SOZ_DOMAINID, SozNotificationItem.class, getEntityManager());
			notificationItem.getNotificationTypeId().setObjectId(notificationType.getId());
			notificationItem.getNotificationTypeId().setObject(notificationType);
			notificationItem.getUserId().setObjectId(String.valueOf(senderUserId));
			notificationItem.getDescription().setText(message);
			notificationItem.getDate().setValue(new Date());
			notificationItem.getDeliveryUserId().setObjectId(String.valueOf(deliveryUserId));
			notificationItem.getDeliveryScheduleType().setValue(notificationType.getDeliveryScheduleType().getSingleListItem().getIndex());
			notificationItem.getDeliveryType().getNotNullListItems().clear();
			notificationItem.getDeliveryType().getNotNullListItems().add(notificationItem.getDeliveryType().getValueTypeList().getListItemByIndex(notificationType.getDeliveryTypeValue()));

			notificationItem.getIsMessageSent().setValue(isMessageSent);
			notificationItem.getIsSent().setValue(isSent);

			saveUcObject(sessionData, notificationItem);
			if (ownTransaction)
			{
				getEntityManager().getTransaction().commit();
			}
		}
		catch (Exception exc)
		{
			if (exc instanceof SOZException)
			{
				throw (SOZException) exc;
			}

			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		}
		finally
		{
			if (ownTransaction)
			{
				if (getEntityManager().getTransaction().isActive())
				{
					getEntityManager().getTransaction().rollback();
				}
				getEntityManager().close();
				setEntityManager(null);
			}
			if (resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch (Exception exc)
				{
				}
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception exc)
				{
				}
			}
		}
	}

	public boolean checkNewMessage(SOZSessionData sessionData) throws SOZException
	{
		Connection connection = null;
		ResultSet resultSet = null;
		try
		{
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery("select 1 " + "from SOZ_NOTIFICATIONITEM ni " + "where \tni.DELIVERYTYPE in (2, 1) and " + "\tni.DELIVERYUSERID = '" + sessionData.getUcSession().getUserId() + "' and " + "\tni.ISMESSAGESENT = " + "false"));

			boolean result = resultSet.next();

			resultSet.close();

			return result;
		}
		catch (Exception exc)
		{
			if (exc instanceof SOZException)
			{
				throw (SOZException) exc;
			}

			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		}
		finally
		{
			if (resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch (Exception exc)
				{
				}
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception exc)
				{
				}
			}
		}
	}

	public int[] getUnreadMessageAmount(SOZSessionData sessionData) throws SOZException
	{
		Connection connection = null;
		ResultSet resultSet = null;
		try
		{
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(
				"select sum(message), sum(securitymessage) from (" +
					"\tselect 1 as message, case when strpos(description, 'причина нарушения безопасности') <> 0 then 1 else 0 end as securitymessage" +
					" \tfrom SOZ_NOTIFICATIONITEM ni" +
					" \twhere " +
					"\t\tni.DELIVERYUSERID = '" + sessionData.getUcSession().getUserId() + "' and " +
					"\t\tni.ISMESSAGESENT = " + "false" +
					") ni"
			));

			int messages;
			int securityMessages;
			if (resultSet.next())
			{
				messages = resultSet.getInt(1);
				securityMessages = resultSet.getInt(2);
			}
			else
			{
				messages = 0;
				securityMessages = 0;
			}

			resultSet.close();

			return new int[]{messages, securityMessages};
		}
		catch (Exception exc)
		{
			if (exc instanceof SOZException)
			{
				throw (SOZException) exc;
			}

			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		}
		finally
		{
			if (resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch (Exception exc)
				{
				}
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception exc)
				{
				}
			}
		}
	}

	public SozNotificationItem readNewMessage(SOZSessionData sessionData) throws SOZException
	{
		Connection connection = null;
		ResultSet resultSet = null;
		try
		{
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery("select ni.OBJECTID " + "from SOZ_NOTIFICATIONITEM ni " + "where \tni.DELIVERYTYPE in (1, 2) and " + "\tni.DELIVERYUSERID = '" + sessionData.getUcSession().getUserId() + "' and " + "\tni.ISMESSAGESENT = " + "false" + " and " + "\tni.EVENTDATE = (" + "\t\tselect min(ni2.EVENTDATE) " + "\t\tfrom SOZ_NOTIFICATIONITEM ni2 " + "\t\twhere " + "\t\t\tni2.DELIVERYTYPE in (1, 2) and " + "\t\t\tni2.DELIVERYUSERID = '" + sessionData.getUcSession().getUserId() + "' and " + "\t\t\tni2.ISMESSAGESENT = " + "false" + "\t)"));

			String notificationItemId = null;
			if (resultSet.next())
			{
				notificationItemId = resultSet.getString(1);
			}

			resultSet.close();

			if (notificationItemId != null)
			{
				SozNotificationItem notificationItem = (SozNotificationItem) getUcObject(notificationItemId);
				notificationItem.getIsMessageSent().setValue(true);
				notificationItem.getMessageSendDate().setValue(new Date());
				saveUcObject(sessionData, notificationItem);
				notificationItem = (SozNotificationItem) loadRelatedObjects(notificationItem, "all", "presentation");
				return notificationItem;
			}
			else
			{
				return null;
			}
		}
		catch (Exception exc)
		{
			if (exc instanceof SOZException)
			{
				throw (SOZException) exc;
			}

			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		}
		finally
		{
			if (resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch (Exception exc)
				{
				}
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception exc)
				{
				}
			}
		}
	}

	public void setMessagesAsRead(Collection<String> notificationItemIds) throws SOZException
	{
		if (notificationItemIds.isEmpty())
		{
			return;
		}
		Connection connection = null;
		ResultSet resultSet = null;
		try
		{
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			StringBuilder idPlaceholders = new StringBuilder();
			for (int index = 0; index < notificationItemIds.size(); index++)
			{
				idPlaceholders.append(index > 0 ? ",?" : "?");
			}

			PreparedStatement selectStatement = connection.prepareStatement(SQLBuilder.prepareQuery("select count(ni.OBJECTID) " + "from SOZ_NOTIFICATIONITEM ni " + "where " + "\tni.ISMESSAGESENT = " + "false" + " and " + "\tni.OBJECTID in (" + idPlaceholders + ")"));
			int parameterIndex = 1;
			for (String notificationItemId : notificationItemIds)
			{
				selectStatement.setString(parameterIndex++, notificationItemId);
			}
			resultSet = selectStatement.executeQuery();
			if (resultSet.next() && resultSet.getInt(1) > 0)
			{
				PreparedStatement updateStatement = connection.prepareStatement(SQLBuilder.prepareQuery("update SOZ_NOTIFICATIONITEM ni " + "set ISMESSAGESENT = " + "true" + " " + "where " + "\tni.ISMESSAGESENT = " + "false" + " and " + "\tni.OBJECTID in (" + idPlaceholders + ")"));
				parameterIndex = 1;
				for (String notificationItemId : notificationItemIds)
				{
					updateStatement.setString(parameterIndex++, notificationItemId);
				}
				updateStatement.executeUpdate();
			}

			resultSet.close();
		}
		catch (Exception exc)
		{
			if (exc instanceof SOZException)
			{
				throw (SOZException) exc;
			}

			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		}
		finally
		{
			if (resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch (Exception exc)
				{
				}
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception exc)
				{
				}
			}
		}
	}

	public void processEMailNotificationItems(SOZSessionData session) throws SOZException
	{
		processEMailNotificationItems(session.getUcSession());
	}

	public void processEMailNotificationItems(UcSession session) throws SOZException
	{
		int sendMailLimit = Integer.parseInt(ApplicationProperties.getSystemProperty("send.mail.limit", "9"));
		long sendMailTimeoutSec = Long.parseLong(ApplicationProperties.getSystemProperty("send.mail.timeout", "55"));

		logger.info("NotificationManager >> processNotificationItems, sendMailLimit: " + sendMailLimit + ", " + sendMailTimeoutSec);

		Connection connection = null;
		PreparedStatement preparedStatementCheckPostponedSend = null;
		PreparedStatement preparedStatementGetUserEmail = null;
		ResultSet resultSet = null;

		try
		{
			getEntityManager().getTransaction().begin();

			int sendMailCounter = 0;
			long startTime = System.currentTimeMillis();

			boolean allowNotificationSend = Boolean.parseBoolean(ApplicationProperties.getSystemProperty("notification.send", "false"));
			boolean lockNotificationSend = Boolean.parseBoolean(ApplicationProperties.getSystemProperty("notification.send.lock", "false"));
			if (allowNotificationSend && !lockNotificationSend)
			{
				String notificationSendTime = ApplicationProperties.getSystemProperty("notification.send.time", "18:00");
				String notificationSendEmail = ApplicationProperties.getSystemProperty("notification.send.email", null);
				if (notificationSendEmail != null && "".equals(notificationSendEmail.trim()))
				{
					notificationSendEmail = null;
				}

				DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
				connection = dataSource.getConnection();

				// get notification items for processing
				Date currentDate = new Date();
				String currentTime = new SimpleDateFormat("HH:mm").format(currentDate);
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(currentDate);
				Date today = DateTimeUtils.floorHourMinSec(calendar.getTime());

				boolean processThisDay = currentTime.compareTo(notificationSendTime) > 0;
				boolean processThisWeek = false;
				Date monday = null;
				if (processThisDay)
				{
					int currentWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
					calendar.setFirstDayOfWeek(Calendar.MONDAY); // so that sunday belongs to the week of the past monday
					calendar.set(Calendar.DAY_OF_WEEK, 2); // monday
					monday = DateTimeUtils.floorHourMinSec(calendar.getTime());
					processThisWeek = (currentWeekDay >= 6 || currentWeekDay == 1) && processThisDay; // process on friday, saturday or sunday
				}

				resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery("select OBJECTID, USERID, DELIVERYUSERID, DELIVERYSCHEDULETYPE, EVENTDATE " + "from SOZ_NOTIFICATIONITEM " + "where " + "\tDELIVERYTYPE in (0,2) and " + "\tISSENT = " + "false" + " and " + "\t(DELIVERYSCHEDULETYPE = 10" + (processThisDay ? " or DELIVERYSCHEDULETYPE = 20" : "") + (processThisWeek ? " or DELIVERYSCHEDULETYPE = 30" : "") + "" + "\t) " + "order by EVENTDATE"));

				if (!resultSet.next())
				{
					logger.debug("NotificationManager >> processNotificationItems --> notification items are not found");
					getEntityManager().getTransaction().commit();
					return;
				}

				Set<String> userIds = new HashSet<String>();
				Map<String, Map<Integer, Map<String, Date>>> userNotificationItemGroups = new LinkedHashMap<String, Map<Integer, Map<String, Date>>>();
				Map<String, Map<Integer, Map<String, Date>>> userNotificationItemPostponedGroups = !processThisDay && !processThisWeek ? null : new LinkedHashMap<String, Map<Integer, Map<String, Date>>>();
				do
				{
					String notificationItemId = resultSet.getString(1);
					String userId = resultSet.getString(2);
					String deliveryUserId = resultSet.getString(3);
					Integer deliveryScheduleType = resultSet.getInt(4);
					Date eventDate = new Date(resultSet.getTimestamp(5).getTime());
					Map<Integer, Map<String, Date>> notificationItemGroups = (deliveryScheduleType == 10 ? userNotificationItemGroups : userNotificationItemPostponedGroups).get(deliveryUserId);
					if (notificationItemGroups == null)
					{
						notificationItemGroups = new HashMap<Integer, Map<String, Date>>();
						(deliveryScheduleType == 10 ? userNotificationItemGroups : userNotificationItemPostponedGroups).put(deliveryUserId, notificationItemGroups);
					}

					Map<String, Date> notificationItemGroup = notificationItemGroups.get(deliveryScheduleType);
					if (notificationItemGroup == null)
					{
						// prepare map by item id, creation date order
						notificationItemGroup = new LinkedHashMap<String, Date>();
						notificationItemGroups.put(deliveryScheduleType, notificationItemGroup);
					}
					notificationItemGroup.put(notificationItemId, eventDate);

					userIds.add(userId);
					userIds.add(deliveryUserId);
				}
				while (resultSet.next());

				resultSet.close();

				// prepare user data
				UserController userController = getController("User", UserController.class);
				List<SozUser> users = userController.getUsersByIds(TextUtils.stringCollection2String(userIds, ","), false);
				Map<String, SozUser> usersMap = BusinessDataHandler.convertObjectCollection2MapById(users);

				getEntityManager().getTransaction().commit();

				// for postponed processing there will be use new transaction when notification items and user data is modified
				if (processThisDay || processThisWeek)
				{
					// prepare database queries for processing postponed notifications
					preparedStatementCheckPostponedSend = connection.prepareStatement(SQLBuilder.prepareQuery("select count(OBJECTID) from SOZ_NOTIFICATIONITEM where " + "\tDELIVERYUSERID = ? and " + "\tDELIVERYTYPE in (0,2) and " + "\tDELIVERYSCHEDULETYPE = ? and " + "\tISSENT = " + "true" + " and " + "\tSENDDATE >= ?"));
				}

				String emailDomain = ApplicationProperties.getSystemProperty("email.domain", "КЦ СОПКА");

				List<Map<String, Map<Integer, Map<String, Date>>>> userNotificationItemGroupsList;
				if (userNotificationItemPostponedGroups == null)
				{
					userNotificationItemGroupsList = Collections.singletonList(userNotificationItemGroups);
				}
				else
				{
					userNotificationItemGroupsList = new ArrayList<Map<String, Map<Integer, Map<String, Date>>>>(2);
					userNotificationItemGroupsList.add(userNotificationItemGroups);
					userNotificationItemGroupsList.add(userNotificationItemPostponedGroups);
				}

				for (Map<String, Map<Integer, Map<String, Date>>> userNotificationItemGroupsItem : userNotificationItemGroupsList)
				{
					for (Map.Entry<String, Map<Integer, Map<String, Date>>> userNotificationItemGroupsEntry : userNotificationItemGroupsItem.entrySet())
					{
						// sending emails to users
						String deliveryUserId = userNotificationItemGroupsEntry.getKey();
						Map<Integer, Map<String, Date>> notificationItemGroups = userNotificationItemGroupsEntry.getValue();
						SozUser deliveryUser = usersMap.get(deliveryUserId);
						if (deliveryUserId.equals("-1"))
						{
							// send one message per notification item
							getEntityManager().getTransaction().begin();

							StringBuilder subject = new StringBuilder(emailDomain + ": сервис уведомлений: ");
							subject.append(DateTimeUtils.dateTimeDisplayFormat().format(currentDate));

							List<String> groupNotificationItemIds = new ArrayList<String>(notificationItemGroups.get(10).keySet());
							if (groupNotificationItemIds.size() > sendMailLimit)
							{
								// restrict amount of notification items in group to the mail limit
								groupNotificationItemIds = groupNotificationItemIds.subList(0, sendMailLimit);
							}

							List<SozNotificationItem> groupNotificationItems = BusinessDataHandler.convert2ObjectList(getObjectsByIds(groupNotificationItemIds), SozNotificationItem.class);

							int groupNotificationItemsSize = groupNotificationItems.size();
							Set<String> sentNotificationItemIds = new HashSet<String>();
							String subjectAddition = null;
							for (int index = 0; index < groupNotificationItemsSize; index++)
							{
								SozNotificationItem notificationItem = groupNotificationItems.get(index);

								if (subjectAddition == null && !notificationItem.getDescription().isEmpty() && notificationItem.getDescription().getText().toLowerCase().indexOf("причина нарушения безопасности") != -1)
								{
									subjectAddition = "НАРУШЕНИЕ БЕЗОПАСНОСТИ СИСТЕМЫ";
								}

								StringBuilder body = new StringBuilder();
								body.append(!notificationItem.getDescription().isEmpty() ? notificationItem.getDescription().getText().trim() : "");

								sentNotificationItemIds.add(notificationItem.getId());

								List<String> recipientEmails = new ArrayList<String>(1);
								recipientEmails.add(notificationSendEmail != null ? notificationSendEmail : notificationItem.getEmail().getText());

								logger.info("NotificationManager >> processNotificationItems --> email to user " + recipientEmails.get(0) + "\n" + " * subject: " + subject.toString() + "\nbody:\n" + body.toString() + "\n");

								MailSender.sendEmail(recipientEmails, subject.toString() + (subjectAddition != null ? " (" + subjectAddition + ")" : ""), body.toString(), null);

								sendMailCounter++;
								if (sendMailCounter >= sendMailLimit || System.currentTimeMillis() >= startTime + (sendMailTimeoutSec * 1000))
								{
									 break;
								}
							}

							if (notificationSendEmail == null)
							{
								connection.createStatement().executeUpdate(SQLBuilder.prepareQuery("update SOZ_NOTIFICATIONITEM \n" + "set ISSENT = " + "true" + ", " + "SENDDATE = to_timestamp('" + DateTimeUtils.dateTimeInputFormat().format(currentDate) + "', 'DD.MM.YYYY HH24:MI:SS') \n" + "where OBJECTID in ('" + TextUtils.stringCollection2String(sentNotificationItemIds, "','") + "')"));
							}

							getEntityManager().getTransaction().commit();
						}
						else
						{
							if (deliveryUser != null && !StringUtils.isEmpty(deliveryUser.getEmail()) || !StringUtils.isEmpty(notificationSendEmail))
							{
								// process postponed notifications
								getEntityManager().getTransaction().begin();

								// check if daily notifications are already send. if so, then skip such notification_item for today processing to next day
								Integer deliverySchedulerTypeDailyKey = 20;
								if (notificationItemGroups.containsKey(deliverySchedulerTypeDailyKey))
								{
									preparedStatementCheckPostponedSend.setString(1, deliveryUserId);
									preparedStatementCheckPostponedSend.setInt(2, 20);
									preparedStatementCheckPostponedSend.setTimestamp(3, new Timestamp(today.getTime()));
									resultSet = preparedStatementCheckPostponedSend.executeQuery();
									if (resultSet.next() && resultSet.getInt(1) > 0)
									{
										// notification items created after the start of today are postponed to next time
										for (Iterator<Date> notificationItemsIterator = notificationItemGroups.get(deliverySchedulerTypeDailyKey).values().iterator(); notificationItemsIterator.hasNext(); )
										{
											if (notificationItemsIterator.next().after(today))
											{
												notificationItemsIterator.remove();
											}
										}
									}
									resultSet.close();

									if (notificationItemGroups.get(deliverySchedulerTypeDailyKey).isEmpty())
									{
										notificationItemGroups.remove(deliverySchedulerTypeDailyKey);
									}
								}

								// check if weekly notifications are already send. if so, then skip such notification_item for current week processing to next week
								Integer deliverySchedulerTypeWeeklyKey = 30;
								if (notificationItemGroups.containsKey(deliverySchedulerTypeWeeklyKey))
								{
									preparedStatementCheckPostponedSend.setString(1, deliveryUserId);
									preparedStatementCheckPostponedSend.setInt(2, 30);
									preparedStatementCheckPostponedSend.setTimestamp(3, new Timestamp(monday.getTime()));
									resultSet = preparedStatementCheckPostponedSend.executeQuery();
									if (resultSet.next() && resultSet.getInt(1) > 0)
									{
										// notification items created after the start of monday are postponed to next time
										for (Iterator<Date> notificationItemsIterator = notificationItemGroups.get(deliverySchedulerTypeWeeklyKey).values().iterator(); notificationItemsIterator.hasNext(); )
										{
											if (notificationItemsIterator.next().after(monday))
											{
												notificationItemsIterator.remove();
											}
										}
									}
									resultSet.close();

									if (notificationItemGroups.get(deliverySchedulerTypeWeeklyKey).isEmpty())
									{
										notificationItemGroups.remove(deliverySchedulerTypeWeeklyKey);
									}
								}

								getEntityManager().getTransaction().commit();
							}

							if (notificationItemGroups.size() > 0)
							{
								if ((deliveryUser == null || StringUtils.isEmpty(deliveryUser.getEmail())) && StringUtils.isEmpty(notificationSendEmail))
								{
									// send notification is not possible
									Set<String> sentNotificationItemIds = new HashSet<String>();
									for (Map<String, Date> notificationItems : notificationItemGroups.values())
									{
										sentNotificationItemIds.addAll(notificationItems.keySet());
									}

									logger.warn("NotificationManager >> processNotificationItems --> empty email is set for user " + deliveryUserId + ", no emails can be sent for notification items " + sentNotificationItemIds);

									// set is sent true to remove notification items from future processing
									getEntityManager().getTransaction().begin();
									connection.createStatement().executeUpdate(SQLBuilder.prepareQuery("update SOZ_NOTIFICATIONITEM \n" + "set ISSENT = " + "true" + ", " + "SENDDATE = to_date('" + DateTimeUtils.dbDateFormat().format(currentDate) + "', 'YYYYMMDD') \n" + "where OBJECTID in ('" + TextUtils.stringCollection2String(sentNotificationItemIds, "','") + "')"));
									getEntityManager().getTransaction().commit();
									continue;
								}
								else
								{
									List<String> recipientEmails = Collections.singletonList(!StringUtils.isEmpty(notificationSendEmail) ? notificationSendEmail : deliveryUser.getEmail());

									for (int deliveryScheduleType : notificationItemGroups.keySet())
									{
										try
										{
											// build a e-mail message
											getEntityManager().getTransaction().begin();

											StringBuilder subject = new StringBuilder(emailDomain + ": сервис ");
											if (deliveryScheduleType == 20)
											{
												subject.append("ежедневных ");
											}
											else if (deliveryScheduleType == 30)
											{
												subject.append("еженедельных ");
											}
											subject.append("уведомлений: ");
											subject.append(DateTimeUtils.dateTimeDisplayFormat().format(currentDate));
											if (notificationSendEmail != null)
											{
												subject.append(" для пользователя " + deliveryUser.getFio());
											}

											StringBuilder body = new StringBuilder();

											List<String> groupNotificationItemIds = new ArrayList<String>(notificationItemGroups.get(deliveryScheduleType).keySet());
											List<SozNotificationItem> groupNotificationItems = BusinessDataHandler.convert2ObjectList(getObjectsByIds(groupNotificationItemIds), SozNotificationItem.class);

											int groupNotificationItemsSize = groupNotificationItems.size();
											Set<String> sentNotificationItemIds = new HashSet<String>();
											String subjectAddition = null;
											for (int index = 0; index < groupNotificationItemsSize; index++)
											{
												if (index > 0)
												{
													body.append("\n\n" + "---------------------------------------------" + "\n\n");
												}

												SozNotificationItem notificationItem = groupNotificationItems.get(index);

												if (subjectAddition == null && !notificationItem.getDescription().isEmpty() && notificationItem.getDescription().getText().toLowerCase().indexOf("причина нарушения безопасности") != -1)
												{
													subjectAddition = "НАРУШЕНИЕ БЕЗОПАСНОСТИ СИСТЕМЫ";
												}

												body.append("Дата события: " + DateTimeUtils.dateTimeDisplayFormat().format(notificationItem.getDate().getValue()));
												body.append('\n');
												body.append("Описание: " + notificationItem.getDescription().getText());
												body.append('\n');
												SozUser senderUser = usersMap.get(notificationItem.getUserId().getObjectId());
												body.append("Пользователь: " + senderUser.getFio() + (!StringUtils.isEmpty(senderUser.getLogin()) ? " (" + senderUser.getLogin() + ")" : "") + ", подразделение: " + senderUser.getOrgunit() + (senderUser.getPhone() != null ? ", телефон: " + senderUser.getPhone() : "") + (senderUser.getEmail() != null ? ", email: " + senderUser.getEmail() : ""));

												sentNotificationItemIds.add(notificationItem.getId());
											}

											if (subjectAddition != null)
											{
												subject.append(" (" + subjectAddition + ")");
											}

											logger.info("NotificationManager >> processNotificationItems --> email to user " + recipientEmails.get(0) + " (userId: " + deliveryUserId + ")\n" + " * subject: " + subject.toString() + "\nbody:\n" + body.toString() + "\n");

											MailSender.sendEmail(recipientEmails, subject.toString(), body.toString(), null);
											sendMailCounter++;

											if (notificationSendEmail == null)
											{
												// update sent flag
												connection.createStatement().executeUpdate(SQLBuilder.prepareQuery("update SOZ_NOTIFICATIONITEM \n" + "set ISSENT = " + "true" + ", " + "SENDDATE = to_timestamp('" + DateTimeUtils.dateTimeInputFormat().format(currentDate) + "', 'DD.MM.YYYY HH24:MI:SS') \n" + "where OBJECTID in ('" + TextUtils.stringCollection2String(sentNotificationItemIds, "','") + "')"));
											}

											getEntityManager().getTransaction().commit();
										}
										catch (Exception exc)
										{
											logger.error("NotificationManager >> processNotificationItems --> cannot send email to user " + recipientEmails.get(0) + " (userId: " + deliveryUserId + ")", exc);
											try
											{
												getEntityManager().getTransaction().rollback();
											}
											catch (Exception exc2)
											{
												logger.error("could not rollback transaction", exc2);
											}
										}

										if (sendMailCounter >= sendMailLimit || System.currentTimeMillis() >= startTime + (sendMailTimeoutSec * 1000))
										{
											logger.info("NotificationManager >> processNotificationItems --> stop of notification sending, sent email: " + sendMailCounter + ", time of execution: " + ((System.currentTimeMillis() - startTime) / 1000.0) + " sec");
											break;
										}
									}
								}
							}
						}

						if (sendMailCounter >= sendMailLimit || System.currentTimeMillis() >= startTime + (sendMailTimeoutSec * 1000))
						{
							break;
						}
					}

					if (sendMailCounter >= sendMailLimit || System.currentTimeMillis() >= startTime + (sendMailTimeoutSec * 1000))
					{
						break;
					}
				}
			}
			else
			{
				logger.warn("NotificationManager >> processNotificationItems --> notification sending is no allowed, settings[notification.send]: " + allowNotificationSend + ", settings[notification.send.lock]: " + lockNotificationSend);
				getEntityManager().getTransaction().commit();
			}
		}
		catch (Exception exc)
		{
			logger.error("NotificationManager >> processNotificationItems --> error", exc);
			try
			{
				getEntityManager().getTransaction().rollback();
			}
			catch (Exception exc2)
			{
				logger.error("could not rollback transaction", exc2);
			}

			if (exc instanceof SOZException)
			{
				throw (SOZException) exc;
			}

			logger.error("NotificationManager >> processNotificationItems", exc);
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		}
		finally
		{
			try
			{
				if (resultSet != null)
				{
					resultSet.close();
				}
			}
			catch (SQLException exc)
			{
			}
			try
			{
				if (preparedStatementCheckPostponedSend != null)
				{
					preparedStatementCheckPostponedSend.close();
				}
			}
			catch (SQLException exc)
			{
			}
			try
			{
				if (preparedStatementGetUserEmail != null)
				{
					preparedStatementGetUserEmail.close();
				}
			}
			catch (SQLException exc)
			{
			}
			try
			{
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (SQLException exc)
			{
			}
		}
	}

	@Override
	protected String getClassName()
	{
		return "Class_NotificationType";
	}
}
