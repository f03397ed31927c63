/*
 * Static helpers for the catalog's value model. They attach classes and value types to loaded
 * objects, and build empty objects and values from their types. They copy field contents to and
 * from flat string maps, validate values, describe changes, turn single fields into list fields,
 * and order parent-linked object lists into trees. Value trees are walked recursively by switching
 * on the meta type id of each value's type: composition and array values recurse into their
 * children, and leaf types are handled case by case. Value types are looked up first in a map from
 * the caller, then in ValueTypeCache, then through a ValueTypeManager created on the given
 * EntityManager.
 */
package com.fennoria.lib.ucatalog.common.utils;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.data.IHierarchyObject;
import com.fennoria.lib.ucatalog.common.data.IObject;
import com.fennoria.lib.ucatalog.common.data.SearchCriteriaProperties;
import com.fennoria.lib.ucatalog.common.data.TreeNode;
import com.fennoria.lib.ucatalog.server.ejb.ClassCache;
import com.fennoria.lib.ucatalog.server.ejb.ClassManager;
import com.fennoria.lib.ucatalog.server.ejb.IClassManager;
import com.fennoria.lib.ucatalog.server.ejb.IObjectManager;
import com.fennoria.lib.ucatalog.server.ejb.IValueTypeManager;
import com.fennoria.lib.ucatalog.server.ejb.ObjectManager;
import com.fennoria.lib.ucatalog.server.ejb.ValueTypeCache;
import com.fennoria.lib.ucatalog.server.ejb.ValueTypeManager;
import com.fennoria.lib.ucatalog.server.persistence.IHierarchyObjectSortKey;
import com.fennoria.lib.ucatalog.server.persistence.UcClass;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.HasChildValues;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueClass;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDate;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDouble;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInterval;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueRichText;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueUuid;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeArray;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDateTime;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeInteger;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no state besides the logger, and every method except createValueMap(UcValue, boolean) is
 * static, so calls from different callers share nothing but that logger and the global caches.
 */
@SuppressWarnings("rawtypes")
public class BusinessDataHandler {

    /**
     * Several debug messages are wrapped in isDebugEnabled checks so their string concatenation
     * only runs when debug output is on.
     */
    private static Logger generalLogger = Logger.getLogger( BusinessDataHandler.class );

    /**
     * Resolves the class's value type through three sources in turn: the caller's map when it is
     * non-null, the shared ValueTypeCache, and finally a database read through a new
     * ValueTypeManager. A class without a value type id is left untouched. If all three sources
     * return null, the class keeps whatever value type it already had.
     */
    public static void postLoadUcClass( UcClass pUcClass, Map<String, UcValueType> pValueTypesCache, EntityManager pEntityManager ) throws UCatalogException {
        if ( pUcClass.getValueTypeId() != null ) {
            UcValueType valueType = pValueTypesCache != null ? pValueTypesCache.get( pUcClass.getValueTypeId() ) : null;
            if ( valueType == null ) {
                valueType = ValueTypeCache.getValueTypeCache().getUcValueType( pUcClass.getValueTypeId() );
            }
            if ( valueType == null ) {
                IValueTypeManager valueTypeManager = new ValueTypeManager( pEntityManager );
                valueType = valueTypeManager.getValueType( pUcClass.getValueTypeId() );
            }
            if ( valueType != null ) {
                pUcClass.setValueType( valueType );
            }
        }
    }

    /**
     * Batch form that avoids one query per class. Ids that the first lookup cannot resolve are
     * gathered and fetched together with a single getValueTypesByIds call, and a second pass then
     * fills the classes that are still missing a type.
     */
    public static void postLoadUcClasses( List<UcClass> pClasses, Map<String, UcValueType> pValueTypesCache, EntityManager pEntityManager ) throws UCatalogException {
        // A set, so ten classes sharing one unresolved id add that id to the query only once.
        Set<String> valueTypeIds = new HashSet<String>();
        for ( UcClass clazz : pClasses ) {
            if ( clazz.getValueTypeId() != null ) {
                // When a map is passed, only the map is consulted here; the global ValueTypeCache
                // is used only when the map is null.
                UcValueType valueType = pValueTypesCache != null ? pValueTypesCache.get( clazz.getValueTypeId() ) :
                        ValueTypeCache.getValueTypeCache().getUcValueType( clazz.getValueTypeId() );
                if ( valueType != null ) {
                    clazz.setValueType( valueType );
                } else {
                    valueTypeIds.add( clazz.getValueTypeId() );
                }
            }
        }
        // When every class was resolved from the map or cache, no ValueTypeManager is created and
        // no query runs.
        if ( !valueTypeIds.isEmpty() ) {
            IValueTypeManager valueTypeManager = new ValueTypeManager( pEntityManager );
            List<UcValueType> valueTypesFromDB = valueTypeManager.getValueTypesByIds( new ArrayList<String>( valueTypeIds ) );
            // Indexes the returned types by id so that each class can be matched in constant time,
            // regardless of the order in which the database returned them.
            Map<String, UcValueType> valueTypesMapFromDB = new HashMap<String, UcValueType>();
            for ( UcValueType valueType : valueTypesFromDB ) {
                valueTypesMapFromDB.put( valueType.getId(), valueType );
            }
            // Only classes still lacking a type are touched. An id the database did not return
            // yields null from the map, so such a class ends with a null value type.
            for ( UcClass clazz : pClasses ) {
                if ( ( clazz.getValueTypeId() != null ) && ( clazz.getValueType() == null ) ) {
                    clazz.setValueType( valueTypesMapFromDB.get( clazz.getValueTypeId() ) );
                }
            }
        }
    }


    /**
     * Attaches the class to a loaded object. For a relational object that is not flagged as
     * unmigrated, it rebuilds a composition value from the object's column-value map, so that
     * callers get a value tree like that of other objects. The class comes from the caller's map,
     * or from ClassCache when the map is null or lacks the id. It is dereferenced right after, so
     * it must be found in one of the two.
     */
    public static void postLoadUcObject( UcObject pUcObject, Map<String, UcClass> pUcClassesCache ) throws UCatalogException {
        UcClass clazz = pUcClassesCache != null ? pUcClassesCache.get( pUcObject.getClassId() ) : null;
        if ( clazz == null ) {
            clazz = ClassCache.getClassCache().getUcClass( pUcObject.getClassId() );
        }
        if ( generalLogger.isDebugEnabled() ) {
            generalLogger.debug( "BusinessDataHandler >> postLoadUcObject --> object: " + pUcObject + ", clazz: " + clazz );
        }
        pUcObject.setUcClass( clazz );

        // Non-relational objects, and relational ones still flagged as not migrated, keep whatever
        // value they were loaded with and return here with only the class set.
        if ( clazz.getIsRelational() && ( !pUcObject.getNotMigrated2Relational() ) ) {
            if ( generalLogger.isDebugEnabled() ) {
                generalLogger.info( "BusinessDataHandler >> postLoadUcObject --> process relational object" );
            }
            // A relational class must carry a composition value type; any other meta type makes
            // this cast throw ClassCastException.
            UcValueTypeComposition valueTypeComposition = ( UcValueTypeComposition ) clazz.getValueType();
            UcValueComposition valueComposition = new UcValueComposition();
            valueComposition.setValueType( valueTypeComposition );
            if ( generalLogger.isDebugEnabled() ) {
                generalLogger.debug( "BusinessDataHandler >> postLoadUcObject --> value type: " + valueTypeComposition );
            }

            // Insertion order follows the composition's child types, so the rebuilt children come
            // out in the type's declared order.
            Set<UcValue> values = new LinkedHashSet<UcValue>();
            if ( valueTypeComposition.getValueTypes() != null ) {
                generalLogger.debug( "BusinessDataHandler >> postLoadUcObject --> valueTypeComposition.getValueTypes(): " + valueTypeComposition.getValueTypes() );

                for ( UcValueType internalValueType : valueTypeComposition.getValueTypes() ) {
                    int metaTypeId = internalValueType.getMetaType().getId();
                    // These meta types are read from plain column values. A list joins this group
                    // only when the object names it in its relational referenced value type names;
                    // every other list, composition, array or file falls to the else branch.
                    if ( ( metaTypeId == Constants.METATYPE_BOOLEAN ) || ( metaTypeId == Constants.METATYPE_CLASS ) || ( metaTypeId == Constants.METATYPE_DATE )
                            || ( metaTypeId == Constants.METATYPE_DATETIME ) || ( metaTypeId == Constants.METATYPE_DOUBLE ) || ( metaTypeId == Constants.METATYPE_INTEGER )
                            || ( metaTypeId == Constants.METATYPE_INTERVAL ) || ( metaTypeId == Constants.METATYPE_OBJECT ) || ( metaTypeId == Constants.METATYPE_TEXT )
                            || ( metaTypeId == Constants.METATYPE_UUID ) || ( metaTypeId == Constants.METATYPE_RICHTEXT ) || ( metaTypeId == Constants.METATYPE_TIME )
                            || ( ( metaTypeId == Constants.METATYPE_LIST ) && ( pUcObject.getRelationalReferencedValueTypeNames() != null ) &&
                            pUcObject.getRelationalReferencedValueTypeNames().contains( internalValueType.getName() ) ) ) {
                        // The column map entry may already be a UcValue, which is reused as is, or
                        // a raw column value. A raw value becomes the default content of a new
                        // empty value, and that new value is written back into the map, so a
                        // second call finds a UcValue and does not wrap it again.
                        Object valueValue = pUcObject.getRelationalColumnValues().get( internalValueType.getName() );
                        UcValue value;
                        if ( (valueValue != null) && UcValue.class.isAssignableFrom(valueValue.getClass()) ) {
                            value = (UcValue) valueValue;
                        } else {
                            value = BusinessDataHandler.createEmptyValue( internalValueType, valueValue );
                            pUcObject.getRelationalColumnValues().put( internalValueType.getName(), value );
                        }
                        values.add( value );
                        // Lists taken from columns get postLoad called once they are in the set;
                        // the cast relies on createEmptyValue returning a UcValueList for the list
                        // meta type.
                        if ( metaTypeId == Constants.METATYPE_LIST ) {
                            ( ( UcValueList )value ).postLoad();
                        }
                    } else {
                        // For the remaining meta types, the column map is expected to hold a
                        // UcValue or nothing; any other object under that name makes the cast
                        // throw.
                        UcValue value = ( UcValue ) pUcObject.getRelationalColumnValues().get( internalValueType.getName() );
                        if ( value == null ) {
                            // A missing entry is replaced by an empty value, unless the object
                            // lists the name as grid-irrelevant, in which case the field is simply
                            // left out of the rebuilt composition.
                            Set<String> gridIrrelevantValueTypeNames = pUcObject.getGridIrrelevantValueTypeNames();
                            if ( ( gridIrrelevantValueTypeNames == null ) || !gridIrrelevantValueTypeNames.contains( internalValueType.getName() ) ) {
                                value = BusinessDataHandler.createEmptyValue( internalValueType );
                            }
                        }
                        if ( value != null ) {
                            values.add( value );
                        }
                    }
                }
            }
            // The children are handed over as one ordered set after the loop, so the composition
            // never sees a partly filled child list.
            valueComposition.setValuesSorted( values );
            // The value must be set before fillRelationalColumnValues runs, because that call
            // works on the object's current value.
            pUcObject.setValue( valueComposition );

            pUcObject.fillRelationalColumnValues();
            pUcObject.getCreateDate();

            // Runs last, after every child is in place and the column values are refreshed, so the
            // point it fixes covers the fully rebuilt value.
            pUcObject.getValue().fixResetValuePoint();
        }
    }

    /**
     * Same as the two-argument form with captions as keys.
     */
    public static Map<String,Integer> validateValue( UcValue pValue ) {
        return BusinessDataHandler.validateValue( pValue, true );
    }

    /**
     * Collection form with captions as keys.
     */
    public static Map<String,Integer> validateValue( Collection<UcValue> pValues ) {
        return BusinessDataHandler.validateValue( pValues, true );
    }

    /**
     * Returns a map from field caption, or field name when pUseCaptions is false, to an error
     * code. An empty map means the value passed. LinkedHashMap keeps fields in the order the
     * recursive walk met them. Two fields with the same caption collapse into one entry.
     */
    public static Map<String,Integer> validateValue( UcValue pValue, boolean pUseCaptions ) {
        Map<String,Integer> invalidFields = new LinkedHashMap<String, Integer>();
        if ( generalLogger.isDebugEnabled() ) {
            generalLogger.debug( "BusinessDataHandler >> validateValue --> value: " + pValue.getId() );
        }
        BusinessDataHandler.validateValue( pValue, invalidFields, pUseCaptions );
        return invalidFields;
    }

    /**
     * All values write into one shared map, so a later field with the same key overwrites the code
     * of an earlier one but keeps the earlier position.
     */
    public static Map<String,Integer> validateValue( Collection<UcValue> pValues, boolean pUseCaptions ) {
        Map<String,Integer> invalidFields = new LinkedHashMap<String, Integer>();
        for ( UcValue value : pValues ) {
            BusinessDataHandler.validateValue( value, invalidFields, pUseCaptions );
        }
        return invalidFields;
    }

    public static UcValue upgradeValue( UcValue pValue ) {
        return null;
    }

