/*
 * Runtime-retained annotation for methods, carrying one required value type name string readable
 * by reflection.
 */
package com.fennoria.lib.ucatalog.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface UcValueAnnotation {
    public String valueTypeName();
}
