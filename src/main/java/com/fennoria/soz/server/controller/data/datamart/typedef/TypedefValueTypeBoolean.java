/*
 * Boolean field definition with no fields of its own; its annotation names the base fields that
 * are copied back and the fields shown in detail.
 */
package com.fennoria.soz.server.controller.data.datamart.typedef;

import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;

@UcDataContainerTypeAnnotation(dataContainerTypeDefinitions = {
  "all=Name,Description,Mandatory,HierarchyLevel",
  "detail=Name,Description,Mandatory,HierarchyLevelList",
  "grid=",
  "export=",
  "criteria=",
  "report="
})
public class TypedefValueTypeBoolean extends TypedefValueType {

}
