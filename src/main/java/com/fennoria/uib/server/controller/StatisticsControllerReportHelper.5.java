package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStatisticsObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.utils.SOZException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Chart;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.charts.AxisCrosses;
import org.apache.poi.ss.usermodel.charts.AxisPosition;
import org.apache.poi.ss.usermodel.charts.ChartAxis;
import org.apache.poi.ss.usermodel.charts.ChartDataSource;
import org.apache.poi.ss.usermodel.charts.ChartLegend;
import org.apache.poi.ss.usermodel.charts.DataSources;
import org.apache.poi.ss.usermodel.charts.LegendPosition;
import org.apache.poi.ss.usermodel.charts.LineChartData;
import org.apache.poi.ss.usermodel.charts.LineChartSeries;
import org.apache.poi.ss.usermodel.charts.ValueAxis;
import org.apache.poi.ss.util.CellRangeAddress;

class StatisticsControllerReportHelper {

	/**
	 * Building a line chart based on data with period
	 * 
	 * @param statisticsObjectSheet
	 * @param statsValueTypes
	 * @param serieTitle
	 * @param dataTitleRow
	 * @param dataRow
	 * @param startRow
	 * @param endRow
	 */
	private void buildExcelChart(Sheet statisticsObjectSheet, List<UcValueType> statsValueTypes, String serieTitle, int dataTitleRow, int dataRow, int startRow, int endRow) {
		Drawing drawing = statisticsObjectSheet.createDrawingPatriarch();
		ClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, 0, startRow, statsValueTypes.size(), endRow); // Adjust positioning.
		Chart chart = drawing.createChart(anchor);
		ChartLegend legend = chart.getOrCreateLegend();
		legend.setPosition(LegendPosition.TOP_RIGHT); 
		LineChartData data = chart.getChartDataFactory().createLineChartData();
		ChartAxis bottomAxis = chart.getChartAxisFactory().createCategoryAxis(AxisPosition.BOTTOM);
		ValueAxis leftAxis = chart.getChartAxisFactory().createValueAxis(AxisPosition.LEFT);
		leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
		ChartDataSource<String> xs = DataSources.fromStringCellRange(statisticsObjectSheet, new CellRangeAddress(dataTitleRow, dataTitleRow, 0, statsValueTypes.size() - 2));
		ChartDataSource<Number> ys1 = DataSources.fromNumericCellRange(statisticsObjectSheet, new CellRangeAddress(dataRow, dataRow, 0, statsValueTypes.size() - 2));
		LineChartSeries series = data.addSeries(xs, ys1);
		series.setTitle(serieTitle);
		chart.plot(data, bottomAxis, leftAxis);
	}


	private void writeStatisticsObjectValues(UcValueContainer statisticsObject, List<UcValueType> statsValueTypes, Row row, int firstColumnCell, CellStyle generalValueStyle, CellStyle valuePercentageStyle, boolean checkAttachment) {
		Map<String,Object> attachment = null;
		if(checkAttachment && statisticsObject.getAttachment() != null) 
			attachment = (Map<String,Object>)statisticsObject.getAttachment();
		int startCell = firstColumnCell;
		Cell valueCell;
		for (UcValueType statsValueType : statsValueTypes) {
			valueCell = row.getCell(startCell, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
			valueCell.setCellStyle(generalValueStyle);
			String value = ((UcValueText) statisticsObject.getValue(statsValueType.getName(), UcValueText.class)).getText();
			try {
				valueCell.setCellValue((Double.parseDouble((value.endsWith("%") ? value.substring(0, value.length() - 1) : value).replaceAll(",", ".")) / (value.endsWith("%") ? 100 : 1)));
				if(value.endsWith("%"))
					valueCell.setCellStyle(valuePercentageStyle);
			} catch (Exception exc) {
				valueCell.setCellValue(((UcValueText) statisticsObject.getValue(statsValueType.getName(), UcValueText.class)).getText());
			}
			if(checkAttachment && attachment != null && attachment.get(statsValueType.getName()) != null) {
				// attachment holds the keys at index 0 and the values at index 1
				List[] columnAttachment = (List[])attachment.get(statsValueType.getName());
				List<String> attachmentKeys = columnAttachment[0];
				List<Double> attachmentValues = columnAttachment[1];
				int columnAttachmentSize = attachmentKeys.size();
				for(int index = 0; index < columnAttachmentSize; index++) { // einfügen zeilendaten für anfügung wenn diese noch nich exisitert
					Row detailsRow = row.getSheet().getRow(row.getRowNum()+1+index);
					if(detailsRow == null) 
						detailsRow = row.getSheet().createRow(row.getRowNum()+1+index);
					Cell keyCell = detailsRow.getCell(firstColumnCell+statsValueTypes.size(), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
					String key = keyCell.getStringCellValue();
					if(key == null || "".equals(key)) {
						keyCell.setCellValue(attachmentKeys.get(index));
						keyCell.setCellStyle(generalValueStyle);
					} else if(!key.equals(attachmentKeys.get(index))) // attachment should be in the right row
						continue;
					Cell detailsValueCell = detailsRow.getCell(startCell, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
					double p = Math.pow(10.0, 2);
					detailsValueCell.setCellValue(Math.round(attachmentValues.get(index) * p) / p); // round cell values to 2 places after decimal point
					detailsValueCell.setCellStyle(generalValueStyle);
				}
			}
			startCell++;
		}
	}
	

	private void createSheetHeader(List<UcValueType> statsValueTypes, UcValueContainer statisticsObject, Sheet sheet, CellStyle headerStyle, CellStyle headerStyleValues, boolean summarySheet) {
		Row headerRow = sheet.createRow(0);
		Cell headerCell = headerRow.createCell(0);
		int cellIndex;
		if(summarySheet) {
			headerRow.setHeightInPoints(40);
			
			headerCell.setCellValue(((UcValueText) statisticsObject.getValue("itemNumber", UcValueText.class)).getValueType().getUIExtension().getCaption());
			headerCell.setCellStyle(headerStyle);
			headerCell = headerRow.createCell(1);
			headerCell.setCellValue(((UcValueText) statisticsObject.getValue("fullDesignation", UcValueText.class)).getValueType().getUIExtension().getCaption());
			headerCell.setCellStyle(headerStyle);
			cellIndex = 2;
		} else {
			headerCell.setCellStyle(headerStyle);	
			sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, statsValueTypes.size() - 1)); // merge the header cell across all value columns
			headerRow = sheet.createRow(1);
			cellIndex = 0;
		}
		
		for (UcValueType statsValueType : statsValueTypes) {
			headerCell = headerRow.createCell(cellIndex);
			if(statsValueType.getUIExtension().getCaption().equals("prevPeriod"))
				headerCell.setCellValue("Предыдущий период");
			else
				headerCell.setCellValue(statsValueType.getUIExtension().getCaption());
			headerCell.setCellStyle(headerStyleValues);
			cellIndex++;
		}
	}
	
	private List<UcValueContainer> getStatisticsReportMeta(String condition) throws SOZException {
		List<UcValueContainer> statisticsObjects = new ArrayList<UcValueContainer>();
		UibStatisticsObject metaStatisticsObject = new UibStatisticsObject();
		
		UcValueTypeContainer dataValueTypesContainer = new UcValueTypeContainer(new UcValueType[]{
				metaStatisticsObject.getIdType(),
				metaStatisticsObject.getParentIdType(),
				metaStatisticsObject.getItemNumberType(),
				metaStatisticsObject.getDesignationType(),
				metaStatisticsObject.getFullDesignationType(),
				metaStatisticsObject.getDataKeyType(),
				metaStatisticsObject.getPositiveTrendType(),
				metaStatisticsObject.getIsOpenType(),
				metaStatisticsObject.getIsFolderType()});
		
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery("select ITEMID, PARENTITEMID, ITEMNUMBER, DESIGNATION, DATAKEY, POSITIVETREND, (select count(1) from UIB_STATREPORTITEM chld where chld.PARENTITEMID = prnt.ITEMID) as childCount \n"
					+ "from UIB_STATREPORTITEM prnt \n"
					+ "where "+condition+" order by SORTINDEX"));
			String parentItemId;
			String itemNumber;
			String designation;
			UcValueContainer statisticsItem; 
			while (resultSet.next()) {
				parentItemId = resultSet.getString(2);
				itemNumber = resultSet.getString(3);
				designation = resultSet.getString(4);
				statisticsItem = new UcValueContainer(resultSet.getString(1), dataValueTypesContainer, new Object[]{
						resultSet.getString(1), 
						parentItemId,
						itemNumber, 
						designation, 
						(itemNumber != null ? itemNumber+" " : "") + designation,
						resultSet.getString(5),
						resultSet.getInt(6),
						parentItemId == null,
						resultSet.getInt(7) > 0});
				statisticsObjects.add(statisticsItem);
			}
		} catch (Exception exc) {
			throw new SOZException(10010, exc);
		} finally {
			try {
				if (resultSet != null) resultSet.close();
			} catch (Exception e) {};
			try {
				if (connection != null) connection.close();
			} catch (Exception e) {};
		}
		return statisticsObjects;
	}
}
