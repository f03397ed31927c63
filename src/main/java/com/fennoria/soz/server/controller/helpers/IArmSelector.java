/*
 * Declares one lookup that returns a set of strings for a given UcSession and may fail with
 * SOZException.
 */
package com.fennoria.soz.server.controller.helpers;

import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.soz.common.utils.SOZException;

import java.util.Set;

/**
 * Интерфейс для доступа к списку веток
 * 
 */
public interface IArmSelector {
	public Set<String> getArmList(UcSession ucSession) throws SOZException;
}
