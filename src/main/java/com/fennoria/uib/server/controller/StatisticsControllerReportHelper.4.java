package com.fennoria.uib.server.controller;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.common.utils.SOZException;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Helper for the statistics reports: loads the report tree, adds period-to-period change marks to
 * the values, and builds the Excel export.
 */
class StatisticsControllerReportHelper {

	/**
	 * Changes value texts in place into HTML. It does nothing unless there are at least two
	 * columns and the first column's caption is "prevPeriod". Each compared column becomes the
	 * baseline for the next one, so changes chain from column to column rather than all being
	 * measured against the first.
	 */
	public void calculateColumnComparisions(List<UcValueContainer> statisticsObjects, List<UcValueType> columnValueTypes) {

		int columnsAmount = columnValueTypes.size();
		if (columnsAmount < 2 || !"prevPeriod".equals(columnValueTypes.get(0).getUIExtension().getCaption())) {
			return;
		}

		DecimalFormat percentDecimalFormat = new DecimalFormat("0.#");

		for (UcValueContainer statisticsObject : statisticsObjects) {
			String dataKey = ((UcValueText) statisticsObject.getValue("dataKey", UcValueText.class)).getText();
			// Rows without a dataKey are left without change marks.
			if (dataKey == null || "".equals(dataKey)) {
				continue;
			}
			double previousPeriodValueDouble;
			try {
				previousPeriodValueDouble = StatisticsController.parseStatsDouble(
						((UcValueText) statisticsObject.getValue(columnValueTypes.get(0).getName(), UcValueText.class)).getText());
			} catch (Exception exc) {
				// An unreadable previous-period value counts as 0, so the first column then gets
				// only an up arrow when it is nonzero.
				previousPeriodValueDouble = 0.;
			}
			// 1 and 0 pick the image suffix that says whether the change is good or bad; any other
			// value gives the plain arrow.
			int trend = ((UcValueInteger) statisticsObject.getValue("positiveTrendType", UcValueInteger.class)).getValue();
			boolean positiveTrend = trend == 1;
			boolean negativeTrend = trend == 0;
			// With more than two columns the last one is not compared
			for (int index = 1; index < columnsAmount && (index != columnsAmount - 1 || columnsAmount <= 2); index++) {
				UcValueText statsValue = (UcValueText) statisticsObject.getValue(columnValueTypes.get(index).getName(), UcValueText.class);
				double statsValueDouble;
				try {
					statsValueDouble = statsValue.getText().equals("") ? 0. : StatisticsController.parseStatsDouble(statsValue.getText());
					if (previousPeriodValueDouble != 0. && statsValueDouble != 0.) {
						if (previousPeriodValueDouble != statsValueDouble) {
							// A value containing "%" gives the change in points, otherwise the
							// change is relative to the baseline. With a baseline of 200 and a
							// value of 250 this is 50 / 2 = "25%". With "10%" and "12.5%" it is
							// "2.5%".
							double changePercent = Math.abs(statsValueDouble - previousPeriodValueDouble) /
									(statsValue.getText().indexOf("%") != -1 ? 1. : previousPeriodValueDouble / 100.);
							statsValue.setText(statsValue.getText() + "<br />" +
									(statsValueDouble > previousPeriodValueDouble ? "&nbsp;<img src=\"images/stat_report_figure_up" +
											(positiveTrend ? "_positive" : (negativeTrend ? "_negative" : "")) + ".png\" />" :
											(statsValueDouble < previousPeriodValueDouble ? "&nbsp;<img src=\"images/stat_report_figure_down" +
													(positiveTrend ? "_negative" : (negativeTrend ? "_positive" : "")) + ".png\" />" : "")) +
									"&nbsp;" + percentDecimalFormat.format(changePercent) + "%");
						}
					} else if (statsValueDouble != 0.) {
						statsValue.setText(statsValue.getText() + "&nbsp;<img src=\"images/stat_report_figure_up" +
								(positiveTrend ? "_positive" : (negativeTrend ? "_negative" : "")) + ".png\" />");
					} else if (previousPeriodValueDouble != 0.) {
						statsValue.setText(statsValue.getText() + "&nbsp;<img src=\"images/stat_report_figure_down" +
								(positiveTrend ? "_negative" : (negativeTrend ? "_positive" : "")) + ".png\" />");
					}
					previousPeriodValueDouble = statsValueDouble;
				} catch (Exception exc) {
					// A value that can't be parsed resets the baseline, so the next column gets no
					// percentage.
					previousPeriodValueDouble = 0.;
				}
			}

		}
	}

