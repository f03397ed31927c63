/*
 * Loads, saves and deletes catalog values through a JPA entity manager, walking trees of
 * composition and array values and their children recursively. getValuesByIds reads whole value
 * trees with plain JDBC. One hierarchical query builds the container values, and a second finds
 * the ids of all other values in the same trees, which are then loaded through the entity manager
 * in batches and linked to their parents. saveValue embeds the value type and strips virtual
 * children, then stamps user fields. It then calls checkValueId before checkValueDependencies, so
 * every node has an id before dependent list-item files and referenced objects are saved. The
 * helper managers are created lazily and rebuilt whenever the entity manager they hold differs
 * from this one.
 */
package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.server.ejb.remote.IValueManagerRemote;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueUuid;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcFileType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Implements the remote value manager contract on top of one entity manager; the object, value
 * type and sequence managers it delegates to are cached per instance and tied to that same entity
 * manager.
 */
public class ValueManager implements IValueManagerRemote
{
 /**
  * Only assigned by the Session constructor; every method works through entityManager instead.
  */
 private Session hibernateSession;
 private EntityManager entityManager;
 /**
  * One logger shared by all instances, set once in the static block below.
  */
 private static Logger generalLogger;
 static
 {
  generalLogger = Logger.getLogger(ValueManager.class);
 }

 /**
  * Created on first use by the private getters near the end and replaced when they report a
  * different entity manager.
  */
 private IObjectManager objectManager;
 private IValueTypeManager valueTypeManager;
 private ISequenceManager sequenceManager;

 /**
  * The Hibernate session is also the entity manager that the methods below use.
  */
 public ValueManager(Session hibernateSession)
 {
  this.hibernateSession = hibernateSession;
  this.entityManager = hibernateSession;
 }

 /**
  * This constructor leaves hibernateSession null.
  */
 public ValueManager(EntityManager entityManager)
 {
  this.entityManager = entityManager;
 }
 public UcValue getValue(String valueId) throws UCatalogException {
  generalLogger.info("ValueManager >> getValue --> valueId: "+valueId);
  // find returns null when no row has this id, and the method then returns null without touching
  // the entity manager further.
  UcValue value = entityManager.find(UcValue.class, valueId);
  if(value == null) {
    return null;
  }
  // Detaching first means that embedding the type and loading descriptors below change only this
  // copy, not the managed state that would be flushed.
  entityManager.detach(value);
  // Only a value without an embedded type gets one here; a value that already carries its type is
  // returned without loading list item file descriptors.
  if(value.getValueType() == null)
  {
  	BusinessDataHandler.embedValueType2Value(value, entityManager);
	loadListItemFileDescriptors(value);
  }
  return value;
 }

 /**
  * Delegates with the valueTypeManager field, which stays null until getValueTypeManager has run
  * once.
  */
 public void loadListItemFileDescriptors(UcValue value)
     throws UCatalogException {
     loadListItemFileDescriptors(value, valueTypeManager);
 }
 
 /**
  * Recurses through compositions and arrays down to list values, whose own list items are handed
  * to the value type manager; values of every other metatype are left as they are. Every node in
  * the tree must already have its value type embedded, since each branch reads
  * getValueType().getMetaType().
  */
 private void loadListItemFileDescriptors(UcValue value, 
     IValueTypeManager valueTypeManager)
     throws UCatalogException {
     // composition
     if(value.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION){
         //recursive
         UcValueComposition valueComposition = (UcValueComposition)value;

         if((valueComposition).getValues()!=null&&
             !(valueComposition).getValues().isEmpty()){
             for(UcValue childValue:(valueComposition).getValues()){
                 loadListItemFileDescriptors(childValue, valueTypeManager);
             }
         }

     // array
     }else if(value.getValueType().getMetaType().getId() == Constants.METATYPE_ARRAY){
         //recursive
         UcValueArray valueArray = (UcValueArray)value;
         
         if((valueArray).getValues()!=null&&
             !(valueArray).getValues().isEmpty()){
             for(UcValue childValue:((UcValueArray)value).getValues()){
                 loadListItemFileDescriptors(childValue, valueTypeManager);
             }
         }     

     // list of values
     }else if(value.getValueType().getMetaType().getId() == Constants.METATYPE_LIST){
         UcValueList valueList = (UcValueList)value;
         // The manager comes from the lazy getter, so it exists here even when the field and the
         // parameter are still null.
         getValueTypeManager().loadListItemFileDescriptors(valueList
                 .getOwnListItems());
     }

 }

 /**
  * Same as the two-argument form with value types embedded into the returned values.
  */
 public List<UcValue> getValuesByIds(List<String> valueIds) throws UCatalogException {

     return getValuesByIds(valueIds, true);
 }

