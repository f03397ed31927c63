/*
 * Builds catalogue value types fluently. Each concrete subclass creates its value type and meta
 * type in its constructor, and the shared setters here write into that one held object. They
 * return the subclass type, so chained calls keep access to subclass-only methods. Code in other
 * packages reaches the builders through the static factories, because the subclass constructors
 * are package-private. The finished object is read back with getValueType.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype.builder;

import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;

public abstract class UcValueTypeBuilder<T extends UcValueType, K extends UcValueTypeBuilder<?, ?>> {

	private T valueType;

	public static UcValueTypeBuilder<UcValueTypeText, UcValueTypeTextBuilder> newValueTypeTextBuilder() {
		return new UcValueTypeTextBuilder();
	}

	public static UcValueTypeBuilder<UcValueTypeList, UcValueTypeListBuilder> newValueTypeListBuilder() {
		return new UcValueTypeListBuilder();
	}

	/**
	 * Also copies the id into the name, so a distinct name must be set with setName after this
	 * call.
	 */
	public K setId(String id) {
		getValueType().setId(id);
		getValueType().setName(id);
		return getBuilder();
	}
	

	public K setName(String name) {
		getValueType().setName(name);
		return getBuilder();
	}

	public K setCaption(String caption) {
		getValueType().getUIExtension().setCaption(caption);
		return getBuilder();
	}

	public K setDbSelect(String dbSelect) {
		getValueType().getDBExtension().setDbSelect(dbSelect);
		return getBuilder();
	}

	public K setVirtual() {
		getValueType().setVirtual(true);
		return getBuilder();
	}

	protected void setMetaType(int metaTypeId) {
		UcMetaType metaType = new UcMetaType();
		metaType.setId(metaTypeId);
		getValueType().setMetaType(metaType);
	}

	@SuppressWarnings("unchecked")
	private K getBuilder() {
		return (K) this;
	}

	public void setValueType(T valueType) {
		this.valueType = valueType;
	}

	public T getValueType() {
		return valueType;
	}

}
