/*
 * Loads, saves, searches and deletes catalog objects and the value trees they own. Entity work
 * goes through one shared JPA entity manager, while searches run SQLBuilder-generated SQL over
 * plain JDBC on a JNDI data source. Helper managers for values, value types, sequences, classes
 * and relations are created lazily and rebuilt whenever the entity manager they hold differs from
 * the current one. getObject and the list-sorted searchObjects open, commit and close an entity
 * manager of their own when none is set. Saving branches on the class's relational flag:
 * non-relational objects persist one value tree, and relational ones persist column values plus
 * separately stored referenced values.
 */
package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.SearchCriteriaProperties;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.persistence.UcClass;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.relation.UcRelation;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeObject;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.ui.proxy.smartclient.data.ObjectResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * This class represents uCatalog object manager.
 */
public class ObjectManager implements IObjectManager {
    private Session hibernateSession;
    /**
     * Shared by every method and handed to each helper manager. When it is null, getObject and the
     * searchObjects taking sort lists set it to a temporary one and null it again when done; the
     * other methods use it as found.
     */
    private EntityManager entityManager;
    /**
     * Each helper field is read only through its getter below, which replaces it when its entity
     * manager no longer matches this one's.
     */
    private IValueManager valueManager;
    private IValueTypeManager valueTypeManager;
    private ISequenceManager sequenceManager;
    private IClassManager classManager;
    private IRelationManager relationManager;

    private static Logger generalLogger = Logger.getLogger(ObjectManager.class);

    /**
     * Keeps only the Hibernate session and leaves entityManager null. getObject and the
     * list-sorted searchObjects open their own entity manager in that case, but methods that use
     * the field directly expect it to be set.
     */
    public ObjectManager(Session session){
    	this.hibernateSession = session;
    }
    
    public ObjectManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Same lookup as getObject, but it loads the value without grid-irrelevant values
     * (fillRelationalColumnValues instead of loadGridIrrelevantValues). It opens no entity manager
     * of its own, so one must already be set. Returns null when no object has the id.
     */
    @Override
    public UcObject getObjectWithoutGridIrrelevant(String objectId) throws UCatalogException {
        generalLogger.info("ObjectManager >> getObject --> objectId: " + objectId);
        getClassManager().loadClassObjectId(objectId);
        UcObject object = entityManager.find(UcObject.class, objectId);
        if(object != null) {
            // Detaching before loadObjectValue means the values and column data filled into the
            // object are not tracked by the persistence context, so they are not written back on
            // flush or commit.
            entityManager.detach(object);
            loadObjectValue(object, false);
        }
        return object;
    }

    /**
     * Returns the object with its full value tree, grid-irrelevant values included, or null when
     * the id is unknown. The returned instance is detached.
     */
    @Override
    public UcObject getObject(String objectId) throws UCatalogException {
    	generalLogger.info("ObjectManager >> getObject --> objectId: " + objectId);
        // With no entity manager injected, this call opens its own and runs in a transaction of
        // its own. The finally block commits, closes it and sets the field back to null, so later calls on
        // this instance again see no entity manager. The commit runs on the exception path too.
        boolean ownTransaction = entityManager == null;
        if(ownTransaction) {
            EntityManagerFactory entityManagerFactory = (EntityManagerFactory)InitialContextManager.lookup("entityManagerFactory");
            entityManager = entityManagerFactory.createEntityManager();
            entityManager.getTransaction().begin();
        }
        try {
            getClassManager().loadClassObjectId(objectId);
            UcObject object = entityManager.find(UcObject.class, objectId);
            if(object != null) {
                entityManager.detach(object);
                // The flag true selects loadGridIrrelevantValues, so values kept outside the grid
                // are fetched by id through the value manager and merged into the composition.
                loadObjectValue(object, true);
            }
            return object;
        }
        finally {
            if(ownTransaction) {
                entityManager.getTransaction().commit();
                entityManager.close();
                entityManager = null;
            }
        }
    }

    /**
     * Delegates with validation enabled, so validateBeforeSave runs and the stored copy is fetched
     * with getObject.
     */
    @Override
    public UcObject saveObject(UcSession session, UcObject object) throws UCatalogException {
        return saveObject(session, object, false);
    }

