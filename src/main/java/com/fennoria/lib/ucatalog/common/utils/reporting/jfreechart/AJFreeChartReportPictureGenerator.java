/*
 * Template-method base for JFreeChart-backed generators. Settings pass through a lazily created
 * property map. getReportPicture runs init, stores the items, has the subclass build its dataset
 * and then the chart field, and renders that chart as PNG bytes. Width and height come from the
 * map and default to 750×450. The two inner label generators format bar values as truncated
 * percentages or integers.
 */
package com.fennoria.lib.ucatalog.common.utils.reporting.jfreechart;

import com.fennoria.lib.ucatalog.common.utils.reporting.IReportPictureGenerator;
import com.fennoria.lib.ucatalog.common.utils.reporting.ReportItem;

import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.AbstractCategoryItemLabelGenerator;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.data.category.CategoryDataset;

public abstract class AJFreeChartReportPictureGenerator implements IReportPictureGenerator {
	private String objectAxisDisplayName;
	private String valueAxisDisplayName;
	private double valueAxisWidth;
	private boolean withLegend;
	
	/**
	 * Set by getReportPicture just before createDataset, so subclasses can read it there.
	 */
	List <ReportItem> reportItems;
	
	/**
	 * Must be assigned by the subclass in createChart; getReportPicture renders whatever this
	 * holds.
	 */
	JFreeChart chart;
	
	private Map<String, Object> properties;

	/**
	 * The casts need boxed types: valueAxisWidth must be a Double and withLegend a Boolean,
	 * otherwise a ClassCastException is thrown. Missing keys give 0 and true.
	 */
	protected void init() {												//инициализация пропертей
		objectAxisDisplayName = (String)getProperties().get("objectAxisDisplayName");
		valueAxisDisplayName = (String)getProperties().get("valueAxisDisplayName");
		valueAxisWidth = (getProperties().get("valueAxisWidth") != null ? (double)getProperties().get("valueAxisWidth") : 0);
		withLegend = (getProperties().get("withLegend") != null ? (boolean)getProperties().get("withLegend") : true);
	}

	/**
	 * Lazily creates the same map that setProperty fills, so either call works first.
	 */
	public Map<String, Object> getProperties() {
		if (properties == null) {
			properties = new HashMap<String, Object>();
		}
		return properties;
	}
	@Override
	public void setProperty(String key, Object value) {
		if (properties == null) {
			properties = new HashMap<String, Object>();
		}
		properties.put(key, value);
	}
	public String getObjectAxisDisplayName() {
		return objectAxisDisplayName;
	}
	public String getValueAxisDisplayName() {
		return valueAxisDisplayName;
	}
	public double getValueAxisWidth() {
		return valueAxisWidth;
	}
	public boolean getWithLegend() {
		return withLegend;
	}
	
	
	
	@Override
	public byte[] getReportPicture(List <ReportItem> reportItems) throws Exception{
		// init must run before the size lookups below, because getProperties creates the map and
		// properties is otherwise null when no property was set.
		init();
		this.reportItems = reportItems;
		createDataset();
		createChart();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Goes through toString, so either an Integer 800 or the String "800" works; non-numeric
		// text throws NumberFormatException.
		int width = (properties.containsKey("width") ? Integer.parseInt(properties.get("width").toString()) : 750);
		int height = (properties.containsKey("height") ? Integer.parseInt(properties.get("height").toString()) : 450);
		ChartUtilities.writeChartAsPNG(baos, chart, width, height);
		baos.close();
		return baos.toByteArray();
	}	
	protected abstract void createDataset();
	protected abstract void createChart();
	
	
	/**
	 * Treats values as fractions: 0.256 gives (int)25.6 = 25, so the label is "25%". Truncation
	 * goes toward zero, and a missing value gives a null label.
	 */
	class PercentLabelGenerator extends AbstractCategoryItemLabelGenerator implements CategoryItemLabelGenerator {
		public PercentLabelGenerator() {
			super("", NumberFormat.getInstance());
		}
		public String generateLabel(CategoryDataset dataset, int series, int category) {
			String result = null;
			Number value = dataset.getValue(series, category);
			if (value != null) {
				result = (int)(value.doubleValue() * 100) + "%"; 
			}
			return result;
		}
	};
	
	/**
	 * Drops the fraction by truncation: 7.9 gives "7" and -2.5 gives "-2".
	 */
	class IntegerLabelGenerator extends AbstractCategoryItemLabelGenerator implements CategoryItemLabelGenerator {
		public IntegerLabelGenerator() {
			super("", NumberFormat.getInstance());
		}
		public String generateLabel(CategoryDataset dataset, int series, int category) {
			String result = null;
			Number value = dataset.getValue(series, category);
			if (value != null) {
				result = String.valueOf((int)value.doubleValue()); 
			}
			return result;
		}
	};

	
}
