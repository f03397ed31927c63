/*
 * Reads, searches and stores user-action records in the SOZ_USERACTION table, and each method
 * takes its own connection from the JNDI data source and closes it in a finally block.
 * searchUserActionIds returns a filtered list of record ids ordered by event time, limited to the
 * caller's organizational units when the role is an org-unit administrator. getUserActionsByIds
 * loads such ids in one batch and keeps their order, while getUserAction loads a single record.
 * Records come in two ways: addUserAction inserts one directly with FROMLOG false, and
 * updateUserActionTable imports lines from rotated "useroperations.log" files and deletes each
 * file that parsed without errors. A static flag shared by all instances lets only one import run
 * at a time.
 */
package com.fennoria.soz.server.controller.upperlevel;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.UcClass;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUserRole;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.soz.server.controller.data.datamart.utils.UserActionUcObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Контроллер для взаимодействия с пользовательскими операциями.
 */
public class UserActionController extends ADataController
{
    /** log4j логгер.*/
    private static Logger logger = Logger.getLogger(UserActionController.class);
    /**
     * Logger named "useroperations"; it is used only to write the SYSTEM_LOG_LINE marker, and the
     * import skips that marker whenever it meets it in a log file.
     */
    private static Logger userOperationsLogger = Logger.getLogger("useroperations");

    /**
     * Class id reported to ADataController; getUserAction passes the same literal to getUcClass.
     */
    @Override
	protected String getClassName()
    {
        return "Class_UserAction"; //$NON-NLS-1$
    }

