/*
 * Declares one conversion from a source of type T to any object.
 */
package com.fennoria.lib.ucatalog.common.utils;

public interface ValueConverter<T> {
	Object convert(T source);
}
