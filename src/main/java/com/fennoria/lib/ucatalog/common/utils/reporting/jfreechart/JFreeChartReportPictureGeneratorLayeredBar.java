/*
 * Renders report items as a horizontal layered bar chart in which several series share each
 * category slot, and draws each positive threshold as a vertical marker line. Each item's
 * designation holds both its series key and its category key, which createDataset splits apart.
 * createChart builds the inherited chart from that dataset and from the thresholds and direction
 * flag set by init, so it must run after both. The inner renderer paints the second series with a
 * fixed gradient and every other series red, yellow or green against the thresholds.
 */
package com.fennoria.lib.ucatalog.common.utils.reporting.jfreechart;

import com.fennoria.lib.ucatalog.common.utils.reporting.ReportItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.category.LayeredBarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.Layer;
import org.jfree.ui.TextAnchor;
import org.jfree.util.SortOrder;

public class JFreeChartReportPictureGeneratorLayeredBar extends
		AJFreeChartReportPictureGenerator {
	private static Logger logger = Logger
			.getLogger(JFreeChartReportPictureGeneratorLayeredBar.class);

	private CategoryDataset dataset;

	private String objectAxisDisplayName;

	private String valueAxisDisplayName;

	private double thresholdValue1;

	private double thresholdValue2;
	
	/**
	 * It stays false when the property is absent, so by default values above a threshold are
	 * flagged.
	 */
	private boolean qualityDirectionAsc;

	@Override
	protected void init() {
		objectAxisDisplayName = (String) getProperties().get(
				"objectAxisDisplayName");
		valueAxisDisplayName = (String) getProperties().get(
				"valueAxisDisplayName");
		// A missing or wrongly typed property leaves the field at false or 0.0. Thresholds are
		// read from any numeric type, such as Integer or Double.
		try{
			qualityDirectionAsc = (Boolean)getProperties().get("qualityDirectionAsc");
		}
		catch(Exception exc){}
		try{
			thresholdValue1 = ((Number)getProperties().get("thresholdValue1")).doubleValue();
		}
		catch(Exception exc){}
		try{
			thresholdValue2 = ((Number)getProperties().get("thresholdValue2")).doubleValue();
		}
		catch(Exception exc){}
	}

	@Override
	protected void createDataset() {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// designation is "<row key>;;;<column key>"
		for (ReportItem reportItem : reportItems) {
			// The series key is the text before the first ";;;" and the category key is everything
			// after it, so "111;;;333" gives series "111" and category "333". A designation
			// without ";;;" makes indexOf return -1, and substring then throws. Series get row
			// indexes in the order they first appear.
			dataset.addValue(reportItem.getValue(), reportItem.getDesignation()
					.substring(0, reportItem.getDesignation().indexOf(";;;")),
					reportItem.getDesignation().substring(
							reportItem.getDesignation().indexOf(";;;") + 3));
		}
		this.dataset = dataset;
	}

	@Override
	protected void createChart() {
		chart = ChartFactory.createBarChart(null, objectAxisDisplayName,
				valueAxisDisplayName, dataset, PlotOrientation.HORIZONTAL,
				false, false, false);

		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		// Thresholds and direction are copied into the renderer here, so init must already have
		// run.
		LayeredBarRenderer renderer = new CustomBarRenderer(thresholdValue1, thresholdValue2, qualityDirectionAsc);
		renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
		renderer.setBaseItemLabelsVisible(true);
		renderer.setBaseItemLabelFont(new Font("Arial", Font.BOLD, 18));
		ItemLabelPosition position = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE1, TextAnchor.CENTER,
				TextAnchor.CENTER, 0.);
		renderer.setDrawBarOutline(false);
		renderer.setBasePositiveItemLabelPosition(position);
		renderer.setMaximumBarWidth(.06);

		plot.setRenderer(renderer);

		// Only thresholds above zero get a marker, and no text annotation is added for either
		// threshold.
		if (thresholdValue1>0) {
			ValueMarker marker = new ValueMarker(thresholdValue1, new Color(
					50, 50, 50), new BasicStroke(2.0f), new Color(50, 50, 50),
					new BasicStroke(2.0f), 0.3f);
			plot.addRangeMarker(marker, Layer.FOREGROUND);
		}
		if (thresholdValue2>0) {
			ValueMarker marker = new ValueMarker(thresholdValue2, new Color(
					50, 50, 50), new BasicStroke(2.0f), new Color(50, 50, 50),
					new BasicStroke(2.0f), 0.3f);
			plot.addRangeMarker(marker, Layer.FOREGROUND);
		}

		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		rangeAxis.setLowerMargin(0.0);
		plot.setRangeAxis(rangeAxis);

		// Series overlap inside one category slot, so the painting order decides which series
		// covers the other.
		plot.setRowRenderingOrder(SortOrder.DESCENDING);

		ChartUtilities.applyCurrentTheme(chart);
		chart.setBorderVisible(true);
		chart.setBorderPaint(new Color(160, 160, 160));
	}

	/**
	 * Each level is checked in turn, and the first one the value breaches decides the colour, so
	 * for three bands level1 must be the stricter level.
	 */
	class CustomBarRenderer extends LayeredBarRenderer {
		
		double level1;
		double level2;
		boolean qualityDirectionAsc;
		
		public CustomBarRenderer(double level1, double level2, boolean qualityDirectionAsc) {
			super();
			this.level1=level1;
			this.level2=level2;
			this.qualityDirectionAsc=qualityDirectionAsc;
		}

		/**
		 * In main the direction flag is unset (false) and the levels are 30 and 60. Series "111"
		 * with 20, 30 and 10 stays green, since 30 is not above 30. Series "222" is row 1 and
		 * always gets the fixed gradient. Any value above 60 is also above 30, so yellow never
		 * appears with those levels.
		 */
		public Paint getItemPaint(int row, int column) {
			CategoryDataset dataset = this.getPlot().getDataset();

			// Grab the value associated w/this index and column
			double value = dataset.getValue(row, column).doubleValue();

			// The second series gets a fixed paint, the others are coloured by threshold levels
			if(row == 1) {
				// Row 1 is the second series key seen in createDataset; its paint ignores both the
				// value and the levels.
				return new GradientPaint(0,0,new Color(100,200,200),0,0,new Color(50,100,100));
			}
			if(level1 != 0 && qualityDirectionAsc &&value < level1) 
				return new GradientPaint(0,0,new Color(128,0,0),0,0,new Color(255,0,0));
			if(level1 != 0 && !qualityDirectionAsc&&value > level1)
				return new GradientPaint(0,0,new Color(128,0,0),0,0,new Color(255,0,0));
			if(level2 != 0 && qualityDirectionAsc&&value < level2)
				return new GradientPaint(0,0,new Color(128,128,0),0,0,new Color(255,255,0));
			if(level2 != 0 && !qualityDirectionAsc&&value > level2)
				return new GradientPaint(0,0,new Color(128,128,0),0,0,new Color(255,255,0));
			return new GradientPaint(0,0,new Color(0,128,0),0,0,new Color(0,255,0));
		}
	}

	/**
	 * Writes a two-series sample to test.png; each designation carries both keys joined by ";;;".
	 */
	public static void main(String args[]) {
		try {
			JFreeChartReportPictureGeneratorLayeredBar reportPictureGenerator = new JFreeChartReportPictureGeneratorLayeredBar();
			reportPictureGenerator.setProperty("objectAxisDisplayName",
					"Зоны отвественности");
			reportPictureGenerator
					.setProperty("valueAxisDisplayName","Процент выполнения требований ИБ");
			reportPictureGenerator.setProperty("thresholdValue1", 30.);
			reportPictureGenerator.setProperty("thresholdValue2", 60.);

			FileOutputStream fos = new FileOutputStream("test.png");
			List<ReportItem> reportItems = new ArrayList<ReportItem>();
			reportItems.add(new ReportItem(1, 20., "111;;;333"));
			reportItems.add(new ReportItem(2, 30., "111;;;555"));
			reportItems.add(new ReportItem(3, 10., "111;;;777"));
			reportItems.add(new ReportItem(4, 80., "222;;;333"));
			reportItems.add(new ReportItem(5, 30., "222;;;555"));
			reportItems.add(new ReportItem(6, 50., "222;;;777"));
			fos.write(reportPictureGenerator.getReportPicture(reportItems));
			fos.close();
		} catch (Exception exc) {
			logger.error("error", exc);
		}
	}
}
