/*
 * Draws several report items as lines over one shared, labelled category axis. init reads the axis
 * titles, axis labels and line colours from the properties map. createDataset turns each item's
 * value array into one series, using the array index as x. createChart builds the plot from that
 * dataset and those fields, so both earlier steps must have run first. main builds a sample colour
 * table and writes a five-line chart to test.png.
 */
package com.fennoria.lib.ucatalog.common.utils.reporting.jfreechart;

import com.fennoria.lib.ucatalog.common.utils.reporting.ReportItem;

import java.awt.Color;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

/**
 * Построитель графиков на основе многих крвых.
 * 
 * 
 */
public class JFreeChartReportPictureGeneratorMultiLine extends AJFreeChartReportPictureGenerator {

	/**
	 * Для вывода отладочной информации.
	 */
	private static Logger logger = Logger.getLogger(JFreeChartReportPictureGeneratorMultiLine.class);

	/**
	 * Набор данных для отображения на графике.
	 */
	private XYDataset dataset;
	
	/**
	 * отображаемое название оси объектов.
	 */
	private String objectAxisDisplayName;
	
	/**
	 * отображаемое название оси значений.
	 */
	private String valueAxisDisplayName;

	/**
	 * массив строк с отображаемыми названиями оси объектов. 
	 * Например,
	 * [0,1,2,3,4] или [(1), (2), (3), (4), (5)].
	 */
	private String[] objectAxisRangesDisplayName;

	/**
	 * цвета для линий.
	 */
    private int[] seriesColors;

