/*
 * Holds two values of independent types as mutable fields, each replaceable after construction.
 */
package com.fennoria.lib.ucatalog.common.data;

import java.io.Serializable;

/**
 * Two values kept together, e.g. an id and a name.
 */
public class ValuePair<T1, T2> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Neither value is checked, so either may be null, and serializing works only if both held
	 * values are serializable at run time.
	 */
	private T1 value1;
	private T2 value2;

	public ValuePair(T1 value1, T2 value2) {
		this.value1 = value1;
		this.value2 = value2;
	}

	public T1 getValue1() {
		return value1;
	}
	public void setValue1(T1 value1) {
		this.value1 = value1;
	}

	public T2 getValue2() {
		return value2;
	}
	public void setValue2(T2 value2) {
		this.value2 = value2;
	}
}
