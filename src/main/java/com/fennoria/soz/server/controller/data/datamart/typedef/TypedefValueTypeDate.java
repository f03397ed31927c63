/*
 * Date field definition that adds DateFrom and DateTo entries to the base fields, each looked up
 * lazily in the composition by value type name and cached.
 */
package com.fennoria.soz.server.controller.data.datamart.typedef;

import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcValueAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDate;

/**
 * DateFrom and DateTo are absent from "all", so updateValueType never writes them back, and its
 * type branches would pass over a UcValueDate anyway.
 */
@UcDataContainerTypeAnnotation(dataContainerTypeDefinitions = {
  "all=Name,Description,Mandatory,HierarchyLevel",
  "detail=Name,Description,Mandatory,HierarchyLevelList",
  "grid=",
  "export=",
  "criteria=",
  "report="
})
public class TypedefValueTypeDate extends TypedefValueType {
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPEDATE_DATEFROM = "DateFrom";
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPEDATE_DATETO = "DateTo";
  // Null until the first getter call or a setter supplies the entry; setting null makes the next
  // getter call look the entry up again.
  private UcValueDate dateFrom;
  private UcValueDate dateTo;

	public TypedefValueTypeDate() {
	  super();
	}

  @UcXmlTransientAnnotation
  public UcValueDate getDateFrom() {
    // Requires getValue() to be a UcValueComposition, or the cast fails.
    if (dateFrom == null) {
      dateFrom = (UcValueDate) ((UcValueComposition) getValue()).getValueByValueTypeName(
        VALUETYPE_NAME_TYPEDEFVALUETYPEDATE_DATEFROM);
    }
    return dateFrom;
  }
  /**
   * Annotation for the UcDAC and the value type
   * @param dateFrom
   */
  @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPEDATE_DATEFROM)
  public void setDateFrom(UcValueDate dateFrom) {
    this.dateFrom = dateFrom;
  }
  
  @UcXmlTransientAnnotation
  public UcValueDate getDateTo() {
    if (dateTo == null) {
      dateTo = (UcValueDate) ((UcValueComposition) getValue()).getValueByValueTypeName(
        VALUETYPE_NAME_TYPEDEFVALUETYPEDATE_DATETO);
    }
    return dateTo;
  }
  /**
   * Annotation for the UcDAC and the value type
   * @param dateTo
   */
  @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPEDATE_DATETO)
  public void setDateTo(UcValueDate dateTo) {
    this.dateTo = dateTo;
  }
}
