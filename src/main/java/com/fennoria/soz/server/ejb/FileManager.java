/*
 * Serves file downloads and accepts file uploads for SOZ requests. Stored file values are fetched
 * through value managers looked up by name via InitialContextManager, and the actual transfer is
 * handed to FileDownloadHelper. getFile branches on the request action and on which id parameter
 * is present. uploadFile stores the first uploaded file as a session temp file and answers with
 * display and file properties. No state is kept between calls apart from the static logger.
 */
package com.fennoria.soz.server.ejb;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.FileDownloadHelper;
import com.fennoria.soz.server.controller.data.FileParameter;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.persistence.type.FileType;
import com.fennoria.soz.server.persistence.value.TempFile;
import com.fennoria.soz.server.persistence.value.ValueFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class FileManager implements IFileManager {
	
	private static Logger generalLogger = Logger.getLogger(FileManager.class);
	
	/**
	 * A missing action counts as downloadFile, and actions are matched by prefix. Any other
	 * action, or a download request with neither valueId nor ucValueId, returns null. A
	 * UCatalogException from the lookups becomes a SOZException with ERROR_FATAL_SYSTEM.
	 */
	public SOZResponse getFile(SOZRequest request) throws SOZException {
		SOZResponse response = null;
		generalLogger.debug("FileManagerController --> perform >> valueId: " + request.get("valueId"));
		try {
			String action = request.getAction();
			if (action == null) {
				action = "downloadFile";
			}
			if (action.startsWith("prepareDownloadFile")) {
				// When this setting is on, the request is rewritten to downloadFile and getFile
				// re-enters itself, so the file is sent at once. Otherwise only the stored file
				// name and id are returned, for a later download request.
				if (ApplicationProperties.getBooleanProperty("soz_settings.downloadImmediately")) {
					request.put("action", "downloadFile");
					response = getFile(request);
				} else {
					response = new SOZResponse();
					IValueManager valueManager = (IValueManager) InitialContextManager
							.lookup("ValueManagerLocal");
					ValueFile valueFile = (ValueFile) valueManager.getValue(Integer
							.parseInt(request.get("valueId")));
					response.put("fileName", valueFile.getFileName());
					response.put("valueId", "" + valueFile.getId());
				}
			} else if (action.startsWith("downloadFile")) {
				FileDownloadHelper fileDownloadHelper = new FileDownloadHelper();
				if (request.get("valueId") != null) {
					// Temp-file ids are not looked up in the value manager. The helper gets a
					// ValueFile carrying only the id, with the third argument true.
					if (Boolean.parseBoolean(request.get("tempFile"))) {
						ValueFile valueFile = new ValueFile();
						valueFile.setId(Integer.parseInt(request.get("valueId")));
						response = new FileDownloadHelper().perform(request, valueFile, true);
					} else {
						IValueManager valueManager = (IValueManager) InitialContextManager
								.lookup("ValueManagerLocal");

						ValueFile valueFile = (ValueFile) valueManager.getValue(Integer
								.parseInt(request.get("valueId")));
						response = fileDownloadHelper.perform(request, valueFile, false);
					}
				} else if (request.get("ucValueId") != null) {
					com.fennoria.lib.ucatalog.server.ejb.IValueManager valueManager = (com.fennoria.lib.ucatalog.server.ejb.IValueManager) InitialContextManager
							.lookup("UcValueManagerRemote");
					// A failure reading the catalog value is reported here as ERROR_SYSTEM, not
					// the fatal code used by the outer catch.
					try {
						UcValueFile valueFile = (UcValueFile) valueManager.getValue(request
								.get("ucValueId"));
						response = fileDownloadHelper.perform(request, valueFile);
					} catch (UCatalogException ucexc) {
						throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
					}
				}
			}
		} catch (UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_FATAL_SYSTEM, ucexc);
		}
		return response;
	}

	/**
	 * Only the first file parameter the map yields is used, so the request must carry at least
	 * one. Empty content or a blank file name skips all work and returns an empty response.
	 */
	public SOZResponse uploadFile(SOZRequest request) throws SOZException {
		ValueFile valueFile = new ValueFile();
		FileParameter fileParameter = request.getFileParameters().values().iterator().next();
		SOZResponse response = new SOZResponse();
		
		if (fileParameter.getFileContent() != null && fileParameter.getFileContent().length > 0
				&& fileParameter.getFileName() != null && !"".equals(fileParameter.getFileName())) {
			boolean isPicture = Boolean.parseBoolean(request.get("isPicture")) ? true : false;
			try {
				valueFile.setData(fileParameter.getFileContent());
				// getName drops any directory part, so "/tmp/up/a.png" is stored as "a.png".
				valueFile.setFileName(new File(fileParameter.getFileName()).getName());
				IValueManager valueManager = (IValueManager) InitialContextManager
						.lookup("ValueManagerLocal");
				String fileLocation = request.get("fileLocation");
				String fileUrl = null, fileName = null, fileId = null;
				FileType fileType = null;
				// Only the "tempfile" location fills the URL, name, type and id. For any other
				// location those entries are put into the maps as null.
				if (fileLocation.equals("tempfile")) {
					TempFile tempFile = valueManager.createTempFile(request.getSessionId(),
							valueFile);
					// For a temp file with id 42 this gives "file?valueId=42&tempFile=true", which
					// leads back to the temp-file branch of getFile.
					fileUrl = "file?valueId=" + tempFile.getId() + "&tempFile=true";
					fileName = tempFile.getFileName();
					fileType = tempFile.getFileType();
					fileId = tempFile.getId();
				}
				Map<String, String> fileProperties = new HashMap<String, String>();
				fileProperties.put("fileUrl", fileUrl);
				fileProperties.put("alt", request.get("alt"));
				fileProperties.put("align", request.get("align"));
				fileProperties.put("width", request.get("width"));
				fileProperties.put("height", request.get("height"));
				fileProperties.put("border", request.get("border"));
				fileProperties.put("vspace", request.get("vspace"));
				fileProperties.put("hspace", request.get("hspace"));
				response.put("fileProperties", fileProperties);
				
				Map<String, Object> advancedFileProperties = new HashMap<String, Object>();
				advancedFileProperties.put("fileId", fileId);
				advancedFileProperties.put("fileName", fileName);
				advancedFileProperties.put("fileType", fileType);
				
				response.put("advancedFileProperties", advancedFileProperties);

				// The callback name and its object are echoed back unchanged in the response.
				if (request.containsKey("callback")) {
					response.put("callback", request.get("callback"));
					response.put("callbackObject", request.get("callbackObject"));
				}
				response.put("advancedFileProperties", advancedFileProperties);
			} catch (UCatalogException ucexc) {
				throw new SOZException(Constants.ERROR_FATAL_SYSTEM, ucexc);
			}
		}

		return response;
	}

}