    /**
     * Выполнить поиск пользовательской операции.
     * @param sessionData доменные данные сеанса.
     * @param criteriaUserAction условие поиска.
     * @param sortFieldName имя поля для сортировки.
     * @param sortAscending направление сортировки.
     * @return множество идентификаторов пользовательских операций.
     * @throws SOZException исключительная ситуация при выполнении запроса.
     */
    public List<String> searchUserActionIds(SOZSessionData sessionData, UserActionUcObject criteriaUserAction, String sortFieldName, Boolean sortAscending) throws SOZException
    {
    	// Filled in the order the query returns, which is always by EVENTDATETIME, ascending or
    	// descending.
    	List<String> userActionIds = new ArrayList<String>();
    	Connection connection = null;
    	ResultSet resultSet = null;
    	try
    	{
    		DataSource dataSource = (DataSource)InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
    		connection = dataSource.getConnection();
    		// Stays null for roles that are not org-unit administrators, and then the query has no
    		// org-unit condition at all.
    		String orgunitIds = null;
    		SozUserRole role = (SozUserRole)sessionData.getUcSession().getRole();
    		if(role.isAdminOrgunit())
    		{
    			// For an org-unit administrator, UserController supplies the comma-separated ids
    			// of the units under that role.
    			UserController userController = getController("User", UserController.class);
    			orgunitIds = userController.getAdminOrgunitChildOrgunitIds(role);
    			if(StringUtils.isEmpty(orgunitIds))
    			{
    				// An administrator with no child units gets "-1" instead of an empty string,
    				// so the org-unit condition is still emitted; an empty value would drop it and
    				// widen the search to every unit.
    				orgunitIds = "-1";
    			}
    		}
    		// Every item of the criteria's class value list becomes a quoted literal, so items A
    		// and B give 'A','B'. The text is used as an IN list at the end of the query, which
    		// limits results to the listed classes even when no single class is selected.
    		String classIds = "'" + criteriaUserAction.getObjectClassList().getValueTypeList().getListItems().stream().map(classId -> classId.getId()).collect(Collectors.joining("','")) + "'";  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
    		// Built the same way as classIds but from the operation value list, and used in the
    		// trailing OPERATIONID IN clause.
    		String operationIds = "'" + criteriaUserAction.getOperationList().getValueTypeList().getListItems().stream().map(operationId -> operationId.getId()).collect(Collectors.joining("','")) + "'";  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
    		// Each optional condition ends with "and", so the two IN clauses appended last always
    		// complete the WHERE part. The org-unit ids are split into integers and joined again
    		// with "','", so "3,7" becomes IN ('3','7').
    		String query = "select OBJECTID \n" + //$NON-NLS-1$
    		"from SOZ_USERACTION \n" + //$NON-NLS-1$
    		"where \n" + (!StringUtils.isEmpty(orgunitIds) ? "ORGUNITID is not NULL and ORGUNITID in ('" + TextUtils.objectCollection2String(TextUtils.string2IntegerCollection(orgunitIds, ","), "','") + "') and \n" : "") + //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
    		(!criteriaUserAction.getObjectClassList().isEmpty() ? "OBJECTCLASSID = '" + criteriaUserAction.getObjectClassList().getSingleListItem().getId() + "' and \n" : ""); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    		// A single selected operation narrows the search further, inside the wider operation
    		// list.
    		query = query + (!criteriaUserAction.getOperationList().isEmpty() ? "OPERATIONID = '" + criteriaUserAction.getOperationList().getSingleListItem().getId() + "' and \n" : ""); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    		// State item index 0 maps to STATE = true, and any other index maps to false.
    		query = query + (!criteriaUserAction.getStateList().isEmpty() ? "STATE = " + (criteriaUserAction.getStateList().getSingleListItem().getIndex() == 0 ? "true" : "false")  + " and \n" : ""); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
    		// одинарные кавычки экранируются удвоением
    		query = query + (!criteriaUserAction.getUserDesignation().isEmpty() ? "lower(USERDESIGNATION) like '" + criteriaUserAction.getUserDesignation().getText().toLowerCase().replaceAll("\\*", "%").replace("'", "''") + "' and \n" : ""); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
    		// The lower bound uses the date-only pattern, so it is compared against the start of
    		// that day.
    		query = query + (!criteriaUserAction.getDateFrom().isEmpty() ? "EVENTDATETIME >= to_timestamp('" + DateTimeUtils.dateInputFormat().format(criteriaUserAction.getDateFrom().getValue()) + "', 'DD.MM.YYYY') and \n" : ""); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    		// DateTo first goes through ceilHourMinSec and is then formatted with a time pattern,
    		// which matches the 'DD.MM.YYYY HH24:MI:SS' mask passed to to_timestamp.
    		query = query + (!criteriaUserAction.getDateTo().isEmpty() ? "EVENTDATETIME <= to_timestamp('" + DateTimeUtils.dateTimeInputFormat().format(DateTimeUtils.ceilHourMinSec(criteriaUserAction.getDateTo().getValue())) + "', 'DD.MM.YYYY HH24:MI:SS') and \n" : ""); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    		// sortAscending is unboxed and must not be null. Ordering is always by EVENTDATETIME,
    		// and false adds "desc".
    		query = query + "OBJECTCLASSID in (" + classIds + ") \n" + "and OPERATIONID in (" + operationIds + ") \n" + "order by EVENTDATETIME" + (!sortAscending.booleanValue() ? " desc" : ""); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    		// The query text goes through SQLBuilder.prepareQuery before it is run.
    		resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(query));
    		while(resultSet.next())
    		{
    			userActionIds.add(resultSet.getString(1));
    		}
    	}
    	catch(Exception exc)
    	{
    		// Every failure, including the JNDI lookup and the connection, is wrapped in a
    		// SOZException with the database-access error code.
    		throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
    	}
    	finally
    	{
    		// Close errors are swallowed so they cannot replace the returned list or the exception
    		// already being thrown.
    		try
    		{
    			if(resultSet!= null)resultSet.close();
    		}
    		catch(Exception technicalExc)
    		{
    		}
    		try
    		{
    			if(connection != null)connection.close();
    		}
    		catch (Exception technicalExc)
    		{
    		}
    	}
    	return userActionIds;
    }

    /**
     * Получить пользовательскую операцию.
     * @param objectId идентификатор пользовательской операции.
     * @return пользовательская операция.
     * @throws SOZException исключительная ситуация при выполнении запроса.
     */
    public UserActionUcObject getUserAction(String objectId) throws SOZException
    {
        Connection connection = null;
        ResultSet resultSet = null;
        // Stays null when no row has the given id, and the caller then receives null.
        UserActionUcObject userAction = null;
        try
        {
            DataSource dataSource = (DataSource)InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            // одинарные кавычки экранируются удвоением
            String query = "select * from SOZ_USERACTION where OBJECTID = '" + (objectId != null ? objectId.replace("'", "''") : objectId) + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(query));
            // OBJECTID is expected to match at most one row; only the first row is read.
            if (resultSet.next())
            {
                // An empty object is built from the domain class metadata and then filled column
                // by column.
                UcClass userActionClass = getUcClass(Constants.SOZ_DOMAINID, "Class_UserAction"); //$NON-NLS-1$
                userAction = (UserActionUcObject)BusinessDataHandler.createEmptyObject(userActionClass);
                // A null EVENTDATETIME would throw in getTime, and that surfaces as a SOZException
                // through the catch below.
                userAction.getEventDateTime().setValue(new Date(resultSet.getTimestamp("EVENTDATETIME").getTime())); //$NON-NLS-1$
                userAction.getObjectClassId().setText(resultSet.getString("OBJECTCLASSID")); //$NON-NLS-1$
                userAction.getOperationId().setText(resultSet.getString("OPERATIONID")); //$NON-NLS-1$
                userAction.getUserDesignation().setText(resultSet.getString("USERDESIGNATION")); //$NON-NLS-1$
                userAction.getDescription().setText(resultSet.getString("DESCRIPTION")); //$NON-NLS-1$
                // File name and path are set directly on the object rather than through value
                // fields.
                userAction.setFileName(resultSet.getString("FILENAME")); //$NON-NLS-1$
                userAction.setFilePath(resultSet.getString("FILEPATH")); //$NON-NLS-1$
            }
        }
        catch(Exception exc)
        {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally
        {
            try
            {
                if (resultSet != null)resultSet.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                // Closing the connection returns it to the data source; errors here are ignored.
                if (connection != null)connection.close();
            }
            catch (Exception e)
            {
            }
        }
        return userAction;
    }

    /**
     * Получить пользовательские операции с заданными иденитфикаторами (пакетное чтение). 
     * @param metaObjectUserAction метаобъект класса "Класс пользовательской операции".
     * @param objectIds список идентификаторов пользовательских операций. 
     * @return список пользовательских операций.
     */
    public List<UcObject> getUserActionsByIds(UserActionUcObject metaObjectUserAction, List<String> objectIds) throws SOZException
    {
        // Null or empty input returns an immutable empty list without touching the database.
        if(objectIds == null || objectIds.isEmpty())
        {
            return Collections.emptyList();
        }
    	
        List<UcObject> objects = new ArrayList<UcObject>();
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try
        {
        	// Maps each requested id to its position in the input list; a duplicate id keeps its
        	// last position.
        	Map<String, Integer> objectIndexes = new HashMap<String, Integer>();
        	for(int oi = 0; oi < objectIds.size(); ++oi)
        	{
        		objectIndexes.put(objectIds.get(oi), oi);
        	}
        	// Keyed by input position, so the values come back in the caller's order whatever
        	// order the database returns rows in.
        	TreeMap<Integer, UcObject> sortedObjects = new TreeMap<Integer, UcObject>();

            DataSource dataSource = (DataSource)InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            
            // The map key is a value type name and the value is its SQL column, for the seven
            // listed types; the select list is built from these columns, and the same map decides
            // which values are filled later.
            Map<String, String> sqlColumnNamesMap = BusinessDataHandler.getSqlColumnNames(metaObjectUserAction, new HashSet<String>(TextUtils.string2StringCollection("Type_UserAction_EventDateTime,Type_UserAction_ObjectClassId,Type_UserAction_OperationId,Type_UserAction_State,Type_UserAction_UserDesignation,Type_UserAction_Description,Type_UserAction_OrgunitId", ","))); //$NON-NLS-1$ //$NON-NLS-2$
            // One placeholder per id, so three ids give "in (?,?,?)".
            String query = "select OBJECTID, " + TextUtils.stringCollection2String(sqlColumnNamesMap.values(), ",") + " \n" + //$NON-NLS-1$ //$NON-NLS-2$
            "from " + metaObjectUserAction.getUcClass().getRelationalTable() + " \n" + //$NON-NLS-1$ //$NON-NLS-2$
            "where OBJECTID in (" + String.join(",", Collections.nCopies(objectIds.size(), "?")) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery(query));
            for(int pi = 0; pi < objectIds.size(); ++pi)
            {
                // Types.OTHER passes each id without a fixed SQL type, leaving the database to
                // match it against the OBJECTID column.
                preparedStatement.setObject(pi + 1, objectIds.get(pi), Types.OTHER);
            }
        	resultSet = preparedStatement.executeQuery();
        	while(resultSet.next())
        	{
        		// Each row gets a clone of the meta-object as its template, so the list metadata
        		// is shared and the values are filled per row.
        		UserActionUcObject userAction = (UserActionUcObject)metaObjectUserAction.clone();
        		userAction.setId(resultSet.getString("OBJECTID")); //$NON-NLS-1$
        		
        		for(UcValue value : ((UcValueComposition)userAction.getValue()).getValues())
        		{
        			// Only values whose type name has a column in sqlColumnNamesMap are read; the
        			// others keep what the clone carried.
        			String valueTypeName = value.getValueType().getName();
        			String sqlColumnName = null;
        			if((sqlColumnName = sqlColumnNamesMap.get(valueTypeName)) != null)
        			{
        				// метатипы 40 и 30 читаются как дата/время
        				if(value.getValueType().getMetaType().getId() == com.fennoria.lib.ucatalog.common.Constants.METATYPE_DATETIME || value.getValueType().getMetaType().getId() == com.fennoria.lib.ucatalog.common.Constants.METATYPE_DATE)
                		{
                    		// Timestamp is a subclass of Date, so the cast keeps the full date and
                    		// time.
                    		Date valueDate = (Date)resultSet.getTimestamp(sqlColumnName);
                    		value.setValue(valueDate);
                		}
                		else
                		{
                    		String valueStr = resultSet.getString(sqlColumnName);
                    		value.setValue(valueStr);
                		}
        			}
        		}

        		// Display names come from the meta-object's value lists. An id missing from a list
        		// gives a null item, whose getName call throws and ends as a SOZException.
        		userAction.getObjectClassText().setText(metaObjectUserAction.getObjectClassList().getValueTypeList().getListItemById(userAction.getObjectClassId().getText()).getName());
        		userAction.getOperationText().setText(metaObjectUserAction.getOperationList().getValueTypeList().getListItemById(userAction.getOperationId().getText()).getName());
        		// Each row goes to its input position. An id with no row is absent, so the result
        		// can be shorter than objectIds.
        		sortedObjects.put(objectIndexes.get(userAction.getId()), userAction);
        	}
            // TreeMap values follow ascending keys, so the list keeps input order.
            objects.addAll(sortedObjects.values());
        }
        catch(Exception exc)
        {
        	throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally
        {
        	try
            {
            	if(resultSet != null)resultSet.close();
            }
        	catch(Exception exc)
        	{
        	}
        	try
            {
            	if(preparedStatement != null)preparedStatement.close();
            }
        	catch(Exception exc)
        	{
        	}
        	try
            {
            	if(connection != null)connection.close();
            }
        	catch(Exception exc)
        	{
        	}
        }
        // Returned after all resources are closed in the finally block.
        return objects;
    }
    
    /**
     * Добавить запись о пользовательской операции.
     * @param classId идентификатор класса.
     * @param operationId идентификатор операции.
     * @param userDesignation обозначение пользователя.
     * @param description описание пользовательской операции.
     * @param state состояние пользовательской операции.
     * @param fileName название файла.
     * @param filePath путь к файлу.
     */
    public void addUserAction(String classId, String operationId, String userDesignation, String description, boolean state, String  fileName, String  filePath)
    {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try
        {
            DataSource dataSource = (DataSource)InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            // OBJECTID comes from the SEQ_USERACTION sequence. FROMLOG false keeps these rows out
            // of the maximum that updateUserActionTable computes over FROMLOG true rows.
            preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery("insert into SOZ_USERACTION (OBJECTID, OBJECTCLASSID, OPERATIONID, USERDESIGNATION, DESCRIPTION, STATE, EVENTDATETIME, FILENAME, FILEPATH, FROMLOG) values(nextval('SEQ_USERACTION'), ?, ?, ?, ?, ?, ?, ?, ?, false)")); //$NON-NLS-1$
            preparedStatement.setString(1, classId);
            preparedStatement.setString(2, operationId);
            preparedStatement.setString(3, userDesignation);
            // A blank description, meaning null, empty or whitespace only, is stored as NULL.
            if(StringUtils.isNotBlank(description))
            {
                preparedStatement.setString(4, description);
            }
            else
            {
                preparedStatement.setNull(4, Types.VARCHAR);
            }
            preparedStatement.setBoolean(5, state);
            // The event time is the server's current time at insert, not a value from the caller.
            preparedStatement.setTimestamp(6, new Timestamp(new Date().getTime()));

            // The path is stored only together with a non-blank file name; otherwise both columns
            // are NULL even if filePath was given.
            if(StringUtils.isNotBlank(fileName))
            {
                preparedStatement.setString(7, fileName);
                preparedStatement.setString(8, filePath);
            }
            else
            {
                preparedStatement.setNull(7, Types.VARCHAR);
                preparedStatement.setNull(8, Types.VARCHAR);
            }

            preparedStatement.executeUpdate();
        }
        catch(Exception exc)
        {
            // Failures are only logged and never thrown, so the caller goes on whether or not the
            // record was written.
            logger.error("UserActionController >> addUserActionTable", exc); //$NON-NLS-1$
        }
        finally
        {
            try
            {
                if(preparedStatement != null)preparedStatement.close();
            }
            catch(Exception exc)
            {
            }         
            try
            {
                if(connection != null)connection.close();
            }
            catch(Exception exc)
            {
            }
        }
    }

    /**
     * Static, so it is shared by every controller instance; reads and writes happen only while
     * holding the class lock.
     */
    private static boolean started = false;

    /**
     * Перенести записи из файла регистрации в таблицу.
     * @param logDirPath путь к папке с файлами.
     * @param currentDate текущая дата.
     */
    public void updateUserActionTable(String logDirPath, Date currentDate)
    {
        // Check-and-set under the lock. A call made while an import is running returns at once
        // without importing, and the flag is cleared in the finally block.
        synchronized(UserActionController.class)
        {
            if(started)
            {
                return;
            }
            started = true;
        }
    	// Writes the marker line through the "useroperations" logger; the import skips lines that
    	// contain it.
    	userOperationsLogger.info("SYSTEM_LOG_LINE"); //$NON-NLS-1$
    	try
        {
    		// ожидание записи в журнал
    		Thread.sleep(2000);
        }
    	catch(InterruptedException exc)
        {
        }
    	// An entity-manager transaction is opened here and committed only after all files are
    	// processed; the finally block rolls it back if it is still active.
    	getEntityManager().getTransaction().begin();
    	Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try
        {
            DataSource dataSource = (DataSource)InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();

            // Start point for the import: the latest event time among rows marked FROMLOG true.
            // With no such rows it stays null and every rotated file is accepted.
            String sql = "SELECT max(a.EVENTDATETIME) FROM SOZ_USERACTION a where a.FROMLOG = true";
            preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery(sql));
            resultSet = preparedStatement.executeQuery();
            Date startDate = null;
            if (resultSet.next()) {
                Timestamp timestamp = resultSet.getTimestamp(1);
                if (timestamp != null) {
                    startDate = new Date(timestamp.getTime());
                }
            }
            // Closed early because the preparedStatement variable is reused for the insert
            // statement below.
            resultSet.close();
            preparedStatement.close();

            File rzdSozLogDir = new File(logDirPath);
            // This return runs inside the try, so the finally block still closes resources, rolls
            // back the transaction and clears the started flag.
            if (!rzdSozLogDir.exists()) {
                logger.warn("UserActionController >> updateUserActionTable --> FOLDER " + rzdSozLogDir.getAbsolutePath() + " DOESN'T EXIST");
                return;
            }

            // Final copy so the anonymous filter can read the start date.
            final Date _startDate = startDate;
            FileFilter logFileFilter = new FileFilter()
            {
                // Two suffix patterns are accepted: the one with minutes is tried first, and the
                // hour-only one is the fallback.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH");
                SimpleDateFormat dateFormatWithMin = new SimpleDateFormat("yyyy-MM-dd-HH-mm");

                @Override
                public boolean accept(File file)
                {
                    // The live file named exactly "useroperations.log" is never read; only names
                    // that carry a suffix are considered.
                    if(file.getName().startsWith("useroperations.log") && !file.getName().equals("useroperations.log")) {
                        try {
                            // The suffix begins one character past the base name, which skips the
                            // separator between name and date.
                            Date logDate = dateFormatWithMin.parse(file.getName().substring("useroperations.log".length() + 1));
                            // A file is taken only if its date is strictly later than the start
                            // date, or when there is no start date.
                            return _startDate == null || logDate.compareTo(_startDate) > 0;
                        } catch (ParseException pexc) {
                            try {
                                Date logDate = dateFormat.parse(file.getName().substring("useroperations.log".length() + 1));
                                return _startDate == null || logDate.compareTo(_startDate) > 0;
                            } catch (ParseException pexc2) {
                                // A suffix that matches neither pattern is logged and the file is
                                // skipped.
                                logger.error("UserActionController >> updateUserActionTable --> invalid log file name " + file.getName(), pexc2);
                                return false;
                            }
                        }
                    }
                    return false;
                }
            };
            // The import insert leaves FROMLOG out of its column list and stores ORGUNITID, which
            // addUserAction does not set.
            preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery("insert into SOZ_USERACTION (OBJECTID, OBJECTCLASSID, OPERATIONID, USERDESIGNATION, DESCRIPTION, STATE, EVENTDATETIME, ORGUNITID) values(nextval('SEQ_USERACTION'), ?, ?, ?, ?, ?, ?, ?)")); //$NON-NLS-1$

            SimpleDateFormat userActionDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS"); //$NON-NLS-1$
            // The pattern is 23 characters long, so each record's timestamp occupies the first 23
            // characters of its line.
            int dateLength = "yyyy-MM-dd HH:mm:ss,SSS".length(); //$NON-NLS-1$
            // 23 + 14 + 10 = 47, the fixed offset at which the semicolon-separated payload starts.
            int logRecordStart = dateLength + "useroperations".length() + 10; //$NON-NLS-1$
            // listFiles returns null when the path is not a readable directory, and that case is
            // handled the same as no matching files.
            File[] userOperationLogFiles = rzdSozLogDir.listFiles(logFileFilter);
            if (userOperationLogFiles == null || userOperationLogFiles.length == 0) {
            	logger.info("UserActionController >> updateUserActionTable --> log files not found");
            }
            else {

                // Keyed by file name, so files are processed in lexical order, which follows time
                // order for the zero-padded date suffixes.
                Map<String, File> sortedFiles = new TreeMap<String, File>();
                for (int i = 0; i < userOperationLogFiles.length; i++) {
                    File userOperationLogFile = userOperationLogFiles[i];
                    sortedFiles.put(userOperationLogFile.getName(), userOperationLogFile);
                }

                for (File userOperationLogFile : sortedFiles.values()) {

                    logger.info("UserActionController >> process log file --> " + userOperationLogFile.getName()); //$NON-NLS-1$

                    try {
                        // Reads with a 10000-character buffer and the platform default charset.
                        BufferedReader fileBufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(userOperationLogFile)), 10000);
                        String nextLogLine = null;
                        boolean problemsFound = false;
                        while (true) {
                            // nextLogLine is a one-line lookahead: the line read to test for
                            // continuation becomes the next record instead of being read again.
                            String logLine = nextLogLine != null ? nextLogLine : fileBufferedReader.readLine();
                            // At end of file the file is deleted only if every record was
                            // inserted; if deletion fails, it is scheduled for deletion at JVM
                            // exit. A file with problems stays in the directory.
                            if (logLine == null) {
                                fileBufferedReader.close();
                                if (!problemsFound) {
                                    if (!userOperationLogFile.delete()) {
                                        userOperationLogFile.deleteOnExit();
                                    }
                                }
                                break;
                            }

                            // Marker lines are skipped, and the lookahead is cleared so the next
                            // line is read fresh.
                            if (logLine.indexOf("SYSTEM_LOG_LINE") != -1) {
                                nextLogLine = null;
                                continue;
                            } else {
                                // Lines that do not begin with a parsable timestamp belong to the
                                // current record and are appended with a space, which turns
                                // multi-line messages into one record. The loop stops at the next
                                // timestamped line or at end of file.
                                while (true) {
                                    nextLogLine = fileBufferedReader.readLine();
                                    if (nextLogLine != null) {
                                        try {
                                            String logNextDateStr = nextLogLine.substring(0, dateLength);
                                            userActionDateFormat.parse(logNextDateStr);
                                        } catch (Exception exc) {
                                            logLine = logLine + ' ' + nextLogLine;
                                            continue;
                                        }
                                    }

                                    try {
                                        // Parsing starts only once the record is complete, so the
                                        // payload includes all its continuation lines.
                                        Date operationDate = userActionDateFormat.parse(logLine.substring(0, dateLength));
                                        int operationId = -1;
                                        int domainId = -1;
                                        String className = null;
                                        String userDesignation = null;
                                        String orgunitId = null;
                                        String description = null;
                                        // Payload fields are domain id, class name, operation id,
                                        // state flag, user designation, then an optional org unit
                                        // and an optional description. For example
                                        // "5;Class_X;3;0;user1;12;a;b" gives org unit "12" and
                                        // description "a;b".
                                        String[] userActionStrings = logLine.substring(logRecordStart).split(";");
                                        domainId = Integer.parseInt(userActionStrings[0]);
                                        className = userActionStrings[1];
                                        operationId = Integer.parseInt(userActionStrings[2]);
                                        // The flag is inverted: 0 gives state 1 and STATE true, 1
                                        // gives false, and any other number also gives false.
                                        int state = 1 - Integer.parseInt(userActionStrings[3]);
                                        userDesignation = userActionStrings[4];
                                        if (userActionStrings.length > 5) {
                                            orgunitId = userActionStrings[5];
                                        }
                                        if (userActionStrings.length > 6) {
                                            description = userActionStrings[6];
                                            // Fields after the seventh are joined back with ";",
                                            // so a description may itself contain semicolons.
                                            for (int j = 7; j < userActionStrings.length; j++) {
                                                description += ";" + userActionStrings[j];
                                            }
                                        }
                                        // The class id is looked up through the class manager by
                                        // domain and name; "Virtual_System_Audit" gets the literal
                                        // id "-1000" instead.
                                        if (!className.equals("Virtual_System_Audit")) {
                                            preparedStatement.setString(1, getClassManager().getClass(domainId, className).getId());
                                        } else {
                                            preparedStatement.setString(1, "-1000");
                                        }
                                        preparedStatement.setInt(2, operationId);
                                        if (userDesignation != null) {
                                            preparedStatement.setString(3, userDesignation);
                                        } else {
                                            preparedStatement.setNull(3, Types.VARCHAR);
                                        }
                                        // A missing description is stored as an empty string,
                                        // unlike addUserAction, which stores NULL.
                                        if (description == null) {
                                            description = new String();
                                        }
                                        preparedStatement.setString(4, description);
                                        preparedStatement.setBoolean(5, state == 1);
                                        preparedStatement.setTimestamp(6, new Timestamp(operationDate.getTime()));
                                        if (orgunitId != null) {
                                            preparedStatement.setString(7, orgunitId);
                                        } else {
                                            preparedStatement.setNull(7, Types.VARCHAR);
                                        }

                                        // One row per record; the break leaves the continuation
                                        // loop with nextLogLine holding the lookahead line.
                                        preparedStatement.executeUpdate();
                                        break;
                                    } catch (Exception exc) {
                                        // Any parse, lookup or insert error marks the file so it
                                        // is kept, logs the merged line and moves on to the next
                                        // record.
                                        problemsFound = true;
                                        logger.error("UserActionController >> updateUserActionTable --> log file reading, invalid log line: " + logLine, exc); //$NON-NLS-1$
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (IOException ioexc) {
                        // A read error ends processing of this file only; the remaining files are
                        // still imported.
                        logger.error("UserActionController >> updateUserActionTable --> log file reading " + userOperationLogFile.getName(), ioexc); //$NON-NLS-1$
                    }
                }
                // Closed only in the branch where files were found; the finally block covers the
                // other paths.
                preparedStatement.close();
            }

            // Commit is reached only when the whole run finishes without an exception escaping;
            // the early return for a missing directory skips it.
            getEntityManager().getTransaction().commit();
        }
        catch(Exception exc)
        {
            // Failures outside single records, such as the lookup, connection or start-date query,
            // are logged and not thrown.
            logger.error("UserActionController >> updateUserActionTable", exc); //$NON-NLS-1$
        }
        finally
        {
            if(resultSet != null)
            {
                try
                {
                    resultSet.close();
                }
                catch(Exception exc)
                {
                }
            }
            if(preparedStatement != null)
            {
                try
                {
                    preparedStatement.close();
                }
                catch(Exception exc)
                {
                }
            }
            if(connection != null)
            {
                try
                {
                    connection.close();
                }
                catch(Exception exc)
                {
                }
            }
            try
            {
                // Rolls back when the commit was not reached, for example after an exception or
                // the early return.
                if(getEntityManager().getTransaction().isActive())
                {
                    getEntityManager().getTransaction().rollback();
                }
            }
            catch(Exception exc)
            {
            }
            // Cleared in finally under the same lock, so a later call can start a new import
            // whatever happened in this one.
            synchronized(UserActionController.class)
            {
                started = false;
            }
        }
    }
}