    /**
     * Returns the saved instance, which after an update is the managed copy returned by merge
     * rather than the argument, so callers should use the return value. Creator fields are set
     * only for an object without an id; updater fields are set on every save.
     */
    @Override
    public UcObject saveObject(UcSession session, UcObject object, boolean skipGRIDRelevantValidation) throws UCatalogException {
    	generalLogger.info("ObjectManager >> saveObject --> object: " + object);
        //purify
        UcObject currentObject = null;
        if(null != object.getId()) {
            // A failure to load the stored copy is only logged. currentObject then stays null, and
            // the object is handled as if nothing were stored for its id, so no merge happens
            // below.
            try {
                currentObject = skipGRIDRelevantValidation ? getObjectWithoutGridIrrelevant(object.getId()) : getObject(object.getId());
            }
            catch(Exception exc) {
            	generalLogger.warn("Object not found: " + object.getId() + ": " + exc.getMessage());
            }
            if(null != currentObject) {
                if(object.hashCode() != currentObject.hashCode() && StringUtils.equals(object.getExternalId(), currentObject.getExternalId()) && StringUtils.equals(object.getRequestId(), currentObject.getRequestId()) && object.getValue().equals(currentObject.getValue())) {
                	generalLogger.info("ObjectManager >> saveObject --> object is not changed");
                    return object;
                }
            }
        }
        if(null == object.getId()) {
            object.setCreateUserId(session.getUserId());
            object.setCreateUserName(session.getUserName());
            object.setCreateUserDesignation(session.getUserDesignation());
        }
        object.setUpdateUserId(session.getUserId());
        object.setUpdateUserName(session.getUserName());
        object.setUpdateUserDesignation(session.getUserDesignation());

        // Skipping validation pairs with loading the stored copy without grid-irrelevant values
        // above.
        if(!skipGRIDRelevantValidation) {
            object.validateBeforeSave();
        }

        // clazz must be resolved by this block or the next one, because both save branches below
        // call clazz.getIsRelational() without a null check.
        UcClass clazz = null;
        if(null != object.getClassId()) {
            clazz = getClassManager().getClass(object.getClassId());
            object.setUcClass(clazz);
        }

        // For a new object with no class id, the class is found by class name within a domain
        // given either by id or, when the id is 0, by name. For example, domain name set and id 0
        // first resolves the domain id with a JPQL query, then looks up the class in that domain.
        if(object.getId() == null && object.getClassId() == null && !"".equals(object.getClassName()) && (object.getDomainId() != 0 || !"".equals(object.getDomainName())) )
         {
            if(object.getDomainId() == 0) {
                // getSingleResult throws when no domain or more than one domain has the name, and
                // the save stops there.
                Query query = entityManager.createQuery(SQLBuilder.prepareQuery("select d.id from UcDomain d where d.name = :name"));
                query.setParameter("name", object.getDomainName());
                object.setDomainId((Integer)query.getSingleResult());
            }

            clazz = getClassManager().getClass(object.getDomainId(), object.getClassName());
            object.setUcClass(clazz);
        }

        
        // On an update, the stored copy's value id, and its value type when the incoming one has
        // none, are copied onto the incoming value so it is saved under the stored value's id.
        // Relational classes skip this unless the object is still flagged as not migrated.
        if(null != object.getId() && null != currentObject) {

            if(!clazz.getIsRelational() || object.getNotMigrated2Relational()) {
                //fix object related value
                if(null != currentObject.getValue() && null != object.getValue()) {
                    object.getValue().setId(currentObject.getValue().getId());
                    if(object.getValue().getValueTypeId() == null) {
                        object.getValue().setValueTypeId(currentObject.getValue().getValueTypeId());
                        if(currentObject.getValue().getValueType() != null) {
                            object.getValue().setValueType(currentObject.getValue().getValueType());
                        }
                    }
                }
            }

            // The class id always comes from the stored copy, so an update cannot move an object
            // to another class.
            object.setClassId(currentObject.getClassId());
        }

        // Non-relational classes keep the object's data in a value tree saved by the value
        // manager, and the object references it by value id.
        if(!clazz.getIsRelational()) {
            String newObjectId = null;
            if(null == object.getId()) {
                // The id is drawn from the UC_OBJECT sequence before the value is saved because
                // the value is given it as its owner object id. It is put on the object only after
                // the value save.
                newObjectId = getSequenceManager().getNextValue("UC_OBJECT");
            }

            //save value
            UcValue objectValue = null;
            if(null != object.getValue()) {

                // A value without a value type id takes the class's value type.
                if(null == object.getValue().getValueTypeId()) {

                    if(object.getUcClass() == null) {
                        object.setUcClass(clazz);
                    }

                    object.getValue().setValueType(object.getUcClass().getValueType());
                }
                if(StringUtils.isNotEmpty(newObjectId)) {
                    object.getValue().setOwnerObjectId(newObjectId);
                }
                
                // saveValue's result replaces the object's value, and its id becomes the object's
                // value id when none was set.
                objectValue = getValueManager().saveValue(session, object.getValue());
                object.setValue(objectValue);

                if(null == object.getValueId()) {
                    object.setValueId(objectValue.getId());
                }
            }

            if(null != object.getId() && null != currentObject) {
                // merge returns a managed copy, and from here on that copy is what gets persisted
                // and returned.
                object = entityManager.merge(object);
                //following string is necessary to refresh value reference after merge
                object.setValue(objectValue);
            }
            if(null == object.getId()) {
                object.setId(newObjectId);
            }
            // persist runs on updates too, on the managed copy from merge, and on new objects once
            // the sequence id is set.
            entityManager.persist(object);
        }
        else {
            // For relational classes the id is assigned before anything else, because each
            // referenced value below is given it as its owner.
            if(null == object.getId()) {
                object.setId(getSequenceManager().getNextValue("UC_OBJECT"));
            }

            List<UcValue> referencedValues = object.getRelationalReferencedValues();
            if(null != referencedValues && !referencedValues.isEmpty()) {
                // Null entries are skipped. For every other referenced value, the value manager
                // checks its dependencies, the owner id is set, and then its id is checked.
                // refreshGridIrrelevantIds runs after the loop, once every value has passed
                // checkValueId.
                for(UcValue referencedValue : referencedValues) {
                    if(null == referencedValue) {
                        continue;
                    }
                    getValueManager().checkValueDependencies(session, referencedValue);
                    referencedValue.setOwnerObjectId(object.getId());
                    getValueManager().checkValueId(session, referencedValue);
                }
                object.refreshGridIrrelevantIds();
            }

            // Only an update merges, and refreshRelationalColumnValues then runs on the managed
            // copy with the entity manager.
            if(null != currentObject) {
                object = entityManager.merge(object);
                object.refreshRelationalColumnValues(entityManager);
            }

            entityManager.persist(object);

            // Referenced values are written after the object is persisted, and only those
            // reporting isNew or isChanged, so unchanged ones cause no write.
            if(null != referencedValues && !referencedValues.isEmpty()) {
                for(UcValue value : referencedValues) {
                    if(null != value && (value.isNew() || value.isChanged())) {
                        getValueManager().saveValue(session, value);
                    }
                }
            }
        }

        // Both branches reach this line, so object.getValue() must be non-null for every save that
        // gets this far.
        object.getValue().fixResetValuePoint();

        return object;
    }

    /**
     * Delegates with validation enabled.
     */
    @Override
    public Collection<UcObject> saveObjects(UcSession session, Collection<UcObject> objects) throws UCatalogException {
        return saveObjects(session, objects, false);
    }

    @Override
    public Collection<UcObject> saveObjects(UcSession session, Collection<UcObject> objects, boolean skipGRIDRelevantValidation) throws UCatalogException {
    	generalLogger.info("ObjectManager >> saveObjects --> amount: " + objects.size());
        for(UcObject object : objects) {
            saveObject(session, object, skipGRIDRelevantValidation);
        }
        return objects;
    }

    @Override
    public List<UcObject> getAllObjects(String classId) throws UCatalogException {
    	generalLogger.info("ObjectManager >> getObjects --> class id: " + classId);
        getClassManager().getClass(classId);
        Query query = entityManager.createQuery(SQLBuilder.prepareQuery("select o from UcObject o where o.classId = :classId"));
        query.setParameter("classId", classId);

        List<UcObject> objects = query.getResultList();

        if(null != objects && !objects.isEmpty()) {
            for(UcObject object : objects) {
                entityManager.detach(object);
                loadObjectValue(object, false);
            }
        }
        else if(null == objects) {
            objects = new ArrayList();
        }

        return objects;
    }

    /**
     * Runs a generated SQL select over the criteria and returns one list per row, with one entry
     * per selected column. The type list is built from selectCriteriaObjects' size while the
     * column loop uses selectValueTypes' size, so both lists must have equal length.
     */
    @Override
    public List<List<Object>> getValues(List<UcObject> criteria, 
                                        List<UcObject> selectCriteriaObjects, 
                                        List<UcValueType> selectValueTypes, 
                                        SearchCriteriaProperties searchCriteriaProperties) throws UCatalogException{
        List<List<Object>> searchResult = new ArrayList();
        
        generalLogger.info("ObjectManager >> getValues --> criteria: " + criteria + 
                           ", selectValueTypes: " + selectValueTypes);

        // A null properties argument is replaced by defaults; getAggregatedValues and
        // searchObjects do the same.
        if(searchCriteriaProperties==null) {
            searchCriteriaProperties=new SearchCriteriaProperties();
        }
        
        Connection connection=null;
        PreparedStatement preparedStatement=null;
        ResultSet resultSet=null;
        
        try {
            // The query runs on a pooled JDBC connection from JNDI, closed in finally. Unlike
            // searchObjects, it does not flush pending entity changes first.
            DataSource dataSource=(DataSource)InitialContextManager.lookup( "java:/comp/env/jdbc/PostgresSopkaDS" );
            connection=dataSource.getConnection();
            SQLBuilder sqlBuilder=new SQLBuilder();
            sqlBuilder.setCriteriaObjects( criteria );
            sqlBuilder.setSearchCriteriaProperties( searchCriteriaProperties );
            List<UcValueType> searchResultTypes = new ArrayList<UcValueType>();
            
            int selectLength=selectCriteriaObjects.size();
            // Each selected column is registered with the criteria object it belongs to. A null
            // value type is allowed and makes that column be read as a plain int below.
            for(int selectIndex=0;selectIndex<selectLength;selectIndex++) {
                UcValueType selectValueType=selectValueTypes.get(selectIndex);
                searchResultTypes.add(selectValueType);
                sqlBuilder.addSelectValueType(selectCriteriaObjects.get(selectIndex),selectValueType);
            }
            
            sqlBuilder.generateSql();

            String sql=sqlBuilder.getSql();
            
            generalLogger.info("ObjectManager >> getValues --> sql: " + sqlBuilder.toString());
            
            preparedStatement=connection.prepareStatement(SQLBuilder.prepareQuery(sql));
            
            // Parameters are bound only when the builder collected any.
            if(sqlBuilder.hasParameters()) {
                sqlBuilder.fillSqlParameters(preparedStatement);
            }
            
            int columnsAmount=selectValueTypes.size();
            
            resultSet=preparedStatement.executeQuery();
            
            while(resultSet.next()) {
                List<Object> resultRow=new ArrayList();
                searchResult.add(resultRow);
                
                // JDBC columns are 1-based, hence i+1. The first row creates an empty value per
                // type with BusinessDataHandler, and each later row clones the value the first row
                // holds in that column, so every row owns separate instances. For example, three
                // rows give row 0 new values and rows 1 and 2 clones of row 0's.
                for(int i=0;i<columnsAmount;i++) {
                    Object value;
                    if(searchResultTypes.get(i)==null) {
                        value=Integer.valueOf(resultSet.getInt(i+1));
                    }
                    else if(searchResult.size()>1) {
                        value=  ((UcValue)searchResult.get(0).get(i)).clone();
                    }
                    else {
                        value=BusinessDataHandler.createEmptyValue(searchResultTypes.get(i));
                    }
                    
                    resultRow.add(value);

                    
                    // The value type's meta type id, as a string, chooses how the column is read:
                    // one case writes an int into a UcValueInteger, the other writes the column
                    // string as the object id of a UcValueObject. No other meta type is read from
                    // the result set here.
                    if(UcValue.class.isAssignableFrom(value.getClass())) {
                    	String metaTypeIdStr = Integer.toString(((UcValue)value).getValueType().getMetaType().getId());
                        switch(metaTypeIdStr) {
                        case "90":
                            ((UcValueInteger)value).setValue(Integer.valueOf(resultSet.getInt(i+1)));
                            break;
                        case "110":
                            ((UcValueObject)value).setObjectId(resultSet.getString(i+1));
                            break;
                        }
                    }
                    
                }
            }
            
        }
        catch(Exception exc) {
            // Any failure, including a JNDI lookup or a cast, is wrapped as a database access
            // error.
            throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS,exc);
        }
        finally {
            // Resources close in reverse order of opening, and close errors are ignored so they
            // cannot replace the result or the original exception.
            if(resultSet!=null) {
                try {resultSet.close();} catch(Exception ignore) {}
            }
            if(preparedStatement!=null) {
                try {preparedStatement.close();} catch(Exception ignore) {}
            }
            if(connection!=null) {
                try {connection.close();} catch(Exception ignore) {}
            }
        }
        
