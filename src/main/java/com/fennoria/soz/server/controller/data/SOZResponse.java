/*
 * Response map of named values that also carries an optional UI wrapper, optional file details and
 * a separate list of asynchronous results. The results live in two parallel lists, where the key
 * at one index belongs to the value at the same index; both lists are created together and
 * appended together, so their sizes stay equal. Duplicate keys are allowed, and lookups by key
 * return the first match.
 */
package com.fennoria.soz.server.controller.data;

import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.ui.proxy.smartclient.widget.IResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SOZResponse extends LinkedHashMap<String, Object> implements IResponse {

	private UIWrapper wrapper;
	private FileDetails fileDetails;
	private List<String> asynchResultKeys;
	private List<Object> asynchResultValues;

	public SOZResponse() {
	}

	public void setWrapper(UIWrapper wrapper) {
		this.wrapper = wrapper;
	}

	public UIWrapper getWrapper() {
		return wrapper;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T get(String key, Class<T> objectClass) {
		return (T) get(key);
	}

	/**
	 * getFileDetails() creates an empty object on its first call, so this checks the file name to
	 * tell a filled-in file from one that was only touched.
	 */
	public boolean isFileDetails() {
		return fileDetails != null && fileDetails.getFileName() != null;
	}

	public FileDetails getFileDetails() {
		if (fileDetails == null) {
			fileDetails = new FileDetails();
		}
		return fileDetails;
	}

	public void setFileDetails(FileDetails fileDetails) {
		this.fileDetails = fileDetails;
	}

	public void removeFileDetails() {
		this.fileDetails = null;
	}

	/**
	 * Keeps only results whose value is a UIWrapper; when a key repeats, the later wrapper
	 * replaces the earlier one in the map. Unlike isResult(), a REFRESHPAGE key does not stop
	 * this.
	 */
	public Map<String, UIWrapper> getAsynchResultWrappers() {
		if (asynchResultKeys == null || asynchResultKeys.isEmpty()) {
			return Collections.emptyMap();
		}
		int asynchResultSize = asynchResultKeys.size();
		Map<String, UIWrapper> asynchResultWrappers = new HashMap<String, UIWrapper>();
		for (int index = 0; index < asynchResultSize; index++) {
			Object value = asynchResultValues.get(index);
			if (value != null && UIWrapper.class.isAssignableFrom(value.getClass())) {
				asynchResultWrappers.put(asynchResultKeys.get(index), (UIWrapper) value);
			}
		}
		return asynchResultWrappers;
	}

	/**
	 * Example: results a="x", b=null and c=a wrapper named w give [{a:'x'},{b:''},{c:'w'}]. The
	 * trailing comma is removed after the loop, which relies on isResult() having ensured at least
	 * one entry.
	 */
	public String serializeResult() {
		if (!isResult()) {
			return "";
		}
		StringBuilder asynchResultStr = new StringBuilder("[");
		String key;
		Object value;
		int asynchResultSize = asynchResultKeys.size();
		for (int index = 0; index < asynchResultSize; index++) {
			key = asynchResultKeys.get(index);
			value = asynchResultValues.get(index);
			asynchResultStr.append("{" + key + ":");
			if (value != null && UIWrapper.class.isAssignableFrom(value.getClass())) {
				asynchResultStr.append("'" + ((UIWrapper) value).getName() + "'");
			} else {
				asynchResultStr.append("'" + (value == null ? "" : value) + "'");
			}
			asynchResultStr.append("},");
		}
		asynchResultStr.deleteCharAt(asynchResultStr.length() - 1);
		asynchResultStr.append("]");
		return asynchResultStr.toString();
	}

	public void addResult(String key, Object value) {
		if (asynchResultKeys == null) {
			asynchResultKeys = new ArrayList<String>();
			asynchResultValues = new ArrayList<Object>();
		}
		asynchResultKeys.add(key);
		asynchResultValues.add(value);
	}

	/**
	 * Appends the other response's results after this one's, in the same order, and leaves the
	 * other response unchanged.
	 */
	public void addResult(SOZResponse otherResponse) {
		if (otherResponse.asynchResultKeys == null || otherResponse.asynchResultKeys.isEmpty()) {
			return;
		}
		if (asynchResultKeys == null) {
			asynchResultKeys = new ArrayList<String>();
			asynchResultValues = new ArrayList<Object>();
		}
		asynchResultKeys.addAll(otherResponse.asynchResultKeys);
		asynchResultValues.addAll(otherResponse.asynchResultValues);
	}

	public boolean hasResult(String key) {
		return isResult() && asynchResultKeys.contains(key);
	}

	public boolean isResult() {
		// "isResult" = is there any "real" result (some data) or it only
		// contains some "special" messages:
		// 1) not null and not empty
		// 2) doesn't contain REFRESHPAGE
		return asynchResultKeys != null && (!asynchResultKeys.isEmpty()) 
				&& !asynchResultKeys.contains("REFRESHPAGE");
	}

	/**
	 * indexOf picks the first entry with this key, so a value added later under the same key is
	 * never returned here.
	 */
	public Object getResult(String key) {
		return hasResult(key) ? asynchResultValues.get(asynchResultKeys.indexOf(key)) : null;
	}

	@SuppressWarnings("unchecked")
	public <T> T getResult(String key, Class<T> objectClass) {
		return (T) getResult(key);
	}

	@Override
	public String toString() {
		return super.toString();
	}
	
}
