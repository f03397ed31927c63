/*
 * Renders report items as a vertical line chart of a single series, with one point per
 * designation, a shape at each point and whole-number ticks on the value axis. init reads the line
 * colour after super.init(). createDataset builds the dataset from the inherited reportItems.
 * createChart then builds the chart from that dataset, taking the axis names and an optional fixed
 * axis width from inherited getters.
 */
package com.fennoria.lib.ucatalog.common.utils.reporting.jfreechart;

import com.fennoria.lib.ucatalog.common.utils.reporting.ReportItem;

import java.awt.Color;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class JFreeChartReportPictureGeneratorLine extends
		AJFreeChartReportPictureGenerator {
	private static Logger logger = Logger
			.getLogger(JFreeChartReportPictureGeneratorLine.class);

	private CategoryDataset dataset;

	private int lineColor;

	@Override
	protected void init() {
		super.init();
		// A null or absent value gives 0, which paints the line black. A present value that is not
		// an Integer throws ClassCastException from init.
		lineColor = getProperties().get("lineColor")!=null ? (Integer) getProperties().get(
				"lineColor") : 0;
	}

	@Override
	protected void createDataset() {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (ReportItem reportItem : reportItems) {
			// Every point goes into one series with the empty key, one category per designation; a
			// repeated designation overwrites its earlier value.
			dataset.addValue(reportItem.getValue(), "", reportItem
					.getDesignation());
		}
		this.dataset = dataset;
	}

	@Override
	protected void createChart() {
		chart = ChartFactory.createLineChart(null, getObjectAxisDisplayName(),
				getValueAxisDisplayName(), dataset,
				PlotOrientation.VERTICAL, false, true, false);

		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinesVisible(false);
		plot.setOrientation(PlotOrientation.VERTICAL);
		// A width of 0 leaves the range axis width to the layout; any other value reserves exactly
		// that much space on the left.
		if (getValueAxisWidth() != 0) {
			AxisSpace axisSpace = new AxisSpace();
			axisSpace.setLeft(getValueAxisWidth());
			plot.setFixedRangeAxisSpace(axisSpace);
		}
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		// Ticks fall only on whole numbers, so values such as 0.5 sit between tick labels.
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot
				.getRenderer();
		renderer.setBaseShapesVisible(true);
		renderer.setDrawOutlines(true);
		// lineColor is an RGB value 0xRRGGBB
		renderer.setSeriesPaint(0, new Color((lineColor & 0xFF0000) >> 16,
				(lineColor & 0xFF00) >> 8, lineColor & 0xFF));

		chart.setBorderVisible(true);
		chart.setBorderPaint(new Color(160, 160, 160));
	}

	public static void main(String args[]) {
		try {
			JFreeChartReportPictureGeneratorLine reportPictureGenerator = new JFreeChartReportPictureGeneratorLine();
			reportPictureGenerator
					.setProperty("valueAxisDisplayName", "Значения");
			reportPictureGenerator.setProperty("lineColor", 0xFFFF);

			List<ReportItem> reportItems = new ArrayList<ReportItem>();
			reportItems.add(new ReportItem(1, .5, "2014"));
			reportItems.add(new ReportItem(2, .7, "2015"));
			reportItems.add(new ReportItem(3, 110.5, "2016"));
			reportItems.add(new ReportItem(4, 1.8, "2017"));

			FileOutputStream fos = new FileOutputStream("test3.png");
			fos.write(reportPictureGenerator.getReportPicture(reportItems));
			fos.close();
		} catch (Exception exc) {
			logger.error("error", exc);
		}
	}
}
