/*
 * Renders report items as a horizontal 3D bar chart with one series, colouring each bar red,
 * yellow or green against up to two thresholds and drawing each positive threshold as a labelled
 * vertical marker. init reads the display names, thresholds and flags from the generator's
 * properties into fields. createDataset turns the inherited reportItems into a category dataset
 * with one bar per distinct designation. createChart builds the inherited chart from that dataset
 * and those fields, so it must run after both. The inner renderer reads each bar's value back from
 * the plot's dataset when that bar is painted.
 */
package com.fennoria.lib.ucatalog.common.utils.reporting.jfreechart;

import com.fennoria.lib.ucatalog.common.utils.reporting.ReportItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.annotations.CategoryTextAnnotation;
import org.jfree.chart.axis.CategoryAnchor;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.Layer;
import org.jfree.ui.TextAnchor;
import org.jfree.util.SortOrder;

public class JFreeChartReportPictureGeneratorHBar3D extends
		AJFreeChartReportPictureGenerator {
	private static Logger logger = Logger
			.getLogger(JFreeChartReportPictureGeneratorHBar3D.class);

	private CategoryDataset dataset;

	private String objectAxisDisplayName;

	private String valueAxisDisplayName;

	private String thresholdValue1Designation;

	private String thresholdValue2Designation;

	private double thresholdValue1;

	private double thresholdValue2;

	/**
	 * When true, higher values count as better, so bars below a threshold are flagged; when false,
	 * bars above a threshold are flagged. It stays false when the property is absent.
	 */
	private boolean qualityDirectionAsc;
	
	/**
	 * When true, item values are read on a 0–100 scale and stored divided by 100. Thresholds are
	 * compared with those stored values, so they must be given on the 0–1 scale; they are
	 * multiplied by 100 only for their labels.
	 */
	private boolean percentage;

	@Override
	protected void init() {
		objectAxisDisplayName = (String) getProperties().get(
				"objectAxisDisplayName");
		valueAxisDisplayName = (String) getProperties().get(
				"valueAxisDisplayName");
		// Each flag and threshold is cast inside its own try, so a missing (null) or wrongly typed
		// property leaves the field at false or 0.0 instead of failing init. Thresholds are read
		// from any numeric type, such as Integer or Double.
		try {
			qualityDirectionAsc = (Boolean) getProperties().get(
					"qualityDirectionAsc");
		} catch (Exception exc) {
		}
		try {
			percentage = (Boolean) getProperties().get(
					"percentage");
		} catch (Exception exc) {
		}
		try {
			thresholdValue1 = ((Number) getProperties().get("thresholdValue1")).doubleValue();
		} catch (Exception exc) {
		}
		try {
			thresholdValue2 = ((Number) getProperties().get("thresholdValue2")).doubleValue();
		} catch (Exception exc) {
		}
		thresholdValue1Designation = (String) getProperties().get(
				"thresholdValue1Designation");
		thresholdValue2Designation = (String) getProperties().get(
				"thresholdValue2Designation");
	}

	@Override
	protected void createDataset() {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (ReportItem reportItem : reportItems) {
			// Every bar goes into the single row "Series 1", keyed by designation, so a repeated
			// designation replaces the earlier value instead of adding a bar. With percentage on,
			// a value of 45 is stored as 0.45.
			dataset.addValue(percentage?reportItem.getValue()/100.:reportItem.getValue(), "Series 1", reportItem
					.getDesignation());
		}
		this.dataset = dataset;
	}

	@Override
	protected void createChart() {
		chart = ChartFactory.createBarChart3D(null, objectAxisDisplayName,
				valueAxisDisplayName, dataset, PlotOrientation.HORIZONTAL,
				false, false, false);

		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		// The renderer copies the threshold fields when it is built, so it has to be created after
		// init has run.
		BarRenderer renderer = new CustomBarRenderer(thresholdValue1,
				thresholdValue2, qualityDirectionAsc);
		renderer.setMaximumBarWidth(.06);
		
		if(percentage)renderer.setBaseItemLabelGenerator(new PercentLabelGenerator());
		else renderer.setBaseItemLabelGenerator(new IntegerLabelGenerator());
		renderer.setBaseItemLabelsVisible(true);
		renderer.setBaseItemLabelFont(new Font("Arial", Font.BOLD, 18));
		// Labels sit inside the bar at its value end; the fallback below is used for a positive
		// bar whose label does not fit inside it.
		ItemLabelPosition position = new ItemLabelPosition(
				ItemLabelAnchor.INSIDE3, TextAnchor.CENTER_RIGHT);
		renderer.setBasePositiveItemLabelPosition(position);
		renderer.setPositiveItemLabelPositionFallback(new ItemLabelPosition());
		renderer.setItemLabelAnchorOffset(5);

		plot.setRenderer(renderer);

		// Only thresholds above zero get a marker and an annotation. A threshold that init leaves
		// at 0.0 draws nothing and is also skipped by the bar colouring.
		if (thresholdValue1 > 0) {
			ValueMarker marker = new ValueMarker(thresholdValue1, new Color(50,
					50, 50), new BasicStroke(2.0f), new Color(50, 50, 50),
					new BasicStroke(2.0f), 0.3f);
			plot.addRangeMarker(marker, Layer.FOREGROUND);

			// now add annotation
			if (thresholdValue1Designation != null
					&& !"".equals(thresholdValue1Designation)) {
				// The text truncates the threshold to an integer: in percentage mode 0.255 gives
				// "Limit (25%)", otherwise 20 gives "Limit (20)". It is pinned to the first report
				// item's category, so at least one item must exist, and it is placed 0.02 value
				// units before the marker line.
				CategoryTextAnnotation annotation = new CategoryTextAnnotation(
						thresholdValue1Designation
								+ " ("
								+ (int) (percentage?100. * thresholdValue1:thresholdValue1)
								+ (percentage? "%)":")"),
						reportItems.get(0).getDesignation(), thresholdValue1 - .02);
				annotation.setCategoryAnchor(CategoryAnchor.START);
				annotation.setFont(new Font("SansSerif", Font.ITALIC, 11));
				annotation.setPaint(new Color(50, 50, 50));
				annotation.setTextAnchor(TextAnchor.TOP_LEFT);
				// The quarter-turn about the left-middle point makes the text run along the
				// vertical marker line instead of across the bars.
				annotation.setRotationAngle(Math.PI / 2.0);
				annotation.setRotationAnchor(TextAnchor.CENTER_LEFT);
				plot.addAnnotation(annotation);
			}
		}
		if (thresholdValue2 > 0) {
			ValueMarker marker = new ValueMarker(thresholdValue2, new Color(50,
					50, 50), new BasicStroke(2.0f), new Color(50, 50, 50),
					new BasicStroke(2.0f), 0.3f);
			plot.addRangeMarker(marker, Layer.FOREGROUND);
			// now add annotation
			if (thresholdValue2Designation != null
					&& !"".equals(thresholdValue2Designation)) {
				CategoryTextAnnotation annotation = new CategoryTextAnnotation(
						thresholdValue2Designation
								+ " ("
								+ (int) (percentage?100. * thresholdValue2:thresholdValue2)
								+ (percentage? "%)":")"),
						reportItems.get(0).getDesignation(), thresholdValue2 - .02);
				annotation.setCategoryAnchor(CategoryAnchor.START);
				annotation.setFont(new Font("SansSerif", Font.ITALIC, 11));
				annotation.setPaint(new Color(50, 50, 50));
				annotation.setTextAnchor(TextAnchor.TOP_LEFT);
				annotation.setRotationAngle(Math.PI / 2.0);
				annotation.setRotationAnchor(TextAnchor.CENTER_LEFT);
				plot.addAnnotation(annotation);
			}
		}

		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		if(percentage){
			rangeAxis
					.setNumberFormatOverride(NumberFormat.getPercentInstance());
			// In percentage mode the axis is pinned to 0–1, shown as 0%–100%, instead of following
			// the data.
			rangeAxis.setRange(new Range(0, 1.));
			rangeAxis.setUpperMargin(0.1);
		}
		else{
			// Without percentage the axis keeps its automatic range but adds no margin below the
			// lowest value.
			rangeAxis.setLowerMargin(0.0);
			plot.setRowRenderingOrder(SortOrder.DESCENDING);
		}
					
		plot.setRangeAxis(rangeAxis);
		ChartUtilities.applyCurrentTheme(chart);
		chart.setBorderVisible(true);
		chart.setBorderPaint(new Color(160, 160, 160));
	}

	/**
	 * Each level is checked in turn, and the first one the value breaches decides the colour. For
	 * three bands, level1 must be the stricter level: below level2 when higher is better, above it
	 * otherwise.
	 */
	class CustomBarRenderer extends BarRenderer3D {

		double level1;
		double level2;
		boolean qualityDirectionAsc;

		public CustomBarRenderer(double level1, double level2,
				boolean qualityDirectionAsc) {
			super();
			this.level1 = level1;
			this.level2 = level2;
			this.qualityDirectionAsc = qualityDirectionAsc;
		}

		/**
		 * With the levels 20 and 50 and the ascending direction used in main, 15 paints red, 30 is
		 * below only 50 and paints yellow, and 80 paints green. A level of 0 turns its check off.
		 * The dataset is read through the plot, so the renderer must be attached to a plot when
		 * this runs.
		 */
		public Paint getItemPaint(int row, int column) {
			CategoryDataset dataset = this.getPlot().getDataset();

			// Grab the value associated w/this index and column
			double value = dataset.getValue(row, column).doubleValue();

			// Colour the bar by comparing the value with the threshold levels
			if (level1 != 0 && ((qualityDirectionAsc && value < level1)
					|| (qualityDirectionAsc == false && value > level1))) {
				return new Color(255, 0, 0);
			}
			if (level2 != 0 && ((qualityDirectionAsc && value < level2)
					|| (qualityDirectionAsc == false && value > level2))) {
				// When level1 is turned off, breaching level2 is the worst case, so it paints red
				// instead of yellow.
				return (level1 == 0) ? new Color(255, 0, 0) : new Color(255,
						255, 0);
			}
			return new Color(0, 255, 0);
		}
	}

	/**
	 * Writes a sample chart to test.png in the working directory; its integer thresholds go
	 * through the Number conversion in init.
	 */
	public static void main(String args[]) {
		try {
			JFreeChartReportPictureGeneratorHBar3D reportPictureGenerator = new JFreeChartReportPictureGeneratorHBar3D();
			reportPictureGenerator.setProperty("objectAxisDisplayName",
					"Зоны отвественности");
			reportPictureGenerator
					.setProperty("valueAxisDisplayName","Процент выполнения требований ИБ");
			reportPictureGenerator.setProperty("thresholdValue1", 20);
			reportPictureGenerator.setProperty("thresholdValue2", 50);
			reportPictureGenerator.setProperty("qualityDirectionAsc", true);
			reportPictureGenerator
					.setProperty("thresholdValue1Designation", "Порог соответствия требованиям ИБ 1");
			reportPictureGenerator
					.setProperty("thresholdValue2Designation", "Порог соответствия требованиям ИБ 2");

			FileOutputStream fos = new FileOutputStream("test.png");
			List<ReportItem> reportItems = new ArrayList<ReportItem>();
			reportItems.add(new ReportItem(1, 15., "111"));
			reportItems.add(new ReportItem(2, 30., "222"));
			reportItems.add(new ReportItem(3, 80., "333"));
			fos.write(reportPictureGenerator.getReportPicture(reportItems));
			fos.close();
		} catch (Exception exc) {
			logger.error("error", exc);
		}
	}
}
