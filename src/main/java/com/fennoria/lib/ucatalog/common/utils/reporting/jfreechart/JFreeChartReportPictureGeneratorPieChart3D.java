/*
 * Draws a 3D pie chart in which each report item becomes one slice, sized by its single value and
 * labelled by its designation. createDataset fills the pie dataset from the inherited report
 * items, and createChart builds the chart from that dataset, so it must run after createDataset.
 * init has nothing to read. main writes a sample chart of thirteen slices to test.png.
 */
package com.fennoria.lib.ucatalog.common.utils.reporting.jfreechart;

import com.fennoria.lib.ucatalog.common.utils.reporting.ReportItem;

import java.awt.Color;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.util.Rotation;

/**
 * Построитель 3D круговых диаграм.
 * 
 * 
 */
public class JFreeChartReportPictureGeneratorPieChart3D extends AJFreeChartReportPictureGenerator {

	/**
	 * Для вывода отладочной информации.
	 */
	private static Logger logger = Logger.getLogger(JFreeChartReportPictureGeneratorPieChart3D.class);

	/**
	 * Набор данных для отображения на диаграмме.
	 */
	private DefaultPieDataset dataset;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void init() {
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void createDataset() {
		DefaultPieDataset dataset = new DefaultPieDataset();
		for (ReportItem reportItem : reportItems) {
			// The designation is the slice key, so an item that repeats an earlier designation
			// replaces that slice's value instead of adding a slice.
			dataset.setValue(reportItem.getDesignation(), reportItem.getValue());
		}
		this.dataset = dataset;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void createChart() {
		// No title; the legend follows getWithLegend(), tooltips are on and URLs are off.
		chart = ChartFactory.createPieChart3D(null, dataset, getWithLegend(), true, false);
		PiePlot3D plot = (PiePlot3D) chart.getPlot();
		plot.setDarkerSides(true);
		// The first slice starts at 190 degrees and the rest follow clockwise.
		plot.setStartAngle(190D);
		plot.setDirection(Rotation.CLOCKWISE);
		// Alpha 0.8 draws the slices slightly see-through.
		plot.setForegroundAlpha(0.8F);
		
		//не очень красиво...
		ChartUtilities.applyCurrentTheme(chart);
		
		// A mid-grey frame of 0xA0 in each component.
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

        try {
        	
        	JFreeChartReportPictureGeneratorPieChart3D reportPictureGenerator = new JFreeChartReportPictureGeneratorPieChart3D();
        	// Size is put straight into the properties map as strings, not through typed values.
        	reportPictureGenerator.getProperties().put("width", "900");
        	reportPictureGenerator.getProperties().put("height", "700");
        	
        	FileOutputStream fos = new FileOutputStream("test.png");
        	
        	List<ReportItem> reportItems = new ArrayList<ReportItem>();
        	
        	// The thirteen values total 195, so a slice of 30 takes about 15 percent of the pie.
        	reportItems.add(new ReportItem(1, 15d, "Иван Петров"));
        	reportItems.add(new ReportItem(2, 10d, "asda sdasda sdasd asd"));
        	reportItems.add(new ReportItem(3, 5d, "sdasd asd asdasdasd asdasd"));
        	reportItems.add(new ReportItem(4, 20d, "sd asdasda sdasdasdasd"));
        	reportItems.add(new ReportItem(5, 15d, "dsa dasdasd  dasd asdasd"));
        	reportItems.add(new ReportItem(6, 10d, "asda sdasda sasd asddasd asd"));
        	reportItems.add(new ReportItem(7, 5d, "sdasd asd asdasda asd sd asdasd"));
        	reportItems.add(new ReportItem(8, 20d, "sd asdasda sdasdaasdassdasd"));
        	reportItems.add(new ReportItem(9, 20d, "sd aasda sdasdaasdassdasd"));
        	reportItems.add(new ReportItem(10, 10d, "sd da sdasdaasdassdasd"));
        	reportItems.add(new ReportItem(11, 5d, "sd aadasdsdasda sdasdaasdassdasd"));
        	
        	// Two items share the value 30 but have different designations, so both slices appear.
        	reportItems.add(new ReportItem(12, 30d, "sd asdas143 24234234 sdasd"));
        	reportItems.add(new ReportItem(13, 30d, "sd asdasda sdasdassdasd"));
        	
        	
            // The picture bytes are written to test.png in the working directory.
            fos.write(reportPictureGenerator.getReportPicture(reportItems));
            fos.close();

        } catch (Exception exc) {
            logger.error("error", exc);
        }

    }
	
	
}