 /**
  * Returns the requested values in the order of valueIds, each with its full subtree of children
  * attached, and skips ids that have no row. Example: ids [A, X] where only A exists give [A]. A
  * null or empty list, or one where no id matches, gives null.
  */
 public List<UcValue> getValuesByIds(List<String> valueIds, boolean isNeedEmbeddedValueTypes)
   throws UCatalogException {
  generalLogger.info("ValueManager >> getValuesByIds --> valueIds: "+valueIds);  
  List<UcValue> resultValues = null;

  if(valueIds != null && !valueIds.isEmpty())
   {
      // Every value read by either query, keyed by id; containers from the first query and simple
      // values from the second share this map.
      Map<String, UcValue> values = new HashMap<String, UcValue>();
      // parent value id -> set of child values
      Map<String, Set<UcValue>> childValuesMap = new HashMap<String, Set<UcValue>>();

      Connection connection = null;
      PreparedStatement preparedStatement = null;
      ResultSet resultSet = null;
      try {
          // A separate JDBC connection from the container's data source, closed in the finally
          // block.
          DataSource dataSource = (DataSource)InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
          connection = dataSource.getConnection();

          // One placeholder per requested id, e.g. three ids give "?,?,?"; the same string serves
          // both queries, and bindStrings fills them in list order.
          String valueIdPlaceholders = buildPlaceholders(valueIds.size());
          // Reads only container rows (the metatypes in the IN list) of every tree rooted at a
          // requested id, following parentvalueid links downward through the hierarchical start
          // with / connect by clause.
          preparedStatement = connection.prepareStatement(
                  SQLBuilder.prepareQuery(
                  "select vt.metatypeid, v.* from uc_value v, uc_valuetype vt where vt.valuetypeid = v.valuetypeid and vt.metatypeid in (130, 10) "
                  + "start with v.valueid in (" + valueIdPlaceholders + ") "
                  + "connect by prior v.valueid = v.parentvalueid order SIBLINGS by v.parentvalueid"));
          bindStrings(preparedStatement, valueIds);

          resultSet = preparedStatement.executeQuery();
          // Each row becomes a new, unmanaged container with an empty child set; the child sets
          // gathered below replace these empty ones at the end.
          while (resultSet.next()) {
              // Composition or array
              int metaTypeId = resultSet.getInt(1);
              UcValue value = null;
              // A row whose metatype equals METATYPE_ARRAY becomes an array; any other row of this
              // query becomes a composition.
              if (metaTypeId == Constants.METATYPE_ARRAY) {
                  UcValueArray valueArray = new UcValueArray();
                  valueArray.setValues(new HashSet<UcValue>());
                  value = valueArray;
              } else {
                  UcValueComposition valueComposition = new UcValueComposition();
                  valueComposition.setValues(new HashSet<UcValue>());
                  value = valueComposition;
              }

              value.setIndex(resultSet.getInt("ARRAYINDEX"));

              value.setCreateDate(resultSet.getDate("CREATEDATE"));
              value.setUpdateDate(resultSet.getDate("UPDATEDATE"));
              value.setCreateUserId(resultSet.getString("CREATEUSERID"));
              value.setCreateUserName(resultSet.getString("CREATEUSERNAME"));
              value.setCreateUserDesignation(resultSet.getString("CREATEUSERDESIGNATION"));
              value.setUpdateUserId(resultSet.getString("UPDATEUSERID"));
              value.setUpdateUserName(resultSet.getString("UPDATEUSERNAME"));
              value.setChangeCounter(resultSet.getInt("CHANGECOUNTER"));
              value.setUpdateUserDesignation(resultSet.getString("UPDATEUSERDESIGNATION"));
              value.setId(resultSet.getString("VALUEID"));
              value.setValueTypeId(resultSet.getString("VALUETYPEID"));
              value.setOwnerObjectId(resultSet.getString("OBJECTID"));

              values.put(value.getId(), value);

              // A child is linked only if its parent row was read earlier; the hierarchical query
              // yields a parent before its descendants, so a parent from the same trees is already
              // in the map.
              String parentValueId = resultSet.getString("PARENTVALUEID");
              if (parentValueId != null && values.containsKey(parentValueId)) {
                  Set<UcValue> childValues = childValuesMap.get(parentValueId);
                  if (childValues == null) {
                      childValues = new HashSet<UcValue>();
                      childValuesMap.put(parentValueId, childValues);
                  }
                  childValues.add(value);
              }
          }
          // Closed here so the same variables can hold the second statement; the finally block
          // closes whatever is open at the end.
          resultSet.close();
          preparedStatement.close();

          // SIMPLE VALUES

          List<String> simpleValueIds = new ArrayList<String>();
          Map<String, String> parentValueIdByValueId = new HashMap<String, String>();
          // Finds the ids and parent ids of all non-container values in the same trees; their
          // entities are then loaded through the entity manager rather than built by hand from
          // columns.
          preparedStatement = connection.prepareStatement(
                  SQLBuilder.prepareQuery(
                  "select v.valueid, v.parentvalueid from uc_value v, uc_valuetype vt where vt.valuetypeid = v.valuetypeid and not vt.metatypeid in (130, 10) "
                  + "start with v.valueid in (" + valueIdPlaceholders + ") "
                  + "connect by prior v.valueid = v.parentvalueid"));
          bindStrings(preparedStatement, valueIds);

          resultSet = preparedStatement.executeQuery();
          while (resultSet.next()) {
              String valueId = resultSet.getString("VALUEID");
              String parentValueId = resultSet.getString("PARENTVALUEID");
              simpleValueIds.add(valueId);
              // Roots of the trees have no parent and are not recorded, so they are never linked
              // as children.
              if (parentValueId != null)
                  parentValueIdByValueId.put(valueId, parentValueId);
          }
          // Each pass loads at most 1000 ids and then removes them from simpleValueIds. Example:
          // 2500 ids run as batches of 1000, 1000 and 500, i.e. three queries.
          while (!simpleValueIds.isEmpty()) {
              List<String> simpleValueIdsSubList;
              // Each IN list holds at most 1000 ids. The sublist is copied for the query
              // parameter so that it does not share storage with the list cleared at the loop's end.
              if (simpleValueIds.size() > 1000)
                  simpleValueIdsSubList = simpleValueIds.subList(0, 1000);
              else
                  simpleValueIdsSubList = simpleValueIds;

              Query query = entityManager.createQuery("select o from UcValue o where o.id in (:valueIds)");
              query.setParameter("valueIds", new ArrayList<String>(simpleValueIdsSubList));
              List<UcValue> simpleValues = query.getResultList();
              for (UcValue value : simpleValues) {
                  // Detached so that adding them to child sets of the hand-built containers is not
                  // tracked by the entity manager.
                  entityManager.detach(value);

                  values.put(value.getId(), value);
                  // A simple value is attached only when its parent is a container from the first
                  // query.
                  if (parentValueIdByValueId.containsKey(value.getId())) {
                      String parentValueId = parentValueIdByValueId.get(value.getId());
                      if (values.containsKey(parentValueId)) {
                          Set<UcValue> childValues = childValuesMap.get(parentValueId);
                          if (childValues == null) {
                              childValues = new HashSet<UcValue>();
                              childValuesMap.put(parentValueId, childValues);
                          }
                          childValues.add(value);
                      }
                  }
              }
              // Clearing a subList view removes those ids from simpleValueIds itself; for the last
              // batch the sublist is simpleValueIds, so the clear empties it and ends the loop.
              simpleValueIdsSubList.clear();  //  TODO: сделать задом наперед, чтобы не копировать список
          }

          // Every key here is the id of a container built by the first query, so the parent is
          // either an array or a composition.
          for (String parentValueId : childValuesMap.keySet()) {
              UcValue parentValue = values.get(parentValueId);
              if (parentValue instanceof UcValueArray)
                  ((UcValueArray) parentValue).setValues(childValuesMap.get(parentValueId));
              else
                  ((UcValueComposition) parentValue).setValues(childValuesMap.get(parentValueId));
          }
      } catch (Exception exc) {
          // Any failure in the JDBC or JPA steps is rethrown with the database access error code
          // and the cause attached.
          throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS, exc);
      } finally {
          // Close failures are ignored so that the remaining resources are still closed.
          if (resultSet != null)
              try {
                  resultSet.close();
              } catch (Exception exc1) {
              }
          if (preparedStatement != null)
              try {
                  preparedStatement.close();
              } catch (Exception exc1) {
              }
          if (connection != null)
              try {
                  connection.close();
              } catch (Exception exc1) {
              }
      }
      // Result order follows valueIds; an id listed twice yields the same object twice.
      resultValues = new ArrayList<UcValue>();
      for (String valueId : valueIds) {
          if (values.containsKey(valueId)) {
              UcValue value = values.get(valueId);
              // Containers built from JDBC rows carry only a value type id, so without this step
              // they have no embedded type when the flag is false.
              if (isNeedEmbeddedValueTypes && value.getValueType() == null) {
                  BusinessDataHandler.embedValueType2Value(value, entityManager);
              }
              resultValues.add(value);
          }

      }
      // An empty result is reported as null, the same as for empty input.
      if (resultValues.isEmpty())
          resultValues = null;
  }
  generalLogger.info("ValueManager >> getValuesByIds --> value amount "+(resultValues != null ? resultValues.size() : 0));  
  return  resultValues;
 }

 /**
  * Loads only the listed values through one JPQL IN query on the current entity manager, with no
  * batching and no reading of subtrees over JDBC; the result keeps request order, skips unknown
  * ids and is null when nothing matches.
  */
 public List<UcValue> getValuesByIdsWithinTransaction(List<String> valueIds, boolean isNeedEmbeddedValueTypes)
   throws UCatalogException {
     generalLogger.info("ValueManager >> getValuesByIdsWithinTransaction --> valueIds: "+valueIds);  
     List<UcValue> values = null;
     if(valueIds != null && !valueIds.isEmpty())
     {
       Query query = entityManager.createQuery("select o from UcValue o where o.id in (:valueIds)");
       query.setParameter("valueIds", valueIds);
       values = query.getResultList();

       // Keyed by id so the result can be rebuilt in the order of valueIds; a repeated id again
       // appears repeatedly.
       Map<String, UcValue> valuesMap = new HashMap<String, UcValue>(values.size());
       if(values != null && !values.isEmpty())
       {
         for(UcValue value : values)
         {
           entityManager.detach(value);
           valuesMap.put(value.getId(), value);
         }

         values = new ArrayList<UcValue>(valuesMap.size());

         for(String valueId : valueIds)
         {
           if(valuesMap.containsKey(valueId))
           {
             UcValue value = valuesMap.get(valueId);
             if(isNeedEmbeddedValueTypes && value.getValueType() == null)
             {
               BusinessDataHandler.embedValueType2Value(value, entityManager);
             }
             values.add(value);
           }
         }
       }
       else
       {
         values = null;
       }
     }
     return values;
 }
 
 /**
  * Deletes children before their parent, depth-first through compositions and arrays; an unknown
  * id returns without error.
  */
 public void deleteValue(UcSession session, String valueId) throws UCatalogException {
  generalLogger.info("ValueManager >> deleteValue --> valueId: "+valueId);  
  // getValue returns a detached copy with its type embedded; the copy is used only to read
  // children and metatype.
  UcValue value = getValue(valueId);
  if(value == null) {
    return;
  }
  
  // If composition recurrently call deleteValue for all sub values
  if(value.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION)
  {
    for(UcValue childValue : ((UcValueComposition)value).getValues())
    {
      deleteValue(session, childValue.getId());
    }
  }
  // If array recurrently call deleteValue for all sub values
  else if(value.getValueType().getMetaType().getId() == Constants.METATYPE_ARRAY)
  {
    for(UcValue childValue : ((UcValueArray)value).getValues())
    {
      deleteValue(session, childValue.getId());
    }
  }

  // A fresh managed instance is looked up because JPA's remove rejects detached entities.
  entityManager.remove(entityManager.find(UcValue.class,valueId));

 }
 /**
  * Saves a value tree and returns the stored value; the value type must be found by id when it is
  * not embedded, since every later step reads the metatype.
  */
 public UcValue saveValue(UcSession ucSession, UcValue value) throws UCatalogException
 {
  generalLogger.info("ValueManager >> saveValue --> value: "+value);  

  // The shared value type cache is consulted first, and the value type manager is asked only for
  // ids the cache lacks.
  if(value.getValueType() == null)
  {
      UcValueType valueType = null;
      if(ValueTypeCache.getValueTypeCache().containsValueType(value.getValueTypeId()) == true) {
          valueType = ValueTypeCache.getValueTypeCache().getUcValueType(value.getValueTypeId());
      } else {
          valueType = getValueTypeManager().getValueType(value.getValueTypeId());
      }
      BusinessDataHandler.embedValueType2Value(value, valueType, entityManager);
  }

  // Virtual children are dropped before comparison and persistence, so they are never stored.
  removeVirtualValues(value);

  UcValue oldValue = null;
  if(value.getId() != null)
  {
    oldValue = entityManager.find(UcValue.class, value.getId());
    // When the stored value equals the incoming one, the value is returned untouched: no user
    // stamps and no id or dependency handling.
    if(oldValue != null && oldValue.equals(value)) {
        generalLogger.info("ValueManager >> saveValue --> value is not changed");
        return value;
    }
  }

  // Creator fields are set only once, on the first save; updater fields are overwritten on every
  // save.
  if(value.getCreateUserId() == null) {
    value.setCreateUserId(ucSession.getUserId());
    value.setCreateUserName(ucSession.getUserName());
    value.setCreateUserDesignation(ucSession.getUserDesignation());
  }

  value.setUpdateUserId(ucSession.getUserId());
  value.setUpdateUserName(ucSession.getUserName());
  value.setUpdateUserDesignation(ucSession.getUserDesignation());

  // Ids are assigned across the whole tree before dependencies are resolved and before persist, so
  // new list items and child values already carry their keys.
  checkValueId(ucSession, value);
  checkValueDependencies(ucSession, value);
  // For an existing row, merge returns the managed copy and value is rebound to it; a new value is
  // persisted directly, and persist on an already managed entity has no further effect.
  if(value.getId() != null && oldValue != null) {
      value = entityManager.merge(value);
  }

  entityManager.persist(value);

  // The returned entity, managed or merged, may lack an embedded type, so it is embedded again
  // together with the list item file descriptors.
  if(value.getValueType() == null) {
      BusinessDataHandler.embedValueType2Value(value, entityManager);
      loadListItemFileDescriptors(value);
  }
  return value;
 }

 /**
  * Removes virtual children from compositions and arrays through the iterator, so the set is
  * modified safely during the walk; a virtual child's own subtree is dropped with it, and
  * non-virtual children are searched in turn.
  */
 private void removeVirtualValues(UcValue value) {
    if(value.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION) {
        UcValueComposition valueComposition = (UcValueComposition)value;
        if(valueComposition.getValues() != null && !valueComposition.getValues().isEmpty()) {
            Iterator<UcValue> valuesIterator = valueComposition.getValues().iterator();
            while(valuesIterator.hasNext()) {
                UcValue childValue = valuesIterator.next();
                if(childValue.getValueType().isVirtual()) {
                    valuesIterator.remove();
                } else {
                    removeVirtualValues(childValue);
                }
            }
        }
    } else if(value.getValueType().getMetaType().getId() == Constants.METATYPE_ARRAY) {
        UcValueArray valueArray = (UcValueArray)value;
        if(valueArray.getValues() != null && !valueArray.getValues().isEmpty()) {
            Iterator<UcValue> valuesIterator = valueArray.getValues().iterator();
            while(valuesIterator.hasNext()) {
                UcValue childValue = valuesIterator.next();
                if(childValue.getValueType().isVirtual()) {
                    valuesIterator.remove();
                } else {
                    removeVirtualValues(childValue);
                }
            }
        }
    }
 }

