/*
 * Turns objects into JSON, and JSON back into FileDescriptor lists, with one shared Gson instance.
 */
package com.fennoria.lib.ucatalog.common.utils;

import java.util.List;

import com.fennoria.lib.ucatalog.server.persistence.external.uib.FileDescriptor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * JSON through Gson.
 */
public class GsonUtils {

	private static final Gson gson = new Gson();

	public static String toJson(Object object) {
		return gson.toJson(object);
	}

	/**
	 * The anonymous TypeToken keeps the List element type that erasure would drop, so the items
	 * come back as FileDescriptor objects rather than maps.
	 */
	public static List<FileDescriptor> fileDescriptorListfromJson(String json) {
		return gson.fromJson(json, new TypeToken<List<FileDescriptor>>() {}.getType());
	}
}
