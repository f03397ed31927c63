/*
 * Plain holder for a web service reply: the XML response text, a page id, a list of file responses
 * and one file details object. All fields start null and are stored and returned by reference,
 * without copying.
 */
package com.fennoria.soz.server.controller.data;

import java.util.List;

public class WSSOZResponse {
	
	private String xmlResponse;
	private String pageId;
	private List<WSFileResponse> files;
	private WSSOZFileDetailsResponse fileDetails;

	public String getXmlResponse() {
		return xmlResponse;
	}

	public void setXmlResponse(String xmlResponse) {
		this.xmlResponse = xmlResponse;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public List<WSFileResponse> getFiles() {
		return files;
	}

	public void setFiles(List<WSFileResponse> files) {
		this.files = files;
	}

	public WSSOZFileDetailsResponse getFileDetails() {
		return fileDetails;
	}

	public void setFileDetails(WSSOZFileDetailsResponse fileDetails) {
		this.fileDetails = fileDetails;
	}

}
