/*
 * Holds a container dialog's content wrapper and keeps the owning wrapper's children in step with
 * it.
 */
package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.soz.ui.wrappers.UIWrapper;

public class UIContainerDialogWrapperData extends UIDialogWrapperData {

	// Поле хранения данных статического контейнера
	private UIWrapper content;
	
	// Methods
	// content
	public UIWrapper getContent() {
		return content;
	}
	public void setContent(UIWrapper content) {
		// The previous content is detached by name first, so the owning wrapper does not keep
		// both.
		if (this.content != null) {
			getWrapper().removeChildWrapper(this.content.getName());
		}
		this.content = content;
		getWrapper().addChildWrapper(content);
	}
}
