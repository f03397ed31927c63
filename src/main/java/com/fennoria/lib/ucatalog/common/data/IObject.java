/*
 * Serializable contract for objects with readable and settable id, class id and data container
 * type strings.
 */
package com.fennoria.lib.ucatalog.common.data;

import java.io.Serializable;

public interface IObject extends Serializable
{
    String getId();

    void setId(String id);

    String getClassId();

    void setClassId(String classId);

    void setDataContainerType(String dataContainerType);

    String getDataContainerType();
}
