/*
 * Serializable contract for a wrapper's data supplier: it answers a request with a response and
 * can be told to refresh.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;

import java.io.Serializable;

/**
 * Интерфейс поставщика данных обертки
 *
 */
public interface UIProvider extends Serializable {

	/**
	 * The task explorer treats a null result as "not handled here" and falls back to its own
	 * server-side handling.
	 */
	public SOZResponse performAction(SOZRequest request) throws SOZException;

	public void refresh();

}