/**
 * Assigns unique ids for all concerned objects, which don't have ids already
 * @param ucSession UCatalog session
 * @param value value whose ids are checked, including its child values
 * @throws UCatalogException
 */

 public void checkValueId(UcSession ucSession, UcValue value) throws UCatalogException {
     // A value without an id gets the next "UC_VALUE" sequence value and is flagged as new.
     if(value.getId() == null) {
         value.setId(getSequenceManager().getNextValue("UC_VALUE"));
         value.setNew(true);
     }

     if(value.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION) {
         UcValueComposition valueComposition = (UcValueComposition)value;
         if(valueComposition.getValues() != null && valueComposition.getValues().size() > 0) {
             for(UcValue childValue : valueComposition.getValues()) {
                 checkValueId(ucSession, childValue);
             }
         }
     } else if(value.getValueType().getMetaType().getId() == Constants.METATYPE_ARRAY) {
        UcValueArray valueArray = (UcValueArray)value;
         if(valueArray.getValues() != null && valueArray.getValues().size() > 0) {
             for(UcValue childValue : valueArray.getValues()) {
                 checkValueId(ucSession, childValue);
             }
         }
     } else if(value.getValueType().getMetaType().getId() == Constants.METATYPE_UUID) {
        // unique identifier: generate one unless it is supplied externally
        UcValueUuid valueUuid = (UcValueUuid)value;
        // A uuid that is already set is never replaced, and an external uuid type with a blank
        // uuid stays blank.
        if(StringUtils.isBlank(valueUuid.getUuid())) {
            if(!valueUuid.getValueTypeUuid().isExternal()) {
                valueUuid.setUuid(UUID.randomUUID().toString());
            }
        }
     } else if(value.getValueType().getMetaType().getId() == Constants.METATYPE_LIST) {
        UcValueList valueList = (UcValueList)value;
        if(valueList.getOwnListItems() != null && valueList.getOwnListItems().size() > 0) {
            // When the selection set is null no own item is removed, and items only receive new
            // ids.
            Set<String> selectedOwnListItemIds = valueList.getSelectedOwnListItemIds();
            Iterator<UcListItem> listItemIterator = valueList.getOwnListItems().iterator();
            while(listItemIterator.hasNext()) {
                UcListItem listItem = listItemIterator.next();
                // Removal goes ahead even when deleting the item's file fails, because that
                // exception is caught and ignored.
                if(selectedOwnListItemIds != null && !selectedOwnListItemIds.contains(listItem.getId())) {
                    // unselected own list items are removed together with their files
                    try {
                        if(listItem.getValueFileId() != null) {
                            deleteValue(ucSession, listItem.getValueFileId());
                        }
                    } catch(Exception exc) {
                    }
                    listItemIterator.remove();
                } else {
                    try {
                        // A missing or non-positive id marks an unsaved item; it gets the next
                        // "UC_LISTITEM" value, and the selection swaps the old id for the new one.
                        // Example: selected item "-1" leaves the set and its new sequence id takes
                        // its place. An id that is not a number is caught here and the item keeps
                        // it.
                        if(listItem.getId() == null || Integer.parseInt(listItem.getId()) <= 0) {
                            if(selectedOwnListItemIds != null && selectedOwnListItemIds.contains(listItem.getId())) {
                                selectedOwnListItemIds.remove(listItem.getId());
                            }
                            listItem.setId(getSequenceManager().getNextValue("UC_LISTITEM"));
                            if(selectedOwnListItemIds != null) {
                                selectedOwnListItemIds.add(listItem.getId());
                            }
                        }
                    } catch(Exception exc) {
                    }
                }
            }
        }
     }
 }

 /**
  * Prepares a value tree for persisting after ids are assigned: children inherit user stamps and
  * owner object, child value types are resolved, file types are found, and list-item files and
  * referenced objects are saved first.
  */
 public void checkValueDependencies(UcSession ucSession, UcValue value) throws UCatalogException {
     if(value.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION) {
         UcValueComposition valueComposition = (UcValueComposition)value;
         if(valueComposition.getValues() != null && valueComposition.getValues().size() > 0) {
             for(UcValue childValue : valueComposition.getValues()) {
                  // Each child takes its parent's updater fields, and creator fields too when it
                  // has none, before descending, so the stamps set by saveValue reach the whole
                  // tree.
                  setFieldsFromParentValue(value, childValue);

                  if(valueComposition.getOwnerObjectId() != null) {
                    childValue.setOwnerObjectId(valueComposition.getOwnerObjectId());
                  }
                 
                 // Child value Type is null
                 Map<String,UcValueType> childValueTypesByName = null;
                 Map<String,UcValueType> childValueTypesById = null;
                 // A child without a value type id gets its type by name from the composition
                 // type's member types; if that leaves no type, it is looked up by id among the
                 // same members.
                 if(childValue.getValueTypeId() == null) {
                    if(childValueTypesByName == null) {
                       childValueTypesByName = new HashMap<String,UcValueType>();
                       for(UcValueType childValueType : valueComposition.getValueTypeComposition().getValueTypes()) {
                          childValueTypesByName.put(childValueType.getName(), childValueType);
                       }
                    }
                    childValue.setValueType(childValueTypesByName.get(childValue.getValueTypeName()));
                 }
                 
                 if(childValue.getValueType() == null) {
                    if(childValueTypesById == null) {
                       childValueTypesById = new HashMap<String,UcValueType>();
                       for(UcValueType childValueType : valueComposition.getValueTypeComposition().getValueTypes()) {
                          childValueTypesById.put(childValueType.getId(), childValueType);
                       }
                    }
                    childValue.setValueType(childValueTypesById.get(childValue.getValueTypeId()));
                 }

                 checkValueDependencies(ucSession, childValue);
             }
         }
     } else if(value.getValueType().getMetaType().getId() == Constants.METATYPE_ARRAY) {
        UcValueArray valueArray = (UcValueArray)value;
         if(valueArray.getValues() != null && valueArray.getValues().size() > 0) {
             for(UcValue childValue : valueArray.getValues()) {
                  setFieldsFromParentValue(value, childValue);

                  if(valueArray.getOwnerObjectId() != null) {
                    childValue.setOwnerObjectId(valueArray.getOwnerObjectId());
                  }
                  checkValueDependencies(ucSession, childValue);
              }
         }
     } else if(value.getValueType().getMetaType().getId() == Constants.METATYPE_FILE) {
         // The lookup below runs for a file with no type but an extension, a type with id 0
         // carrying an extension, or a file without an extension. Example: no type and extension
         // "PDF" query lower(extension) = "pdf"; if no row matches, the type with a null extension
         // is used.
         UcValueFile valueFile = (UcValueFile)value;
         // If file type is null or has a candidate file type id then find file type over extension
         // or if the extension does not is recognized set default file type
         if((valueFile.getFileType() == null && valueFile.getFileExtension() != null && !"".equals(valueFile.getFileExtension())) ||
            (valueFile.getFileType() != null && valueFile.getFileType().getId() == 0 && valueFile.getFileType().getExtension() != null && !"".equals(valueFile.getFileType().getExtension())) ||
            valueFile.getFileExtension() == null || "".equals(valueFile.getFileExtension())
           ) 
         {
           Query ftQuery;
           // The candidate type's extension is preferred over the file's own extension; with
           // neither, the type without an extension is chosen directly.
           if(valueFile.getFileType() != null && valueFile.getFileType().getExtension() != null && !"".equals(valueFile.getFileType().getExtension())) {
             ftQuery = entityManager.createQuery("select ft from UcFileType ft where lower(ft.extension) = :extension");
             ftQuery.setParameter("extension", valueFile.getFileType().getExtension().toLowerCase());
           } else if(valueFile.getFileExtension() != null && !"".equals(valueFile.getFileExtension())) {
             ftQuery = entityManager.createQuery("select ft from UcFileType ft where lower(ft.extension) = :extension");
             ftQuery.setParameter("extension", valueFile.getFileExtension().toLowerCase());
           } else {
             ftQuery = entityManager.createQuery("select ft from UcFileType ft where ft.extension is null");
           }
           try {
             // Only NoResultException leads to the fallback; any other failure of getSingleResult
             // propagates.
             valueFile.setFileType((UcFileType)ftQuery.getSingleResult());
           } catch(NoResultException nrexc) {
             ftQuery = entityManager.createQuery("select ft from UcFileType ft where ft.extension is null");
             valueFile.setFileType((UcFileType)ftQuery.getSingleResult());
           }
         } else if(valueFile.getFileType() != null && valueFile.getFileType().getId() != 0) {
            // A known file type (non-zero id) is replaced by its managed instance.
            valueFile.setFileType(entityManager.merge(valueFile.getFileType()));
         }
     } else if(value.getValueType().getMetaType().getId() == Constants.METATYPE_LIST) {
        UcValueList valueList = (UcValueList)value;
        Map<String,UcListItem> listItemsByName = null;
        if(valueList.getListItems() != null && valueList.getListItems().size() > 0) {
           for(UcListItem listItem : valueList.getListItems()) {
             // List items without an id take the id of the value type's list item with the same
             // name.
             if(listItem.getId() == null) {
                if(listItemsByName == null) {
                    listItemsByName = new HashMap<String,UcListItem>();
                    for(UcListItem typeListItem : valueList.getValueTypeList().getListItems()) {
                        listItemsByName.put(typeListItem.getName(), typeListItem);
                    }
                }
                listItem.setId(listItemsByName.get(listItem.getName()).getId());
             }
           }
        }
        if(valueList.getOwnListItems() != null && valueList.getOwnListItems().size() > 0) {
           for(UcListItem listItem : valueList.getOwnListItems()) {
             try {
                // An own list item's file is saved as a new value when its file id is missing or
                // not positive, or when the file is marked temp. Its id is cleared first so the
                // save assigns a fresh one, and the new id is stored on the item. A file id that
                // is not a number is ignored.
                if((listItem.getValueFile() != null && (listItem.getValueFileId() == null || Integer.parseInt(listItem.getValueFileId()) <= 0)) || (listItem.getValueFile() != null && listItem.getValueFile().isTemp())) {
                    listItem.getValueFile().setId(null);
                    // The file goes through the full saveValue path, including user stamps, id
                    // assignment and its own dependencies.
                    listItem.setValueFileId(saveValue(ucSession, listItem.getValueFile()).getId());
                }
             } catch(NumberFormatException exc) {
             }
           }
        }
     } else if(value.getValueType().getMetaType().getId() == Constants.METATYPE_OBJECT) {
        UcValueObject valueObject = (UcValueObject)value;
        // An object is saved only when the value holds it but no object id yet; the saved object
        // returned replaces the one held.
        if(valueObject.getObjectId() == null && valueObject.getObject() != null) {
            valueObject.setObject(getObjectManager().saveObject(ucSession, valueObject.getObject()));
        }
     }
 }

 /*******************************************************************************
 /* Delete all values by value type id.
 *******************************************************************************/
 public void deleteValuesByValueType(UcSession ucSession, String valueTypeId) throws UCatalogException {
   // Removes every value whose own type id matches; the query returns managed entities, so remove
   // needs no extra find, and children of other types are not visited.
   generalLogger.info("ValueManager >> deleteValuesByValueType --> valueTypeId: "+valueTypeId);  
    Query query = entityManager.createQuery("select v from UcValue v where v.valueTypeId = :valueTypeId");
    query.setParameter("valueTypeId", valueTypeId);
    List<UcValue> values = query.getResultList();
    for(UcValue value : values)
    {
      entityManager.remove(value);
    }
 }

