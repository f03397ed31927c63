/*
 * Runtime-retained marker annotation for methods with no elements, so only its presence can be
 * checked.
 */
package com.fennoria.lib.ucatalog.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface UcXmlTransientAnnotation {
}