	public UcValueContainer getStatisticsReportMetaById(String id) throws SOZException {
		// Quotes are doubled to keep the id inside the SQL literal. Returns null when nothing
		// matches.
		List<UcValueContainer> statisticsObjects = getStatisticsReportMeta("ITEMID = '" + String.valueOf(id).replace("'", "''") + "'");
		return statisticsObjects.isEmpty() ? null : statisticsObjects.get(0);
	}

	public List<UcValueContainer> getStatisticsReportMetaByParentId(String parentId) throws SOZException {
		// Both null and the text "null" select the root nodes.
		return getStatisticsReportMeta(parentId != null && !"null".equals(parentId) ? "PARENTITEMID = '" + parentId.replace("'", "''") + "'" : "(PARENTITEMID is null)");
	}

	/**
	 * Returns the open part of the tree in pre-order. The children of an open node are inserted
	 * right after it, and the loop bound grows by their count, so the loop visits them next and
	 * expands them in turn. Entries in openClosedNodes override, and overwrite, the stored isOpen
	 * flag.
	 */
	public List<UcValueContainer> getStatisticsReportMeta(Map<String, Boolean> openClosedNodes) throws SOZException {
		List<UcValueContainer> statisticsObjects = getStatisticsReportMetaByParentId(null);
		
		for (int index = 0, statisticsObjectsSize = statisticsObjects.size(); index < statisticsObjectsSize; index++) {
			UcValueContainer statisticsObject = statisticsObjects.get(index);
			UcValueBoolean isOpen = (UcValueBoolean) statisticsObject.getValue("isOpen", UcValueBoolean.class);
			if (openClosedNodes != null && openClosedNodes.containsKey(statisticsObject.getId())) {
				isOpen.setValue(openClosedNodes.get(statisticsObject.getId()));
			}
			if (isOpen.getValue()) {
				List<UcValueContainer> childStatisticsObjects = getStatisticsReportMetaByParentId(((UcValueText) statisticsObject.getValue("id", UcValueText.class)).getText());
				statisticsObjects.addAll(index + 1, childStatisticsObjects);
				statisticsObjectsSize += childStatisticsObjects.size();
			}
		}

		return statisticsObjects;
	}

	/**
	 * Accepts a decimal comma: "1,5" gives 1.5. If the whole text does not parse, the leading run
	 * of digits and dots is used, so "12.5 %" gives 12.5. A text that starts with a non-digit, or
	 * that has no other characters after such a run (for example "1.2.3"), rethrows the original
	 * exception. A prefix that still fails to parse throws its own exception.
	 */
	public static double parseStatsDouble(String doubleStr) throws Exception {
		double result = 0.;
		try {
			doubleStr = doubleStr.replaceAll(",", ".");
			result = Double.parseDouble(doubleStr);
			return result;
		} catch (Exception exc) {
			// Fall back to the leading numeric part of the string
			char[] doubleStrChars = doubleStr.toCharArray();
			int doubleStrCharsLength = doubleStrChars.length;
			int charIndex = 0;
			for (; charIndex < doubleStrCharsLength; charIndex++) {
				// A dot ends the run only when it is the first character.
				if (!Character.isDigit(doubleStrChars[charIndex]) && ((doubleStrChars[charIndex] != '.') || (charIndex == 0))) {
					if (charIndex > 0) {
						result = Double.parseDouble(doubleStr.substring(0, charIndex));
						break;
					} else {
						throw exc;
					}
				}
			}
			if (charIndex == doubleStrCharsLength) {
				throw exc;
			}

			return result;
		}
	}

