/*
 * Renders a list of report items as a 3D bar chart image through a remote office connection.
 * getReportPicture stores the items, the target path and optional series colours from the
 * properties map, then drawChart writes the data into a new Calc sheet and embeds a chart over it.
 * It then copies the chart through the clipboard into a hidden Draw document and exports that
 * shape as a GIF. getDesktop must run first in drawChart, because it fills the static context and
 * service manager that the later dispatch and export steps use; those statics are shared by every
 * instance of the class.
 */
package com.fennoria.lib.ucatalog.common.utils.reporting.staroffice;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.document.StarDesktopCache;
import com.fennoria.lib.ucatalog.common.utils.reporting.ReportItem;
import com.sun.star.awt.Rectangle;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.chart.XChartDocument;
import com.sun.star.chart.XDiagram;
import com.sun.star.container.XNameAccess;
import com.sun.star.document.XEmbeddedObjectSupplier;
import com.sun.star.document.XExporter;
import com.sun.star.document.XFilter;
import com.sun.star.drawing.LineStyle;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPageSupplier;
import com.sun.star.drawing.XDrawPages;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XShape;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.sheet.XCellRangeAddressable;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.table.CellRangeAddress;
import com.sun.star.table.XCellRange;
import com.sun.star.table.XTableChart;
import com.sun.star.table.XTableCharts;
import com.sun.star.table.XTableChartsSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.view.XSelectionSupplier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * getReportPicture overwrites reportItems, filePath and seriesColors on each call, and drawChart
 * reads them back from these fields rather than from parameters.
 */
public class OOCalcGistogramGenerator {

	/**
	 * Free-form settings; only the "seriesColors" key is read here, and it must hold an int[] or
	 * be absent.
	 */
	private Map<String,Object> properties;
	/**
	 * Each item becomes one chart series; the first item's value count fixes the number of rows,
	 * so every item needs at least that many values.
	 */
	private List<ReportItem> reportItems;
	private String filePath;
	/**
	 * Fill colours indexed by series position; when non-null it needs at least one entry per
	 * report item.
	 */
	private int[] seriesColors;

	/**
	 * Assigned by getDesktop; drawChart later reads xRemoteServiceManager to create the dispatch
	 * helper, a second desktop and the export filter.
	 */
	private static XComponentContext xRemoteContext = null;
	private static XMultiComponentFactory xRemoteServiceManager = null;

	/**
	 * @return Returns the properties.
	 */
	public Map<String, Object> getProperties() {
		// Created lazily, so callers of getProperties and setProperty never see a null map.
		if(properties == null) {
			properties = new HashMap<String, Object>();
		}
		return properties;
	}
    
    public void setProperty(String key, Object value) {
		if(properties == null) {
			properties = new HashMap<String, Object>();
		}
		properties.put(key, value);
    }
    
	/**
	 * Draws the chart for the given report items and saves it as an image.
	 * @param reportItems
	 * @param filePath 
	 * @throws Exception
	 */
	public void getReportPicture(List<ReportItem> reportItems, String filePath) throws Exception {

		this.reportItems = reportItems;
		this.filePath = filePath;
		// The cast runs outside drawChart's try, so a value that is not an int[] throws
		// ClassCastException here instead of UCatalogException; a missing key gives null and the
		// series keep the default colours.
		this.seriesColors = (int[])getProperties().get("seriesColors");
		drawChart();
	}
	
	/**
	 * Name under which the chart is added and then looked up again in the sheet's chart
	 * collection.
	 */
	static final String sChartName = "MyChart";
    
