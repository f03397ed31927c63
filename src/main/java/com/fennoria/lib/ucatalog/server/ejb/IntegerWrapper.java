package com.fennoria.lib.ucatalog.server.ejb;

/**
 * A mutable int, so that inner classes can hand a result back.
 */
public class IntegerWrapper {

	private int value;

	public int getValue() {
		return value;
	}
	public void setValue(int value) {
		this.value = value;
	}
}