	/**
	 * Column 0 holds the item number, column 1 the designation, and values start at column 2.
	 * diagrams is a comma-separated list of object ids, each of which gets its own chart sheet.
	 * The list must not be empty, because row 0 is built from its first object. Failures other
	 * than SOZException are wrapped with code 10020.
	 */
	public byte[] exportExcelFile(List<UcValueContainer> statisticsObjects, List<UcValueType> statsValueTypes, String diagrams, boolean orgunitStatistics) throws SOZException {
		try {
			XSSFWorkbook workbook = new XSSFWorkbook();
			Sheet sheet = workbook.createSheet("отчет");

			Font headerFont = workbook.createFont();
			headerFont.setBold(true);

			CellStyle headerStyle = workbook.createCellStyle();
			headerStyle.setAlignment(HorizontalAlignment.CENTER);
			headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			headerStyle.setBorderTop(BorderStyle.THIN);
			headerStyle.setBorderRight(BorderStyle.THIN);
			headerStyle.setBorderBottom(BorderStyle.THIN);
			headerStyle.setBorderLeft(BorderStyle.THIN);
			headerStyle.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
			headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			headerStyle.setFont(headerFont);
			headerStyle.setWrapText(true);

			CellStyle generalValueStyle = workbook.createCellStyle();
			generalValueStyle.setAlignment(HorizontalAlignment.CENTER);
			generalValueStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			generalValueStyle.setBorderTop(BorderStyle.THIN);
			generalValueStyle.setBorderRight(BorderStyle.THIN);
			generalValueStyle.setBorderBottom(BorderStyle.THIN);
			generalValueStyle.setBorderLeft(BorderStyle.THIN);
			generalValueStyle.setWrapText(true);

			CellStyle valuePercentageStyle = workbook.createCellStyle();
			valuePercentageStyle.setAlignment(HorizontalAlignment.CENTER);
			valuePercentageStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			valuePercentageStyle.setBorderTop(BorderStyle.THIN);
			valuePercentageStyle.setBorderRight(BorderStyle.THIN);
			valuePercentageStyle.setBorderBottom(BorderStyle.THIN);
			valuePercentageStyle.setBorderLeft(BorderStyle.THIN);
			valuePercentageStyle.setDataFormat(workbook.createDataFormat().getFormat("0.0%"));
			valuePercentageStyle.setWrapText(true);

			CellStyle numberStyle = workbook.createCellStyle();
			numberStyle.setAlignment(HorizontalAlignment.CENTER);
			numberStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			numberStyle.setBorderTop(BorderStyle.THIN);
			numberStyle.setBorderRight(BorderStyle.THIN);
			numberStyle.setBorderBottom(BorderStyle.THIN);
			numberStyle.setBorderLeft(BorderStyle.THIN);
			numberStyle.setWrapText(true);

			Font topLevelFont = workbook.createFont();
			topLevelFont.setBold(true);
			topLevelFont.setItalic(true);

			CellStyle topLevelStyle = workbook.createCellStyle();
			topLevelStyle.setAlignment(HorizontalAlignment.LEFT);
			topLevelStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			topLevelStyle.setBorderTop(BorderStyle.THIN);
			topLevelStyle.setBorderRight(BorderStyle.THIN);
			topLevelStyle.setBorderBottom(BorderStyle.THIN);
			topLevelStyle.setBorderLeft(BorderStyle.THIN);
			topLevelStyle.setFont(topLevelFont);
			topLevelStyle.setWrapText(true);

			CellStyle itemDesignationStyle = workbook.createCellStyle();
			itemDesignationStyle.setAlignment(HorizontalAlignment.LEFT);
			itemDesignationStyle.setVerticalAlignment(VerticalAlignment.TOP);
			itemDesignationStyle.setBorderTop(BorderStyle.THIN);
			itemDesignationStyle.setBorderRight(BorderStyle.THIN);
			itemDesignationStyle.setBorderBottom(BorderStyle.THIN);
			itemDesignationStyle.setBorderLeft(BorderStyle.THIN);
			itemDesignationStyle.setWrapText(true);

			CellStyle headerStyleDiagrams = null;
			CellStyle headerStyleDiagramValues = null;
			CellStyle generalValueDiagramStyle = null;
			CellStyle valuePercentageDiagramStyle = null;
			Set<String> diagramsSet;
			// The id map is used only to walk the parent chain for diagram sheets, so it is built
			// only when diagrams were requested.
			Map<String, UcValueContainer> statisticsObjectById = null;
			if (diagrams != null) {
				diagramsSet = new HashSet<>(TextUtils.string2StringCollection(diagrams, ","));

				Font headerDiagramsFont = workbook.createFont();
				headerDiagramsFont.setBold(true);
				headerDiagramsFont.setFontHeightInPoints((short) 14);

				headerStyleDiagrams = workbook.createCellStyle();
				headerStyleDiagrams.setAlignment(HorizontalAlignment.LEFT);
				headerStyleDiagrams.setVerticalAlignment(VerticalAlignment.TOP);
				headerStyleDiagrams.setBorderTop(BorderStyle.THIN);
				headerStyleDiagrams.setBorderRight(BorderStyle.THIN);
				headerStyleDiagrams.setBorderBottom(BorderStyle.THIN);
				headerStyleDiagrams.setBorderLeft(BorderStyle.THIN);
				headerStyleDiagrams.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
				headerStyleDiagrams.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				headerStyleDiagrams.setFont(headerDiagramsFont);
				headerStyleDiagrams.setWrapText(true);

				headerStyleDiagramValues = workbook.createCellStyle();
				headerStyleDiagramValues.setAlignment(HorizontalAlignment.CENTER);
				headerStyleDiagramValues.setVerticalAlignment(VerticalAlignment.CENTER);
				headerStyleDiagramValues.setBorderTop(BorderStyle.THIN);
				headerStyleDiagramValues.setBorderRight(BorderStyle.THIN);
				headerStyleDiagramValues.setBorderBottom(BorderStyle.THIN);
				headerStyleDiagramValues.setBorderLeft(BorderStyle.THIN);
				headerStyleDiagramValues.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
				headerStyleDiagramValues.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				headerStyleDiagramValues.setFont(headerDiagramsFont);
				headerStyleDiagramValues.setWrapText(true);

				Font valuesDiagramsFont = workbook.createFont();
				valuesDiagramsFont.setFontHeightInPoints((short) 14);

				generalValueDiagramStyle = workbook.createCellStyle();
				generalValueDiagramStyle.setAlignment(HorizontalAlignment.CENTER);
				generalValueDiagramStyle.setVerticalAlignment(VerticalAlignment.CENTER);
				generalValueDiagramStyle.setBorderTop(BorderStyle.THIN);
				generalValueDiagramStyle.setBorderRight(BorderStyle.THIN);
				generalValueDiagramStyle.setBorderBottom(BorderStyle.THIN);
				generalValueDiagramStyle.setBorderLeft(BorderStyle.THIN);
				generalValueDiagramStyle.setFont(valuesDiagramsFont);
				generalValueDiagramStyle.setWrapText(true);

				valuePercentageDiagramStyle = workbook.createCellStyle();
				valuePercentageDiagramStyle.setAlignment(HorizontalAlignment.CENTER);
				valuePercentageDiagramStyle.setVerticalAlignment(VerticalAlignment.CENTER);
				valuePercentageDiagramStyle.setBorderTop(BorderStyle.THIN);
				valuePercentageDiagramStyle.setBorderRight(BorderStyle.THIN);
				valuePercentageDiagramStyle.setBorderBottom(BorderStyle.THIN);
				valuePercentageDiagramStyle.setBorderLeft(BorderStyle.THIN);
				valuePercentageDiagramStyle.setDataFormat(workbook.createDataFormat().getFormat("0.0%"));
				valuePercentageDiagramStyle.setFont(valuesDiagramsFont);
				valuePercentageDiagramStyle.setWrapText(true);

				statisticsObjectById = BusinessDataHandler.convertObjectCollection2MapById(statisticsObjects);
			} else {
				diagramsSet = Collections.emptySet();
			}

			createSheetHeader(statsValueTypes, statisticsObjects.get(0), sheet, headerStyle, headerStyle, true);
			sheet.autoSizeColumn(0);
			// Size the columns by a placeholder text of fixed length, then restore the header text
			for (int index = 1; index < statsValueTypes.size() + 2; index++) {
				Cell cell = sheet.getRow(0).getCell(index);
				String cellValue = cell.getStringCellValue();
				StringBuilder sizedValue = new StringBuilder();
				for (int symbolIndex = 0; symbolIndex < (index == 1 ? 80 : 15); symbolIndex++) {
					sizedValue.append('A');
				}
				cell.setCellValue(sizedValue.toString());
				sheet.autoSizeColumn(index);
				cell.setCellValue(cellValue);
			}

			// Diagram sheets are named by their top-level section, so they are possible only under
			// the first six top-level objects.
			String[] shortTopLevelObjectDesignations = {"I", "II", "III", "IV", "V", "VI"};
			String currentTopLevelObjectId = null;
			int topLevelObjectIndex = 0;

			int rowIndex = 1;

			for (UcValueContainer statisticsObject : statisticsObjects) {
				boolean topLevelObject = ((UcValueText) statisticsObject.getValue("parentId", UcValueText.class)).isEmpty();
				if (topLevelObject) {
					// Only the first top-level id is stored, so each later top-level object moves
					// to the next designation.
					if (currentTopLevelObjectId == null) {
						currentTopLevelObjectId = statisticsObject.getId();
					} else if (!currentTopLevelObjectId.equals(statisticsObject.getId())) {
						topLevelObjectIndex++;
					}
				}
				Sheet statisticsObjectSheet = null;
				if(diagramsSet.contains(statisticsObject.getId())) {
					statisticsObjectSheet = workbook.createSheet(shortTopLevelObjectDesignations[topLevelObjectIndex] + " - " +
							((UcValueText) statisticsObject.getValue("itemNumber", UcValueText.class)).getText());
					createSheetHeader(statsValueTypes, statisticsObject, statisticsObjectSheet, headerStyleDiagrams, headerStyleDiagramValues, false);
				}
				Row row = sheet.createRow(rowIndex);
				if (!topLevelObject) {
					Cell numberCell = row.createCell(0);
					numberCell.setCellValue(((UcValueText) statisticsObject.getValue("itemNumber", UcValueText.class)).getText());
					numberCell.setCellStyle(numberStyle);
				} else {
					row.setHeightInPoints(30);
				}
				Cell designationCell = row.createCell(topLevelObject ? 0 : 1);
				if (topLevelObject) {
					// A top-level row spans the number, designation and all value columns.
					sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, 0, statsValueTypes.size() + 1));
				}
				designationCell.setCellStyle(topLevelObject ? topLevelStyle : itemDesignationStyle);
				designationCell.setCellValue(((UcValueText) statisticsObject.getValue("designation", UcValueText.class)).getText());

				if(diagramsSet.contains(statisticsObject.getId())) {
					StringBuilder fullStatisticsObjectName = new StringBuilder();
					UcValueContainer designatedStatisticsObject = statisticsObject;
					int designatedStatisticsObjectAmount = 0;
					// Builds the full name from the root down, one line per level, with the row 30
					// points high per level. The walk stops at the first parent that is not in the
					// exported list.
					while (designatedStatisticsObject != null) {
						UcValueText itemNumber = (UcValueText) designatedStatisticsObject.getValue("itemNumber", UcValueText.class);
						String designatedStatisticsObjectName =
								(!itemNumber.isEmpty() ? itemNumber.getText() + " " : "") +
								((UcValueText) designatedStatisticsObject.getValue("designation", UcValueText.class)).getText();
						if (fullStatisticsObjectName.length() == 0) {
							fullStatisticsObjectName.append(designatedStatisticsObjectName);
						} else {
							fullStatisticsObjectName.insert(0, designatedStatisticsObjectName + '\n');
						}
						designatedStatisticsObjectAmount++;
						UcValueText parentId = (UcValueText) designatedStatisticsObject.getValue("parentId", UcValueText.class);
						if (!parentId.isEmpty()) {
							designatedStatisticsObject = statisticsObjectById.get(parentId.getText());
						} else {
							designatedStatisticsObject = null;
						}
					}
					// This relies on createSheetHeader having created row 0 with cell 0 on the
					// diagram sheet.
					statisticsObjectSheet.getRow(0).getCell(0).setCellValue(fullStatisticsObjectName.toString());
					statisticsObjectSheet.getRow(0).setHeightInPoints(designatedStatisticsObjectAmount * 30);
				}

				if (!topLevelObject) {
					if(diagramsSet.contains(statisticsObject.getId())) {
						Row valuesRow = statisticsObjectSheet.createRow(2);
						StringBuilder sizedValue = new StringBuilder();
						// The placeholder width is shared among the value columns: 4 columns give
						// 40 characters each. writeStatisticsObjectValues then overwrites the
						// placeholder.
						for (int symbolIndex = 0; symbolIndex < 160 / statsValueTypes.size(); symbolIndex++) {
							sizedValue.append('A');
						}
						for(int index = 0; index < statsValueTypes.size(); index ++) {
							Cell cell = valuesRow.createCell(index);
							cell.setCellValue(sizedValue.toString());
							statisticsObjectSheet.autoSizeColumn(index);
						}
						writeStatisticsObjectValues(statisticsObject, statsValueTypes, valuesRow, 0, generalValueDiagramStyle, valuePercentageDiagramStyle, true);
						int detailsAmount = 0;
						// Rows already present below the values row count as detail rows, but only
						// when the object has an attachment.
						if(statisticsObject.getAttachment() != null) {
					        while(statisticsObjectSheet.getRow(valuesRow.getRowNum() + 1 + detailsAmount) != null) {
					        	detailsAmount++;
					        }
						}
						if(detailsAmount == 0) {
						    // With no details there is one chart, fed from row 2 and given rows 5
						    // to 25.
						    buildExcelChart(statisticsObjectSheet, statsValueTypes, orgunitStatistics ? "Сравнение" : "Динамика", 1, 2, 5, 25);
						} else {
							int firstDetailRowNum = valuesRow.getRowNum() + 1;
							// With details there is one chart per detail row, titled from the cell
							// after the last value column, and the charts are stacked 22 rows
							// apart. With the values in row 2 and three details in rows 3 to 5,
							// the charts get rows 8 to 28, 30 to 50 and 52 to 72.
							int startDiagramRow = firstDetailRowNum + detailsAmount + 2;
							int endDiagramRow = firstDetailRowNum + detailsAmount + 22;
							for(int index = 0; index < detailsAmount; index ++) {
								buildExcelChart(statisticsObjectSheet, statsValueTypes, statisticsObjectSheet.getRow(firstDetailRowNum + index).getCell(statsValueTypes.size()).getStringCellValue(), 1, firstDetailRowNum + index, startDiagramRow + index * 22, endDiagramRow + index * 22);
							}
						}
					}
				    writeStatisticsObjectValues(statisticsObject, statsValueTypes, row, 2, generalValueStyle, valuePercentageStyle, false);
				}

				rowIndex++;
			}

			// Keeps header row 0 visible while scrolling.
			sheet.createFreezePane(0, 1, 0, 1);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			workbook.write(baos);
			baos.close();
			workbook.close();

			return baos.toByteArray();
		} catch (Exception exc) {
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}

			throw new SOZException(10020, exc);
		}
	}

}