	/** Builds a 3D bar chart from the report items in a Calc document and exports it as a GIF image to filePath.
     */
    public void drawChart() throws UCatalogException {
        // Declared before the try so the finally block can dispose whatever was created before a
        // failure.
        Object desktop = null;
        XComponent xSpreadsheetComponent = null;
        XChartDocument aChartDocument = null;
        XComponent drawDocument = null;
        try {
            // get the remote office desktop
        	desktop = getDesktop();
            XComponentLoader xComponentLoader = UnoRuntime.queryInterface(XComponentLoader.class, desktop);

            // create an empty spreadsheet document
            PropertyValue [] loadProps = new PropertyValue[0];
            // No load properties, so this document is not hidden; its controller is used later for
            // selecting the chart and its frame for the Copy dispatch.
            xSpreadsheetComponent = xComponentLoader.loadComponentFromURL("private:factory/scalc","_blank", 0, loadProps);

            XSpreadsheetDocument xSpreadsheetDocument = UnoRuntime.queryInterface(
                XSpreadsheetDocument.class, xSpreadsheetComponent );
            XSpreadsheets xSpreadsheets = xSpreadsheetDocument.getSheets ();
            // Inserted at index 0 and fetched back by the same name.
            xSpreadsheets.insertNewByName("MySheet", (short) 0);
            Object sheet =  xSpreadsheets.getByName("MySheet");
            XSpreadsheet xSpreadsheet = UnoRuntime.queryInterface(
                 XSpreadsheet.class, sheet);
            
            // get report items collection length
            int reportItemLength = reportItems.size();
            // get counter values array length 
            int reportItemArrayLength = reportItems.get(0).getValues().length;

            // Layout: row 0 holds designations from column B on, column A holds 1-based row
            // numbers, and values start at B2; an empty reportItems list has already failed at
            // get(0) above and leaves drawChart as a UCatalogException.
            ReportItem reportItem;
            // fill row with header
            for(int indexX = 0;  indexX < reportItemLength; indexX++) {
            	reportItem = reportItems.get(indexX);
                // Item indexX goes to column indexX + 1 so that column A stays free for the row
                // numbers.
                xSpreadsheet.getCellByPosition(indexX + 1, 0).setFormula(reportItem.getDesignation());
            }
            // fill column with row numbers
            for(int indexY = 0;  indexY < reportItemArrayLength; indexY++) {
                // With 3 values per item, cells A2, A3 and A4 receive 1, 2 and 3.
                xSpreadsheet.getCellByPosition(0, indexY + 1).setFormula(String.valueOf(indexY + 1));
            }
            double [] reportItemValues;
            // create table array, negative values are left empty
            for(int indexX = 0;  indexX < reportItemLength; indexX++) {
            	reportItem = reportItems.get(indexX);
            	reportItemValues = reportItem.getValues();
            	for(int indexY = 0;  indexY < reportItemArrayLength; indexY++) {
            		// An item with fewer values than the first one throws
            		// ArrayIndexOutOfBoundsException here.
            		if(reportItemValues[indexY] >= 0)
                		xSpreadsheet.getCellByPosition(indexX + 1, indexY + 1).setValue(reportItemValues[indexY]);
            	}
            }
    
            // get the sheet's chart supplier to put the chart in
            XTableChartsSupplier aSheet =
                UnoRuntime.queryInterface( XTableChartsSupplier.class, sheet);	
            
            // create a new cellrangeaddress array for the chart
    		CellRangeAddress[] aAddresses = new CellRangeAddress[reportItemLength];
            // insert one column range per report item, starting at column B

    		char column = 'B';
    		XCellRange xCellRange;
    		XCellRangeAddressable xRangeAddr;
            for(int indexX = 0;  indexX < reportItemLength; indexX++) {
            	// Each range spans the header row plus all value rows of one column; for 2 items
            	// with 3 values each this gives B1:B4 and C1:C4, one series per item.
            	xCellRange = xSpreadsheet.getCellRangeByPosition(indexX + 1, 0, indexX + 1, reportItemArrayLength);
            	xRangeAddr = UnoRuntime.queryInterface( XCellRangeAddressable.class, xCellRange);
            	aAddresses[indexX] = xRangeAddr.getRangeAddress();             		
            	column++;
            }
            
            // insert the chart table into the document
            XTableCharts aChartCollection = aSheet.getCharts();
            XNameAccess aChartCollectionNA =
                UnoRuntime.queryInterface(XNameAccess.class,aChartCollection);

			XTableChart aTableChart;
			// When a chart with this name already exists nothing is drawn or exported, and
			// drawChart returns without error.
			if(aChartCollectionNA != null && !aChartCollectionNA.hasByName(sChartName)) {
				
                // Rectangle values are in 1/100 mm: offset 10 mm from the top-left corner, 250 mm
                // wide and 100 mm high.
                Rectangle aRect = new Rectangle(1000, 1000, 25000, 10000);
                // true takes row 0 (the designations) as series names; false means column A is not
                // used as row labels.
                aChartCollection.addNewByName(sChartName, aRect, aAddresses,
                    true, false);

                // get the newly created chart
    			aTableChart = UnoRuntime.queryInterface( XTableChart.class,
    			 aChartCollectionNA.getByName(sChartName) );

                // get the document from the table chart
                aChartDocument = UnoRuntime.queryInterface( XChartDocument.class,
                	UnoRuntime.queryInterface(XEmbeddedObjectSupplier.class, aTableChart).getEmbeddedObject());

                // create a diagram and set it in the chart document                
			    Object o;
			    // create a multi-service-factory from the chart document
			    XMultiServiceFactory aFact =
			        UnoRuntime.queryInterface( XMultiServiceFactory.class, aChartDocument);

			    // create an instance of a bar diagram
			    o = aFact.createInstance( "com.sun.star.chart.BarDiagram");
			    // query for the XDiagram interface
			    XDiagram aDiagram =
			    	UnoRuntime.queryInterface( XDiagram.class, o);
			    // set diagram at chart document
			    aChartDocument.setDiagram(aDiagram);

			    // set 3D look
			    XPropertySet aDiaProp = UnoRuntime.queryInterface( XPropertySet.class, aDiagram);
			    Boolean aTrue = new Boolean(true);
			    aDiaProp.setPropertyValue("Dim3D",aTrue);                       // 3d look
			    aDiaProp.setPropertyValue("Deep", aTrue);                       // uniform depth of the 3D bars
			    aDiaProp.setPropertyValue("RotationHorizontal", new Integer(35));
			    aDiaProp.setPropertyValue("RotationVertical", new Integer(45));
			    aDiaProp.setPropertyValue("LineStyle", LineStyle.SOLID);        // line around the bars
			    aDiaProp.setPropertyValue("LineColor", new Integer(0x000000));  // black
			    aDiaProp.setPropertyValue("HasYAxisGrid", aTrue);               // add some grid
			    aDiaProp.setPropertyValue("D3DSceneShadowSlant", new Integer(0));
			    aDiaProp.setPropertyValue("D3DSceneShadeMode",new Integer(0));
			
			    // set the colors for the data series
			    for ( int i = 0; i < reportItemLength; i++ )
			    {
			        // Series index i matches aAddresses[i], i.e. report item i in column i + 1.
			        aDiagram.getDataRowProperties(i).setPropertyValue(
			            "LineStyle", LineStyle.SOLID);
			        aDiagram.getDataRowProperties(i).setPropertyValue(
			            "LineColor", new Integer(0x000000));  // black
			        // set value if seriesColors not null 
					if(seriesColors != null) {
						// A seriesColors array shorter than the item list throws
						// ArrayIndexOutOfBoundsException here.
						aDiagram.getDataRowProperties(i).setPropertyValue(
						    "FillColor", new Integer(seriesColors[i]));   
					}
			    }
            
			// Select the first diagram using the selection supplier
            XDrawPageSupplier calcDrawPageSupplier = UnoRuntime.queryInterface(XDrawPageSupplier.class, xSpreadsheet);
            // The chart is a shape on the sheet's draw page; index 0 is taken because the sheet
            // was created empty, so the chart is its first shape.
            XDrawPage calcDrawPage = calcDrawPageSupplier.getDrawPage();
            XModel model = UnoRuntime.queryInterface( XModel.class, xSpreadsheetDocument );
                            // cast the supplier to XModel
            XController calcController = model.getCurrentController();
            XSelectionSupplier calcSelectionSupplier = UnoRuntime.queryInterface( XSelectionSupplier.class, calcController );
            XShape shape = UnoRuntime.queryInterface(
                    XShape.class, calcDrawPage.getByIndex( 0 ));
            XPropertySet shapeProperties = UnoRuntime.queryInterface(
                    XPropertySet.class, shape );
            // Only a shape that reports a class id is selected; otherwise the Copy below runs on
            // whatever selection the controller already has.
            String classId = ( String ) shapeProperties.getPropertyValue( "CLSID" );
            // select
            if ( classId != null ) {
            	// .uno:Copy copies the current selection, so the chart has to be selected before
            	// the dispatch.
            	calcSelectionSupplier.select( shape );
            }
            
            // copy the image into clipboard
        	XMultiServiceFactory aFact2 = UnoRuntime.queryInterface(XMultiServiceFactory.class, xRemoteServiceManager);
            Object dispatchHelperObject = aFact2.createInstance("com.sun.star.frame.DispatchHelper");
            XDispatchHelper dispatchHelper = UnoRuntime.queryInterface(XDispatchHelper.class, dispatchHelperObject);
            XFrame calcDocFrame = calcController.getFrame(); 
            XDispatchProvider calcDispatchProvider = UnoRuntime.queryInterface(XDispatchProvider.class, calcDocFrame);
            PropertyValue[] dispatchPropertyValues = new PropertyValue[0];
            // Puts the selected chart on the clipboard; the Paste into the Draw document below
            // depends on this running first.
            dispatchHelper.executeDispatch( calcDispatchProvider, ".uno:Copy", "", 0, dispatchPropertyValues );
		      
            
            /// paste into the draw document
            String fileFormat = "image/gif";
            if(!filePath.startsWith("file:///")) 
            	filePath = "file:///" + filePath;
            String fileUrl = filePath;
            // create a new draw document
            XComponentLoader loader = UnoRuntime.queryInterface(XComponentLoader.class, aFact2.createInstance("com.sun.star.frame.Desktop"));
            PropertyValue[] drawDocProperties = new PropertyValue[1];
            PropertyValue aValue = new PropertyValue();
            // Hidden keeps the Draw document without a visible window; it exists only to receive
            // the pasted chart for export.
            aValue.Name = "Hidden";
            aValue.Value = new Boolean( true );
            drawDocProperties[0] = aValue;
            drawDocument = UnoRuntime.queryInterface( XComponent.class,loader.loadComponentFromURL("private:factory/sdraw","_blank", 0, drawDocProperties));
            // paste the image to graphic export               
            XModel drawDocModel = UnoRuntime.queryInterface( XModel.class, drawDocument);
            XController drawDocController = drawDocModel.getCurrentController();
            XFrame drawDocFrame = drawDocController.getFrame();
            XDispatchProvider drawDispatchProvider = UnoRuntime.queryInterface(XDispatchProvider.class, drawDocFrame);
            // Pasting the clipboard content places the chart as a shape on the first page of the
            // Draw document.
            dispatchHelper.executeDispatch( drawDispatchProvider, ".uno:Paste", "", 0, new PropertyValue[]{});  	            
                        
            // create graphic export filter to save image            
            Object GraphicExportFilter = aFact2.createInstance("com.sun.star.drawing.GraphicExportFilter");
            XExporter exporter = UnoRuntime.queryInterface(XExporter.class, GraphicExportFilter);
            PropertyValue[] exportProperties = new PropertyValue[2];
            for ( int i = 0; i < exportProperties.length; i++ ) {
                exportProperties[i] = new PropertyValue();
            }
            exportProperties[0] = new PropertyValue();
            exportProperties[0].Name = "MediaType";
            exportProperties[0].Value = fileFormat;
            exportProperties[1].Name = "URL";
            exportProperties[1].Value = fileUrl;            
            XDrawPagesSupplier drawPagesSupplier = UnoRuntime.queryInterface(XDrawPagesSupplier.class, drawDocument);        
            XDrawPages drawPages = drawPagesSupplier.getDrawPages();        
            XDrawPage drawPage = UnoRuntime.queryInterface(XDrawPage.class, drawPages.getByIndex( 0 ));
            // The new document is empty before the paste, so shape 0 on page 0 is the pasted
            // chart.
            Object shapeAsObject = drawPage.getByIndex(0);
            XShape chartShape = UnoRuntime.queryInterface(XShape.class, shapeAsObject);            
            XComponent pageToExport = UnoRuntime.queryInterface(XComponent.class, chartShape);            
            // The exporter's source is the single shape, so the image covers only the chart and
            // not the whole page.
            exporter.setSourceDocument(pageToExport);            
            XFilter drawFilter = UnoRuntime.queryInterface(XFilter.class, exporter);
            // Writes the GIF to fileUrl using the MediaType and URL set above.
            drawFilter.filter(exportProperties);
			}
        } catch (Throwable exc) {
        	// Every Throwable, Errors included, is wrapped with the system error code, so callers
        	// see only UCatalogException.
        	throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR, exc);
        } finally {
			// Each dispose is guarded separately, so an error while closing one document does not
			// stop the others from being closed.
			if(xSpreadsheetComponent != null)
				try {xSpreadsheetComponent.dispose();}catch(Exception exc){}
			if(aChartDocument != null)
				try {aChartDocument.dispose();}catch(Exception exc){}
			if(drawDocument != null)
				try {drawDocument.dispose();}catch(Exception exc){}
        }
    }
    
	private Object getDesktop() throws Exception {
		// Called before the component context is read from the same cache.
		StarDesktopCache.getDesktop();
	    xRemoteContext = StarDesktopCache.getXOfficeComponentContext();
        // Reassigns the shared statics on every call, replacing values set by any earlier call.
        xRemoteServiceManager = xRemoteContext.getServiceManager();
        
        // create the UNO desktop component
        return xRemoteServiceManager.createInstanceWithContext(
        	"com.sun.star.frame.Desktop", xRemoteContext);
	}
        
    /**
     * Prints "B:1", "C:1" and "D:1", because the post-increment prints the character before
     * advancing it.
     */
    public static void main(String[] args) {
    	char column = 'B';
        for(int indexX = 0;  indexX < 3; indexX++) {
           	System.out.println(column++ + ":" +1);
        }
		
	}

}
