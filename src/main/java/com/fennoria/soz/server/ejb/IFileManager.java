/*
 * Declares the download and upload operations that FileManager implements, each turning a
 * SOZRequest into a SOZResponse.
 */
package com.fennoria.soz.server.ejb;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;

public interface IFileManager {

	SOZResponse getFile(SOZRequest request) throws SOZException;
	
	SOZResponse uploadFile(SOZRequest request) throws SOZException;
	
}
