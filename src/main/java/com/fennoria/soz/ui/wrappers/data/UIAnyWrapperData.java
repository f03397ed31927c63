/*
 * Wrapper data that only carries one raw IscUIObject, of any container type, through a getter and
 * a setter.
 */
package com.fennoria.soz.ui.wrappers.data;

import com.ui.proxy.smartclient.widget.IscUIObject;

public class UIAnyWrapperData extends UIWrapperData  {
	private static final long serialVersionUID = 1L;
	// Поле хранения данных произвольного контейнера
	@SuppressWarnings("rawtypes")
	private IscUIObject anyUIObject;
	
	@SuppressWarnings("rawtypes")
	public IscUIObject getAnyUIObject() {
		return anyUIObject;
	}
	@SuppressWarnings("rawtypes")
	public void setAnyUIObject(IscUIObject anyUIObject) {
		this.anyUIObject = anyUIObject;
	}
}
