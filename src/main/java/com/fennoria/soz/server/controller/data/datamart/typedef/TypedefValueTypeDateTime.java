/*
 * Date-time field definition that adds DateTimeFrom and DateTimeTo entries to the base fields,
 * each looked up lazily in the composition by value type name and cached.
 */
package com.fennoria.soz.server.controller.data.datamart.typedef;

import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcValueAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDate;

/**
 * Neither range end appears in "all", so updateValueType writes back only the base fields for this
 * class.
 */
@UcDataContainerTypeAnnotation(dataContainerTypeDefinitions = {
  "all=Name,Description,Mandatory,HierarchyLevel",
  "detail=Name,Description,Mandatory,HierarchyLevelList",
  "grid=",
  "export=",
  "criteria=",
  "report="
})
public class TypedefValueTypeDateTime extends TypedefValueType {
  // The constants carry DATE in their names, but their values are the date-time value type names
  // used by the getters and setters below.
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPEDATE_DATETIMEFROM = "DateTimeFrom";
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPEDATE_DATETIMETO = "DateTimeTo";
  // Both range ends use UcValueDate, the same value class the date subclass uses; they stay null
  // until fetched or set.
  private UcValueDate dateTimeFrom;
  private UcValueDate dateTimeTo;

	public TypedefValueTypeDateTime() {
	  super();
	}

  @UcXmlTransientAnnotation
  public UcValueDate getDateTimeFrom() {
    // The cast requires the composition entry under this name to be a UcValueDate.
    if (dateTimeFrom == null) {
      dateTimeFrom = (UcValueDate) ((UcValueComposition) getValue()).getValueByValueTypeName(
        VALUETYPE_NAME_TYPEDEFVALUETYPEDATE_DATETIMEFROM);
    }
    return dateTimeFrom;
  }
  /**
   * Annotation for the UcDAC and the value type
   * @param dateTimeFrom
   */
  @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPEDATE_DATETIMEFROM)
  public void setDateTimeFrom(UcValueDate dateTimeFrom) {
    this.dateTimeFrom = dateTimeFrom;
  }
  
  @UcXmlTransientAnnotation
  public UcValueDate getDateTimeTo() {
    if (dateTimeTo == null) {
      dateTimeTo = (UcValueDate) ((UcValueComposition) getValue()).getValueByValueTypeName(
        VALUETYPE_NAME_TYPEDEFVALUETYPEDATE_DATETIMETO);
    }
    return dateTimeTo;
  }
  /**
   * Annotation for the UcDAC and the value type
   * @param dateTimeTo
   */
  @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPEDATE_DATETIMETO)
  public void setDateTimeTo(UcValueDate dateTimeTo) {
    this.dateTimeTo = dateTimeTo;
  }
}
