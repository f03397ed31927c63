/*
 * Session state kept as a string-keyed map, plus a stack of pending messages, a UcSession
 * reference and deprecated post indexes. Messages are pulled last in, first out, and toString
 * lists the map and the post indexes but not the messages or the UcSession.
 */
package com.fennoria.soz.server.controller.data;

import com.fennoria.lib.ucatalog.common.utils.UcSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Not thread safe.
 *
 */
public class SOZSessionData extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	@Deprecated
	private Set<Long> postIndexes = new HashSet<Long>();
	private List<Message> messages;
	private UcSession ucSession;

	public UcSession getUcSession() {
		return ucSession;
	}

	public void setUcSession(UcSession ucSession) {
		this.ucSession = ucSession;
	}

	/**
	 * Keys are matched as whole comma-separated names by wrapping both the list and each key in
	 * commas; for example "user,lang" keeps "user" and "lang" but removes "use". A null list
	 * removes every entry. The key set is copied first so that removal does not disturb the
	 * iteration.
	 */
	public void removeOthers(String excludeKeys) {
		if (excludeKeys != null) {
			excludeKeys = "," + excludeKeys + ",";
		}
		Set<String> keySet = new HashSet<String>(keySet());
		for (String key : keySet) {
			if (excludeKeys != null && excludeKeys.indexOf("," + key + ",") != -1) {
				continue;
			}
			remove(key);
		}
	}

	@Deprecated
	public long createPostIndex() {
		long postIndex = System.currentTimeMillis();
		postIndexes.add(postIndex);
		return postIndex;
	}

	@Deprecated
	public boolean containsPostIndex(long postIndex) {
		return postIndexes.contains(postIndex);
	}

	@Deprecated
	public boolean deletePostIndex(long postIndex) {
		if (containsPostIndex(postIndex)) {
			postIndexes.remove(postIndex);
			return true;
		}
		return false;
	}

	public void pushMessage(Message message) {
		if (messages == null) {
			messages = new ArrayList<Message>();
		}
		messages.add(message);
	}

	public Message pullMessage() {
		Message message = null;
		if (messages != null && !messages.isEmpty()) {
			message = messages.get(messages.size() - 1);
			messages.remove(messages.size() - 1);
		}
		return message;
	}

	/**
	 * Counts only the map entries; the UcSession is not counted, matching get() and iteration.
	 */
	@Override
	public int size() {
		return super.size();
	}

	@Override
	public String toString() {
		return super.toString() + ", postIndexes: " + postIndexes;
	}
}
