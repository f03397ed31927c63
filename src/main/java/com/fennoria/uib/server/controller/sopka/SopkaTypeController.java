/*
 * Reads and writes catalog objects of one named class held in the Postgres data source found by a
 * JNDI lookup. One method lists the object ids of a class as a comma-joined string. Another loads
 * rows for given ids into an ObjectResultSet. The others create an empty object from the class
 * metadata in the SOPKA domain and persist it through the object manager. Each database method
 * opens its own connection, closes the result set and connection in finally, and wraps any failure
 * in a SOZException with the database-access code.
 */
package com.fennoria.uib.server.controller.sopka;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.ui.proxy.smartclient.data.ObjectResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class SopkaTypeController extends ADataController {
	private static Logger logger = Logger.getLogger(SopkaTypeController.class);

	/**
	 * Joins objects to their class by class name; ordering by to_number sorts ids numerically, so
	 * ids 2 and 10 come out as "2,10" rather than "10,2". The sort arguments are not read by the
	 * query.
	 */
	public String searchSopkaObjectsIds(String className, String sortFieldName, boolean sortAscending) throws SOZException {
		logger.info("SopkaController >> searchSopkaObjectIds");
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			// The data source is looked up on every call, and a failed lookup ends up in the same
			// SOZException as a query error.
			DataSource dataSource = (DataSource)InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			PreparedStatement statement = connection.prepareStatement(
				SQLBuilder.prepareQuery(
					"select obj.OBJECTID \n" + 
					"from UC_OBJECT obj, UC_CLASS cl \n" + 
					"where \n" + 
					" obj.CLASSID = cl.CLASSID and cl.NAME = ? \n" + 
					"order by to_number(obj.OBJECTID)"));
			statement.setString(1, className);
			resultSet = statement.executeQuery();
			List<String> ids = new ArrayList<>();
			while (resultSet.next()) ids.add(resultSet.getString(1));
			return TextUtils.stringCollection2String(ids, ",");

		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			// Close errors are swallowed so they cannot replace the returned value or the
			// exception already being thrown.
			if (resultSet != null) try { resultSet.close(); } catch (Exception exc) { }
			if (connection != null) try { connection.close(); } catch (Exception exc) { }
		}
	}
	
	/**
	 * The SQL text comes from createJSONSQL with the value types and ids. Each row's first two
	 * columns go to addObject.
	 */
	public ObjectResultSet<UcObject> getJSONSopkaObjectsByIds(Collection<String> sopkaObjectIds, Collection<UcValueType> valueTypes) throws SOZException {
		logger.info("SopkaController >> getJSONSopkaObjectByIds --> SopkaObjectIds: " + sopkaObjectIds);
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = (DataSource)InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			StringBuilder sql = createJSONSQL(valueTypes, sopkaObjectIds);
			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(sql.toString()));
			ObjectResultSet<UcObject> objectResultSet = new ObjectResultSet<>();
			// The id list is set from the input collection in its iteration order, whether or not
			// a row comes back for each id.
			objectResultSet.setObjectIds(new ArrayList<>(sopkaObjectIds));
			while (resultSet.next()) {
				objectResultSet.addObject(resultSet.getString(1), resultSet.getString(2));
			}
			return objectResultSet;
		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) try { resultSet.close(); } catch (Exception exc) { }
			if (connection != null) try { connection.close(); } catch (Exception exc) { }
		}
	}

	/**
	 * Resolves the class in the SOPKA domain and returns an unsaved object with empty values;
	 * saveSopkaObject must be called to persist it.
	 */
	public UcObject newSopkaObject(String className) throws UCatalogException {
		return BusinessDataHandler.createEmptyObject(getClassManager().getClass(Constants.SOPKA_DOMAINID, className));
	}
	/**
	 * The caller's session is passed straight to the object manager, and any failure is reported
	 * as a database-access SOZException.
	 */
	public void saveSopkaObject(UcSession session, UcObject sopkaObject) throws SOZException {
		try {
			getObjectManager().saveObject(session, sopkaObject);
		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		}
	}

	// 10 - composition, 130 - array
	private void createArrayValues(UcValue value) {
		if (value.getValueType().getMetaType().getId() == 10) {
			for (UcValue childValue : ((UcValueComposition)value).getValues()) {
				createArrayValues(childValue);
			}
		} else if (value.getValueType().getMetaType().getId() == 130) {
			UcValueArray vArray = (UcValueArray)value;
			if (vArray.isEmpty() && vArray.getValueTypeArray().getItemValueType() != null) {
				UcValue childValue = BusinessDataHandler.createEmptyValue(vArray.getValueTypeArray().getItemValueType(), new Object[] {});
				vArray.setValues(new LinkedHashSet<>());
				vArray.getValues().add(childValue);
				createArrayValues(childValue);
			}
		}
	}

	@Override
	protected String getClassName() {
		return null;
	}
}
