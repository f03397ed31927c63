/*
 * Fills a response's file details so a client can fetch a file, pointing at a stored value file, a
 * temporary file, or a catalogue value file. The ValueFile path chooses by the file's id and the
 * temp flag. The temporary route goes through a value manager found by a JNDI lookup.
 */
package com.fennoria.soz.server.controller;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.helpers.WizardContextHelper;
import com.fennoria.soz.server.ejb.IValueManager;
import com.fennoria.soz.server.persistence.value.TempFile;
import com.fennoria.soz.server.persistence.value.Value;
import com.fennoria.soz.server.persistence.value.ValueFile;

import org.apache.log4j.Logger;

public class FileDownloadHelper {

	private static Logger generalLogger = Logger.getLogger(FileDownloadHelper.class);

	//____________________________________________________________________________________________
	public SOZResponse perform(SOZRequest request, ValueFile valueFile, boolean isTempFile) throws SOZException {
		// A positive id with isTempFile false uses the value file directly, with location
		// "valuefile"; every other combination yields a temp file.
		SOZResponse response = new SOZResponse();

		try {

			//init fileDetails
			if(valueFile.getId()>0 && !isTempFile) {
				response.getFileDetails().setFileId(String.valueOf(valueFile.getId()));
				response.getFileDetails().setFileName(valueFile.getFileName());
				response.getFileDetails().setFileLocation("valuefile");
				response.getFileDetails().setFileMimeType(valueFile.getFileType().getMimeType());
				response.getFileDetails().setFileExtension(valueFile.getFileType().getExtension());
			} else {

				// The lookup can throw UCatalogException, which the outer catch turns into a
				// database-access SOZException. The cast assumes the bound object implements
				// IValueManager.
				IValueManager valueManager = (IValueManager)InitialContextManager.lookup("ValueManagerLocal");
				TempFile tempFile;

				// A positive id reaches here only when isTempFile is true, so the id is read as a
				// temp file's id. An id of 0 or below creates a new temp file tied to the
				// request's session.
				if(valueFile.getId()>0) {
					//bereits valueFile vorab erstellt und gespeichert.
					tempFile = valueManager.getTempFile(String.valueOf(valueFile.getId()));
				}else {
					tempFile = valueManager.createTempFile(request.getSessionId(), valueFile);
				}

				// The response carries the temp file's own id, not the value file's.
				response.getFileDetails().setFileId(tempFile.getId());
				response.getFileDetails().setFileName(tempFile.getFileName());
				response.getFileDetails().setFileLocation("tempfile");
				response.getFileDetails().setFileMimeType(tempFile.getFileType().getMimeType());
				response.getFileDetails().setFileExtension(tempFile.getFileType().getExtension());
			}

		}catch(UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}

		return response;
	}

	public SOZResponse perform(SOZRequest request, UcValueFile valueFile) throws SOZException {
		// Catalogue files need no lookup: the details come straight from the value file, with
		// location "uc_valuefile".
		SOZResponse response = new SOZResponse();

		response.getFileDetails().setFileId(valueFile.getId());
		response.getFileDetails().setFileName(valueFile.getFileName());
		response.getFileDetails().setFileLocation("uc_valuefile");
		response.getFileDetails().setFileMimeType(valueFile.getFileType().getMimeType());
		response.getFileDetails().setFileExtension(valueFile.getFileType().getExtension());

		return response;
	}

	//____________________________________________________________________________________________
	public Value getCurrentValue(WizardContextHelper wizardContextHelper, int valueType) throws SOZException {
		return null;
	}


}//end of class
