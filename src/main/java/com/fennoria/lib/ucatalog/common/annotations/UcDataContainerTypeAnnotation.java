/*
 * Runtime-retained annotation for types, carrying an array of data container type definition
 * strings readable by reflection.
 */
package com.fennoria.lib.ucatalog.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface UcDataContainerTypeAnnotation {
    public String[] dataContainerTypeDefinitions();
}
