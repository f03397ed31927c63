/*
 * Contract for chart image generators: set properties by name, then turn a list of report items
 * into image bytes.
 */
package com.fennoria.lib.ucatalog.common.utils.reporting;

import java.util.List;

public interface IReportPictureGenerator {
	public void setProperty(String propertyName, Object value);
	public byte[] getReportPicture(List<ReportItem> reportItems) throws Exception;
}