// File content is stored in several tables; fileLocation names the table
 public byte[] getFileContent(String fileId, String fileLocation) throws UCatalogException {
    byte[] result = null;

    generalLogger.info("ValueManager >> getFileContent --> fileId: "+fileId+", fileLocation: "+fileLocation);  

     Connection connection = null;
     PreparedStatement preparedStatement = null;
     ResultSet resultSet = null;
     try
     {
        DataSource dataSource = (DataSource)InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
        connection = dataSource.getConnection();

        // The location is spliced into the SQL as a table name, so only identifier-shaped strings
        // pass. Example: "uc_file" gives "select data from uc_file where uc_fileid = ?". The check
        // runs inside the try, so a rejected name surfaces as a database access UCatalogException.
        if(fileLocation == null || !fileLocation.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Invalid file location: " + fileLocation);
        }
        preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery("select data from "+fileLocation+" where "+fileLocation+"id = ?"));
        preparedStatement.setString(1, fileId);

        resultSet = preparedStatement.executeQuery();

        if(resultSet.next()) 
        {
           // The binary column is copied in chunks of up to 10000 bytes until read returns -1.
           InputStream blobIS = resultSet.getBinaryStream(1);
           if(blobIS != null) 
           {
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              byte[] buffer = new byte[10000];
              while(true) 
              {
                 final int read = blobIS.read(buffer);
                 if(read == -1) {
                    break;
                 }
                 baos.write(buffer, 0, read);
              }
              baos.close();
              result = baos.toByteArray();
           }
        }
        if(result == null) {
            result = new byte[0];
        }
     }
     catch(Exception exc)
     {
       throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS, exc);
     }
     finally
     {
       if(resultSet != null) try { resultSet.close(); } catch(Exception exc) {}
       if(preparedStatement != null) try { preparedStatement.close(); } catch(Exception exc) {}
       if(connection != null) try { connection.close(); } catch(Exception exc) {}
     }
     return result;
   }

