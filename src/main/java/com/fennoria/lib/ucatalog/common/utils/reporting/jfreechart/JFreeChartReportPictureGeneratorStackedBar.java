/*
 * Draws a vertical stacked bar chart from report items whose designations hold a series name and a
 * category name joined by ";;;". init reads axis titles, label angle, series colors and up to two
 * thresholds from the generator's properties. createDataset turns the items into a category
 * dataset, and createChart builds the chart from that dataset and those settings, so it must run
 * after both. Each positive threshold adds a labelled horizontal line and fixes the value axis
 * range. main renders a sample chart into a PNG file.
 */
package com.fennoria.lib.ucatalog.common.utils.reporting.jfreechart;

import com.fennoria.lib.ucatalog.common.utils.reporting.ReportItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.ui.LengthAdjustmentType;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

public class JFreeChartReportPictureGeneratorStackedBar
	extends AJFreeChartReportPictureGenerator
{

	/**
	 * Used only by main, to log any failure while building or writing the sample picture.
	 */
	private static Logger logger = Logger.getLogger(JFreeChartReportPictureGeneratorStackedBar.class);

	/**
	 * Built by createDataset and read by createChart; it is null until createDataset has run.
	 */
	private CategoryDataset dataset;
		
	private String objectAxisDisplayName;
	private String valueAxisDisplayName;
	/**
	 * One packed RGB int per series, in the dataset's series order; null keeps the renderer's
	 * default colors.
	 */
	private int[] seriesColors;
	private double labelAngle;
	private String thresholdValue1Designation;
	private String thresholdValue2Designation;
	/**
	 * A value of 0 or below disables that threshold, so it draws no marker and does not fix the
	 * range.
	 */
	private double thresholdValue1;
	private double thresholdValue2;

	protected void init()
	{
		objectAxisDisplayName = (String) getProperties().get("objectAxisDisplayName");
		valueAxisDisplayName = (String) getProperties().get("valueAxisDisplayName");
		// The property must hold a Double when present, or the cast throws; absent means 0, which
		// keeps the default horizontal labels.
		labelAngle = getProperties().get("labelAngle")!= null ? ((Double) getProperties().get("labelAngle")).doubleValue() : 0;
		// Must be an int array or the cast throws; other numeric array types are not converted.
		seriesColors = (int[]) getProperties().get("seriesColors");
		// A missing or non-numeric threshold throws inside the try and leaves the value at 0, which
		// later means no marker and no fixed range.
		try
		{
		  thresholdValue1 = ((Number) getProperties().get("thresholdValue1")).doubleValue();
		}
		catch(Exception exc){}
		try
		{
		  thresholdValue2 = ((Number) getProperties().get("thresholdValue2")).doubleValue();
		}
		catch(Exception exc){}
		// May be null, in which case the marker line is drawn without a label.
		thresholdValue1Designation = (String) getProperties().get("thresholdValue1Designation");
		thresholdValue2Designation = (String) getProperties().get("thresholdValue2Designation");
	}

	protected void createDataset()
	{
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		
		// designation has the form "series;;;category"
		for(ReportItem reportItem : reportItems)
		{
			// Splits at the first ";;;", so "Low;;;North" gives series "Low" and category "North".
			// A designation without the separator makes indexOf return -1, and substring(0, -1)
			// throws StringIndexOutOfBoundsException.
			String serie = reportItem.getDesignation().substring(0,reportItem.getDesignation().indexOf(";;;"));
			// The category is everything after the separator, three characters on, so any later
			// ";;;" stays part of the category name.
			dataset.addValue(reportItem.getValue(), serie, reportItem.getDesignation().substring(reportItem.getDesignation().indexOf(";;;") + 3));
		}
	  this.dataset = dataset;
  }

  protected void createChart()
	{	
		chart = ChartFactory.createStackedBarChart (
	      null,
	      objectAxisDisplayName,
	      valueAxisDisplayName,
	      dataset,
	      PlotOrientation.VERTICAL,
	      true,
	      true,
	      false);
		
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		// The cast holds because createStackedBarChart builds its value axis as a NumberAxis.
		NumberAxis rangeAxis  = (NumberAxis)plot.getRangeAxis();
		// Any positive threshold fixes the range axis instead of letting it auto-range. For
		// example, thresholds 80 and 120 give an axis from 0 to 130, raised when a stack is
		// taller than the larger threshold.
		if(thresholdValue1 > 0 || thresholdValue2 > 0)
		{
			// Starts from the larger threshold and raises it to the tallest stack. For example, a
			// threshold of 50 with a tallest stack of 190 gives an axis from 0 to 200.
			double max = (thresholdValue1 > thresholdValue2) ? thresholdValue1 : thresholdValue2;
			Number stackedMax = DatasetUtilities.findMaximumStackedRangeValue(dataset);
			if(stackedMax != null && stackedMax.doubleValue() > max)
				max = stackedMax.doubleValue();
			rangeAxis.setRange(0, max + 10);
		}
		// Uses the default locale's number format for tick labels, so large values get grouping
		// separators.
		rangeAxis.setNumberFormatOverride(NumberFormat.getNumberInstance());
		// The cast holds because the stacked bar factory installs a StackedBarRenderer.
		StackedBarRenderer renderer = (StackedBarRenderer) plot.getRenderer();
		renderer.setDrawBarOutline(false);
		// Turns on a value label for every bar segment, using the standard label generator.
		renderer.setBaseItemLabelsVisible(true);
		renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
		if(seriesColors != null)
		{
			int seriesColorsLength = seriesColors.length;
			// colors are given as 0xRRGGBB
			for(int index = 0; index < seriesColorsLength; index++)
			{
				// The masks and shifts pull out the three bytes and ignore any high byte. For
				// example, 0xFFFF00 becomes red 255, green 255, blue 0.
				renderer.setSeriesPaint(index, new Color((seriesColors[index] & 0xFF0000) >> 16, (seriesColors[index] & 0xFF00) >> 8, seriesColors[index] & 0xFF));
			}
		}
		CategoryAxis axis = plot.getDomainAxis();
		// Lets long category names wrap over as many lines as they need instead of being cut
		// short.
		axis.setMaximumCategoryLabelLines(Integer.MAX_VALUE);
		// 90 uses the preset vertical labels. Any other value is converted from degrees to
		// radians for createUpRotationLabelPositions.
		if(labelAngle != 0)
		  axis.setCategoryLabelPositions(labelAngle == 90 ? CategoryLabelPositions.UP_90 : CategoryLabelPositions.createUpRotationLabelPositions(Math.toRadians(labelAngle)));
		

		// Both threshold blocks build the same black two-pixel line. The label is anchored
		// top-left and aligned bottom-left, so its text sits just above the line at the left edge.
		if(thresholdValue1 > 0)
		{
	    Marker threshold = new ValueMarker(thresholdValue1);
	    threshold.setLabelOffsetType(LengthAdjustmentType.EXPAND);
	    threshold.setPaint(Color.black);
	    threshold.setStroke(new BasicStroke(2));
	    threshold.setLabel(thresholdValue1Designation);
	    threshold.setLabelFont(new Font("SansSerif", Font.PLAIN, 11));
	    threshold.setLabelPaint(Color.black);
	    threshold.setLabelAnchor(RectangleAnchor.TOP_LEFT);
	    threshold.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
	    plot.addRangeMarker(threshold);
    }
		if(thresholdValue2 > 0)
		{
	    Marker threshold = new ValueMarker(thresholdValue2);
	    threshold.setLabelOffsetType(LengthAdjustmentType.EXPAND);
	    threshold.setPaint(Color.black);
	    threshold.setStroke(new BasicStroke(2));
	    threshold.setLabel(thresholdValue2Designation);
	    threshold.setLabelFont(new Font("SansSerif", Font.PLAIN, 11));
	    threshold.setLabelPaint(Color.black);
	    threshold.setLabelAnchor(RectangleAnchor.TOP_LEFT);
	    threshold.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
	    plot.addRangeMarker(threshold);
    }
		
		// Draws a light grey frame around the whole chart image.
		chart.setBorderVisible(true);
		chart.setBorderPaint(new Color(160,160,160));
	}	

	/**
	 * Builds a sample generator with axis titles and four series colors but no thresholds or label
	 * angle, so the value axis auto-ranges and the category labels stay horizontal.
	 */
	public static void main(String[] args){
		try {

			
			JFreeChartReportPictureGeneratorStackedBar reportPictureGenerator = new JFreeChartReportPictureGeneratorStackedBar();
			reportPictureGenerator.setProperty("objectAxisDisplayName","Подразделения");
			reportPictureGenerator.setProperty("valueAxisDisplayName","Количество");
			int[] seriesColors = {0x00ff00,0xffff00,0x0000ff,0xff0000};
			reportPictureGenerator.setProperty("seriesColors", seriesColors);
			
			// Four series over eight categories. Only the first two series fill all eight, so the
			// last two add segments only to the first three bars.
			List<ReportItem> reportItems = new ArrayList<ReportItem>();
			
			reportItems.add(new ReportItem(1,30,"Количество низких инцидентов;;;Октябрьский РЦБ"));
			reportItems.add(new ReportItem(2,70,"Количество низких инцидентов;;;Дальневосточный РЦБ"));
			reportItems.add(new ReportItem(3,25,"Количество низких инцидентов;;;Западно-Сибирский РЦБ"));
			reportItems.add(new ReportItem(3,25,"Количество низких инцидентов;;;Западно-Сибирский РЦБ 1"));
			reportItems.add(new ReportItem(3,25,"Количество низких инцидентов;;;Западно-Сибирский РЦБ 2"));
			reportItems.add(new ReportItem(3,25,"Количество низких инцидентов;;;Западно-Сибирский РЦБ 3"));
			reportItems.add(new ReportItem(3,25,"Количество низких инцидентов;;;Западно-Сибирский РЦБ 4"));
			reportItems.add(new ReportItem(3,25,"Количество низких инцидентов;;;Западно-Сибирский РЦБ 5"));
			
			reportItems.add(new ReportItem(4,50,"Количество средних инцидентов;;;Октябрьский РЦБ"));
			reportItems.add(new ReportItem(5,90,"Количество средних инцидентов;;;Дальневосточный РЦБ"));
			reportItems.add(new ReportItem(6,20,"Количество средних инцидентов;;;Западно-Сибирский РЦБ"));
			reportItems.add(new ReportItem(6,20,"Количество средних инцидентов;;;Западно-Сибирский РЦБ 1"));
			reportItems.add(new ReportItem(6,20,"Количество средних инцидентов;;;Западно-Сибирский РЦБ 2"));
			reportItems.add(new ReportItem(6,20,"Количество средних инцидентов;;;Западно-Сибирский РЦБ 3"));
			reportItems.add(new ReportItem(6,20,"Количество средних инцидентов;;;Западно-Сибирский РЦБ 4"));
			reportItems.add(new ReportItem(6,20,"Количество средних инцидентов;;;Западно-Сибирский РЦБ 5"));
			
			reportItems.add(new ReportItem(7,80,"Количество высоких инцидентов;;;Октябрьский РЦБ"));
			reportItems.add(new ReportItem(8,30,"Количество высоких инцидентов;;;Дальневосточный РЦБ"));
			reportItems.add(new ReportItem(9,50,"Количество высоких инцидентов;;;Западно-Сибирский РЦБ"));
			
			reportItems.add(new ReportItem(10,20,"Количество критических инцидентов;;;Октябрьский РЦБ"));
			reportItems.add(new ReportItem(11,30,"Количество критических инцидентов;;;Дальневосточный РЦБ"));
			reportItems.add(new ReportItem(12,10,"Количество критических инцидентов;;;Западно-Сибирский РЦБ"));

			// Writes the picture bytes to test.png in the working directory. The finally block
			// closes the stream even when generation or writing throws.
			FileOutputStream fos = new FileOutputStream("test.png");  
            try {
                fos.write(reportPictureGenerator.getReportPicture(reportItems));  
            } finally {
                fos.close();  
            }


		}
		catch(Exception exc)
		{
			// Any failure, whether in building the picture or in file I/O, is only logged, so main
			// returns normally.
			logger.error ("error", exc);
		}		
	}		
}