    /**
	 * {@inheritDoc}
	 */
	@Override
	protected void init() {
		// Each property is cast to the exact type the plot uses, so a value stored under one of
		// these keys with another type makes the cast throw ClassCastException.
		objectAxisDisplayName = (String)getProperties().get("objectAxisDisplayName");
		valueAxisDisplayName  = (String)getProperties().get("valueAxisDisplayName");
		objectAxisRangesDisplayName  = (String[])getProperties().get("objectAxisRangesDisplayName");
		seriesColors  = (int[])getProperties().get("seriesColors");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void createDataset() {
		XYSeriesCollection dataset = new XYSeriesCollection();
		for (ReportItem reportItem : reportItems) {
			
			// One series per item, named by its designation, which becomes that line's legend
			// entry.
			XYSeries series = new XYSeries(reportItem.getDesignation());
			
			int reportItemLength = reportItem.getValues().length;
			for (int index = 0; index < reportItemLength; index++) {
				// Negative values mark missing data and add no point, so values {16.27, 30.05,
				// -1.00, 31.45} give points at x = 0, 1 and 3 only.
				if(reportItem.getValues()[index] >= 0){
					// The array index is the x value, which the symbol axis later shows as the
					// label at that index.
					series.add(index, reportItem.getValues()[index]);
				}
			}

			dataset.addSeries(series);
		}
		
		this.dataset = dataset;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void createChart() {
		
		// SymbolAxis maps x value i to objectAxisRangesDisplayName[i], so with the sample labels
		// index 0 is drawn as "(1)".
		SymbolAxis xAxis = new SymbolAxis(objectAxisDisplayName, objectAxisRangesDisplayName);
		xAxis.setAutoRangeIncludesZero(false);
		xAxis.setAutoRangeIncludesZero(false);
		
		NumberAxis yAxis = new NumberAxis(valueAxisDisplayName);
		// Lets the value axis start near the lowest value instead of being stretched down to zero.
		yAxis.setAutoRangeIncludesZero(false);
		
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		XYPlot plot = new XYPlot(dataset, xAxis,yAxis, renderer);
		plot.setBackgroundPaint(Color.lightGray);
		plot.setDomainGridlinePaint(Color.white);
		plot.setRangeGridlinePaint(Color.white);
		plot.setAxisOffset(new RectangleInsets(4, 4, 4, 4));
		
		//array of color in decimal RGB;
		if(seriesColors != null){
			int seriesColorsLength = seriesColors.length;
			for (int index = 0; index < seriesColorsLength; index++) {
				// Splits the packed value into components, e.g. 0xFFFF00 gives red 255, green 255,
				// blue 0; series past the end of the array keep the renderer's paints.
				renderer.setSeriesPaint(index, new Color( (seriesColors[index] & 0xFF0000) >> 16, (seriesColors[index] & 0xFF00) >> 8, (seriesColors[index] & 0xFF) ));
			}
		}
		
		// No title is drawn, and the final true always adds a legend, unlike the pie builder,
		// which asks getWithLegend().
		chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		
		chart.setBorderVisible(true);
        chart.setBorderPaint(new Color(0xA0, 0xA0, 0xA0));		
		
	}

    /**
     * точка для отладки.
     * 
     * 
     * @param args не используется.
     */
    public static void main(String[] args) {

    	int size = 13;
    	int[] seriesColors = new int[size];
    	
    	// Number of six-colour groups, rounded up: 13 / 6 is 2 with remainder 1, so 3 groups.
    	int sixAmount = size /6;
    	if(size%6 > 0){
    		sixAmount++;
    	}
    	
    	// Step between groups, 255 / 3 = 85 for 13 colours.
    	int colorComponentDif = 255/sixAmount;
    	
    	for (int sixIndex = 0; sixIndex < sixAmount; sixIndex++) {
			// Group 0 keeps these six base colours as they are; later groups shift each non-zero
			// component of them.
			int[] sixMask = new int[]{0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF};
			//заполняем шесть смещенные позиции. 
			if(sixIndex > 0){
				for (int maskIndex = 0; maskIndex < 6; maskIndex++) {

					int maskIndexRed   = (sixMask[maskIndex] & 0xFF0000) >> 16;
					int maskIndexGreen = (sixMask[maskIndex] & 0x00FF00) >> 8;
					int maskIndexBlue  = (sixMask[maskIndex] & 0x0000FF);

					if(maskIndexRed > 0){
						// Red drops by one step per group: 255 in group 0, 170 in group 1, 85 in
						// group 2.
						maskIndexRed   = maskIndexRed   - colorComponentDif*sixIndex;
					}
					//зеленый смещаем от середины шкалы то вверх, то вниз.
					if(maskIndexGreen > 0){
						// Green swings around 127, up in odd groups and down in even ones: with
						// step 85, group 1 gives 127 + 42 = 169 and group 2 gives 127 - 85 = 42.
						maskIndexGreen = (sixIndex % 2) == 1? 127 + (colorComponentDif*sixIndex/2): 127 - (colorComponentDif*sixIndex/2);
					}
					if(maskIndexBlue > 0){
						// Blue grows with the group, 85 then 170, as red drops.
						maskIndexBlue  = colorComponentDif*sixIndex;
					}
					sixMask[maskIndex] = (maskIndexRed << 16) + (maskIndexGreen << 8) + maskIndexBlue; 
				}
			}
			for (int index = 0; index < 6; index++) {
				// Stops once the position reaches size; with 13 colours, group 2 writes only
				// position 12 and then breaks.
				if((sixIndex*6 + index) != size){
					seriesColors[sixIndex*6 + index] = sixMask[index];
				}else{
					break;
				}				
			}
		}
    	
    	
    	
        try {
        	
        	JFreeChartReportPictureGeneratorMultiLine reportPictureGenerator = new JFreeChartReportPictureGeneratorMultiLine();
        	reportPictureGenerator.setProperty("objectAxisDisplayName", "Опросные листы");
        	reportPictureGenerator.setProperty("valueAxisDisplayName", "Значения");
        	
        	String[] objectAxisRangesDisplayName = new String[]{"(1)", "(2)", "(3)", "(4)"};
        	reportPictureGenerator.setProperty("objectAxisRangesDisplayName", objectAxisRangesDisplayName);
        	
        	// Five colours for the five sample items, one per series in order.
        	int[] seriesColorsArray = new int[]{0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF};
        	reportPictureGenerator.setProperty("seriesColors", seriesColorsArray);
        	
        	List<ReportItem> reportItems = new ArrayList<ReportItem>();
        	double[] itemValues1 = new double[]{56.27, 41.32, 31.45, 30.05};
        	reportItems.add(new ReportItem(1, itemValues1, "Дорога 1"));

        	double[] itemValues2 = new double[]{41.32, 56.27, 31.45, 20.05};
        	reportItems.add(new ReportItem(2, itemValues2, "Дорога 2"));

        	// The -1.00 entries here and in the next item exercise the missing-point rule in
        	// createDataset.
        	double[] itemValues3 = new double[]{16.27, 30.05, -1.00, 31.45};
        	reportItems.add(new ReportItem(3, itemValues3, "Дорога 3"));

        	double[] itemValues4 = new double[]{30.05, 16.27, -1.00, 61.45};
        	reportItems.add(new ReportItem(4, itemValues4, "Дорога 4"));

        	double[] itemValues5 = new double[]{36.27, 10.05, 20.00, 21.45};
        	reportItems.add(new ReportItem(5, itemValues5, "Дорога 5"));

        	
        	
        	// The picture bytes are written to test.png in the working directory.
        	FileOutputStream fos = new FileOutputStream("test.png");
            fos.write(reportPictureGenerator.getReportPicture(reportItems));
            fos.close();
            
        } catch (Exception exc) {
            logger.error("error", exc);
        }

    }
	
	
}
