/*
 * Runtime-retained annotation for methods, carrying one required XML name string readable through
 * reflection at run time.
 */
package com.fennoria.lib.ucatalog.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface UcXmlNameAnnotation {
    public String xmlName();
}