/**
 * Set fields for child value from root parent. TODO: should by revised
 */
 private void setFieldsFromParentValue(UcValue parentValue, UcValue childValue) {
     // Creator fields come from the parent only when the child has none; updater fields always
     // take the parent's.
     if(childValue.getCreateUserId() == null) {
      childValue.setCreateUserId(parentValue.getCreateUserId());
      childValue.setCreateUserName(parentValue.getCreateUserName());
      childValue.setCreateUserDesignation(parentValue.getCreateUserDesignation());
     }
     childValue.setUpdateUserId(parentValue.getUpdateUserId());
     childValue.setUpdateUserName(parentValue.getUpdateUserName());
     childValue.setUpdateUserDesignation(parentValue.getUpdateUserDesignation());
 }


 /**
  * Builds count comma-separated "?" markers; a count of 0 gives an empty string.
  */
 private static String buildPlaceholders(int count) {
     StringBuilder placeholders = new StringBuilder();
     for(int i = 0; i < count; i++) {
         if(i > 0) {
             placeholders.append(",");
         }
         placeholders.append("?");
     }
     return placeholders.toString();
 }

 /**
  * JDBC parameters are 1-based, so list index i binds to position i + 1.
  */
 private static void bindStrings(PreparedStatement preparedStatement, List<String> parameters) throws java.sql.SQLException {
     for(int i = 0; i < parameters.size(); i++) {
         preparedStatement.setString(i + 1, parameters.get(i));
     }
 }

 /**
  * Each of the three getters builds its manager on the current entity manager on first use, or
  * again when the cached one reports a different entity manager.
  */
 private IObjectManager getObjectManager() {
     if(objectManager == null || objectManager.entityManagerOutOfDate(entityManager)){
         objectManager = new ObjectManager(entityManager);
     }
     return objectManager;
 }

 private IValueTypeManager getValueTypeManager() {
     if(valueTypeManager == null || valueTypeManager.entityManagerOutOfDate(entityManager)){
         valueTypeManager = new ValueTypeManager(entityManager);
     }
     return valueTypeManager;
 }

 private ISequenceManager getSequenceManager() {
     if(sequenceManager == null || sequenceManager.entityManagerOutOfDate(entityManager)){
         sequenceManager = new SequenceManager(entityManager);
     }
     return sequenceManager;
 }

 /**
  * True when exactly one of the two entity managers is null, or both are set and not equal; two
  * nulls count as up to date.
  */
 public boolean entityManagerOutOfDate(EntityManager entityManager){
	return (this.entityManager != null && entityManager == null) ||
       (this.entityManager == null && entityManager != null) || (this.entityManager != null
       && entityManager != null && !this.entityManager.equals(entityManager)); 
  }
}
