/*
 * Grouped vertical bar chart generator. Each item's designation is split at the first ";;;": the
 * text before becomes the series (bar colour group) and the text after becomes the category
 * (x-axis group). For example "X;;;2014" gives series "X" and category "2014". Besides the base
 * properties it reads seriesColors, an int[] of 0xRRGGBB values, and labelAngle, the rotation of
 * the category labels. createDataset must run before createChart, because the chart is built from
 * the stored dataset.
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
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class JFreeChartReportPictureGeneratorComparableBar extends AJFreeChartReportPictureGenerator {
private static Logger logger = Logger.getLogger(JFreeChartReportPictureGeneratorComparableBar.class);
	
	/**
	 * Filled by createDataset and read by createChart, so the call order in getReportPicture
	 * matters.
	 */
	private CategoryDataset dataset;
	private int[] seriesColors;
	private double labelAngle;

	@Override
	protected void init() {												//инициализация пропертей
		super.init();
		// Must be an int[] if present; when absent, no series colours are set and the renderer
		// keeps its own.
		seriesColors = (int[])getProperties().get("seriesColors");
		// Must be a boxed Double if present; 0 keeps category labels horizontal.
		labelAngle = (getProperties().get("labelAngle") != null ? (double)getProperties().get("labelAngle") : 0);		
	}

	@Override
	protected void createDataset() {							//создание датасета
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (ReportItem reportItem : reportItems) {
			// Every designation must contain ";;;", otherwise indexOf returns -1 and substring
			// throws. Only the first occurrence splits, so "A;;;B;;;C" gives series "A" and
			// category "B;;;C".
			String serie = reportItem.getDesignation().substring(0,reportItem.getDesignation().indexOf(";;;"));
			dataset.addValue(
					reportItem.getValue() , serie, reportItem.getDesignation().substring(reportItem.getDesignation().indexOf(";;;")+3)); 
		}

		this.dataset = dataset;
	}
	
	@Override
	protected void createChart() {				//создание диаграммы
		// The legend argument is passed as true here, independent of the withLegend property.
		chart = ChartFactory.createBarChart(
				null,  
				getObjectAxisDisplayName(), getValueAxisDisplayName(), 
				dataset, 
				PlotOrientation.VERTICAL, 													// ориентация
				true, 																		// включать легенду
				true, 																		// включать подсказки
				false																		// включать ссылки
			);

		CategoryPlot plot = (CategoryPlot)chart.getPlot();
		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinesVisible(false);
		
		// Zero means the axis width is left to JFreeChart; any other value fixes the left space
		// reserved for the value axis.
		if (getValueAxisWidth() != 0) {
			AxisSpace axisSpace = new AxisSpace();
			axisSpace.setLeft(getValueAxisWidth());
			plot.setFixedRangeAxisSpace(axisSpace);
		}
		
		BarRenderer renderer = (BarRenderer)plot.getRenderer();
		renderer.setDrawBarOutline(false);
		// A zero item margin makes the bars of one category touch each other.
		renderer.setItemMargin(0);
 		if (seriesColors != null) {
 			int seriesColorsLength = seriesColors.length;
 			for (int index = 0; index < seriesColorsLength; index++) {
 				// Splits 0xRRGGBB into components by index of series, in the order the series were
 				// first added. With main's data, series "C..." gets 0xFF, which is (0,0,255), and
 				// "TB..." gets 0xFF00, which is (0,255,0).
 				renderer.setSeriesPaint(index, new Color((seriesColors[index] & 0xff0000) >> 16, (seriesColors[index] & 0xff00) >> 8, seriesColors[index] & 0xff));
 			}
 		}

		
		//поворачиваем надписи на оси Х
		CategoryAxis axis = plot.getDomainAxis(); 
		// Allows category labels to wrap onto as many lines as they need.
		axis.setMaximumCategoryLabelLines(Integer.MAX_VALUE);
		axis.setCategoryLabelPositions( 
		  CategoryLabelPositions.createUpRotationLabelPositions(
				  labelAngle
				  )
		);
		//на верх каждого бара надписывает его значение
		renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
	    // Item labels take effect only once made visible; the generator alone shows nothing.
	    renderer.setBaseItemLabelsVisible(true);

		// Draws a grey (160,160,160) frame around the whole image.
		chart.setBorderVisible(true);
		chart.setBorderPaint(new Color(160,160,160));}
	
	
	
	
	/**
	 * Manual run: two series over four years, coloured blue and green, written to "test1.png" at
	 * the default 750×450 size.
	 */
	public static void main(String[] args) {
		try {
			JFreeChartReportPictureGeneratorComparableBar reportPictureGenerator = new JFreeChartReportPictureGeneratorComparableBar();
			int[] seriesColors = {0xFF, 0xFF00 };
			reportPictureGenerator.setProperty("seriesColors", seriesColors);
			List <ReportItem> reportItems = new ArrayList<>();
			reportItems.add(new ReportItem(1, 30, "C, млн.руб.;;;"+2014));
			reportItems.add(new ReportItem(2, 50, "TB, млн.руб.;;;"+2014));
			
			reportItems.add(new ReportItem(3, 20, "C, млн.руб.;;;"+2015));
			reportItems.add(new ReportItem(4, 60, "TB, млн.руб.;;;"+2015));
			
			reportItems.add(new ReportItem(5, 15, "C, млн.руб.;;;"+2016));
			reportItems.add(new ReportItem(6, 70, "TB, млн.руб.;;;"+2016));
			
			reportItems.add(new ReportItem(7, 45, "C, млн.руб.;;;"+2017));
			reportItems.add(new ReportItem(8, 35, "TB, млн.руб.;;;"+2017));
			
			FileOutputStream fos = new FileOutputStream("test1.png");
			fos.write(reportPictureGenerator.getReportPicture(reportItems));
			fos.close();
		} catch (Exception exc) {
			logger.error("error",exc);
		}
		
	}
	
	
}
