/*
 * Declares a changed flag and a notice string for closing while changes are pending.
 */
package com.fennoria.soz.ui.wrappers.data;

public interface IUIWrapperDataChangeable {

	boolean isChanged();
	String getOnCloseChangedNotify();
}