        return searchResult;
    }

    /**
     * Like getValues, but it selects one aggregate (aggregationType is passed to SQLBuilder) as
     * the first column, followed by the group-by columns. groupByCriteriaObjects is read by the
     * same index as groupByValueTypes and must be at least as long. A null groupByValueTypes gives
     * one column per row.
     */
    @Override
    public List<List<Object>> getAggregatedValues(List<UcObject> criteria, 
                                        UcObject aggregatedCriteriaObject,
                                        UcValueType aggregatedValueType, 
                                        int aggregationType, 
                                        List<UcObject> groupByCriteriaObjects,
                                        List<UcValueType> groupByValueTypes, 
                                        SearchCriteriaProperties searchCriteriaProperties) throws UCatalogException{
        List<List<Object>> searchResult = new ArrayList();
        
        generalLogger.info("ObjectManager >> getAggregatedValues --> criteria: " + criteria + 
                           ", aggregatedValueTypeId: " + aggregationType + 
                           ", aggregationType: , groupByValueTypes: " + groupByValueTypes);

        if(searchCriteriaProperties==null) {
            searchCriteriaProperties=new SearchCriteriaProperties();
        }
        
        Connection connection=null;
        PreparedStatement preparedStatement=null;
        ResultSet resultSet=null;
        
        try {
            DataSource dataSource=(DataSource)InitialContextManager.lookup( "java:/comp/env/jdbc/PostgresSopkaDS" );
            connection=dataSource.getConnection();
            SQLBuilder sqlBuilder=new SQLBuilder();
            sqlBuilder.setCriteriaObjects( criteria );
            sqlBuilder.setSearchCriteriaProperties( searchCriteriaProperties );
            List<UcValueType> searchResultTypes = new ArrayList<UcValueType>();
            searchResultTypes.add(aggregatedValueType);	//first item of select is aggregated value
            sqlBuilder.addAggregationValueType(aggregatedCriteriaObject, aggregatedValueType,aggregationType);
            
            //GROUP BY value types
            if(groupByValueTypes!=null){
            	int groupByLength=groupByValueTypes.size();
                for(int groupByIndex=0;groupByIndex<groupByLength;groupByIndex++) {
                    UcValueType groupByValueType=groupByValueTypes.get(groupByIndex);
                    searchResultTypes.add(groupByValueType);
                    sqlBuilder.addGroupByValueType(groupByCriteriaObjects.get(groupByIndex),groupByValueType);
                }
            }

            
            sqlBuilder.generateSql();

            String sql=sqlBuilder.getSql();
            
            generalLogger.info("ObjectManager >> getAggregatedValues --> sql: " + sqlBuilder.toString());
            
            preparedStatement=connection.prepareStatement(SQLBuilder.prepareQuery(sql));
            
            if(sqlBuilder.hasParameters()) {
                sqlBuilder.fillSqlParameters(preparedStatement);
            }
            
            // The column count is 1 plus the group-by count; for example, two group-by types give
            // three columns per row.
            int columnsAmount=(groupByValueTypes!=null?groupByValueTypes.size():0)+1; //Aggregation+GROUP BY
            
            resultSet=preparedStatement.executeQuery();
            
            while(resultSet.next()) {
                List<Object> resultRow=new ArrayList();
                searchResult.add(resultRow);
                
                for(int i=0;i<columnsAmount;i++) {
                    Object value;
                    // Unlike getValues, a column without a value type is read as a string here.
                    if(searchResultTypes.get(i)==null) {
                        value=resultSet.getString(i+1);
                    }
                    else if(searchResult.size()>1) {
                        value=  ((UcValue)searchResult.get(0).get(i)).clone();
                    }
                    else {
                        value=BusinessDataHandler.createEmptyValue(searchResultTypes.get(i));
                    }
                    
                    resultRow.add(value);

                    
                    if(UcValue.class.isAssignableFrom(value.getClass())) {
                    	String metaTypeIdStr = Integer.toString(((UcValue)value).getValueType().getMetaType().getId());
                        switch(metaTypeIdStr) {
                        case "90":
                            ((UcValueInteger)value).setValue(Integer.valueOf(resultSet.getInt(i+1)));
                            break;
                        case "110":
                            ((UcValueObject)value).setObjectId(resultSet.getString(i+1));
                            break;
                        }
                    }
                    
                }
            }
            
        }
        catch(Exception exc) {
            throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS,exc);
        }
        finally {
            if(resultSet!=null) {
                try {resultSet.close();} catch(Exception ignore) {}
            }
            if(preparedStatement!=null) {
                try {preparedStatement.close();} catch(Exception ignore) {}
            }
            if(connection!=null) {
                try {connection.close();} catch(Exception ignore) {}
            }
        }
        
        return searchResult;
    }

    /**
     * Uses default search properties.
     */
    @Override
    public List<UcObject> searchObjects(UcObject criteria, 
                                        String orderByValueTypeId,
                                        boolean orderAsc) throws UCatalogException{
        return searchObjects(criteria,orderByValueTypeId,orderAsc,new SearchCriteriaProperties());
    }

    /**
     * Wraps the single criteria in a list. When ordering is requested, the same criteria object is
     * named as the sort object, so the sort value type is looked up in its composition.
     */
    @Override
    public List<UcObject> searchObjects(UcObject criteria, 
                                        String orderByValueTypeId,
                                        boolean orderAsc,
                                        SearchCriteriaProperties searchCriteriaProperties) throws UCatalogException{
        List<UcObject> criteriaList=new ArrayList(1);
        criteriaList.add(criteria);
        return searchObjects(criteriaList, orderByValueTypeId!=null ? criteria : null, orderByValueTypeId,orderAsc,searchCriteriaProperties);
    }

    /**
     * Turns one sort key into one-element lists. A null orderByValueTypeId searches without
     * sorting, and the sort object and direction are then ignored.
     */
    @Override
    public List<UcObject> searchObjects(List<UcObject> criteria, 
                                        UcObject sortByCriteriaObject,
                                        String orderByValueTypeId, 
                                        boolean orderAsc,
                                        SearchCriteriaProperties searchCriteriaProperties) throws UCatalogException{
        if(null != orderByValueTypeId) {
            List<UcObject> sortByCriteriaObjects=new ArrayList(1);
            List<String> orderByValueTypeIds=new ArrayList(1);
            List<Boolean> orderAscList=new ArrayList(1);
            sortByCriteriaObjects.add(sortByCriteriaObject);
            orderByValueTypeIds.add(orderByValueTypeId);
            orderAscList.add(orderAsc);
            return searchObjects(criteria, sortByCriteriaObjects,orderByValueTypeIds,orderAscList,searchCriteriaProperties);
        }
        
        return searchObjects(criteria, (List)null,(List)null,(List)null,searchCriteriaProperties);
    }

    /**
     * Main search: builds SQL from the criteria and sort keys and runs it over JDBC. Depending on
     * the properties, it returns fully loaded objects, bare id-only objects, or one object whose
     * id holds all ids joined by commas. Like getObject, it opens its own entity manager and
     * transaction when none is set.
     */
    @Override
    public List<UcObject> searchObjects(List<UcObject> criteria, 
                                        List<UcObject> sortByCriteriaObjects,
                                        List<String> orderByValueTypeIds, 
                                        List<Boolean> orderAsc,
                                        SearchCriteriaProperties searchCriteriaProperties) throws UCatalogException{
        
    	boolean ownTransaction = entityManager == null;
        if(ownTransaction) {
            EntityManagerFactory entityManagerFactory = (EntityManagerFactory)InitialContextManager.lookup("entityManagerFactory");
            entityManager = entityManagerFactory.createEntityManager();
            entityManager.getTransaction().begin();
        }
        try {
        	// Pending entity changes are flushed before the SQL runs, but only inside an active
        	// transaction, since JPA flush requires one.
        	if(entityManager.getTransaction().isActive()){
        		entityManager.flush();
        	}
	        List<UcObject> searchResult = null;
	        
	        generalLogger.info("ObjectManager >> searchObjects --> criteria: " + criteria + 
	                           ", orderByValueTypeIds: " + orderByValueTypeIds + 
	                           ", orderAsc: " + orderAsc);
	
	        if(searchCriteriaProperties==null) {
	            searchCriteriaProperties=new SearchCriteriaProperties();
	        }
	        
	        SQLBuilder sqlBuilder=new SQLBuilder();
	        sqlBuilder.setCriteriaObjects( criteria );
	        sqlBuilder.setSearchCriteriaProperties( searchCriteriaProperties );
	
	        // The sort lists and criteria are read by the same index, so criteria must have at
	        // least as many entries as there are sort keys. Each criteria.get(index) must also
	        // carry a composition value type.
	        if(null != orderByValueTypeIds && !orderByValueTypeIds.isEmpty()) {
	            UcValueType valueType;
	            int size=orderByValueTypeIds.size();
	            for(int index=0;index<size;index++) {
	                String orderByValueTypeId=orderByValueTypeIds.get(index);
	                // The sort value type is looked up first in that composition, then in
	                // ValueTypeCache, and only when the cache lacks it through the value type
	                // manager.
	                valueType = ((UcValueTypeComposition)criteria.get(index).getValue().getValueType()).getValueTypeByValueTypeId(orderByValueTypeId);
					if(valueType == null){
						valueType = ValueTypeCache.getValueTypeCache().containsValueType(orderByValueTypeId)
								? ValueTypeCache.getValueTypeCache().getUcValueType(orderByValueTypeId)
								: getValueTypeManager().getValueType(orderByValueTypeId);
					}
	                sqlBuilder.addSortValueType(sortByCriteriaObjects.get(index),valueType,orderAsc.get(index));
	            }
	        }
	        
	        sqlBuilder.generateSql();
	
	        String sql=sqlBuilder.getSql();
	        
	        generalLogger.info("ObjectManager >> searchObjects --> sql: " + sqlBuilder.toString());
	
	        Connection connection=null;
	        PreparedStatement preparedStatement=null;
	        ResultSet resultSet=null;
	        
	        try {
	            DataSource dataSource=(DataSource)InitialContextManager.lookup( "java:/comp/env/jdbc/PostgresSopkaDS" );
	            connection=dataSource.getConnection();
	            preparedStatement=connection.prepareStatement(SQLBuilder.prepareQuery(sql));
	            
	            if(sqlBuilder.hasParameters()) {
	                sqlBuilder.fillSqlParameters(preparedStatement);
	            }
	   
	            // Asks the driver to fetch rows in batches of 10000.
	            preparedStatement.setFetchSize(10000);
	            
	            resultSet=preparedStatement.executeQuery();
	            
	            Set<String> foundObjectIds = null;
	            StringBuilder objectIdsStr = null;
	            // The result container depends on the mode. loadObjects collects ids in a
	            // LinkedHashSet, which drops duplicates and keeps first-seen order. obtainCount
	            // starts a list sized for one entry. Otherwise a plain list is used, plus a string
	            // buffer when ids are returned as one string.
	            if(searchCriteriaProperties.isLoadObjects()) {
	                foundObjectIds = new LinkedHashSet();
	            }
	            else if(searchCriteriaProperties.isObtainCount()) {
	                searchResult=new ArrayList(1);
	            } 
	            else {
	                searchResult=new ArrayList();
	                if(searchCriteriaProperties.isReturnIdsInSingleObjectAsString()){
	                	objectIdsStr = new StringBuilder();
	                }
	            }
	            
	            while(resultSet.next()) {
	                if(searchCriteriaProperties.isLoadObjects()) {
	                    // Only the first column is read in every mode, and it is used as the
	                    // object id.
	                    foundObjectIds.add(resultSet.getString(1));
	                }
	                else if(!searchCriteriaProperties.isReturnIdsInSingleObjectAsString()) {
	                    UcObject object=new UcObject();
	                    object.setId(resultSet.getString(1));
	                    // Duplicate ids are dropped via contains, which compares by
	                    // UcObject.equals and scans the whole list for every row.
	                    if(!searchResult.contains(object)) {
	                        searchResult.add(object);
	                    }
	                	
	                } else {
	                	// Ids are joined with a trailing comma that is removed after the loop; for
	                	// example, rows 7 and 9 give "7,9," and then the id "7,9".
	                	objectIdsStr.append(resultSet.getString(1) + ",");
	                }
	            }
	
	            if(searchCriteriaProperties.isLoadObjects()) {
	                // getObjectsByIds loads the collected ids in first-seen order, with values,
	                // through this instance's entity manager, and it queries only the first 1000
	                // ids.
	                searchResult=getObjectsByIds(new ArrayList(foundObjectIds));
	                if(searchResult == null) {
	                    searchResult = new ArrayList();
	                }
	            } else if(searchCriteriaProperties.isReturnIdsInSingleObjectAsString() && objectIdsStr.length() > 0) {
	            	objectIdsStr.deleteCharAt(objectIdsStr.length()-1);	//delete last ","
	            	UcObject object = new UcObject();
	            	object.setId(objectIdsStr.toString());
	            	searchResult.add(object);
	            }
	        }
	        catch(Exception exc) {
	            throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS,exc);
	        }
	        finally {
	            if(resultSet!=null) {
	                try {resultSet.close();} catch(Exception ignore) {}
	            }
	            if(preparedStatement!=null) {
	                try {preparedStatement.close();} catch(Exception ignore) {}
	            }
	            if(connection!=null) {
	                try {connection.close();} catch(Exception ignore) {}
	            }
	        }
	        
	        return searchResult;
        } 
    	catch(Exception exc){
    		// Logged here and rethrown unchanged; the finally below still commits and closes an
    		// entity manager opened by this call.
    		generalLogger.error("ObjectManager >> error" ,exc);
    		throw exc;
    	}
        finally {
            if(ownTransaction) {
                entityManager.getTransaction().commit();
                entityManager.close();
                entityManager = null;
            }
        }
    }

    /**
     * Loads the objects with their values.
     */
    @Override
    public List<UcObject> getObjectsByIds(List<String> objectIds) throws UCatalogException {
        return getObjectsByIds(objectIds, true);
    }

    /**
     * Returns detached objects in the order of the requested ids, skipping ids that match no
     * object; a null or empty list gives an empty result. If the first id starts with a quote,
     * every id has its first and last character removed, so "'A1'" becomes "A1".
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<UcObject> getObjectsByIds(List<String> paramObjectIds, boolean loadValues) throws UCatalogException {
        generalLogger.info("ObjectManager >> getObjectsByIds --> objectIds: " + paramObjectIds);

        List<UcObject> objects = null;
        if(paramObjectIds != null && !paramObjectIds.isEmpty()) {
            List<String> objectIds = null;
            if(!paramObjectIds.get(0).startsWith("'")) {
                objectIds = paramObjectIds;
            }
            else {
                objectIds = new ArrayList<String>();
                for(String objectId: paramObjectIds) {
                    objectIds.add(objectId.substring(1,objectId.length()-1));
                }
            }
            
            // Only the first 1000 ids are queried, so a list of 1500 ids yields at most 1000
            // objects. The sublist is a view of the list passed in when no quotes were stripped.
            if(objectIds.size() >= 1000) {
                objectIds = objectIds.subList(0, 1000);
            }

            // The classes of all requested objects are loaded through the class manager before the
            // entity query.
            getClassManager().loadClassesByObjectIds(objectIds);
            Query query = entityManager.createQuery(SQLBuilder.prepareQuery("select o from UcObject o where o.id in (:objectIds)"));
            query.setParameter("objectIds", objectIds);

            objects = query.getResultList();
            // Objects are keyed by id so the result can follow the requested order. A requested id
            // listed twice yields the same instance twice.
            Map<String, UcObject> objectsMap = new HashMap<String, UcObject>(objects.size());
            if(null != objects && !objects.isEmpty()) {
                for(UcObject object : objects) {
                    entityManager.detach(object);
                    objectsMap.put(object.getId(), object);
                }
                objects = new ArrayList(objectsMap.size());

                // keep the order of the requested ids
                for(String objectId : objectIds) {
                    if(objectsMap.containsKey(objectId)) {
                        UcObject object = objectsMap.get(objectId);
                        // With loadValues false, each object stays as the query returned it,
                        // without its value being loaded or filled.
                        if(loadValues) {
                            loadObjectValue(object, false);
                        }

                        objects.add(object);
                    }
                }
            }
        }
        
        if(objects == null) {
            objects = new ArrayList();
        }

        return objects;
    }

    //get <OBJECT>--only by specified objectIds, whit serialization-es in to JSON
    @Override
    public <T> ObjectResultSet<T> getJSONObjectsByIds(List<String> paramObjectIds, Collection<String> valueTypeNames, int domainId, Class<T> objectClass) throws UCatalogException {
        generalLogger.info("ObjectManager >> getJSONObjectsByIds --> objectIds: " + paramObjectIds);

        Connection connection=null;
        PreparedStatement preparedStatement=null;
        ResultSet resultSet=null;
        try {
            DataSource dataSource=(DataSource)InitialContextManager.lookup( "java:/comp/env/jdbc/PostgresSopkaDS" );
            connection=dataSource.getConnection();

            //начало построения запроса
            String tableName = (String)objectClass.getDeclaredField("CLASS_RELATIONAL_TABLE_NAME").get(null);
            StringBuilder sql=new StringBuilder("select objectid,");
            StringBuilder sqlFrom=new StringBuilder("from " + tableName);
            List<String> queryObjectIds = new ArrayList<String>();
            StringBuilder placeholders = new StringBuilder();
            // Each id gets its own ? placeholder and is bound below, after one pair of surrounding
            // single quotes is stripped; for example, "'X'" is bound as "X", and three ids give
            // "in (?,?,?)".
            for(String objectId : paramObjectIds) {
                if(objectId != null && objectId.length() > 1 && objectId.startsWith("'") && objectId.endsWith("'")) {
                    objectId = objectId.substring(1, objectId.length()-1);
                }
                queryObjectIds.add(objectId);
                if(placeholders.length() > 0) {
                    placeholders.append(',');
                }
                placeholders.append('?');
            }
            StringBuilder sqlWhere=new StringBuilder("where objectid in (" + placeholders.toString() + ")");
            
            // Each value type is resolved by domain and name through ValueTypeCache. Its
            // relational column is appended after a label holding the name and a colon, all joined
            // with ||, so names a and b yield "a:" || colA || "b:" || colB, where colA and colB
            // are their relational columns.
            for(String valueTypeName : valueTypeNames) {
                UcValueType vt = ValueTypeCache.getValueTypeCache().getUcValueType(domainId,valueTypeName);
                sql.append(" \"" + valueTypeName + ":\" || " + vt.getRelationalColumn() + " ||");
            }
            // drop the trailing "||"
            sql.delete(sql.length()-2,sql.length());
            sql.append('\n' + sqlFrom.toString());
            sql.append('\n' + sqlWhere.toString());

            generalLogger.debug("ObjectManager >> getJSONObjectsByIds --> sql: " + sql.toString());

            ObjectResultSet<T> objectResultSet = new ObjectResultSet<T>();
            objectResultSet.setObjectIds(paramObjectIds);
            
            preparedStatement=connection.prepareStatement(SQLBuilder.prepareQuery(sql.toString()));
            for(int index=0;index<queryObjectIds.size();index++) {
                preparedStatement.setString(index+1, queryObjectIds.get(index));
            }
            resultSet=preparedStatement.executeQuery();
            while(resultSet.next()) {
                // Column 1 is the object id and column 2 the concatenated text.
                objectResultSet.addObject(resultSet.getString(1), resultSet.getString(2));
            }
            
            return objectResultSet;
        }
        catch(Exception exc) {
            throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS,exc);
        }
        finally {
            if(resultSet!=null) {
                try {resultSet.close();} catch(Exception ignore) {}
            }
            if(preparedStatement!=null) {
                try {preparedStatement.close();} catch(Exception ignore) {}
            }
            if(connection!=null) {
                try {connection.close();} catch(Exception ignore) {}
            }
        }
    }

    /**
     * Deletes an object together with its relations in both directions, its grid-irrelevant
     * referenced values and its value tree. The referenced values and the value are read from the
     * argument before merge replaces it with the managed copy.
     */
    @Override
    public void deleteObject(UcSession session, UcObject object) throws UCatalogException {
        generalLogger.info("ObjectManager >> deleteObject --> object: " + object);
        List<UcValue> relationalReferencedValues = object.getRelationalReferencedValues();
        UcValue value = object.getValue();

        object = entityManager.merge(object);

        //delete relations
        List<UcRelation> relations = getRelationManager().getAllRelationsByParent(object.getId());
        // Relations where the object is parent are deleted first, then those where it is child; a
        // null list means there are none.
        if(null != relations) {
            for(UcRelation relation: relations) {
                getRelationManager().deleteRelation(session, relation);
            }
        }

        relations = getRelationManager().getAllRelationsByChild(object.getId());
        if(null != relations) {
            for(UcRelation relation: relations) {
                getRelationManager().deleteRelation(session, relation);
            }
        }

        Set<String> gridIrrelevantValueTypeNames = object.getGridIrrelevantValueTypeNames();
        if(null != gridIrrelevantValueTypeNames) {
            // Only referenced values whose type name is grid-irrelevant are deleted by id and then
            // taken out of the object's value; the cast requires that value to be a
            // UcValueComposition.
            for(UcValue relationalReferencedValue: relationalReferencedValues) {
                if(gridIrrelevantValueTypeNames.contains(relationalReferencedValue.getValueType().getName())) {
                    getValueManager().deleteValue(session, relationalReferencedValue.getId());
                    if(relationalReferencedValue.getId() != null) {
                        ((UcValueComposition) value).getValues().remove(((UcValueComposition) value).getValueByValueId(relationalReferencedValue.getId()));
                    }
                }
            }
        }

        // The entity is removed before its value. A value with an id is deleted as a whole, while
        // for a value without an id only the composition or array children that carry ids are
        // deleted.
        entityManager.remove(object);

        if(value.getId() != null) {
            getValueManager().deleteValue(session, value.getId());
        }
       
        else if(value.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION || value.getValueType().getMetaType().getId() == Constants.METATYPE_ARRAY) {
            if(value.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION) {
                for (UcValue childValue : ((UcValueComposition)value).getValues()) {
                    if(childValue.getId() != null) {
                        getValueManager().deleteValue(session, childValue.getId());
                    }
                }
            }
            else if(value.getValueType().getMetaType().getId() == Constants.METATYPE_ARRAY) {
                for (UcValue childValue : ((UcValueArray)value).getValues()) {
                    if (childValue.getId() != null) {
                        getValueManager().deleteValue(session, childValue.getId());
                    }
                }
            }
        }
    }

    /**
     * Returns the given object id plus every object reached by following the class's
     * self-referencing object value type downwards. For example, with B and C pointing to A and D
     * pointing to B, asking for A gives A, B, C and D. When the class has no such value type, only
     * the given id is returned.
     */
    @Override
    public Set<String> getChildObjectIds(UcValueObject valueObject) throws UCatalogException {
        generalLogger.info("ObjectManager >> getChildObjectIds --> valueObject: " + valueObject);

        Set<String> result = new HashSet();
        result.add(valueObject.getObjectId());
        UcObject object = getObject(valueObject.getObjectId());
        // getRecursionValueType finds the first object value type, depth-first through
        // compositions, whose target class is the object's own class.
        UcValueTypeObject objectValueType = getRecursionValueType(object.getValue().getValueType(), object.getClassId());
        if(null != objectValueType) {
            Query query;
            // Migrated relational classes store the reference in an entity column, so the query
            // matches that column. Other classes find the owners of UcValueObject rows of that
            // value type that point at the id.
            if(object.getUcClass().getIsRelational() && !object.getNotMigrated2Relational()){
                query = entityManager.createQuery(SQLBuilder.prepareQuery("select o.id from " + object.getEjbName() + " o where o." + object.getEjbColumnName(objectValueType.getName()) + " = :objectId"));
            }
            else {
                query = entityManager.createQuery(SQLBuilder.prepareQuery("select vo.ownerObjectId from UcValueObject vo where vo.objectId = :objectId and vo.valueTypeId = :valueTypeId"));
                query.setParameter("valueTypeId", objectValueType.getId());
            }
            fillChildObjectIds(object.getId(), query, result, false);
        }
        return result;
    }

    /**
     * Same traversal as getChildObjectIds, but the starting id is not added up front, and
     * bottomLevelOnly makes ids whose query returns no children be added as well.
     */
    @Override
    public Set<String> getBottomChildObjectIds(UcValueObject valueObject) throws UCatalogException {
        generalLogger.info("ObjectManager >> getBottomChildObjectIds --> valueObject: " + valueObject);

        Set<String> result = new HashSet();
        UcObject object = getObject(valueObject.getObjectId());
        UcValueTypeObject objectValueType = getRecursionValueType(object.getValue().getValueType(), object.getClassId());
        if(null != objectValueType) {
            Query query;
            if(object.getUcClass().getIsRelational() && !object.getNotMigrated2Relational()){
                query = entityManager.createQuery(SQLBuilder.prepareQuery("select o.id from " + object.getEjbName() + " o where o." + object.getEjbColumnName(objectValueType.getName()) + " = :objectId"));
            }
            else {
                query = entityManager.createQuery(SQLBuilder.prepareQuery("select vo.ownerObjectId from UcValueObject vo where vo.objectId = :objectId and vo.valueTypeId = :valueTypeId"));
                query.setParameter("valueTypeId", objectValueType.getId());
            }
            fillChildObjectIds(object.getId(), query, result, true);
        }
        return result;
    }

    /**
     * Depth-first walk that reuses one query, rebinding objectId on each call; this is safe
     * because getResultList has already materialised the previous level. Null ids in a result are
     * skipped. With bottomLevelOnly, an object whose query returns nothing adds its own id.
     */
    @SuppressWarnings("unchecked")
    private void fillChildObjectIds(String objectId, Query query, Set<String> result, boolean bottomLevelOnly) {
        query.setParameter("objectId", objectId);
        List<String> childObjectIds = query.getResultList();
        if(null != childObjectIds && !childObjectIds.isEmpty()) {
            for(String childObjectId: childObjectIds) {
                if(null == childObjectId) {
                    continue;
                }
                result.add(childObjectId);
                fillChildObjectIds(childObjectId, query, result, bottomLevelOnly);
            }
        }
        else if(bottomLevelOnly) {
            result.add(objectId);
        }
    }

    /**
     * True when at least one stored value has this value type id; all matching ids are fetched to
     * decide.
     */
    @Override
    public boolean checkValueTypeInUse(String valueTypeId) throws UCatalogException {
        generalLogger.info("ObjectManager >> checkValueTypeInUse --> valueTypeId: " + valueTypeId);

        boolean inUse;
        Query query = entityManager.createQuery(SQLBuilder.prepareQuery("select v.id from UcValue v where v.valueTypeId = :valueTypeId"));
        query.setParameter("valueTypeId", valueTypeId);
        List<String> valueIds = query.getResultList();
        inUse = (null != valueIds && valueIds.size() > 0);

        return inUse;
    }

    /**
     * First checks for UcValueObject rows that reference the id. If there are none, it checks
     * relational classes whose composition contains an object value type pointing at this object's
     * class, counting rows whose column holds the id. Returns true on the first hit.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean checkObjectInUse(String objectId) throws UCatalogException {
        boolean inUse = false;
        generalLogger.info("ObjectManager >> checkObjectInUse --> objectId: " + objectId);

        Query query = entityManager.createQuery(SQLBuilder.prepareQuery("select vo.id from UcValueObject vo where vo.objectId = :objectId"));
        query.setParameter("objectId", objectId);
        List<String> valueIds = query.getResultList();
        if(null != valueIds && valueIds.size() > 0) {
            inUse = true;
        }
        else {
            // getObject is needed here only for the object's class id.
            UcObject object = getObject(objectId);
            query = entityManager.createQuery(SQLBuilder.prepareQuery("select vto, cl.id from UcValueTypeObject vto, UcValueTypeCompositionValueType vtl, UcValueTypeComposition vtc, UcClass cl where vto.classId = :classId and vtl.valueTypeId = vto.id and vtl in elements(vtc.valueTypeLinks) and cl.valueTypeId = vtc.id and cl.isRelational = true"));
            query.setParameter("classId", object.getClassId());
            List<Object[]> result = query.getResultList();
            if(null == result || result.isEmpty()) {
                return inUse;
            }
            for(Object[] resultItem: result) {
                UcValueType relationalValueType = (UcValueType) resultItem[0];
                UcClass relationalClass = getClassManager().getClass((String) resultItem[1]);
                // An empty object of the relational class supplies the entity name and the column
                // name for the value type, and a value type without a column is skipped.
                UcObject fakeObject = BusinessDataHandler.createEmptyObject(relationalClass, true);
                if(fakeObject.getEjbColumnName(relationalValueType.getName()) == null) {
                    continue;
                }
                query = entityManager.createQuery(SQLBuilder.prepareQuery("select count(o.id) from " + fakeObject.getEjbName() + " o where o." + fakeObject.getEjbColumnName(relationalValueType.getName()) + " = :objectId"));
                query.setParameter("objectId", objectId);
                long count = (Long) query.getSingleResult();
                if(count > 0) {
                    inUse = true;
                    break;
                }
            }
        }

        return inUse;
    }

    /**
     * Uses the data container name "all" for both arguments.
     */
    @Override
    public List<UcObject> loadRelatedObjects(List<UcObject> objects) throws UCatalogException {
        return loadRelatedObjects(objects, "all", "all");
    }

    /**
     * Resolves object references inside the given objects' values. For the fields chosen by
     * dataContainerName, referenced objects are loaded and set on their UcValueObject, but only
     * for referenced classes flagged refdisplay = 1. Returns the same list it was given, with the
     * values changed in place.
     */
    @Override
    public List<UcObject> loadRelatedObjects(List<UcObject> objects, String dataContainerName, String nextDataContainerName) throws UCatalogException {
        generalLogger.info("ObjectManager >> loadRelatedObjects --> objects size: " + objects.size() + ", dataContainerName: " + dataContainerName + ", nextDataContainerName: " + nextDataContainerName);

        Connection connection=null;
        ResultSet resultSet=null;
        
        try {
            DataSource dataSource=(DataSource)InitialContextManager.lookup( "java:/comp/env/jdbc/PostgresSopkaDS" );
            connection=dataSource.getConnection();
            // Collects the classes whose references get resolved; a reference to any other class
            // stays without its object.
            resultSet=connection.createStatement().executeQuery(SQLBuilder.prepareQuery("select classid from uc_class where refdisplay = 1"));
            Set<String> referencedClassIds = new HashSet();
            while(resultSet.next()) {
                referencedClassIds.add(resultSet.getString(1));
            }
            resultSet.close();

            Map<String, UcObject> objectsMap=new HashMap();
            List<UcObject> zeroObjects=new ArrayList<UcObject>();
            StringBuilder objectIdsStr=new StringBuilder();
            StringBuilder relatedObjectIdsStr=new StringBuilder();

            Map<String,Collection<String>> fieldNamesByClass=null;

            // Objects with an id are keyed in objectsMap, and those without an id go to
            // zeroObjects but are still scanned for references. Field names are computed once per
            // class id and reused.
            for(UcObject object : objects) {
                if(null != object.getId()) {
                    objectIdsStr.append("'" + object.getId() + "'");
                    objectIdsStr.append(',');
                    objectsMap.put(object.getId(), object);
                }
                else {
                    zeroObjects.add(object);
                }
                if(null != object.getId()) {
                }
                if(null == fieldNamesByClass) {
                    fieldNamesByClass=new HashMap<String,Collection<String>>();
                }
                if(!fieldNamesByClass.containsKey(object.getClassId())) {
                    fieldNamesByClass.put(object.getClassId(), BusinessDataHandler.getFieldNamesFromDataContainerType(object, dataContainerName));
                }
                Collection<String> fieldNames = fieldNamesByClass.get(object.getClassId());
                Collection<UcValue> values = BusinessDataHandler.getValuesByFieldNames(object.getValue(), fieldNames, UcValueObject.class);
                for(UcValue objectValueValue : values) {
                    UcValueObject objectValue=(UcValueObject)objectValueValue;
                    // Each non-empty object reference in those fields adds its target id, quoted
                    // and followed by a comma.
                    if(!objectValue.isEmpty()) {
                        relatedObjectIdsStr.append("'" + objectValue.getObjectId() + "'");
                        relatedObjectIdsStr.append(',');
                    }
                }
            }

            if(objectIdsStr.length()>0 || relatedObjectIdsStr.length()>0) {
                if(objectIdsStr.length()>0) {
                    // The given objects' own ids are cleared here, so the id query below holds
                    // only referenced ids; the given objects are already in objectsMap.
                    objectIdsStr.delete(0,objectIdsStr.length());
                }
                
                if(relatedObjectIdsStr.length() > 0) {
                    relatedObjectIdsStr.deleteCharAt(relatedObjectIdsStr.length()-1);   //delete last ","
                    if(objectIdsStr.length()>0) {
                        objectIdsStr.append(',');
                    }
                    objectIdsStr.append(relatedObjectIdsStr);
                }
                
                if(objectIdsStr.length() > 0) {
                    List<String> refObjectIds = new ArrayList();
                    // Ids are split on commas and one pair of surrounding quotes is dropped, so
                    // "'A','B'" gives A and B. getObjectsByIds then loads at most 1000 of them,
                    // with values.
                    StringTokenizer objectIdsStrTokenizer=new StringTokenizer(objectIdsStr.toString(),",");
                    while(objectIdsStrTokenizer.hasMoreTokens()) {
                        String objectId=objectIdsStrTokenizer.nextToken();
                        if(objectId.charAt(0)=='\'') {
                            objectId=objectId.substring(1,objectId.length()-1);
                        }
                        refObjectIds.add(objectId);
                    }
                    List<UcObject> refObjects=getObjectsByIds(refObjectIds);
                    if(refObjects!=null && !refObjects.isEmpty()) {
                        for(UcObject refObject : refObjects) {
                            // Loaded targets are added to the map, replacing any entry with the
                            // same id.
                            objectsMap.put(refObject.getId(), refObject);
                        }
                    }
                }
                
                // References are filled in every object in the map, loaded targets included, and
                // in the objects without an id.
                for(UcObject object : objectsMap.values()) {
                    fillRelatedObjects(objectsMap, referencedClassIds, object.getValue());
                }
                for(UcObject object: zeroObjects) {
                    fillRelatedObjects(objectsMap, referencedClassIds, object.getValue());
                }
            }
        }
        catch(Exception exc) {
            throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS,exc);
        }
        finally {
            if(resultSet!=null) {
                try {resultSet.close();} catch(Exception ignore) {}
            }
            if(connection!=null) {
                try {connection.close();} catch(Exception ignore) {}
            }
        }

        return objects;
    }

    /**
     * Walks a value tree through compositions and arrays. A UcValueObject gets its target set only
     * when its value type's class is in referencedClassIds and the target is in objectsMap. Other
     * value kinds, and null child collections, end the walk.
     */
    private void fillRelatedObjects(Map<String, UcObject> objectsMap, Set<String> referencedClassIds, UcValue value) {
        if(value instanceof UcValueObject) {
            UcValueObject valueObject = (UcValueObject) value;
            if(referencedClassIds.contains(valueObject.getValueTypeObject().getClassId()) && objectsMap.containsKey(valueObject.getObjectId())) {
                valueObject.setObject(objectsMap.get(valueObject.getObjectId()));
            }
        } else if(value instanceof UcValueComposition) {
            UcValueComposition valueComposition = (UcValueComposition) value;
            if(null != valueComposition.getValues()) {
                for(UcValue childValue: valueComposition.getValues()) {
                    fillRelatedObjects(objectsMap, referencedClassIds, childValue);
                }
            }
        } else if(value instanceof UcValueArray) {
            UcValueArray valueArray = (UcValueArray) value;
            if(null != valueArray.getValues()) {
                for(UcValue childValue: valueArray.getValues()) {
                    fillRelatedObjects(objectsMap, referencedClassIds, childValue);
                }
            }
        }
    }

    /**
     * Depth-first search for an object value type that targets classId. Only compositions are
     * descended, not arrays. Returns null when none matches.
     */
    private UcValueTypeObject getRecursionValueType(UcValueType valueType, String classId) {
        if(valueType.getMetaType().getId() == Constants.METATYPE_OBJECT && ((UcValueTypeObject)valueType).getClassId().equals(classId)) {
            return (UcValueTypeObject)valueType;
        }
        else if(valueType.getMetaType().getId() == Constants.METATYPE_COMPOSITION) {
            for(UcValueType childValueType: ((UcValueTypeComposition)valueType).getValueTypes()) {
                UcValueTypeObject objectValueType = getRecursionValueType(childValueType, classId);
                if(null != objectValueType) {
                    return objectValueType;
                }
            }
        }
        return null;
    }

    /**
     * Three cases: when only a value id is known, the value is fetched whole through the value
     * manager. When a value is present, grid-irrelevant values are loaded or relational column
     * values filled, and a missing value type is embedded from the class along with list item file
     * descriptors. When neither is set, nothing happens.
     */
    private void loadObjectValue(UcObject object, boolean loadGridIrrelevant) throws UCatalogException {
        if(null != object.getValueId() && null == object.getValue()) {
            object.setValue(getValueManager().getValue(object.getValueId()));
        }
        else if(null != object.getValue()) {
            if(loadGridIrrelevant) {
                loadGridIrrelevantValues(object, null);
            }
            else {
                object.fillRelationalColumnValues();
            }
            if(null == object.getValue().getValueType()) {
                BusinessDataHandler.embedValueType2Value(object.getValue(), object.getUcClass().getValueType(), entityManager);
                getValueManager().loadListItemFileDescriptors(object.getValue());
            }
        }
    }

    /**
     * Replaces the entries for grid-irrelevant value type names in the object's composition value
     * with stored values, taken from valuesById when given and otherwise fetched by id through the
     * value manager, then adds empty values for names still missing. For example, with names notes
     * and photo and one stored id whose value type is notes, notes is loaded and photo is created
     * empty.
     */
    @Override
    public UcObject loadGridIrrelevantValues(UcObject object, Map<String, UcValue> valuesById) throws UCatalogException {
        Set<String> gridIrrelevantValueTypeNames = object.getGridIrrelevantValueTypeNames();
        if(null != gridIrrelevantValueTypeNames && !gridIrrelevantValueTypeNames.isEmpty()) {
            // The object's value must be a composition whenever any grid-irrelevant names exist.
            UcValueComposition objectValue = (UcValueComposition)object.getValue();
            //clear irrelevant values
            for(String valueTypeName: gridIrrelevantValueTypeNames) {
                // Existing entries for these names are removed first, so none appears twice once
                // the loaded or empty values are added.
                objectValue.getValues().remove(objectValue.getValueByValueTypeName(valueTypeName));
            }
            //copy gridIrrelevantValueTypeNames
            gridIrrelevantValueTypeNames = new HashSet<String>(gridIrrelevantValueTypeNames);
            //load irrelevant values
            Set<String> gridIrrelevantIds = object.getGridIrrelevantIds();
            if(null != gridIrrelevantIds && !gridIrrelevantIds.isEmpty()) {
                List<UcValue> gridIrrelevantValues;
                if(null == valuesById) {
                    gridIrrelevantValues = getValueManager().getValuesByIdsWithinTransaction(new ArrayList<String>(gridIrrelevantIds), true);
                }
                else {
                    gridIrrelevantValues = new ArrayList<UcValue>();
                    for(String valueId: gridIrrelevantIds) {
                        // Ids absent from the map are skipped, so their names get empty values
                        // below.
                        if(valuesById.containsKey(valueId)) {
                            gridIrrelevantValues.add(valuesById.get(valueId));
                        }
                    }
                }
                // The copied name set acts as a to-do list: each loaded value removes its type
                // name, and the names left over get empty values.
                if(!gridIrrelevantValues.isEmpty()) {
                    for(UcValue gridIrrelevantValue: gridIrrelevantValues) {
                        objectValue.getValues().add(gridIrrelevantValue);
                        gridIrrelevantValueTypeNames.remove(gridIrrelevantValue.getValueType().getName());
                    }
                }
            }
            //create empty irrelevant values
            if(!gridIrrelevantValueTypeNames.isEmpty()) {
                UcValueTypeComposition objectValueType = (UcValueTypeComposition)object.getUcClass().getValueType();
                // Empty values are added in the order of the class's composition value types.
                for(UcValueType gridIrrelevantValueType: objectValueType.getValueTypes()) {
                    if(!gridIrrelevantValueTypeNames.contains(gridIrrelevantValueType.getName())) {
                        continue;
                    }
                    UcValue gridIrrelevantValue = BusinessDataHandler.createEmptyValue(gridIrrelevantValueType);
                    objectValue.getValues().add(gridIrrelevantValue);
                }
            }
        }
        // Runs in every case, even when the class has no grid-irrelevant names, so the column
        // values and the id list reflect the rebuilt composition.
        object.fillRelationalColumnValues();
        object.refreshGridIrrelevantIds();

        return object;
    }


    /**
     * Rebuilt whenever entityManagerOutOfDate reports a different entity manager, for example
     * after getObject opened and then nulled its own, so a helper built on a closed entity manager
     * is replaced on next use. The other four getters follow the same rule.
     */
    private IValueManager getValueManager() {
        if(null == valueManager || valueManager.entityManagerOutOfDate(entityManager)) {
           valueManager = new ValueManager(entityManager);
        }
        return valueManager;
    }

    private IValueTypeManager getValueTypeManager() {
        if(null == valueTypeManager || valueTypeManager.entityManagerOutOfDate(entityManager)) {
            valueTypeManager = new ValueTypeManager(entityManager);
        }
        return valueTypeManager;
    }

    private ISequenceManager getSequenceManager() {
        if(null == sequenceManager || sequenceManager.entityManagerOutOfDate(entityManager)) {
            sequenceManager = new SequenceManager(entityManager);
        }
        return sequenceManager;
    }

    private IClassManager getClassManager() {
        if(null == classManager || classManager.entityManagerOutOfDate(entityManager)) {
            classManager = new ClassManager(entityManager);
        }
        return classManager;
    }

    private IRelationManager getRelationManager() {
        if(null == relationManager || relationManager.entityManagerOutOfDate(entityManager)) {
            relationManager = new RelationManager(entityManager);
        }
        return relationManager;
    }

    /**
     * Compares the entity manager this instance holds with the given one. It returns true when
     * exactly one is null, or when both are set and not equal, and false when both are null or
     * equal.
     */
    @Override
    public boolean entityManagerOutOfDate(EntityManager entityManager) {
        return (null != this.entityManager && null == entityManager) ||
               (null == this.entityManager && null != entityManager) ||
               (null != this.entityManager && null != entityManager && !this.entityManager.equals(entityManager));
    }
}