    /**
     * Adds an empty value for every child type of the composition type that has no matching child
     * value, matched by value type id. Children that do exist and are compositions are checked
     * recursively. Returns true if anything was added at any depth.
     */
    public static boolean createMissingChildValues( UcValueComposition pValueComposition, UcValueTypeComposition pValueTypeComposition ) {
        boolean result = false;
        // A null or empty list of child types means there is nothing to add, and the result stays
        // false.
        if ( ( pValueTypeComposition.getValueTypes() != null ) && !pValueTypeComposition.getValueTypes().isEmpty() ) {
            for ( UcValueType valueType : pValueTypeComposition.getValueTypes() ) {
                UcValue value = pValueComposition.getValueByValueTypeId( valueType.getId() );
                if ( value == null ) {
                    value = BusinessDataHandler.createEmptyValue( valueType );
                    // New values go straight into the sorted values collection of the composition,
                    // after the existing children.
                    pValueComposition.getSortedValues().add( value );
                    result = true;
                } else if ( valueType.getMetaType().getId() == Constants.METATYPE_COMPOSITION ) {
                    boolean childResult = BusinessDataHandler.createMissingChildValues( ( ( UcValueComposition )value ), ( ( UcValueTypeComposition )valueType ) );
                    // The flag only ever moves from false to true, so a later child with nothing
                    // missing cannot clear a true found earlier.
                    if ( !result && childResult ) {
                        result = childResult;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Recomputes numeric parent values as the sum of their children found in the list. The list is
     * walked from its end. The first time a parent id is met, that parent is reset to zero. After
     * that, every child's number is combined into it with NumberUtils.sumDoubleValues. Values
     * without a parent are skipped, and parents that are not double are treated as integers.
     */
    public static void calculateAggregationValues( List<UcValue> values ) {
        // Records which parents have already been zeroed, so that each parent is reset exactly
        // once per call even when it has many children.
        Set<String> startedAggregatedValues = new HashSet<String>();
        for ( int index = ( values.size() - 1 ); index >= 0; index-- ) {
            UcValue value = values.get( index );
            if ( value.getParentValue() != null ) {
                if ( !startedAggregatedValues.contains( value.getParentValue().getId() ) ) {
                    if ( value.getParentValue().getValueType().getMetaType().getId() == Constants.METATYPE_DOUBLE ) {
                        ( ( UcValueDouble )value.getParentValue() ).setValue( 0.d );
                    } else {
                        ( ( UcValueInteger )value.getParentValue() ).setValue( 0 );
                    }
                    startedAggregatedValues.add( value.getParentValue().getId() );
                }

                // Each child must be a double or an integer value; any child whose meta type is
                // not double is read through the UcValueInteger cast.
                double diffValue = value.getValueType().getMetaType().getId() == Constants.METATYPE_DOUBLE ? ( ( UcValueDouble )value ).getValue() : ( ( UcValueInteger )value ).getValue();
                // An integer parent is cast back to int after every child, so fractions from
                // double children are dropped step by step rather than once at the end.
                if ( value.getParentValue().getValueType().getMetaType().getId() == Constants.METATYPE_DOUBLE ) {
                    ( ( UcValueDouble )value.getParentValue() ).setValue( NumberUtils.sumDoubleValues( ( ( UcValueDouble )value.getParentValue() ).getValue(), diffValue ) );
                } else {
                    ( ( UcValueInteger )value.getParentValue() ).setValue( ( int )NumberUtils.sumDoubleValues( ( ( UcValueInteger )value.getParentValue() ).getValue(), diffValue ) );
                }
            }
        }
    }

    /**
     * Simplest form: no key prefix, every field is written even when its key is absent (absent
     * reads as null), list tokens are item ids, and no name filter applies.
     */
    public static void getValueFromMap( UcValue pValue, Map<String,String> pValuesContainer ) {
        BusinessDataHandler.getValueFromMap( pValue, pValuesContainer, null, false, false, null );
    }

    /**
     * Applies the simplest form to each value; all values read from the same map.
     */
    public static void getValueFromMap( Collection<UcValue> pValues, Map<String,String> pValuesContainer ) {
        for ( UcValue value : pValues ) {
            BusinessDataHandler.getValueFromMap( value, pValuesContainer );
        }
    }

    /**
     * Keys of leaf fields become prefix plus "___" plus the type name; a null or empty prefix
     * means bare names.
     */
    public static void getValueFromMap( UcValue pValue, Map<String,String> pValuesContainer, String pParentValueTypeName ) {
        BusinessDataHandler.getValueFromMap( pValue, pValuesContainer, pParentValueTypeName, false, false, null );
    }

    public static void getValueFromMap( Collection<UcValue> pValues, Map<String,String> pValuesContainer, String pParentValueTypeName ) {
        for ( UcValue value : pValues ) {
            BusinessDataHandler.getValueFromMap( value, pValuesContainer, pParentValueTypeName );
        }
    }

    /**
     * With pSkipMissingKeys, fields whose key is absent keep their current content; the filter,
     * when non-null, limits writing to the listed type names.
     */
    public static void getValueFromMap( UcValue pValue, Map<String,String> pValuesContainer, boolean pSkipMissingKeys, Collection<String> valueTypeNamesFilter ) {
        BusinessDataHandler.getValueFromMap( pValue, pValuesContainer, null, pSkipMissingKeys, false, valueTypeNamesFilter );
    }

    public static void getValueFromMap( Collection<UcValue> pValues, Map<String,String> pValuesContainer, boolean pSkipMissingKeys, Collection<String> valueTypeNamesFilter ) {
        for ( UcValue value : pValues ) {
            BusinessDataHandler.getValueFromMap( value, pValuesContainer, pSkipMissingKeys, valueTypeNamesFilter );
        }
    }

    /**
     * Adds pUseListIndexes, which makes list tokens integer item indexes instead of item ids.
     */
    public static void getValueFromMap( UcValue pValue, Map<String,String> pValuesContainer, boolean pSkipMissingKeys, boolean pUseListIndexes, Collection<String> valueTypeNamesFilter ) {
        BusinessDataHandler.getValueFromMap( pValue, pValuesContainer, null, pSkipMissingKeys, pUseListIndexes, valueTypeNamesFilter );
    }

    public static void getValueFromMap( Collection<UcValue> pValues, Map<String,String> pValuesContainer, boolean pSkipMissingKeys, boolean pUseListIndexes, Collection<String> valueTypeNamesFilter ) {
        for ( UcValue value : pValues ) {
            BusinessDataHandler.getValueFromMap( value, pValuesContainer, pSkipMissingKeys, pUseListIndexes, valueTypeNamesFilter );
        }
    }

    /**
     * Copies form strings into a value tree. Compositions pass the same prefix down unchanged, so
     * nested fields are still keyed by their own type name. A value carrying a ref value forwards
     * to that ref value instead of being filled itself, so a text field turned into a list is read
     * as the list.
     */
    private static void getValueFromMap( UcValue pValue, Map<String,String> pValuesContainer, String pParentValueTypeName, boolean pSkipMissingKeys, boolean pUseListIndexes, Collection<String> valueTypeNamesFilter ) {
        if ( pValue.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION ) {
            UcValueComposition valueComposition = ( UcValueComposition )pValue;
            for ( UcValue childValue : valueComposition.getValues() ) {
                BusinessDataHandler.getValueFromMap( childValue, pValuesContainer, pParentValueTypeName, pSkipMissingKeys, pUseListIndexes, valueTypeNamesFilter );
            }
        } else if ( pValue.getRefValue() != null ) {
            BusinessDataHandler.getValueFromMap( pValue.getRefValue(), pValuesContainer, pParentValueTypeName, pSkipMissingKeys, pUseListIndexes, valueTypeNamesFilter );
        } else {
            // Example: prefix "address" with type "city" gives key "address___city"; a null or
            // empty prefix gives just "city".
            String key = ( ( pParentValueTypeName != null ) && ( pParentValueTypeName.length() > 0 ) ? ( pParentValueTypeName + "___" ) : "" ) + pValue.getValueType().getName();
            // The filter is matched against the bare type name, not the prefixed key. When
            // pSkipMissingKeys is false, an absent key still passes and reads as null, which
            // clears or resets the field in the cases below.
            if ( ( pValuesContainer.containsKey( key ) || !pSkipMissingKeys ) &&
                 ( ( valueTypeNamesFilter == null ) || valueTypeNamesFilter.contains( pValue.getValueType().getName() ) ) ) {
                String valueStr = pValuesContainer.get( key );
                // The literal text "null" from a form is treated the same as a missing value.
                if ( ( valueStr != null ) && "null".equals( valueStr ) ) {
                    valueStr = null;
                }
                switch ( pValue.getValueType().getMetaType().getId() ) {
                    case Constants.METATYPE_TEXT:
                        UcValueTypeText valueTypeText = ( ( UcValueText )pValue ).getValueTypeText();
                        UcValueType switchedFieldValueType = null;
                        // For a field switcher, the string is not stored in this value. It is put
                        // back into the map under the key of the currently switched field, so that
                        // field picks it up only if it is visited after this one in the walk.
                        if ( valueTypeText.getUIExtension().isFieldSwitcher() &&
                                ( switchedFieldValueType =
                                        valueTypeText.getUIExtension().getSwitchFields().get( valueTypeText.getUIExtension().getSwitchedFieldValueTypeName() ) ) != null ) {
                            String switchedFieldKey = ( ( pParentValueTypeName != null ) && ( pParentValueTypeName.length() > 0 ) ? ( pParentValueTypeName + "___" ) : "" ) + switchedFieldValueType.getName();
                            pValuesContainer.put( switchedFieldKey, valueStr );
                        } else {
                            if ( ( valueStr != null ) && valueTypeText.getIsMultiple() ) {
                                // Only multi-line text has CRLF turned into LF; single-line text
                                // is stored exactly as received.
                                valueStr = valueStr.replaceAll("\r\n", "\n");
                            }
                            ( (UcValueText) pValue ).setText( valueStr );
                        }
                        break;
                    // Tries dateInputFormat first and then dateInputFormatIsc; a null or
                    // unparseable string in both formats leaves the date null.
                    case Constants.METATYPE_DATE:
                        try {
                            ((UcValueDate) pValue).setValue(DateTimeUtils.dateInputFormat().parse(valueStr));
                        } catch (Exception exc) {
                            try {
                                ((UcValueDate) pValue).setValue(DateTimeUtils.dateInputFormatIsc().parse(valueStr));
                            } catch (Exception exc2) {
                                ((UcValueDate) pValue).setValue(null);
                            }
                        }
                        generalLogger.debug("getValueFromMap --> " + valueStr + " - " + ( ( UcValueDate ) pValue ).getValue() );
                        break;
                    case Constants.METATYPE_DATETIME:
                        UcValueTypeDateTime valueTypeDateTime = ( UcValueTypeDateTime ) pValue.getValueType();
                        Date dateValue;
                        // Fields shown without time are parsed with the date-only formats; all
                        // others use a fixed yyyy-MM-dd'T'HH:mm:ss pattern read as GMT.
                        if ( valueTypeDateTime.getUIExtension().isShowWithoutTime() ) {
                            try {
                                dateValue = DateTimeUtils.dateInputFormat().parse( valueStr );
                            } catch (Exception exc) {
                                try {
                                    dateValue = DateTimeUtils.dateInputFormatIsc().parse( valueStr );
                                } catch (Exception exc2) {
                                    dateValue = null;
                                }
                            }
                        } else {
                            try {
                                // A new SimpleDateFormat is created per call, since that class is
                                // not thread-safe and these helpers are static.
                                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                dateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
                                dateValue = dateFormat.parse( valueStr );
                            } catch (Exception exc) {
                                dateValue = null;
                            }
                            // When the map has a "mskTimeZoneOffset" entry, that many minutes are
                            // added to the parsed instant: 60 moves it one hour later and -30 half
                            // an hour earlier. A non-numeric entry throws NumberFormatException
                            // out of this method.
                            if ( ( dateValue != null ) && ( pValuesContainer.get( "mskTimeZoneOffset" ) != null ) ) {
                                int timeOffsetMin = Integer.parseInt( pValuesContainer.get( "mskTimeZoneOffset" ) );
                                if ( timeOffsetMin != 0 ) {
                                    dateValue = DateTimeUtils.add( dateValue, Calendar.MINUTE, timeOffsetMin );
                                }
                            }
                        }
                        ( ( UcValueDateTime ) pValue ).setValue( dateValue );
                        generalLogger.debug("getValueFromMap --> " + valueStr + " - " + ( ( UcValueDateTime ) pValue ).getValue() );
                        break;
                    // Tries a format with seconds, then one without seconds; failing both leaves
                    // the time null.
                    case Constants.METATYPE_TIME:
                        try {
                            ( ( UcValueTime )pValue ).setValue( DateTimeUtils.timeInputFormat().parse( valueStr ) );
                        } catch (Exception exc) {
                            try {
                                ( ( UcValueTime )pValue ).setValue( DateTimeUtils.timeInputFormatWoSec().parse( valueStr ) );
                            } catch (Exception exc2) {
                                ( ( UcValueTime )pValue ).setValue( null );
                            }
                        }
                        break;
                    // The current selection, both shared items and own item ids, is cleared before
                    // parsing, so a null or empty string ends with nothing selected.
                    case Constants.METATYPE_LIST:
                        UcValueList valueList = ( UcValueList )pValue;
                        if ( valueList.getListItems() != null ) {
                            valueList.getListItems().clear();
                        } else {
                            valueList.setListItems( new LinkedHashSet<UcListItem>() );
                        }
                        valueList.cleanSelectedOwnListItemIds();

                        if ( ( valueStr != null ) && valueStr.length() > 0 ) {
                            Set<Object> selectedValuesSet = new HashSet<Object>();
                            // Tokens are split on commas, and StringTokenizer skips empty tokens,
                            // so "1,,3" yields 1 and 3. With pUseListIndexes, each token is parsed
                            // as an integer index, and a non-numeric token throws
                            // NumberFormatException.
                            StringTokenizer valueStrTokenizer = new StringTokenizer( valueStr, "," );
                            String nextToken;
                            while ( valueStrTokenizer.hasMoreTokens() ) {
                                nextToken = valueStrTokenizer.nextToken();
                                if ( nextToken != null ) {
                                    selectedValuesSet.add( pUseListIndexes ? ( Object )Integer.parseInt( nextToken ) : ( Object )nextToken );
                                }
                            }

                            // The type's items are scanned in their own order, so the selection
                            // follows the type's order, not the order of the tokens; tokens
                            // matching no item are ignored.
                            for ( UcListItem listItem : valueList.getValueTypeList().getListItems() ) {
                                if ( ( ( !pUseListIndexes ) && selectedValuesSet.contains( listItem.getId() ) ) ||
                                        ( pUseListIndexes && selectedValuesSet.contains( listItem.getIndex() ) ) ) {
                                    valueList.getListItems().add( listItem );
                                }
                            }
                            // Own list items of the value are matched the same way, but only their
                            // ids are recorded as selected.
                            if ( ( valueList.getOwnListItems() != null ) && !valueList.getOwnListItems().isEmpty() ) {
                                for ( UcListItem listItem : valueList.getOwnListItems() ) {
                                    if ( ( ( !pUseListIndexes ) && selectedValuesSet.contains( listItem.getId() ) ) ||
                                            ( pUseListIndexes && selectedValuesSet.contains( listItem.getIndex() ) ) ) {
                                        valueList.addSelectedOwnListItemId( listItem.getId() );
                                    }
                                }
                            }
                        }
                        break;
                    // A null or unparseable string sets the type's configured empty value instead
                    // of throwing.
                    case Constants.METATYPE_INTEGER:
                        UcValueInteger valueInteger = ( UcValueInteger )pValue;
                        try {
                            valueInteger.setValue(Integer.parseInt( valueStr ) );
                        } catch (Exception exc) {
                            valueInteger.setValue(valueInteger.getValueTypeInteger().getUIExtension().getEmptyValue());
                        }
                        break;
                    case Constants.METATYPE_DOUBLE:
                        UcValueDouble valueDouble = ( UcValueDouble )pValue;
                        try {
                            valueDouble.setValue(Double.parseDouble( valueStr ) );
                        } catch (Exception exc2) {
                            valueDouble.setValue(valueDouble.getValueTypeDouble().getUIExtension().getEmptyValue());
                        }
                        break;
                    // Boolean.parseBoolean gives true only for "true" in any letter case; null and
                    // any other text give false.
                    case Constants.METATYPE_BOOLEAN:
                        try {
                            ( ( UcValueBoolean )pValue ).setValue( Boolean.parseBoolean( valueStr ) );
                        } catch ( Exception e ) {
                            ( ( UcValueBoolean )pValue ).setValue( false );
                        }
                        break;
                    case Constants.METATYPE_UUID:
                        ( ( UcValueUuid )pValue ).setObjectId( valueStr );
                        break;
                    // Accepts three forms. An empty value clears both the single id and the id
                    // set. Text without '[' is one object id. Text with '[' is a bracketed list,
                    // so "[a,b]" becomes the set {a, b} after the brackets are stripped. A string
                    // of length two or less, such as "[]", clears the set.
                    case Constants.METATYPE_OBJECT:
                        UcValueObject valueObject = ( UcValueObject )pValue;
                        if ( ( valueStr == null ) || "".equals( valueStr ) ) {
                            valueObject.setObjectId( null );
                            valueObject.setObjectIds( null );
                        } else if ( valueStr.indexOf( "[" ) == -1 ) {
                            try {
                                valueObject.setObjectId( valueStr );
                            } catch (Exception exc2) {
                                valueObject.setObjectId( null );
                            }
                            valueObject.setObjectIds( null );
                        } else {
                            if ( valueStr.length() > 2 ) {
                                valueObject.setObjectIds( new LinkedHashSet<String>( TextUtils.string2StringCollection( valueStr.substring( 1, valueStr.length() - 1 ), "," ) ) );
                            } else {
                                valueObject.setObjectIds( null );
                            }
                            valueObject.setObjectId( null );
                        }
                        break;
                    case Constants.METATYPE_INTERVAL:
                        try {
                            ( ( UcValueInterval )pValue ).setIntervalId( valueStr );
                        } catch (Exception exc2) {
                            ( ( UcValueInterval )pValue ).setIntervalId( null );
                        }
                        break;
                    case Constants.METATYPE_RICHTEXT:
                        ( ( UcValueRichText )pValue ).setText( valueStr );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /*
    Данный метод преобразует тип данных единичного поля (UcValueTypeText - UcValueTypeList)
    в DDL элемент со списком возможных значений (values)
    */
    public static void preparePrefilledFieldType( UcValueType ancestorOrThisVt, String vtName, boolean mandatory,
                                                  boolean valuesWithDesignations, List<String> listValues ) {
        // Walks a value type tree. Every text or uuid type named vtName, at any depth, gets a new
        // list type named "<name>_list" as its ref value type, filled from listValues. Values
        // created later from these types through createEmptyValue then carry a list ref value.
        int metaTypeId = ancestorOrThisVt.getMetaType().getId();
        if ( metaTypeId == Constants.METATYPE_COMPOSITION ) {
            if ( ( ( UcValueTypeComposition )ancestorOrThisVt ).getValueTypes() != null ) {
                ( ( UcValueTypeComposition )ancestorOrThisVt ).getValueTypes().forEach( childValueType ->
                        BusinessDataHandler.preparePrefilledFieldType( childValueType, vtName, mandatory,
                                valuesWithDesignations, listValues ) );
            }
        } else if ( metaTypeId == Constants.METATYPE_ARRAY ) {
            if ( (( UcValueTypeArray )ancestorOrThisVt).getItemValueType() != null ){
                BusinessDataHandler.preparePrefilledFieldType( (( UcValueTypeArray )ancestorOrThisVt).getItemValueType(), vtName,
                        mandatory, valuesWithDesignations, listValues );
            }
        } else if ( ( metaTypeId == Constants.METATYPE_TEXT ) || ( metaTypeId == Constants.METATYPE_UUID )) {
            if (ancestorOrThisVt.getName().equals( vtName ) ) {
                // The list is copied into an array because fillRefListVtValues takes its items as
                // varargs.
                String[] listValuesArray = new String[0];
                listValuesArray = listValues.toArray( listValuesArray );
                // The list type copies the field's caption, so the list replaces the text field on
                // screen under the same label, and it takes its mandatory flag from the argument.
                UcValueTypeList listVt = BusinessDataHandler.createListValueType( ancestorOrThisVt.getName() + "_list",
                        ancestorOrThisVt.getUIExtension().getCaption(), mandatory );
                BusinessDataHandler.fillRefListVtValues( listVt, valuesWithDesignations, listValuesArray );
                ancestorOrThisVt.setRefValueType( listVt );
            }
        }
    }

    /*
    Данный метод преобразует единичное поле (UcValueText/UcValueList) в DDL элемент со списком возможных значений (values)
    Параметры:
        ancestorOrThisValue - основное значение
        vtName - наименование искомого единичного поля
        mandatory - признак обязательности поля
        valuesWithDesignations - содержит ли listValues только значения или пары "значение-представление"
        listValues - список (массив) значений/представлений
    */
    public static void preparePrefilledField( UcValue ancestorOrThisValue, String vtName, boolean mandatory,
                                              boolean valuesWithDesignations, List<String> listValues ) {
        // Value form of preparePrefilledFieldType. A composition or array with children recurses
        // into each child value. An array with no items rewrites its item type instead, so items
        // added later get the list. A composition with no children is left as is.
        int metaTypeId = ancestorOrThisValue.getValueType().getMetaType().getId();
        if ( ( metaTypeId == Constants.METATYPE_ARRAY ) || ( metaTypeId == Constants.METATYPE_COMPOSITION ) ) {
            if ( ( ( HasChildValues )ancestorOrThisValue ).getValues() != null && !( ( HasChildValues )ancestorOrThisValue ).getValues().isEmpty() ) {
                ( ( HasChildValues )ancestorOrThisValue ).getValues().forEach( childValue ->
                        BusinessDataHandler.preparePrefilledField( childValue, vtName, mandatory,
                                valuesWithDesignations, listValues ) );
            } else if ( ( metaTypeId == Constants.METATYPE_ARRAY ) &&
                    ( ( ( UcValueArray )ancestorOrThisValue ).getValueTypeArray().getItemValueType() != null ) ) {
                BusinessDataHandler.preparePrefilledFieldType( ( ( UcValueArray )ancestorOrThisValue ).getValueTypeArray().getItemValueType(), vtName,
                        mandatory, valuesWithDesignations, listValues );
            }
        } else if ( ( metaTypeId == Constants.METATYPE_TEXT ) || ( metaTypeId == Constants.METATYPE_UUID ) ) {
            if (ancestorOrThisValue.getValueType().getName().equals( vtName ) ) {
                String[] listValuesArray = new String[0];
                listValuesArray = listValues.toArray( listValuesArray );
                UcValueTypeList listVt = BusinessDataHandler.createListValueType( ancestorOrThisValue.getValueType().getName() + "_list",
                        ancestorOrThisValue.getValueType().getUIExtension().getCaption(), mandatory );
                // The (String) null argument turns into a one-element defaults array holding null,
                // so the list is created with an empty selection rather than a default index.
                UcValueList listValue = ( UcValueList ) BusinessDataHandler.createEmptyValue( listVt, ( String )null );
                // The field's current content is used to preselect the list item whose id equals
                // it; blank content or an unknown id leaves nothing selected.
                BusinessDataHandler.fillRefListValues( ancestorOrThisValue.getObjValue(), listValue, valuesWithDesignations, listValuesArray );
                // Once the ref value is set, getValueFromMap and validateValue both work on the
                // list instead of the text, since both forward to the ref value.
                ancestorOrThisValue.setRefValue( listValue );
                ancestorOrThisValue.getValueType().setRefValueType( listVt );
            }
        }
    }

    /*
    Данный метод скрывает/отображает единичное поле (UcValueText/UcValueList)
    Параметры:
        ancestorOrThisValue - основное значение
        vtName - наименование искомого единичного поля
        visibility - признак видимости поля
    */
    public static void setFieldVisibility( UcValue ancestorOrThisValue, String vtName, boolean visibility ) {
        // The type tree is updated first, and then each child value is visited, so value type
        // objects reached through child values are updated as well.
        int metaTypeId = ancestorOrThisValue.getValueType().getMetaType().getId();
        BusinessDataHandler.setFieldVisibility( ancestorOrThisValue.getValueType(), vtName, visibility );
        if ( ( metaTypeId == Constants.METATYPE_ARRAY ) || ( metaTypeId == Constants.METATYPE_COMPOSITION ) ) {
            HasChildValues hasChildValues = (HasChildValues) ancestorOrThisValue;
            if ((hasChildValues.getValues() != null) && !hasChildValues.getValues().isEmpty()) {
                hasChildValues.getValues().forEach(childValue ->
                        BusinessDataHandler.setFieldVisibility(childValue, vtName, visibility));
            }
        }
    }

    /*
    Данный метод скрывает/отображает единичное поле (UcValueTypeText/UcValueTypeList)
    Параметры:
        ancestorOrThisValueType - основной тип значения
        vtName - наименование искомого единичного поля
        visibility - признак видимости поля
    */
    public static void setFieldVisibility( UcValueType ancestorOrThisValueType, String vtName, boolean visibility ) {
        // Only leaf types are matched by name; composition and array types are never hidden
        // themselves, only searched, and every matching leaf at any depth is changed.
        int metaTypeId = ancestorOrThisValueType.getMetaType().getId();
        if ( metaTypeId == Constants.METATYPE_COMPOSITION ) {
            UcValueTypeComposition vtComposition = (UcValueTypeComposition) ancestorOrThisValueType;
            if ( vtComposition.getValueTypes() != null) {
                vtComposition.getValueTypes().forEach(childValueType ->
                        BusinessDataHandler.setFieldVisibility(childValueType, vtName, visibility));
            }
        } else if ( metaTypeId == Constants.METATYPE_ARRAY ) {
            UcValueTypeArray vtArray = (UcValueTypeArray) ancestorOrThisValueType;
            if ( vtArray.getItemValueType() != null ) {
                BusinessDataHandler.setFieldVisibility(vtArray.getItemValueType(), vtName, visibility);
            }
        } else {
            if (ancestorOrThisValueType.getName().equals(vtName)) {
                ancestorOrThisValueType.getUIExtension().setVisible(visibility);
            }
        }
    }

    /*
    Данный метод устанавливает признак "только для чтения" единичного поля (UcValueText/UcValueList)
    Параметры:
        ancestorOrThisValue - основное значение
        vtName - наименование искомого единичного поля
        readOnly - признак "только для чтения"
    */
    public static void setFieldReadOnly( UcValue ancestorOrThisValue, String vtName, boolean readOnly ) {
        // Same walk as setFieldVisibility: the type tree first, then each child value's own type.
        int metaTypeId = ancestorOrThisValue.getValueType().getMetaType().getId();
        BusinessDataHandler.setFieldReadOnly( ancestorOrThisValue.getValueType(), vtName, readOnly );
        if ( ( metaTypeId == Constants.METATYPE_ARRAY ) || ( metaTypeId == Constants.METATYPE_COMPOSITION ) ) {
            HasChildValues hasChildValues = (HasChildValues) ancestorOrThisValue;
            if ((hasChildValues.getValues() != null) && !hasChildValues.getValues().isEmpty()) {
                hasChildValues.getValues().forEach(childValue ->
                        BusinessDataHandler.setFieldReadOnly(childValue, vtName, readOnly));
            }
        }
    }

    /*
    Данный метод устанавливает признак "только для чтения" единичного поля (UcValueTypeText/UcValueTypeList)
    Параметры:
        ancestorOrThisValueType - основной тип значения
        vtName - наименование искомого единичного поля
        readOnly - признак "только для чтения"
    */
    public static void setFieldReadOnly( UcValueType ancestorOrThisValueType, String vtName, boolean readOnly ) {
        // As in the visibility walk, only leaf types whose name equals vtName change; containers
        // are only searched.
        int metaTypeId = ancestorOrThisValueType.getMetaType().getId();
        if ( metaTypeId == Constants.METATYPE_COMPOSITION ) {
            UcValueTypeComposition vtComposition = (UcValueTypeComposition) ancestorOrThisValueType;
            if ( vtComposition.getValueTypes() != null) {
                vtComposition.getValueTypes().forEach(childValueType ->
                        BusinessDataHandler.setFieldReadOnly(childValueType, vtName, readOnly));
            }
        } else if ( metaTypeId == Constants.METATYPE_ARRAY ) {
            UcValueTypeArray vtArray = (UcValueTypeArray) ancestorOrThisValueType;
            if ( vtArray.getItemValueType() != null ) {
                BusinessDataHandler.setFieldReadOnly(vtArray.getItemValueType(), vtName, readOnly);
            }
        } else {
            if (ancestorOrThisValueType.getName().equals(vtName)) {
                ancestorOrThisValueType.getUIExtension().setReadOnly(readOnly);
            }
        }
    }

    /*
    Данный метод преобразует единичное поле (UcValueText) в DDL элемент со списком возможных значений (values)
    Параметры:
        mainValue - основное значение
        refValueTypeName - наименование искомого единичного поля
        refValueTypeCaption - заголовок единичного поля
        selectedRefText - предвыбранное значение; если не заполнен, он будет взят из значения поля (refValueTypeName)
        mandatory - признак обязательности поля
        valuesWithDesignations - содержит ли varargs (значения) только значения или пары "значение-представление"
        values - спсиок значений/пар значение-представление

    Deprecated, используем метод preparePrefilledField
    */
    @Deprecated
    public static void prepareTextPrefilledField( UcValueComposition mainValue, String refValueTypeName, String refValueTypeCaption,
                                                  String selectedRefText, boolean mandatory, boolean valuesWithDesignations, String... values ) {
        // The named text field must exist, since its result is dereferenced at once. It is hidden,
        // and a virtual list field is inserted right after it.
        UcValueText refTextField = mainValue.getValueByValueTypeName( refValueTypeName, UcValueText.class );
        refTextField.getValueType().getUIExtension().setHidden( true );
        // An explicit selectedRefText wins; only when it is null and the field has text is the
        // current text used to preselect an item.
        if ( ( selectedRefText == null ) && !refTextField.isEmpty() ) {
            selectedRefText = refTextField.getText();
        }

        // подменяем поле: добавляем виртуальный DDL элемент с множеством возможных значений
        UcValueTypeList refTextVtList = BusinessDataHandler.createListValueType( refValueTypeName + "_list", refValueTypeCaption, mandatory );
        refTextVtList.setVirtual( true );
        UcValueList refTextListValue = BusinessDataHandler.replaceFieldWithVirtual( mainValue, refValueTypeName, refTextVtList );
        BusinessDataHandler.fillRefListValues( selectedRefText, refTextListValue, valuesWithDesignations, values );
    }

    /**
     * Changes the composition's type, which may be shared with other values of that type, and
     * appends a new empty list value. The sorting is reset and read again so that the cached order
     * is rebuilt with the new child.
     */
    public static UcValueList replaceFieldWithVirtual( UcValueComposition mainValue, String refValueTypeName, UcValueTypeList refObjectsVtList ) {
        UcValueTypeComposition mainValueType = mainValue.getValueTypeComposition();
        BusinessDataHandler.replaceFieldTypeWithVirtual( mainValueType, refValueTypeName, refObjectsVtList );

        // добавляем список
        UcValueList refObjectsListValue = (UcValueList) BusinessDataHandler.createEmptyValue( refObjectsVtList, (String)null );
        mainValue.getSortedValues().add( refObjectsListValue );
        mainValue.resetSorting();
        mainValue.getSortedValues();   // reset value's sorting

        return refObjectsListValue;
    }

    /**
     * Rebuilds the child type set with the list type placed right after the child named
     * refValueTypeName. If no child has that name, the list type is not added at all. Because the
     * set ignores a second add of the same object, only the first match gets it.
     */
    public static void replaceFieldTypeWithVirtual( UcValueTypeComposition mainValueType, String refValueTypeName, UcValueTypeList refObjectsVtList ) {
        // добавляем DDL элемент сразу после поля refValueTypeName
        Set<UcValueType> childValueTypes = mainValueType.getValueTypes();
        Set<UcValueType> newChildValueTypes = new LinkedHashSet<UcValueType>();
        for ( UcValueType childValueType : childValueTypes ) {
            newChildValueTypes.add( childValueType );
            if ( childValueType.getName().equals( refValueTypeName ) ) {
                newChildValueTypes.add( refObjectsVtList );
            }
        }
        // A new set replaces the old one rather than being modified while it is being iterated.
        mainValueType.setValueTypes( newChildValueTypes );
    }

    /**
     * Refills the list type's items, then selects the item whose id equals value.toString(). A
     * null or blank value, or an id that no item has, leaves the list unselected.
     */
    public static void fillRefListValues( Object value, UcValueList refTextListValue, boolean valuesWithDesignations, String... values ) {
        UcValueTypeList refTextListVt = refTextListValue.getValueTypeList();
        BusinessDataHandler.fillRefListVtValues( refTextListVt, valuesWithDesignations, values );

        String strValue = value != null ? value.toString() : null;
        if ( StringUtils.isNotBlank( strValue ) ) {
            UcListItem selectedRefTextListItem = refTextListVt.getListItemById( strValue );
            if (selectedRefTextListItem != null) {
                // Selection is made by the item's index, not by its id.
                refTextListValue.setValue( selectedRefTextListItem.getIndex() );
            }
        }
    }

    /**
     * Replaces all items of the list type. Without designations, each string is both the item id
     * and its caption. With designations, the strings come in pairs of value and caption, and an
     * odd count throws ArrayIndexOutOfBoundsException on the last value. Item indexes run 0, 1, 2
     * over the items, not over the strings.
     */
    public static void fillRefListVtValues( UcValueTypeList refTextListVt, boolean valuesWithDesignations, String... values ) {
        if (refTextListVt.getListItems() != null) {
            refTextListVt.getListItems().clear();
        }
        if ( values != null && values.length > 0 ) {
            int index = 0;
            for ( int valueIndex = 0; valueIndex < values.length; valueIndex++ ) {
                if ( !valuesWithDesignations || ( valueIndex % 2 != 1 ) ) {  // только четные индексы (или пропускаем представление)
                    String value = values[ valueIndex ];
                    String valueDesignation = valuesWithDesignations ? values[ valueIndex + 1 ] : value;
                    String additionalValue = null;
                    // A caption may carry a note after '|'. For example, the pair "A", "Alpha |
                    // first" gives id "A", caption "Alpha" and note "first". Without designations,
                    // "B|n" keeps the full "B|n" as id, with caption "B" and note "n".
                    if ( valueDesignation.indexOf( '|' ) != -1 ) {
                        additionalValue = valueDesignation.substring( valueDesignation.indexOf( '|' ) + 1 ).trim();
                        valueDesignation = valueDesignation.substring( 0, valueDesignation.indexOf( '|' ) ).trim();
                    }
                    UcListItem refTextListItem = new UcListItem( value, index++, valueDesignation );
                    if ( StringUtils.isNotBlank( additionalValue ) ) {
                        refTextListItem.setNote( additionalValue );
                    }
                    refTextListVt.addListItem( refTextListItem );
                }
            }
        }
    }

    /*
    Данный метод возвращает строку, содержащую изменения дочерних значений контейнера,
    кроме значений, чьи имена заданы в необязательном параметре except.
    */
    public static String getValueChanges( UcValueContainer valueContainer, String... except ) {
        // Produces text such as "[Name]: a -> b, [Age]: 3 -> 5" for each changed child of the
        // container whose type name is not in except. The recursive call for a child passes no
        // except names, so exclusions apply only to direct children. A container with no values
        // gives an empty string.
        if ( ( valueContainer.getValues() == null ) || valueContainer.getValues().isEmpty() ) {
            return new String();
        } else {
            Set<String> exceptVTNames;
            if ( ( except != null ) && ( except.length > 0 ) ) {
                exceptVTNames = new HashSet<String>( Arrays.asList( except ) );
            } else  {
                exceptVTNames = Collections.emptySet();
            }

            StringBuilder valueChanges = new StringBuilder();

            for ( UcValue childValue : valueContainer.getValues() ) {
                // The name check runs before the changed check, so an excluded child is skipped
                // even when it changed.
                if ( exceptVTNames.contains( childValue.getValueType().getName() ) ) {
                    continue;
                } else if ( !childValue.isChanged() ) {
                    continue;
                } else {
                    String childValueChanges = getValueChanges( childValue );
                    if ( !StringUtils.isEmpty( childValueChanges ) ) {
                        // The separator goes in only between non-empty entries, so a changed child
                        // with no printable change leaves no dangling comma.
                        if ( valueChanges.length() > 0 ) {
                            valueChanges.append( ", " );
                        }
                        valueChanges.append( "[" + childValue.getValueType().getUIExtension().getCaption() + "]: " + childValueChanges );
                    }
                }
            }
            return valueChanges.toString();
        }
    }

    /*
    Данный метод возвращает строку, содержащую изменения значения (и его дочерних значений),
    кроме значений, чьи имена заданы в необязательном параметре except.
    */
    public static String getValueChanges( UcValue value, String... except ) {
        // Returns "" for an unchanged value and for an excluded type name. A composition is
        // described by recursing into its changed children with the same except names, each child
        // prefixed by its bracketed caption. Leaf types are printed as old value, " -> ", new
        // value.
        if ( !value.isChanged() ) {
            return new String();
        } else {
            Set<String> exceptVTNames;
            if ( ( except != null ) && ( except.length > 0 ) ) {
                exceptVTNames = new HashSet<String>( Arrays.asList( except ) );
            } else  {
                exceptVTNames = Collections.emptySet();
            }

            if ( exceptVTNames.contains( value.getValueType().getName() ) ) {
                return new String();
            }
            if ( value.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION ) {
                // композиция
                UcValueComposition valueComposition = ( UcValueComposition )value;

                StringBuilder valueChanges = new StringBuilder();

                // Nested compositions produce nested brackets, for example "[Address]: [City]: X
                // -> Y".
                for ( UcValue childValue : valueComposition.getValues() ) {
                    if ( !childValue.isChanged() ) {
                        continue;
                    } else {
                        String childValueChanges = getValueChanges( childValue, except );
                        if ( !StringUtils.isEmpty( childValueChanges ) ) {
                            if ( valueChanges.length() > 0 ) {
                                valueChanges.append(", ");
                            }
                            valueChanges.append("[" + childValue.getValueType().getUIExtension().getCaption() + "]: " + childValueChanges);
                        }
                    }
                }
                return valueChanges.toString();
            }

            String valueChanges = null;
            // значения

            switch ( value.getValueType().getMetaType().getId() ) {
                case Constants.METATYPE_TEXT:
                    UcValueText valueText = ( UcValueText )value;
                    // Empty or null text on either side prints as nothing, so setting text on an
                    // empty field reads " -> new".
                    valueChanges = ( StringUtils.isEmpty( valueText.getOriginalText() ) ? "" : valueText.getOriginalText() ) + " -> " +
                            ( StringUtils.isEmpty( valueText.getText() ) ? "" : valueText.getText() );
                    break;
                case Constants.METATYPE_DATE:
                    UcValueDate valueDate = ( UcValueDate )value;
                    Date originalDateValue = valueDate.getOriginalValue();
                    Date dateValue = valueDate.getValue();
                    valueChanges = ( ( originalDateValue != null ) ? DateTimeUtils.dateFormat().format( originalDateValue ) : "" ) + " -> " +
                            ( ( dateValue != null ) ? DateTimeUtils.dateFormat().format( dateValue ) : "" );
                    break;
                case Constants.METATYPE_DATETIME:
                    UcValueDateTime valueDateTime = ( UcValueDateTime )value;
                    Date originalDateTimeValue = valueDateTime.getOriginalValue();
                    Date dateTimeValue = valueDateTime.getValue();
                    // Date-time values use a format with the month as a word; dates use dateFormat
                    // and times timeInputFormat.
                    valueChanges = ( ( originalDateTimeValue != null ) ? DateTimeUtils.dateTimeMonthWordFormat().format( originalDateTimeValue ) : "" ) + " -> " +
                            ( ( dateTimeValue != null ) ? DateTimeUtils.dateTimeMonthWordFormat().format( dateTimeValue ) : "" );
                    break;
                case Constants.METATYPE_TIME:
                    UcValueTime valueTime = ( UcValueTime )value;
                    Date originalTimeValue = valueTime.getOriginalValue();
                    Date timeValue = valueTime.getValue();
                    valueChanges = ( ( originalTimeValue != null ) ? DateTimeUtils.timeInputFormat().format( originalTimeValue ) : "" ) + " -> " +
                            ( ( timeValue != null ) ? DateTimeUtils.timeInputFormat().format( timeValue ) : "" );
                    break;
                case Constants.METATYPE_LIST:
                    UcValueList valueList = ( UcValueList )value;
                    // List items are printed by name, joined with ", "; no selection on a side
                    // prints as nothing on that side of the arrow.
                    Set<UcListItem> originalListItems = valueList.getOriginalListItems();
                    Set<UcListItem> listItems = valueList.getListItems();
                    StringBuilder valueChangesStr = new StringBuilder();
                    if ( ( originalListItems != null ) && !originalListItems.isEmpty() ) {
                        valueChangesStr.append( originalListItems.stream().map(li -> li.getName()).collect(Collectors.joining(", ")) );
                    }
                    valueChangesStr.append( " -> " );
                    if ( ( listItems != null ) && !listItems.isEmpty() ) {
                        valueChangesStr.append( listItems.stream().map(li -> li.getName()).collect(Collectors.joining(", ")) );
                    }
                    valueChanges = valueChangesStr.toString();
                    break;
                case Constants.METATYPE_INTEGER:
                    UcValueInteger valueInteger = ( UcValueInteger )value;
                    // Numbers print through string concatenation, for example "3 -> 5", or "1.5 ->
                    // 2.0" for doubles.
                    valueChanges = valueInteger.getOriginalValue() + " -> " + valueInteger.getValue();
                    break;
                case Constants.METATYPE_DOUBLE:
                    UcValueDouble valueDouble = ( UcValueDouble )value;
                    valueChanges = valueDouble.getOriginalValue() + " -> " + valueDouble.getValue();
                    break;
                case Constants.METATYPE_BOOLEAN:
                    UcValueBoolean valueBoolean = ( UcValueBoolean )value;
                    // Booleans print as the words Да or Нет on each side.
                    valueChanges = ( valueBoolean.getOriginalValue() ? "Да" : "Нет" ) + " -> " + ( valueBoolean.getValue() ? "Да" : "Нет" );
                    break;
                case Constants.METATYPE_UUID:
                    UcValueUuid valueUuid = ( UcValueUuid )value;
                    valueChanges = ( StringUtils.isEmpty( valueUuid.getOriginalObjectId() ) ? "" : valueUuid.getOriginalObjectId() ) + " -> " +
                            ( StringUtils.isEmpty( valueUuid.getObjectId() ) ? "" : valueUuid.getObjectId() );
                    break;
                // Meta types not listed here, such as object, interval, rich text, class, file and
                // array, give an empty string even when changed.
                default:
                    break;
            }
            if ( valueChanges == null ) {
                valueChanges = new String();
            }
            return valueChanges;
        }
    }

    /**
     * Convenience wrapper that fills a new HashMap through the static createValueMap and returns
     * it.
     */
    public Map<String, String> createValueMap(UcValue value, boolean useListIndexes) {
        Map<String, String> valueMap = new HashMap();
        BusinessDataHandler.createValueMap( value, valueMap, useListIndexes );
        return valueMap;
    }

    /**
     * Flattens a value tree into a map of type name to string, the reverse of getValueFromMap
     * without prefixes or ref value forwarding. Compositions are flattened, so two fields with the
     * same name in different nested compositions overwrite each other. Date-time, time, double,
     * class and file values are not written.
     */
    public static void createValueMap( UcValue pValue, Map<String,String> pValuesContainer, boolean useListIndexes ) {
        if ( pValue.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION ) {
            UcValueComposition valueComposition = ( UcValueComposition )pValue;
            for ( UcValue childValue : valueComposition.getValues() ) {
                BusinessDataHandler.createValueMap( childValue, pValuesContainer, useListIndexes );
            }
        } else {
            switch ( pValue.getValueType().getMetaType().getId() ) {
                case Constants.METATYPE_TEXT:
                    pValuesContainer.put( pValue.getValueType().getName(), ( ( UcValueText )pValue ).getText() );
                    break;
                case Constants.METATYPE_DATE:
                    Date date = ( ( UcValueDate )pValue ).getValue();
                    // A null date is stored as a null entry under the field name, which HashMap
                    // allows.
                    pValuesContainer.put( pValue.getValueType().getName(), ( date == null ) ? null : DateTimeUtils.dateInputFormat().format( date ) );
                    break;
                case Constants.METATYPE_LIST:
                    UcValueList valueList = (UcValueList) pValue;
                    // Lists with no selection add no key at all; otherwise the ids (or indexes,
                    // when useListIndexes) are joined with commas, for example "2,5".
                    if ((valueList.getListItems() != null) && !valueList.getListItems().isEmpty()) {
                        List<String> selectedListItems = new ArrayList<String>();
                        for (UcListItem listItem : valueList.getListItems()) {
                            selectedListItems.add(useListIndexes ? String.valueOf(listItem.getIndex()) : listItem.getId() );
                        }
                        pValuesContainer.put(pValue.getValueType().getName(), TextUtils.stringCollection2String(selectedListItems, ","));
                    }
                    break;
                case Constants.METATYPE_INTEGER:
                    pValuesContainer.put( pValue.getValueType().getName(), String.valueOf( ( ( UcValueInteger )pValue ).getValue() ) );
                    break;
                case Constants.METATYPE_BOOLEAN:
                    pValuesContainer.put( pValue.getValueType().getName(), String.valueOf( ( ( UcValueBoolean )pValue ).getValue() ) );
                    break;
                case Constants.METATYPE_OBJECT:
                    UcValueObject objectValue = ( UcValueObject )pValue;
                    // A single id wins over the id set. The set is written in brackets, such as
                    // "[a,b]", matching the form getValueFromMap parses back.
                    if ( objectValue.getObjectId() != null ) {
                        pValuesContainer.put( pValue.getValueType().getName(), objectValue.getObjectId() );
                    } else if ( ( objectValue.getObjectIds() != null ) && !objectValue.getObjectIds().isEmpty() ) {
                        pValuesContainer.put( pValue.getValueType().getName(), "[" + TextUtils.stringCollection2String( objectValue.getObjectIds(), "," ) + "]" );
                    }
                    break;
                case Constants.METATYPE_INTERVAL:
                    pValuesContainer.put( pValue.getValueType().getName(), ( ( UcValueInterval )pValue ).getIntervalId() );
                    break;
                case Constants.METATYPE_RICHTEXT:
                    pValuesContainer.put( pValue.getValueType().getName(), ( ( UcValueRichText )pValue ).getText() );
                    break;
                case Constants.METATYPE_UUID:
                    pValuesContainer.put( pValue.getValueType().getName(), ( ( UcValueUuid )pValue ).getObjectId() );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads the class by domain and name, reads every object of it, and passes them to
     * handleAllHierarchyObjects; the class must exist, since its id is read at once.
     */
    public static List<IHierarchyObject> getAllHierarchyObjects( int domainId, String className, Class objectClass, EntityManager entityManager ) throws UCatalogException {
        IClassManager classManager = new ClassManager( entityManager );
        UcClass clazz = classManager.getClass( domainId, className );

        IObjectManager objectManager = new ObjectManager( entityManager );
        List<UcObject> objects = objectManager.getAllObjects( clazz.getId() );
        return BusinessDataHandler.handleAllHierarchyObjects( objectClass, objects );
    }

    /**
     * Same result, but from objectManager.searchObjects with the given criteria.
     */
    public static List<IHierarchyObject> getAllHierarchyObjects( UcObject pCriteria, SearchCriteriaProperties pSearchCriteriaProperties, Class objectClass, EntityManager entityManager ) throws UCatalogException {
        IObjectManager objectManager = new ObjectManager( entityManager );
        List<UcObject> objects = objectManager.searchObjects( pCriteria, null, false, pSearchCriteriaProperties );
        return BusinessDataHandler.handleAllHierarchyObjects( objectClass, objects );
    }

    /**
     * Converts the objects (casting them when objectClass is null), puts them in hierarchy order
     * with rangeHierarchyObjects, and marks each as a "grid" data container before returning them
     * as a list.
     */
    public static List<IHierarchyObject> handleAllHierarchyObjects( Class objectClass, List<UcObject> objects ) throws UCatalogException {
        Map<String, IHierarchyObject> hierarchyObjects = BusinessDataHandler.rangeHierarchyObjects( BusinessDataHandler.convert2HierarchyObjects( objects, objectClass ) );
        List<IHierarchyObject> hierarchyObjectsList = new ArrayList<IHierarchyObject>();
        hierarchyObjectsList.addAll( hierarchyObjects.values() );
        for ( IHierarchyObject hierarchyObject : hierarchyObjectsList ) {
            hierarchyObject.setDataContainerType( "grid" );
        }
        return hierarchyObjectsList;
    }

    /*-----------------------------------------------------------------------------------------------------------------------------/
    / дополнительные/приватные методы                                                                                             /
    /-----------------------------------------------------------------------------------------------------------------------------*/

    private static void validateValue( UcValue pValue, Map<String,Integer> invalidFields, boolean pUseCaptions ) {
        // When a ref value exists, it alone is checked and the original value is ignored. A
        // mandatory empty value adds one entry and stops, so an empty mandatory composition does
        // not report its children as well.
        UcValueType valueType = pValue.getValueType();

        if ( pValue.getRefValue() != null ) {
            // при наличии ссылочного значения проверяется только оно
            BusinessDataHandler.validateValue( pValue.getRefValue(), invalidFields, pUseCaptions );
            return;
        }

        if ( valueType.getMandatory() && pValue.isEmpty() ) {
            invalidFields.put( pUseCaptions ? valueType.getUIExtension().getCaption() : valueType.getName(), Constants.ERROR_VALIDATION_MANDATORY );
            return;
        }

        switch ( valueType.getMetaType().getId() ) {
            case Constants.METATYPE_COMPOSITION:
                UcValueComposition valueComposition = ( UcValueComposition )pValue;
                UcValueTypeComposition valueTypeComposition = ( UcValueTypeComposition )valueType;
                // Composition children are checked recursively; a null child collection is treated
                // as having no children.
                if ( valueComposition.getValues() != null ) {
                    for ( UcValue childValue : valueComposition.getValues() ) {
                        BusinessDataHandler.validateValue( childValue, invalidFields, pUseCaptions );
                    }
                }
                break;
            case Constants.METATYPE_TEXT:
                UcValueText valueText = ( UcValueText )pValue;
                break;
            case Constants.METATYPE_UUID:
                UcValueUuid valueUuid = ( UcValueUuid )pValue;
                break;
            default:
                break;
        }
    }

    /*-----------------------------------------------------------------------------------------------------------------------------/
    / методы создания объектов и значений                                                                                         /
    /-----------------------------------------------------------------------------------------------------------------------------*/

    public static <T> T createEmptyObject( int domainId, Class<T> objectClass, EntityManager entityManager ) throws UCatalogException {
        // Reads the static CLASS_NAME field of objectClass by reflection to find the catalog class
        // name. Any failure, including a UCatalogException from the lookup, is wrapped as
        // ERROR_SYSTEM_ERROR.
        try {
            String ucClassName = ( String )objectClass.getDeclaredField( "CLASS_NAME" ).get( null );
            return ( T )BusinessDataHandler.createEmptyObject( domainId, ucClassName, false, entityManager );
        } catch ( Exception exc ) {
            throw new UCatalogException( Constants.ERROR_SYSTEM_ERROR, exc );
        }
    }

    public static UcObject createEmptyObject( int domainId, String ucClassName, EntityManager entityManager ) throws UCatalogException {
        return BusinessDataHandler.createEmptyObject( domainId, ucClassName, false, entityManager );
    }

    public static UcObject createEmptyObject( int domainId, String ucClassName, boolean withoutValue, EntityManager entityManager ) throws UCatalogException {
        return BusinessDataHandler.createEmptyObject( domainId, ucClassName, withoutValue, false, entityManager );
    }

    /**
     * Loads the class by domain and name and creates the object from it.
     */
    public static UcObject createEmptyObject( int domainId, String ucClassName, boolean withoutValue, boolean localSystem, EntityManager entityManager ) throws UCatalogException {
        IClassManager classManager = new ClassManager( entityManager );
        UcClass clazz = classManager.getClass( domainId, ucClassName );
        return BusinessDataHandler.createEmptyObject( clazz, withoutValue );
    }

    public static UcObject createEmptyObject( UcClass ucClass ) throws UCatalogException {
        return BusinessDataHandler.createEmptyObject( ucClass, false );
    }

    /**
     * Relational classes are instantiated from the class named by getRelationalClass through its
     * no-arg constructor, and that class must be a UcObject subclass. Unless withoutValue is set,
     * a full empty value tree is built from the class's value type. UCatalogException passes
     * through unchanged; other exceptions are wrapped.
     */
    public static UcObject createEmptyObject( UcClass ucClass, boolean withoutValue ) throws UCatalogException {
        try {
            UcObject object;
            if ( ucClass.getIsRelational() ) {
                object = ( UcObject )Class.forName( ucClass.getRelationalClass() ).newInstance();
            } else {
                object = new UcObject();
            }
            object.setClassId( ucClass.getId() );
            object.setUcClass( ucClass );
            if ( !withoutValue ) {
                UcValue value = BusinessDataHandler.createEmptyValue( ucClass.getValueType() );
                object.setValue( value );

                // For relational objects, column values are filled from the fresh value only after
                // setValue, so the two start out in step.
                if ( ucClass.getIsRelational() ) {
                    object.fillRelationalColumnValues();
                }
            }
            return object;
        } catch ( Exception exc ) {
            if ( exc instanceof UCatalogException ) {
                throw ( UCatalogException )exc;
            } else {
                throw new UCatalogException( Constants.ERROR_SYSTEM_ERROR, exc );
            }
        }
    }

    /**
     * Builds an empty value for the type, recursing for compositions. defaultValue[0], when
     * present and non-null, becomes the initial content of a leaf value and must have the matching
     * Java type: String for text, uuid, class, object and interval; Date for the date kinds;
     * Integer for a list index. A mismatch throws ClassCastException. Unknown meta types give
     * null.
     */
    public static UcValue createEmptyValue( UcValueType valueType, Object... defaultValue ) {
        Object emptyValue = null;

        if ( generalLogger.isDebugEnabled() ) {
            generalLogger.debug( "BusinessDataHandler >> createEmptyValue --> valueType.getMetaType(): " + valueType.getMetaType().getId() );
        }

        switch ( valueType.getMetaType().getId() ) {
            case Constants.METATYPE_COMPOSITION:
                UcValueComposition valueComposition = new UcValueComposition();
                UcValueTypeComposition valueTypeComposition = ( UcValueTypeComposition )valueType;

                Set<UcValue> values = new LinkedHashSet<UcValue>();

                if ( valueTypeComposition.getValueTypes() != null ) {
                    for ( UcValueType internalValueType : valueTypeComposition.getValueTypes() ) {
                        // Composition children are always created without defaults, whatever
                        // defaults the composition itself received.
                        values.add( BusinessDataHandler.createEmptyValue( internalValueType ) );
                    }
                }

                valueComposition.setValuesSorted( values );
                emptyValue = valueComposition;
                break;

            case Constants.METATYPE_ARRAY:
                // Arrays start with no items; items are added by callers.
                UcValueArray valueArray = new UcValueArray();
                // массив создается без элементов
                valueArray.getValues();
                emptyValue = valueArray;
                break;

            case Constants.METATYPE_TEXT:
                UcValueText valueText = new UcValueText();
                valueText.setText( defaultValue != null && defaultValue.length > 0 && defaultValue[0] != null ? ( String )defaultValue[0] : valueText.getText() );
                emptyValue = valueText;
                break;

            case Constants.METATYPE_DATE:
                UcValueDate valueDate = new UcValueDate();
                valueDate.setValue( defaultValue != null && defaultValue.length > 0 && defaultValue[0] != null ? ( Date )defaultValue[0] : valueDate.getValue() );
                emptyValue = valueDate;
                break;

            case Constants.METATYPE_DATETIME:
                UcValueDateTime valueDateTime = new UcValueDateTime();
                valueDateTime.setValue( defaultValue != null && defaultValue.length > 0 && defaultValue[0] != null ? ( Date )defaultValue[0] : valueDateTime.getValue() );
                emptyValue = valueDateTime;
                break;

            case Constants.METATYPE_TIME:
                UcValueTime valueTime = new UcValueTime();
                valueTime.setValue( defaultValue != null && defaultValue.length > 0 && defaultValue[0] != null ? ( Date )defaultValue[0] : valueTime.getValue() );
                emptyValue = valueTime;
                break;

            case Constants.METATYPE_LIST:
                UcValueList valueList = new UcValueList();
                valueList.setValueType(valueType);
                Set<UcListItem> listItems;
                // A default for a list is a selected item index; without one, the list gets a
                // fresh empty selection set.
                if ( defaultValue != null && defaultValue.length > 0 && defaultValue[0] != null ) {
                    valueList.setValue( ( Integer )defaultValue[0] );
                } else {
                    listItems = new HashSet<UcListItem>();
                    valueList.setListItems( listItems );
                    listItems = valueList.getListItems();
                }
                emptyValue = valueList;
                break;

            case Constants.METATYPE_CLASS:
                UcValueClass valueClass = new UcValueClass();
                valueClass.setClassId( defaultValue != null && defaultValue.length > 0 && defaultValue[0] != null ? ( String )defaultValue[0] : valueClass.getClassId() );
                emptyValue = valueClass;
                break;

            case Constants.METATYPE_FILE:
                UcValueFile valueFile = new UcValueFile();
                valueFile.setFileName( valueFile.getFileName() );
                valueFile.setFileDescription( valueFile.getFileDescription() );
                valueFile.setFileExtension( valueFile.getFileExtension() );
                valueFile.setData( valueFile.getData() );
                emptyValue = valueFile;
                break;

            case Constants.METATYPE_INTEGER:
                UcValueInteger valueInteger = new UcValueInteger();
                // The (int), (double) and (boolean) casts unbox the default, so a boxed value of
                // another kind, such as a Long for an integer field, throws ClassCastException.
                valueInteger.setValue( defaultValue != null && defaultValue.length > 0 && defaultValue[0] != null ? ( int )defaultValue[0] : valueInteger.getValue() );
                emptyValue = valueInteger;
                break;

            case Constants.METATYPE_DOUBLE:
                UcValueDouble valueDouble = new UcValueDouble();
                valueDouble.setValue( defaultValue != null && defaultValue.length > 0 && defaultValue[0] != null ? ( double )defaultValue[0] : valueDouble.getValue() );
                emptyValue = valueDouble;
                break;

            case Constants.METATYPE_BOOLEAN:
                UcValueBoolean valueBoolean = new UcValueBoolean();
                valueBoolean.setValue( defaultValue != null && defaultValue.length > 0 && defaultValue[0] != null ? ( boolean )defaultValue[0] : valueBoolean.getValue() );
                emptyValue = valueBoolean;
                break;

            case Constants.METATYPE_INTERVAL:
                UcValueInterval valueInterval = new UcValueInterval();
                valueInterval.setIntervalId( defaultValue != null && defaultValue.length > 0 && defaultValue[0] != null ? ( String )defaultValue[0] : valueInterval.getIntervalId() );
                emptyValue = valueInterval;
                break;

            case Constants.METATYPE_OBJECT:
                UcValueObject valueObject = new UcValueObject();
                valueObject.setObjectId( defaultValue != null && defaultValue.length > 0 && defaultValue[0] != null ? ( String )defaultValue[0] : valueObject.getObjectId() );
                emptyValue = valueObject;
                break;

            case Constants.METATYPE_RICHTEXT:
                UcValueRichText valueRichText = new UcValueRichText();
                valueRichText.setText( defaultValue != null && defaultValue.length > 0 && defaultValue[0] != null ? ( String )defaultValue[0] : valueRichText.getText() );
                emptyValue = valueRichText;
                break;

            case Constants.METATYPE_UUID:
                UcValueUuid valueUuid = new UcValueUuid();
                valueUuid.setObjectId( defaultValue != null && defaultValue.length > 0 && defaultValue[0] != null ? ( String )defaultValue[0] : valueUuid.getObjectId() );
                emptyValue = valueUuid;
                break;

            default:
                break;
        }
        // The type is attached to every created value. When the type has a ref value type, a ref
        // value is created recursively with the same defaults, so prefilled list fields get their
        // list value at creation.
        if ( emptyValue != null ) {
            ( (UcValue) emptyValue ).setValueType(valueType);
            if ( valueType.getRefValueType() != null ) {
                ((UcValue) emptyValue).setRefValue(createEmptyValue(valueType.getRefValueType(), defaultValue));
            }
        }
        return (UcValue) emptyValue;
    }

    /*-----------------------------------------------------------------------------------------------------------------------------/
    / вспомогательно-конвертационные методы                                                                                        /
    /-----------------------------------------------------------------------------------------------------------------------------*/

    public static Map<String, UcObject> convertUcObjectCollection2Map(Collection<UcObject> objects) {
        // Keys objects by id, in input order; a later object with the same id replaces the earlier
        // one.
        return BusinessDataHandler.convertObjectCollection2Map(objects, "id");
    }

    public static <T> Map<String, T> convertObjectCollection2MapById(Collection<T> objects) {
        return BusinessDataHandler.convertObjectCollection2Map(objects, "id");
    }

    /**
     * Keys by the given field's string value, or by id when fieldName is "id"; duplicate keys keep
     * only the last object.
     */
    public static <T> Map<String, T> convertObjectCollection2Map(Collection<T> objects, String fieldName) {
        return BusinessDataHandler.convertObjectCollection2Map(objects, fieldName, false);
    }

    /**
     * Sorts objects by the string form of a field. Duplicates are kept through suffixed keys, and
     * a TreeMap orders the keys. The comparison is on text, so "10" sorts before "9". Equal values
     * stay in input order, because a bare key sorts before the same key with a suffix. A null or
     * empty collection gives an empty list.
     */
    public static <T extends UcObject> List<T> sortUcObjectCollection(Collection<T> objects, String fieldName) {
        List<T> sortedObjects;
        if ((objects == null) || objects.isEmpty()) {
            sortedObjects = new ArrayList<T>();
        } else {
            Map<String,T> sortedMap = new TreeMap<String, T>(BusinessDataHandler.convertObjectCollection2Map(objects, fieldName, true));
            sortedObjects = new ArrayList<T>(sortedMap.values());
        }
        return sortedObjects;
    }

    @SuppressWarnings("unchecked")
    private static <T> Map<String, T> convertObjectCollection2Map(Collection<T> objects, String fieldName, boolean keepDuplicates) {
        // LinkedHashMap keeps input order, which the unsorted callers rely on.
        Map<String, T> objectsMap = new LinkedHashMap<String, T>();
        if ((objects != null) && !objects.isEmpty()) {
            for (T object : objects) {
                String value = null;
                // For "id", the id is taken from UcObject, UcValueContainer or IObject; any other
                // element gets a null key.
                if (fieldName.equals("id")) {
                    if (object instanceof UcObject) {
                        value = ((UcObject) object).getId();
                    } else if (object instanceof UcValueContainer) {
                        value = ((UcValueContainer) object).getId();
                    } else if (object instanceof IObject) {
                        value = ((IObject) object).getId();
                    }
                } else {
                    // For other fields, a UcObject must hold a composition value that contains the
                    // field; a missing field makes getStringValue fail on null.
                    if (object instanceof UcObject) {
                        value = ( (UcValueComposition) ( (UcObject) object).getValue()).getValueByValueTypeName(fieldName)
                                .getStringValue();
                    } else if (object instanceof UcValueContainer) {
                        value = ( (UcValueContainer) object).getValue(fieldName, UcValue.class)
                                .getStringValue();
                    }
                }
                // With keepDuplicates, a repeated key gets "_" plus a counter formatted by
                // TextUtils.sortDecimalFormat, and the counter rises until the key is free, so
                // every object stays in the map.
                if (objectsMap.containsKey(value) && keepDuplicates) {
                    int index = 0;
                    String sortValue;
                    do {
                        sortValue = value + "_" + TextUtils.sortDecimalFormat.format(index++);
                    } while (objectsMap.containsKey(sortValue));
                    objectsMap.put(sortValue, object);
                } else {
                    objectsMap.put(value, object);
                }
            }
        }
        return objectsMap;
    }

    /**
     * Maps value type id to type for the type and all nested composition children; array item
     * types are not followed.
     */
    public static void fillValueTypesMap(Map<String, UcValueType> valueTypesMap, UcValueType valueType) {
        valueTypesMap.put(valueType.getId(), valueType);
        if (valueType.getMetaType().getId() == Constants.METATYPE_COMPOSITION) {
            for (UcValueType childValueType : ((UcValueTypeComposition) valueType).getValueTypes()) {
                BusinessDataHandler.fillValueTypesMap(valueTypesMap, childValueType);
            }
        }
    }

    /**
     * Maps value type id to value over the composition tree; a value type used by several values
     * ends up mapped to the last one visited.
     */
    public static void fillValuesMap(Map<String, UcValue> valuesMap, UcValue value) {
        valuesMap.put( value.getValueType().getId(), value );
        if ( value.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION ) {
            for ( UcValue childValue : ( ( UcValueComposition )value).getValues() ) {
                BusinessDataHandler.fillValuesMap( valuesMap, childValue );
            }
        }
    }

    /**
     * Same walk keyed by type name, so same-named fields in different nested compositions
     * overwrite each other.
     */
    public static void fillValuesMapByTypeName(Map<String, UcValue> valuesMap, UcValue value) {
        valuesMap.put( value.getValueType().getName(), value );
        if ( value.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION ) {
            for ( UcValue childValue : ( ( UcValueComposition )value).getValues() ) {
                BusinessDataHandler.fillValuesMapByTypeName( valuesMap, childValue );
            }
        }
    }

    /*
     * рекурсивно "встраивает" тип значения в значение
     */
    public static void embedValueType2Value( UcValue pValue, EntityManager pEntityManager ) throws UCatalogException {
        BusinessDataHandler.embedValueType2Value( pValue, ( Map<String, UcValueType> )null, pEntityManager );
    }

    /**
     * Resolves the root value's type from its id: first the caller's map, then ValueTypeCache when
     * it holds the id, and otherwise the database. It then attaches that type and the types of all
     * its descendants.
     */
    public static void embedValueType2Value( UcValue pValue, Map<String, UcValueType> pPreloadedValueTypesMap, EntityManager pEntityManager ) throws UCatalogException {
        IValueTypeManager valueTypeManager = new ValueTypeManager( pEntityManager );

        String valueTypeId = pValue.getValueTypeId();
        UcValueType valueType = null;
        if ( pPreloadedValueTypesMap != null ) {
            valueType = pPreloadedValueTypesMap.get( valueTypeId );
        }
        if ( valueType == null ) {
            valueType = ValueTypeCache.getValueTypeCache().containsValueType( valueTypeId ) ?
                    ValueTypeCache.getValueTypeCache().getUcValueType( valueTypeId ) : valueTypeManager.getValueType( valueTypeId );
        }

        BusinessDataHandler.embedValueType2Value( pValue, valueType, valueTypeManager, pPreloadedValueTypesMap );
    }

    public static void embedValueType2Value( UcValue pValue, UcValueType pValueType, EntityManager pEntityManager ) throws UCatalogException {
        BusinessDataHandler.embedValueType2Value( pValue, pValueType, ( Map<String, UcValueType> )null, pEntityManager );
    }

    /**
     * Uses the type given by the caller for the root, and creates a manager for any array items
     * whose types must be looked up.
     */
    public static void embedValueType2Value( UcValue pValue, UcValueType pValueType, Map<String, UcValueType> pPreloadedValueTypesMap, EntityManager pEntityManager ) throws UCatalogException {
        pValue.setValueType( pValueType );
        IValueTypeManager valueTypeManager = new ValueTypeManager( pEntityManager );
        BusinessDataHandler.embedValueType2Value( pValue, pValueType, valueTypeManager, pPreloadedValueTypesMap );
    }

    /**
     * Compositions resolve children against their own child types; arrays resolve each item by its
     * id through the map, cache or database.
     */
    public static void embedValueType2Value( UcValue pValue, UcValueType pValueType, IValueTypeManager pValueTypeManager, Map<String, UcValueType> pPreloadedValueTypesMap ) throws UCatalogException {
        pValue.setValueType( pValueType );

        if ( pValueType.getMetaType().getId() == Constants.METATYPE_COMPOSITION ) {
            BusinessDataHandler.fillValueTypeForCompositionChildren( ( UcValueComposition )pValue, ( UcValueTypeComposition )pValueType, pValueTypeManager, pPreloadedValueTypesMap );
        } else if ( pValueType.getMetaType().getId() == Constants.METATYPE_ARRAY ) {
            BusinessDataHandler.fillValueTypeForArrayChildren( ( UcValueArray )pValue, pValueTypeManager, pPreloadedValueTypesMap );
        }
    }

    /**
     * Removes value types from the whole tree. Children are cleared before their parent, because
     * the parent's type is still needed to decide whether to recurse.
     */
    public static void cleanValueType2Value( UcValue pValue ) throws UCatalogException {
        if ( pValue.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION ) {
            UcValueComposition valueComposition = ( UcValueComposition )pValue;
            if ( !valueComposition.isEmpty() ) {
                for ( UcValue childValue : valueComposition.getValues() ) {
                    BusinessDataHandler.cleanValueType2Value( childValue );
                }
            }
        } else if ( pValue.getValueType().getMetaType().getId() == Constants.METATYPE_ARRAY ) {
            UcValueArray valueArray = ( UcValueArray )pValue;
            if ( !valueArray.isEmpty() ) {
                for ( UcValue childValue : valueArray.getValues() ) {
                    BusinessDataHandler.cleanValueType2Value( childValue );
                }
            }
        }
        pValue.setValueType( null );
    }

    /**
     * Rebinds an object's value tree to the given class's metadata by name: the class, its value
     * type, its direct children and list items are collected in one name map, and each value is
     * matched against it.
     */
    public static void replaceMetaValues( UcObject pObject, UcClass clazz, EntityManager entityManager ) throws UCatalogException {
        Map<String, Object> metaByName = new HashMap<String, Object>();
        BusinessDataHandler.loadMetaByName( clazz, metaByName );

        pObject.setUcClass( clazz );
        BusinessDataHandler.replaceMetaValues( pObject.getValue(), metaByName, new ValueTypeManager( entityManager ) );
    }

    private static void replaceMetaValues( UcValue value, Map<String, Object> metaByName, IValueTypeManager valueTypeManager ) throws UCatalogException {
        // A name not in the map keeps its type for "Type_Object_CreateDate". Otherwise it is
        // looked up by domain and name in the cache, or in the database when the cache lacks it.
        UcValueType newValueType = ( UcValueType )metaByName.get( value.getValueType().getName() );
        if ( newValueType == null ) {
            if ( value.getValueType().getName().equals( "Type_Object_CreateDate" ) ) {
                newValueType = value.getValueType();
            } else {
                newValueType = ValueTypeCache.getValueTypeCache().containsValueType( value.getValueType().getDomainId(), value.getValueType().getName() ) ?
                        ValueTypeCache.getValueTypeCache().getUcValueType( value.getValueType().getDomainId(), value.getValueType().getName() ) :
                        valueTypeManager.getValueType( value.getValueType().getDomainId(), value.getValueType().getName() );
            }
        }

        // The new type is set before the meta type is read, so recursion follows the new type's
        // structure, not the old one.
        value.setValueType( newValueType );

        if ( value.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION ) {
            UcValueComposition valueComposition = ( UcValueComposition )value;
            if ( ( valueComposition.getValues() != null ) && !valueComposition.getValues().isEmpty() ) {
                for ( UcValue childValue : valueComposition.getValues() ) {
                    BusinessDataHandler.replaceMetaValues( childValue, metaByName, valueTypeManager );
                }
            }
        } else if ( value.getValueType().getMetaType().getId() == Constants.METATYPE_ARRAY ) {
            UcValueArray valueArray = ( UcValueArray )value;
            if ( ( valueArray.getValues() != null ) && !valueArray.getValues().isEmpty() ) {
                for ( UcValue childValue : valueArray.getValues() ) {
                    BusinessDataHandler.replaceMetaValues( childValue, metaByName, valueTypeManager );
                }
            }
        } else if ( value.getValueType().getMetaType().getId() == Constants.METATYPE_LIST ) {
            UcValueList valueList = ( UcValueList )value;
            if ( ( valueList.getListItems() != null ) && !valueList.getListItems().isEmpty() ) {
                // Selected list items are swapped for the same-named items from the map and kept
                // in a TreeSet, which orders them by UcListItem's natural order.
                SortedSet<UcListItem> newListItems = new TreeSet<UcListItem>();
                for ( UcListItem listItem : valueList.getListItems() ) {
                    newListItems.add( ( ( UcListItem )metaByName.get( listItem.getName() ) ) );
                }
                valueList.setListItems( newListItems );
            }
        }
    }

    /**
     * Class, type and list item names share one map, so a later entry with the same name replaces
     * an earlier one. A root value type named like its class replaces the class entry. Only direct
     * composition children, the items of those children that are lists, and the root list's items
     * are recorded.
     */
    private static void loadMetaByName( UcClass clazz, Map<String, Object> metaByName ) throws UCatalogException {
        metaByName.put( clazz.getName(), clazz );
        BusinessDataHandler.loadMetaByName( clazz.getValueType(), metaByName );
    }

    private static void loadMetaByName( UcValueType valueType, Map<String, Object> metaByName ) throws UCatalogException {
        metaByName.put( valueType.getName(), valueType );
        if ( valueType.getMetaType().getId() == Constants.METATYPE_COMPOSITION ) {
            UcValueTypeComposition valueTypeComposition = ( UcValueTypeComposition )valueType;
            if ( ( valueTypeComposition.getValueTypes() != null ) && !valueTypeComposition.getValueTypes().isEmpty() ) {
                for ( UcValueType childValueType : valueTypeComposition.getValueTypes() ) {
                    metaByName.put( childValueType.getName(), childValueType );
                    if ( childValueType.getMetaType().getId() == Constants.METATYPE_LIST ) {
                        BusinessDataHandler.loadMetaByName( childValueType, metaByName );
                    }
                }
            }
        } else if ( valueType.getMetaType().getId() == Constants.METATYPE_LIST ) {
            UcValueTypeList valueTypeList = ( UcValueTypeList )valueType;
            if ( ( valueTypeList.getListItems() != null ) && !valueTypeList.getListItems().isEmpty() ) {
                for ( UcListItem listItem : valueTypeList.getListItems() ) {
                    metaByName.put( listItem.getName(), listItem );
                }
            }
        }
    }

    /**
     * Varargs form of the name search below.
     */
    public static Collection<UcValueType> getValueTypesByFieldNames( UcValueType valueType, String... valueTypeNames ) {
        return BusinessDataHandler.getValueTypesByFieldNames( valueType, Arrays.asList( valueTypeNames ) );
    }

    /*
     * valueTypeNames - список наименований типов значений, которые нужно найти в valueType (поиск рекурсивный по композициям).
     * Результат упорядочен в порядке valueTypeNames.
     */
    public static Collection<UcValueType> getValueTypesByFieldNames( UcValueType valueType, Collection<String> valueTypeNames ) {
        // Collects matching types first, then orders them by the requested names. A type that
        // matches is not searched further, so a matching composition hides same-named types inside
        // it. When several types share a name, only the last one found is returned for it.
        Collection<UcValueType> valueTypes = new ArrayList<UcValueType>();
        getValueTypesByFieldNames(valueType, valueTypeNames, valueTypes );

        Map<String, UcValueType> valueTypesMap = new HashMap<String, UcValueType>( valueTypes.size() );
        for ( UcValueType valueTypeItem : valueTypes ) {
            valueTypesMap.put( valueTypeItem.getName(), valueTypeItem );
        }
        // упорядочиваем в порядке valueTypeNames
        Collection<UcValueType> sortedValueTypes = new ArrayList<UcValueType>();
        for ( String valueTypeName : valueTypeNames ) {
            UcValueType valueTypeItem = valueTypesMap.get( valueTypeName );
            if ( valueTypeItem != null ) {
                sortedValueTypes.add( valueTypeItem );
            }
        }

        return sortedValueTypes;
    }

    /**
     * With null names every type matches, so the root itself is the only result.
     */
    private static void getValueTypesByFieldNames( UcValueType valueType, Collection<String> valueTypeNames, Collection<UcValueType> valueTypes ) {
        boolean valueTypeSuits = true;
        if ( ( valueTypeNames != null ) && !valueTypeNames.contains( valueType.getName() ) ) {
            valueTypeSuits = false;
        }
        if ( valueTypeSuits ) {
            valueTypes.add( valueType );
        } else {
            if ( valueType.getMetaType().getId() == Constants.METATYPE_COMPOSITION ) {
                UcValueTypeComposition valueTypeComposition = ( UcValueTypeComposition )valueType;
                if ( ( valueTypeComposition.getValueTypes() != null ) && !valueTypeComposition.getValueTypes().isEmpty() ) {
                    for ( UcValueType childValueType : valueTypeComposition.getValueTypes() ) {
                        BusinessDataHandler.getValueTypesByFieldNames( childValueType, valueTypeNames, valueTypes );
                    }
                }
            }
        }
    }

    /*
    * valueTypeNames - список наименований значений, которые нужно найти в value
    * (поиск рекурсивный по композициям и массивам, с фильтром по классу значения valueClass)
    */
    public static Collection<UcValue> getValuesByFieldNames( UcValue value, Collection<String> valueTypeNames, Class valueClass ) {
        // Walks compositions and arrays depth-first. A value is taken when its type name is listed
        // (or names is null) and its class fits valueClass (or valueClass is null); a taken value
        // is not searched further.
        Collection<UcValue> values = new ArrayList<UcValue>();
        BusinessDataHandler.getValuesByFieldNames(value, valueTypeNames, valueClass, values );
        return values;
    }

    private static void getValuesByFieldNames( UcValue value, Collection<String> valueTypeNames, Class valueClass, Collection<UcValue> values ) {
        boolean valueSuits = true;
        if ( ( valueTypeNames != null ) && !valueTypeNames.contains( value.getValueType().getName() ) ) {
            valueSuits = false;
        } else if ( ( valueClass != null ) && !valueClass.isAssignableFrom(value.getClass()) ) {
            valueSuits = false;
        }
        if ( valueSuits ) {
            values.add( value );
        } else {
            if ( value.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION ) {
                UcValueComposition valueComposition = ( UcValueComposition )value;
                if ( ( valueComposition.getValues() != null ) && !valueComposition.getValues().isEmpty() ) {
                    for ( UcValue childValue : valueComposition.getValues() ) {
                        BusinessDataHandler.getValuesByFieldNames( childValue, valueTypeNames, valueClass, values );
                    }
                }
            } else if ( value.getValueType().getMetaType().getId() == Constants.METATYPE_ARRAY ) {
                UcValueArray valueArray = ( UcValueArray )value;
                if ( ( valueArray.getValues() != null ) && !valueArray.getValues().isEmpty() ) {
                    for ( UcValue childValue : valueArray.getValues() ) {
                        BusinessDataHandler.getValuesByFieldNames( childValue, valueTypeNames, valueClass, values );
                    }
                }
            }
        }
    }

    /**
     * The casts are unchecked, so the result holds the same objects as the input, and a mismatched
     * element only fails when a caller uses it as T; a null input gives an empty list.
     */
    public static <T> List<T> convert2ObjectList( List<UcObject> objects, Class<T> objectClass ) {
        List<T> convertedObjects = new ArrayList<T>( objects != null ? objects.size() : 0 );

        if ( ( objects != null ) && !objects.isEmpty() ) {
            for ( UcObject object : objects ) {
                convertedObjects.add( ( T )object );
            }
        }

        return convertedObjects;
    }

    /**
     * Reverse cast to UcObject; a null input gives an empty list.
     */
    public static <T> List<UcObject> convert2ObjectList( List<T> objects ) {
        List<UcObject> convertedObjects = new ArrayList<UcObject>( objects != null ? objects.size() : 0 );

        if ( ( objects != null ) && !objects.isEmpty() ) {
            for ( T object : objects ) {
                convertedObjects.add( ( UcObject )object );
            }
        }

        return convertedObjects;
    }

    /**
     * Builds a new instance of objectClass carrying the source's id, class and value. Migrated
     * relational objects are refused with ERROR_ILLEGAL_USAGE. objectClass needs a no-arg
     * constructor and must be a UcObject type; any failure is wrapped as ERROR_SYSTEM_ERROR.
     */
    public static <T> T convert2Object( UcObject sourceObject, Class<T> objectClass ) throws UCatalogException {
        if ( sourceObject.getUcClass().getIsRelational() && !sourceObject.getNotMigrated2Relational() ) {
            throw new UCatalogException( Constants.ERROR_ILLEGAL_USAGE );
        }

        UcObject resultObject = null;
        try {
            resultObject = ( UcObject )objectClass.newInstance();
            resultObject.setId( sourceObject.getId() );
            resultObject.setClassId( sourceObject.getClassId() );
            resultObject.setUcClass( sourceObject.getUcClass() );
            if ( UcObject.class.isAssignableFrom(resultObject.getClass()) ) {
                resultObject.setValue( sourceObject.getValue() );
            }
        } catch ( Exception exc ) {
            throw new UCatalogException( Constants.ERROR_SYSTEM_ERROR, exc );
        }

        return ( T )resultObject;
    }

    public static List<TreeNode> convert2Tree( List<IHierarchyObject> objects ) {
        return BusinessDataHandler.convert2Tree( objects, false, false );
    }

    /**
     * Puts the objects in hierarchy order, so each parent comes before its children, then builds
     * one node per object. A node whose parent id is already in the map is added under it one
     * level deeper; any other node becomes a root.
     */
    public static List<TreeNode> convert2Tree( List<IHierarchyObject> objects, boolean keepCurrentSorting, boolean skipChildrenWithoutParent ) {
        List<TreeNode> result = new ArrayList<TreeNode>();

        Map<String, IHierarchyObject> rangedHierarchyObjects = BusinessDataHandler.rangeHierarchyObjects( objects, keepCurrentSorting, skipChildrenWithoutParent );

        Map<String, TreeNode> treeNodesMap = new HashMap<String, TreeNode>();

        for ( IHierarchyObject hierarchyObject : rangedHierarchyObjects.values() ) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId( hierarchyObject.getId() );
            treeNode.setAttachment( hierarchyObject );
            if ( ( hierarchyObject.getParentId() != null ) && treeNodesMap.containsKey( hierarchyObject.getParentId() ) ) {
                treeNode.setParentId( hierarchyObject.getParentId() );
                treeNode.setLevel( treeNodesMap.get( treeNode.getParentId() ).getLevel() + 1 );
                treeNodesMap.get( treeNode.getParentId() ).addChildNode( treeNode );
            } else {
                result.add( treeNode );
            }
            // A repeated id replaces the map entry, so children met later attach to the most
            // recent node with that id.
            treeNodesMap.put( treeNode.getId(), treeNode );
        }

        return result;
    }

    /**
     * Flattens in pre-order: each node's attachment comes before those of its children, and
     * siblings keep their order.
     */
    public static List<IHierarchyObject> convertFromTree( List<TreeNode> treeNodes ) {
        List<IHierarchyObject> result = new ArrayList<IHierarchyObject>();

        if ( ( treeNodes != null ) && !treeNodes.isEmpty() ) {
            for ( TreeNode treeNode : treeNodes ) {
                result.add( ( IHierarchyObject )treeNode.getAttachment() );
                if ( treeNode.getChildNodesAmount() > 0 ) {
                    result.addAll( BusinessDataHandler.convertFromTree( treeNode.getChildNodes() ) );
                }
            }
        }

        return result;
    }

    public static Map<String, IHierarchyObject> rangeHierarchyObjects( List<IHierarchyObject> objects ) {
        return BusinessDataHandler.rangeHierarchyObjects( objects, false, false );
    }

    /*
     * Преобразует список "объектов-иерархий" в карту, упорядоченную по иерархии (родитель, затем его дети).
     */
    public static Map<String, IHierarchyObject> rangeHierarchyObjects( List<IHierarchyObject> objects, boolean keepCurrentSorting, boolean skipChildrenWithoutParent ) {
        // Orders objects so that each parent is followed by its sorted subtree. First, every
        // object gets a descriptor holding the object, its child keys and its own key. Next,
        // children are linked to parents by parent id. Finally, a TreeMap is filled with sort keys
        // prefixed by the parent's key, so that a subtree sorts right after its parent.
        Map<String, IHierarchyObject> result = new LinkedHashMap<String, IHierarchyObject>();

        // предварительное заполнение
        Map<String, Object[]> sortedMap = new LinkedHashMap<String, Object[]>();
        int positionIndex = 1;
        for ( IHierarchyObject object : objects ) {
            String idStr = String.valueOf( object.getId() );
            int index = 0;
            // Repeated ids get suffixes: three objects with id "A" get keys "A", "A_0" and "A_1".
            while ( sortedMap.containsKey( idStr ) ) {
                idStr = String.valueOf( object.getId() ) + '_' + ( index++ );
            }
            Object[] objectDescriptor = new Object[3];
            objectDescriptor[0] = object;
            objectDescriptor[1] = null;
            objectDescriptor[2] = idStr;
            sortedMap.put( idStr, objectDescriptor );

            // With keepCurrentSorting, each object's position index is overwritten with its input
            // position, counting from 1, so the input order is kept within each level.
            if ( keepCurrentSorting ) {
                object.getSortedObject().overwritePositionIndex( positionIndex++ );
            }
        }

        List<String> rootObjectIds = new ArrayList<String>();
        for ( Object[] objectDescriptor : sortedMap.values() ) {
            IHierarchyObject object = ( IHierarchyObject )objectDescriptor[0];
            String idStr = ( String )objectDescriptor[2];
            if ( object.getParentId() != null ) {
                // The parent is looked up by its raw id, so children of a repeated id attach to
                // its first occurrence only.
                Object[] parentObjectDescriptor = sortedMap.get( object.getParentId() );
                if ( parentObjectDescriptor == null ) {
                    // An object whose parent is missing becomes a root, or is skipped together
                    // with its whole subtree when skipChildrenWithoutParent is set, since its
                    // children hang off a descriptor that is never visited. Objects in a parent
                    // cycle with no root are never visited either.
                    if ( skipChildrenWithoutParent ) {
                        continue;
                    }
                    rootObjectIds.add( idStr );
                    continue;
                }
                List<String> childObjectIds = ( List<String> )parentObjectDescriptor[1];
                if ( childObjectIds == null ) {
                    childObjectIds = new ArrayList<String>();
                    parentObjectDescriptor[1] = childObjectIds;
                }
                childObjectIds.add( idStr );
            } else {
                rootObjectIds.add( idStr );
            }
        }

        // собираем результат
        Map<IHierarchyObjectSortKey, IHierarchyObject> nameSortedResult = new TreeMap<IHierarchyObjectSortKey, IHierarchyObject>();
        // Roots start at level 0 with no prefix; each level down adds one.
        BusinessDataHandler.convert2HierarchyObjectMapComposeResult( nameSortedResult, sortedMap, rootObjectIds, 0, null );

        for ( IHierarchyObject hierarchyObject : nameSortedResult.values() ) {
            String idStr = String.valueOf( hierarchyObject.getId() );
            int index = 0;
            // The result is keyed by id again, with the same suffix scheme for repeated ids, in
            // the order of the sort keys.
            while ( result.containsKey( idStr ) ) {
                idStr = String.valueOf( hierarchyObject.getId() ) + '_' + ( index++ );
            }
            result.put( idStr, hierarchyObject );
        }

        return result;
    }

    @SuppressWarnings( "unchecked" )
    private static void convert2HierarchyObjectMapComposeResult( Map<IHierarchyObjectSortKey, IHierarchyObject> result, Map<String, Object[]> sortedMap, List<String> objectIds, int currentLevel, String sortPrefix ) {
        int suffixIndex;
        for ( String objectId : objectIds ) {
            Object[] objectDescription = sortedMap.get( objectId );
            IHierarchyObject object = ( IHierarchyObject )objectDescription[0];
            object.setLevel( currentLevel );
            IHierarchyObjectSortKey sortKey = object.getSortedObject();
            sortKey.setPrefix( sortPrefix );
            suffixIndex = 0;
            while ( result.containsKey( sortKey ) ) {
                sortKey.setSuffix( String.valueOf( suffixIndex++ ) );
            }
            result.put( sortKey, object );

            List<String> childObjectIds = ( List<String> )objectDescription[1];
            if ( childObjectIds != null ) {
                BusinessDataHandler.convert2HierarchyObjectMapComposeResult( result, sortedMap, childObjectIds, currentLevel + 1, sortKey.toString() );
            }
        }
    }

    /**
     * A null objectClass casts each object as is; otherwise each is turned into a new instance
     * through convert2Object.
     */
    public static List<IHierarchyObject> convert2HierarchyObjects( List<UcObject> objects, Class objectClass ) throws UCatalogException {
        List<IHierarchyObject> hierarchyObjects = new ArrayList<IHierarchyObject>();
        for ( UcObject object : objects ) {
            if ( objectClass == null ) {
                hierarchyObjects.add( ( IHierarchyObject )object );
            } else {
                hierarchyObjects.add( ( IHierarchyObject )convert2Object( object, objectClass ) );
            }
        }
        return hierarchyObjects;
    }

    /**
     * Casts each hierarchy object back to UcObject; no copies are made here.
     */
    public static List<UcObject> convertFromHierarchyObjects( List<IHierarchyObject> hierarchyObjects ) throws UCatalogException {
        List<UcObject> objects = new ArrayList<UcObject>();
        for ( IHierarchyObject hierarchyObject : hierarchyObjects ) {
            objects.add( ( UcObject )hierarchyObject );
        }
        return objects;
    }

    /*
     * Оставляет в иерархическом списке объекты из filterObjectIds и их предков (при keepChildren - и их потомков),
     * остальные удаляет; возвращает список id разрешенных объектов
     */
    public static Set<String> filterHierarchyObjects( List<IHierarchyObject> hierarchyObjects, Set<String> filterObjectIds, boolean keepChildren ) {
        // Expects a list in ranged order, with levels set, as rangeHierarchyObjects produces. It
        // walks from the end. A match is kept. A non-match with a lower level than the last kept
        // object is an ancestor of it and is kept too. The returned set holds the filter ids plus
        // any descendants added through keepChildren, but not the ancestors.
        Set<Integer> filterIndexes = new HashSet<Integer>();
        Map<Integer, Integer> lastLevelIndexes = keepChildren ? new HashMap<Integer, Integer>() : null;

        Set<String> allowedHierarchyObjectIds = new HashSet<String>( filterObjectIds );

        // Starts at 0, so no object can count as an ancestor until some match has been seen lower
        // in the list.
        int lastFilteredLevel = 0;
        IHierarchyObject hierarchyObject;

        // Example with keepChildren, list R(0), A(1), a1(2), B(1) and filter {A}. B and a1 are not
        // kept. A matches, and the recorded level-1 boundary is B's index 3, so a1 is added. R has
        // level 0, below 1, so it is kept as an ancestor. The result is R, A, a1, and the returned
        // ids are {A, a1}.
        for ( int index = hierarchyObjects.size() - 1; index >= 0; index-- ) {
            hierarchyObject = hierarchyObjects.get( index );
            if ( filterObjectIds.contains( hierarchyObject.getId() ) ) {
                // совпали - проверяем: выбираем ли дочерние
                filterIndexes.add( index );
                lastFilteredLevel = hierarchyObject.getLevel();

                if ( keepChildren ) {
                    // пытаемся обнаружить индекс следующего "пакета" значения
                    int lastLevelIndex = -1;
                    // Because the walk goes backward, the recorded index for a level is the
                    // nearest following object at that level, which is where this match's subtree
                    // ends.
                    if ( lastLevelIndexes.containsKey( hierarchyObject.getLevel() ) ) {
                        // если он есть, то это lastLevelIndex - в нем зафиксирован последний индекс предыдущего "пакета"
                        // этого же уровня
                        lastLevelIndex = lastLevelIndexes.get( hierarchyObject.getLevel() );
                    } else {
                        // попробуем найти следующий индекс "пакета" выше по уровню
                        if ( !lastLevelIndexes.isEmpty() ) {
                            // Without a same-level boundary, the nearest recorded boundary at a
                            // shallower level ends the subtree; with none at all, the subtree runs
                            // to the end of the list.
                            for ( int lowerLevel = hierarchyObject.getLevel() - 1; lowerLevel >= 0; lowerLevel-- ) {
                                if ( lastLevelIndexes.containsKey( lowerLevel ) ) {
                                    lastLevelIndex = lastLevelIndexes.get( lowerLevel );
                                    break;
                                }
                            }
                            if ( lastLevelIndex == -1 ) {
                                // нет "пакетов" выше - берем все до конца списка
                                lastLevelIndex = hierarchyObjects.size();
                            }
                        } else {
                            // берем все до конца списка
                            lastLevelIndex = hierarchyObjects.size();
                        }
                    }

                    if ( lastLevelIndex != -1 ) {
                        for ( int childIndex = index + 1; childIndex < lastLevelIndex; childIndex++ ) {
                            if ( !filterIndexes.contains( childIndex ) ) {
                                filterIndexes.add( childIndex );
                                allowedHierarchyObjectIds.add( hierarchyObjects.get( childIndex ).getId() );
                            }
                        }
                    }

                }
            } else {
                // не совпали - проверяем: предок ли?
                if ( hierarchyObject.getLevel() < lastFilteredLevel ) {
                    filterIndexes.add( index );
                    lastFilteredLevel = hierarchyObject.getLevel();
                }

                // else don't select this row
            }

            if ( keepChildren ) {
                // фиксируем позицию объекта для установки границы "пакетов" по уровням
                lastLevelIndexes.put( hierarchyObject.getLevel(), index );

                // более глубокий уровень после перехода на текущий уровень становится неактуальным
                if ( lastLevelIndexes.containsKey( hierarchyObject.getLevel() + 1 ) ) {
                    // A boundary at the next deeper level was recorded inside this object's own
                    // subtree, so it is dropped to keep it from bounding an earlier object.
                    lastLevelIndexes.remove( ( hierarchyObject.getLevel() + 1 ) );
                }
            }
        }

        // Removal runs from the end so that the indexes still to be checked do not shift.
        for ( int deleteIndex = hierarchyObjects.size() - 1; deleteIndex >= 0; deleteIndex-- ) {
            if ( !filterIndexes.contains( deleteIndex ) ) {
                hierarchyObjects.remove( deleteIndex );
            }
        }

        return allowedHierarchyObjectIds;
    }

    /*
     * *******************************************************************************************************
     * *******************************************************************************************************
     * *******************************************************************************************************
     * ___FACTORY METHODS___
     * Методы создания виртуальных ValueType
     * Результат выполнения методов - виртуальный ValueType.
     * valueTypeId = fieldName виртуального/создаваемого объекта
     */
    public static UcValueTypeText createTextValueType( String valueTypeId, String valueTypeCaption, boolean multiple, boolean mandatory ) {
        // Builds a virtual text type whose id and name are both valueTypeId, with the given
        // caption, mandatory flag and multi-line flag.
        UcValueTypeText valueType = ( UcValueTypeText )BusinessDataHandler.createValueType( Constants.METATYPE_TEXT, new UcValueTypeText(),
                                                                                           valueTypeId, valueTypeCaption, mandatory );
        valueType.setIsMultiple( multiple );
        return valueType;
    }

    /*
     * listItems - пары "ключ-значение" подряд: на четных позициях ключ (он же индекс элемента), на нечетных - отображаемое значение
     */
    public static UcValueTypeList createListValueType( String valueTypeId, String valueTypeCaption, boolean mandatory, String... listItems ) {
        // Items come as pairs of key and caption, and each key is parsed as the item index. For
        // example, "1", "One", "2", "Two" gives item id "1" with index 1 and id "2" with index 2.
        // A non-numeric key throws NumberFormatException, and an odd count throws
        // ArrayIndexOutOfBoundsException. With no pairs the list starts empty.
        UcValueTypeList valueType = ( UcValueTypeList )BusinessDataHandler.createValueType( Constants.METATYPE_LIST, new UcValueTypeList(), valueTypeId, valueTypeCaption, mandatory );
        int listItemsLength = listItems.length;
        for ( int index = 0; index < listItemsLength; index += 2 ) {
            String key = listItems[index];
            String value = listItems[index + 1];
            valueType.addListItem( new UcListItem( key, Integer.parseInt( key ), value ) );
        }
        return valueType;
    }

    /**
     * Boolean types need no subclass, so a plain UcValueType carries the boolean meta type.
     */
    public static UcValueType createBooleanValueType( String valueTypeId, String valueTypeCaption, boolean mandatory ) {
        return BusinessDataHandler.createValueType( Constants.METATYPE_BOOLEAN, new UcValueType(), valueTypeId, valueTypeCaption, mandatory );
    }

    public static UcValueTypeInteger createIntegerValueType( String valueTypeId, String valueTypeCaption, boolean mandatory ) {
        return ( UcValueTypeInteger )BusinessDataHandler.createValueType( Constants.METATYPE_INTEGER, new UcValueTypeInteger(), valueTypeId, valueTypeCaption, mandatory );
    }

    /**
     * Creates a new meta type object holding only the id, rather than a loaded one. It uses
     * valueTypeId as both id and name and marks the type virtual, so these types exist only in
     * memory.
     */
    private static UcValueType createValueType( int metaTypeId, UcValueType valueType, String valueTypeId, String valueTypeCaption, boolean mandatory ) {
        UcMetaType metaType = new UcMetaType();
        metaType.setId( metaTypeId );
        valueType.setMetaType( metaType );
        valueType.setId( valueTypeId );
        valueType.setName( valueTypeId );
        valueType.getUIExtension().setCaption( valueTypeCaption );
        valueType.setVirtual( true );
        valueType.setMandatory( mandatory );
        return valueType;
    }

    // *******************************************************************************************************
    // *******************************************************************************************************
    // *******************************************************************************************************

    private static void fillValueTypeForCompositionChildren( UcValueComposition valueComposition, UcValueTypeComposition valueTypeComposition, IValueTypeManager valueTypeManager, Map<String, UcValueType> preloadedValueTypesMap ) throws UCatalogException {
        // Matches each child value to the composition's child type with the same id. Children
        // whose type id is not among those child types are removed from the value through the
        // iterator, the only way to remove during iteration without
        // ConcurrentModificationException. A child already typed "Type_Object_CreateDate" is kept
        // as is.
        Map<String, UcValueType> valueTypeMap = new HashMap<String, UcValueType>();
        // When the composition type has no child types, the children are left untouched, neither
        // typed nor removed.
        if ( valueTypeComposition.getValueTypes() != null ) {
            for ( UcValueType valueType : valueTypeComposition.getValueTypes() ) {
                valueTypeMap.put( valueType.getId(), valueType );
            }
            Iterator<UcValue> valuesIterator = valueComposition.getValues().iterator();
            while ( valuesIterator.hasNext() ) {
                UcValue value = valuesIterator.next();
                if ( ( value.getValueType() != null ) && value.getValueType().getName().equals( "Type_Object_CreateDate" ) ) {
                    continue;
                }
                if ( !valueTypeMap.containsKey( value.getValueTypeId() ) ) {
                    valuesIterator.remove();
                    continue;
                }
                value.setValueType( valueTypeMap.get( value.getValueTypeId() ) );
                if ( value.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION ) {
                    BusinessDataHandler.fillValueTypeForCompositionChildren( ( UcValueComposition )value, ( ( UcValueTypeComposition )value.getValueType() ), valueTypeManager, preloadedValueTypesMap );
                } else if ( value.getValueType().getMetaType().getId() == Constants.METATYPE_ARRAY ) {
                    BusinessDataHandler.fillValueTypeForArrayChildren( ( UcValueArray )value, valueTypeManager, preloadedValueTypesMap );
                }
            }
        }
    }

    /**
     * Array items are not given the array's item type; each is resolved by its own type id through
     * the caller's map, the cache or the database, and then descended into.
     */
    private static void fillValueTypeForArrayChildren( UcValueArray valueArray, IValueTypeManager valueTypeManager, Map<String, UcValueType> preloadedValueTypesMap ) throws UCatalogException {
        for ( UcValue value : valueArray.getValues() ) {
            UcValueType valueType = null;
            if ( preloadedValueTypesMap != null ) {
                valueType = preloadedValueTypesMap.get( value.getValueTypeId() );
            }
            if ( valueType == null ) {
                valueType = ValueTypeCache.getValueTypeCache().containsValueType( value.getValueTypeId() ) ?
                        ValueTypeCache.getValueTypeCache().getUcValueType( value.getValueTypeId() ) : valueTypeManager.getValueType( value.getValueTypeId() );
            }
            value.setValueType( valueType );
            if ( value.getValueType().getMetaType().getId() == Constants.METATYPE_COMPOSITION ) {
                BusinessDataHandler.fillValueTypeForCompositionChildren( ( UcValueComposition )value, ( ( UcValueTypeComposition )value.getValueType() ), valueTypeManager, preloadedValueTypesMap );
            } else if ( value.getValueType().getMetaType().getId() == Constants.METATYPE_ARRAY ) {
                BusinessDataHandler.fillValueTypeForArrayChildren( ( UcValueArray )value, valueTypeManager, preloadedValueTypesMap );
            }
        }
    }

    // получение списка полей из аннотации UcDataContainerTypeAnnotation для заданного типа контейнера
    @SuppressWarnings( "unchecked" )
    public static Collection<String> getFieldNamesFromDataContainerType(UcObject object, String dataContainerType) {
        // Uses the runtime class of the object, so an annotation on a subclass is the one read.
        return getFieldNamesFromDataContainerType( object.getClass(), dataContainerType );
    }
    /**
     * Reads definitions such as "grid=name,code"; asking for "grid" returns [name, code] in order.
     * The first matching definition wins, and nothing is trimmed, so "a, b" gives " b". No
     * annotation returns null; no matching definition, or an empty list after '=', returns an
     * empty set.
     */
    public static <T extends UcObject> Collection<String> getFieldNamesFromDataContainerType(Class<T> clazz, String dataContainerType) {
        UcDataContainerTypeAnnotation dataContainerTypeAnnotation = clazz.getAnnotation( UcDataContainerTypeAnnotation.class );
        if ( dataContainerTypeAnnotation == null ) {
            return null;
        }

        String memberNames = null;
        String[] dataContainerTypeDefinitions = dataContainerTypeAnnotation.dataContainerTypeDefinitions();
        for ( int i = 0, dataContainerTypeDefinitionsLength = dataContainerTypeDefinitions.length; i < dataContainerTypeDefinitionsLength; i++ ) {
            if ( dataContainerTypeDefinitions[i].startsWith( dataContainerType + '=' ) ) {
                memberNames = dataContainerTypeDefinitions[i].substring( dataContainerTypeDefinitions[i].indexOf( '=' ) + 1 );
                break;
            }
        }
        if ( ( memberNames != null ) && "".equals(memberNames) ) {
            // пустое значение означает отсутствие полей
            memberNames = null;
        }

        Set<String> fieldNames = new LinkedHashSet<String>();
        if ( memberNames != null ) {
            String[] fieldNamesArray = memberNames.split( "," );
            for ( int index = 0; index < fieldNamesArray.length; index++ ) {
                fieldNames.add( fieldNamesArray[index] );
            }
        }

        return fieldNames;
    }

    /**
     * Maps each direct child type of the object's root composition that is named in valueTypeNames
     * and has a non-empty relational column to that column name; nested fields are not searched.
     */
    public static Map<String, String> getSqlColumnNames(UcObject metaObject, Collection<String> valueTypeNames) {
        Map<String, String> sqlColumnNames = new HashMap<String, String>();
        for ( UcValueType valueType : ( ( UcValueTypeComposition )metaObject.getValue().getValueType() ).getValueTypes() ) {
            if ( valueTypeNames.contains(valueType.getName() ) &&
                 ( valueType.getRelationalColumn() != null ) && !"".equals(valueType.getRelationalColumn() ) ) {
                sqlColumnNames.put(valueType.getName(), valueType.getRelationalColumn() );
            }
        }
        return sqlColumnNames;
    }

    /**
     * Order of first appearance is kept and repeated ids appear once; a null or empty input gives
     * an empty set.
     */
    public static Set<String> getObjectIds( Collection<UcObject> objects ) {
        Set<String> objectIds = new LinkedHashSet<String>();
        if ( ( objects != null ) && !objects.isEmpty() ) {
            for ( UcObject object : objects ) {
                objectIds.add( object.getId() );
            }
        }
        return objectIds;
    }

    /**
     * Same as getObjectIds for hierarchy objects.
     */
    public static Set<String> getHierarchyObjectIds( Collection<IHierarchyObject> objects ) {
        Set<String> objectIds = new LinkedHashSet<String>();
        if ( ( objects != null ) && !objects.isEmpty() ) {
            for ( IHierarchyObject object : objects ) {
                objectIds.add( object.getId() );
            }
        }
        return objectIds;
    }

    /**
     * Builds flat maps of value containers, keyed by path, and value type containers, keyed by
     * type name, for a value tree. Children of the root composition get no path prefix; deeper
     * compositions get "parent___name", and array items get "name__i". For example, root Order
     * with array Lines holding composition Item gives "Lines__0", then "Lines__0___Item". After
     * its children are done, each non-root value is added to its parent's container.
     */
    public static void fillValueContainer( UcValue pValue, Map<String,UcValueContainer> valueContainers,
                                           Map<String,UcValueTypeContainer> valueTypeContainers,
                                           boolean skipValueContainers, String parentKey, String parentVcKey,
                                           boolean useParentVcKeyAsPrefix ) {
        int mTypeId = pValue.getValueType().getMetaType().getId();
        boolean isRootComposition = StringUtils.isEmpty( parentVcKey );
        if ( mTypeId == Constants.METATYPE_COMPOSITION ) {
            UcValueComposition vComposition = ( UcValueComposition )pValue;
            String key = vComposition.getValueType().getName();
            String vcKey = key;
            // The prefix applies only below the root's direct children, because the root passes
            // false for useParentVcKeyAsPrefix.
            if ( StringUtils.isNotEmpty(parentVcKey) && useParentVcKeyAsPrefix ) {
                vcKey = parentVcKey + "___" +key;
            }
            if ( ! skipValueContainers ) {
                UcValueContainer valueContainer = new UcValueContainer( pValue.getId() );
                valueContainers.put( vcKey, valueContainer );
                valueTypeContainers.put( key, valueContainer.getValueTypeContainer() );
            } else { // for grids
                valueTypeContainers.put( key, new UcValueTypeContainer() );
            }
            // дочерние значения нужно обработать в любом случае (они могут быть массивом или композицией)
            for ( UcValue childValue : vComposition.getSortedValues() ) {
                BusinessDataHandler.fillValueContainer( childValue, valueContainers, valueTypeContainers,
                                                        skipValueContainers, key, vcKey, !isRootComposition );
            }
        } else if ( mTypeId == Constants.METATYPE_ARRAY ) {
            UcValueArray vArray = ( UcValueArray ) pValue;
            String key = vArray.getValueType().getName();
            if ( ( vArray.getValues() != null ) && !vArray.getValues().isEmpty() ) {
                int index = 0;
                for ( UcValue childValue : vArray.getValues() ) {
                    // Array items always get their own container, even in grid mode, and the
                    // container is stored before the item is walked, so the item's children find
                    // it under keyItem.
                    String keyItem = key + "__" + index;
                    if ( StringUtils.isNotEmpty(parentVcKey) && useParentVcKeyAsPrefix ) {
                        keyItem = parentVcKey + "___" + keyItem;
                    }
                    UcValueContainer valueContainer = new UcValueContainer( childValue.getId() );
                    valueContainers.put( keyItem, valueContainer );
                    // Only the first item's type container is registered under the array's name,
                    // so all items share one set of field types.
                    if ( index == 0 ) {
                        valueTypeContainers.put(key, valueContainer.getValueTypeContainer());
                    }
                    BusinessDataHandler.fillValueContainer( childValue, valueContainers, valueTypeContainers,
                                                            skipValueContainers, key, keyItem, !isRootComposition );
                    index++;
                }
            } else {
                // элементов массива нет - проходим по виртуальному элементу, чтобы заполнить типы значений
                UcValue virtualChildValue = BusinessDataHandler.createEmptyValue( vArray.getValueTypeArray().getItemValueType() );
                valueTypeContainers.put( key, new UcValueTypeContainer() );
                BusinessDataHandler.fillValueContainer( virtualChildValue, valueContainers, valueTypeContainers,
                        true, key, null, false );
            }
        }
        if ( ! skipValueContainers ) {
            // The parent's container must already exist under parentVcKey; this holds because
            // every composition and array item stores its container before walking its children.
            if ( StringUtils.isNotEmpty(parentVcKey) ) {
                // для всех значений, кроме корневой композиции, заполняем ValueContainer родителя
                UcValueContainer valueContainer = valueContainers.get( parentVcKey );
                valueContainer.addValue( pValue );
                valueContainer.getValueTypeContainer().addValueType(pValue.getValueType() );
            }
        } else if ( StringUtils.isNotEmpty(parentKey) ) {
            // Для грида результат для каждого значения получим в ValueTypeContainer.
            valueTypeContainers.get( parentKey ).addValueType( pValue.getValueType() );
        }
    }

    /**
     * Walks a new value tree with the same path rules as fillValueContainer and swaps each
     * non-root value into its parent's container. It is matched by type name against the value
     * held there. Values with no same-named entry in that container are left out.
     */
    public static void replaceValueContainer( UcValue pValue, Map<String, UcValueContainer> valueContainers,
                                              String parentVcKey, boolean useParentVcKeyAsPrefix ) {
        int mTypeId = pValue.getValueType().getMetaType().getId();
        boolean isRootComposition = StringUtils.isEmpty( parentVcKey );
        if ( mTypeId == Constants.METATYPE_COMPOSITION ) {
            UcValueComposition vComposition = ( UcValueComposition )pValue;
            String key = vComposition.getValueType().getName();
            String vcKey = key;
            // The condition matches fillValueContainer's, since isRootComposition is exactly an
            // empty parentVcKey, so both walks produce identical keys.
            if ( !isRootComposition && useParentVcKeyAsPrefix ) {
                vcKey = parentVcKey + "___" +key;
            }
            // дочерние значения нужно обработать в любом случае (они могут быть массивом или композицией)
            for ( UcValue childValue : vComposition.getSortedValues() ) {
                BusinessDataHandler.replaceValueContainer( childValue, valueContainers, vcKey, !isRootComposition );
            }
        } else if ( mTypeId == Constants.METATYPE_ARRAY ) {
            UcValueArray vArray = ( UcValueArray )pValue;
            String key = vArray.getValueType().getName();
            if ( ( vArray.getValues() != null ) && !vArray.getValues().isEmpty() ) {
                int index = 0;
                for ( UcValue childValue : vArray.getValues() ) {
                    String keyItem = key + "__" + index;
                    if ( !isRootComposition && useParentVcKeyAsPrefix ) {
                        keyItem = parentVcKey + "___" +keyItem;
                    }
                    BusinessDataHandler.replaceValueContainer( childValue, valueContainers, keyItem, !isRootComposition );
                    index++;
                }
            }
        }
        if ( !isRootComposition ) {
            UcValueContainer valueContainer = valueContainers.get( parentVcKey );
            UcValue oldValue = valueContainer.getValue( pValue.getValueType().getName(), UcValue.class );
            if (oldValue != null) {
                // The old ref value and type are carried over, so prefilled list fields and type
                // changes made on the shown value survive the replacement.
                pValue.setRefValue(oldValue.getRefValue());
                pValue.setValueType(oldValue.getValueType());
                valueContainer.replaceValue(pValue);
            }

        }
    }


    /**
     * Splits the names on commas and gives item i the id String.valueOf(i) and index i, so "a,b"
     * gives ids "0" and "1". Java's split drops trailing empty names, but an empty name in the
     * middle, as in "a,,b", becomes an item.
     */
    public static void createListItems(String listItemNames, UcValueTypeList valueTypeList) {
        int index = 0;
        for (String listItemName : listItemNames.split(",")) {
            UcListItem listItem = new UcListItem( String.valueOf( index ), index++, listItemName );
            valueTypeList.addListItem( listItem );
        }
    }

    public static void checkPeriodCriteria( UcValueContainer criteriaObject ) {
        Collection<UcValue> values = criteriaObject.getValues();
        BusinessDataHandler.checkPeriodCriteria( values );
    }

    public static void checkPeriodCriteria( UcObject criteriaObject ) {
        Collection<UcValue> values = ( ( UcValueComposition )criteriaObject.getValue() ).getValues();
        BusinessDataHandler.checkPeriodCriteria( values );
    }

    /**
     * Keys the values by type name; Collectors.toMap throws IllegalStateException if two values
     * share a name. For a changed, non-empty date or date-time field ending in "_from" or "_to",
     * the partner field with the other suffix is pulled to the same date when the two are out of
     * order.
     */
    private static void checkPeriodCriteria( Collection<UcValue> values ) {
        Map<String, UcValue> valuesMap = values.stream().collect(Collectors.toMap(
                item -> item.getValueType().getName(),
                Function.identity()));

        for ( Map.Entry<String, UcValue> valueEntry : valuesMap.entrySet() ) {
            // проверка периода "от-до": при нарушении порядка второе значение подтягивается к измененному
            String vtName = valueEntry.getKey();
            if ( vtName.endsWith( "_from" ) || vtName.endsWith( "_to" ) ) {
                UcValue value = valueEntry.getValue();
                int mTypeId = value.getValueType().getMetaType().getId();
                if ( ( mTypeId == Constants.METATYPE_DATE ) || ( mTypeId == Constants.METATYPE_DATETIME ) ) {
                    if ( value.isChanged() && !value.isEmpty() ) {
                        // "created_from" becomes "created" plus "_to" through the last underscore,
                        // and vice versa.
                        String otherVtName = vtName.substring( 0, vtName.lastIndexOf('_') ) + ( vtName.endsWith( "_from" ) ? "_to" : "_from" );
                        boolean otherAfter = vtName.endsWith( "_from" );
                        UcValue otherValue = valuesMap.get( otherVtName );
                        if ( ( otherValue != null ) &&
                             ( otherValue.getValueType().getMetaType().getId() == mTypeId ) && !otherValue.isEmpty() ) {
                            Date valueDate = mTypeId == Constants.METATYPE_DATE ? ( ( UcValueDate )value ).getValue() : ( ( UcValueDateTime )value ).getValue();
                            Date otherValueDate = mTypeId == Constants.METATYPE_DATE ? ( ( UcValueDate )otherValue ).getValue() : ( ( UcValueDateTime )otherValue ).getValue();
                            // Example: "created_from" is changed to day 10 while "created_to"
                            // holds day 5, so "created_to" is set to day 10. When both were
                            // changed, the HashMap's iteration order decides which one is moved.
                            if ( ( ( otherValueDate.before( valueDate ) && otherAfter ) ||
                                   ( otherValueDate.after( valueDate ) && !otherAfter ) ) ) {
                                otherValue.setValue( valueDate );
                            }
                        }
                    }
                }
            }
        }
    }

    // filter: map
    // 1) <id, ids>
    // 2) <fieldName, значения> (в зависимости от типа поля: list - индекс элемента, для остальных - строка)
    public static boolean checkUcObjectInFilter( UcObject object, Map <String,Collection<String>> filter ) {
        // Returns true if any filter entry matches. Entries are checked in turn, and the loop
        // stops at the first match. A null filter returns false.
        if ( filter == null ) {
            return false;
        }

        boolean result = false;

        Collection<String> fieldNames = filter.keySet();
        for ( String fieldName : fieldNames ) {
            Collection<String> filterValues = filter.get(fieldName );
            // The "id" entry compares the object's id as text with the listed values.
            if ( "id".equals(fieldName ) ) {
                result = filterValues.contains( String.valueOf(object.getId() ) );
            } else {
                UcValue value = object.getValue();
                // Other names are looked up among the root composition's children. When the root
                // type itself has that name, or the root is not a composition, nothing is found
                // and the entry cannot match.
                if ( !value.getValueType().getName().equals( fieldName ) &&
                        UcValueComposition.class.isAssignableFrom(value.getClass()) ) {
                    value = ( ( UcValueComposition ) value ).getValueByValueTypeName( fieldName );
                } else {
                    value = null;
                }

                if ( value != null ) {
                    switch ( value.getValueType().getMetaType().getId() ) {
                        case Constants.METATYPE_CLASS:
                            result = filterValues.contains(String.valueOf(((UcValueClass) value).getClassId()));
                            break;
                        case Constants.METATYPE_COMPOSITION:
                            break;
                        // A list matches when any selected item's index, as text, is listed. For
                        // example, the entry "status" with ["2"] matches a list whose selection
                        // includes index 2.
                        case Constants.METATYPE_LIST:
                            UcValueList valueList = (UcValueList) value;
                            Set<UcListItem> listItems = valueList.getListItems();
                            if ( ( listItems != null ) && !listItems.isEmpty() ) {
                                for ( UcListItem listItem : listItems ) {
                                    if ( filterValues.contains(String.valueOf(listItem.getIndex() ) ) ) {
                                        result = true;
                                        break;
                                    }
                                }
                            }
                            break;
                        // Composition, file and array fields never match; any type not named in
                        // the switch is compared through getStringValue.
                        case Constants.METATYPE_FILE:
                            break;
                        case Constants.METATYPE_OBJECT:
                            result = filterValues.contains(String.valueOf(((UcValueObject) value).getObjectId()));
                            break;
                        case Constants.METATYPE_ARRAY:
                            break;
                        case Constants.METATYPE_INTERVAL:
                            result = filterValues.contains(String.valueOf(((UcValueInterval) value).getIntervalId()));
                            break;
                        default:
                            result = filterValues.contains( value.getStringValue() );
                            break;
                    }
                }
            }

            if ( result ) {
                break;
            }
        }

        return result;
    }

}
