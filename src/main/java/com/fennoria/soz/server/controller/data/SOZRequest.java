/*
 * Request parameters kept as a string map, with two side maps created on first use: uploaded file
 * parameters keyed by field name, and object attributes in insertion order. The caller also sets
 * the user details, session id and session data. clear() empties everything except the clientTabId
 * and _portlet_ entries, and clone() gives the copy its own file and attribute maps while sharing
 * the session object.
 */
package com.fennoria.soz.server.controller.data;

import com.ui.proxy.smartclient.widget.IRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SOZRequest extends HashMap<String, String> implements IRequest {
	
	private Map<String, FileParameter> fileParameters;
	private Map<String, Object> attributes;
	private String sessionId;
	private String userName;
	private String userDesignation;
	private String userOrgunitId;
	private SOZSessionData session;
	private boolean ui;
	
	/**
	 * A present "action" key wins even when its value is null; "_action" is read only when
	 * "action" is absent.
	 */
	public String getAction() {
		if (containsKey("action")) {
			return get("action");
		} else {
			return get("_action");
		}
	}

	/**
	 * Maps a missing or null value to the empty string; any other value, blank or not, is returned
	 * as it is.
	 */
	public String getNonEmpty(String key) {
		String value = get(key);
		return value != null ? value : "";
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserDesignation() {
		return userDesignation;
	}

	public void setUserDesignation(String userDesignation) {
		this.userDesignation = userDesignation;
	}

	public String getUserOrgunitId() {
		return userOrgunitId;
	}

	public void setUserOrgunitId(String userOrgunitId) {
		this.userOrgunitId = userOrgunitId;
	}

	public boolean isUi() {
		return ui;
	}

	public void setUi(boolean ui) {
		this.ui = ui;
	}

	public Map<String, FileParameter> getFileParameters() {
		return fileParameters;
	}

	/**
	 * False both when no file parameter was ever added and when the map exists but is empty, for
	 * example after deleteAllFileParameters.
	 */
	public boolean isFileParameters() {
		return fileParameters != null && !fileParameters.isEmpty();
	}

	public void addFileParameter(String fieldName, FileParameter fileParameter) {
		if (fileParameters == null) {
			fileParameters = new HashMap<String, FileParameter>();
		}
		fileParameters.put(fieldName, fileParameter);
	}

	public void setFileParameters(Map<String, FileParameter> fileParameters) {
		this.fileParameters = fileParameters;
	}

	public void deleteFileParameter(String fieldName) {
		if (fileParameters != null) {
			fileParameters.remove(fieldName);
		}
	}

	public void deleteAllFileParameters() {
		if (fileParameters != null) {
			fileParameters.clear();
		}
	}

	public void setAttribute(String key, Object attribute) {
		if (attributes == null) {
			attributes = new LinkedHashMap<String, Object>();
		}
		attributes.put(key, attribute);
	}

	public void removeAttribute(String key) {
		if (attributes != null) {
			attributes.remove(key);
		}
	}

	public boolean hasAttribute(String key) {
		if (attributes != null) {
			return attributes.containsKey(key);
		} else {
			return false;
		}
	}

	/**
	 * Unlike hasAttribute, a key stored with a null value gives false here.
	 */
	public boolean hasNotNullAttribute(String key) {
		if (attributes != null) {
			return attributes.containsKey(key) && attributes.get(key) != null; 
		} else {
			return false;
		}
	}

	public Object getAttribute(String key) {
		if (attributes != null) {
			return attributes.get(key);
		} else {
			return null;
		}
	}

	/**
	 * The class argument only guides type inference and nothing is checked here, so a wrong type
	 * surfaces as a ClassCastException where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getAttribute(String key, Class<T> objectClass) {
		return (T) getAttribute(key);
	}

	public List<String> getAttributeKeys() {
		if (attributes == null) {
			return new ArrayList<String>(0);
		} else {
			return new ArrayList<String>(attributes.keySet());
		}
	}

	public SOZSessionData getSession() {
		return session;
	}

	public boolean isServer() {
		return session != null;
	}

	public void setSession(SOZSessionData session) {
		this.session = session;
	}

	private static Set<String> keepParamsAndAttributes = new HashSet<String>(Arrays.asList("clientTabId",
			"_portlet_"));
	
	/**
	 * Kept values are copied out before super.clear() because they would be lost afterwards.
	 * Attributes with the kept names survive only if a kept parameter survived, since the check
	 * runs on the already cleared parameter map. Example: parameters {clientTabId=7, x=1} and
	 * attributes {_portlet_=p, y=2} become {clientTabId=7} and {_portlet_=p}; with neither kept
	 * name among the parameters, all attributes are dropped.
	 */
	@Override
	public void clear() {
		if (!isEmpty()) {
			Map<String, String> keepParameters = null;
			for (String keepParamName : keepParamsAndAttributes) {
				if (get(keepParamName) != null) {
					if (keepParameters == null) {
						keepParameters = new HashMap<String, String>();
					}
					keepParameters.put(keepParamName, get(keepParamName));
				}
			}
			super.clear();
			if (keepParameters != null) {
				putAll(keepParameters);
			}
		}
		if (fileParameters != null) {
			fileParameters.clear();
		}
		if (attributes != null && !attributes.isEmpty()) {
			Map<String, Object> keepAttributes = null;
			if (!isEmpty()) {
				for (String keepAttributeName : keepParamsAndAttributes) {
					if (getAttribute(keepAttributeName) != null) {
						if (keepAttributes == null) {
							keepAttributes = new HashMap<String, Object>();
						}
						keepAttributes.put(keepAttributeName, getAttribute(keepAttributeName));
					}
				}
			}
			attributes.clear();
			if (keepAttributes != null) {
				attributes.putAll(keepAttributes);
			}
		}
	}

	/**
	 * True only for the text "true" in any letter case; a missing parameter gives false.
	 */
	public boolean isWrapperAction() {
		return Boolean.parseBoolean(get("wrapperAction"));
	}

	/**
	 * super.clone() copies the parameter entries into a new map but shares the side maps, so they
	 * are copied here to keep changes on the clone from reaching the original. The copy drops the
	 * "sourceWrapper" attribute, and the session object stays shared between both requests.
	 */
	@Override
	public Object clone() {
		SOZRequest newRequest = (SOZRequest) super.clone();
		if (attributes != null) {
			newRequest.attributes = new LinkedHashMap<String, Object>(attributes);
			newRequest.attributes.remove("sourceWrapper");
		}
		if (fileParameters != null) {
			newRequest.fileParameters = new HashMap<String, FileParameter>(fileParameters);
		}
		newRequest.sessionId = sessionId;
		newRequest.session = session;
		newRequest.ui = ui;
		newRequest.userName = userName;
		return newRequest;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
