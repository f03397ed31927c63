package com.fennoria.soz.ui.wrappers.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * Specific properties class for the workflow process wrapper; it specializes the
 * UIWrapperProperties class.
 * 
 */
public class UIWorkflowProcessWrapperProperties extends UIWrapperProperties {

	/**
	 * The image template for transfers in the workflow process state machine.
	 */
	private String transferImage;
	
	/**
	 * The images used for the states, mapping CODEs and image path templates.
	 */
	private Map<String,String> stateImages;

	/**
	 * Mapping the state image titles: the key is the state, the value is the image title (tooltip)
	 */
	private Map<String,String> stateImageTitles;

	/**
	 * Mapping the state designations: the key is the state, the value is the designation.
	 */
	private Map<String,String> stateDesignations;
	
	/**
	 * The image template for edges in the workflow process state machine.
	 */
	private String edgeImage;
	
	/**
	 * The image template for edges in the workflow process state machine that are emphasized.
	 */
	private String edgeImageEmphasized;

	/**
	 * Width resize of the panel; defaults to -1.
	 */
	private int widthResize = -1;
	
	/**
	 * Height resize of the panel; defaults to -1.
	 */
	private int heightResize = -1;
	
	/**
	 * Title style.
	 */
	private String titleStyle;
	/**
	 * @return the transferImage
	 */
	public String getTransferImage() {
		return transferImage;
	}

	/**
	 * @param transferImage the transferImage to set
	 */
	public void setTransferImage(String transferImage) {
		this.transferImage = transferImage;
	}

	/**
	 * @return the edgeImage
	 */
	public String getEdgeImage() {
		return edgeImage;
	}

	/**
	 * @param edgeImage the edgeImage to set
	 */
	public void setEdgeImage(String edgeImage) {
		this.edgeImage = edgeImage;
	}

	/**
	 * @return the edgeImageEmphasized
	 */
	public String getEdgeImageEmphasized() {
		return edgeImageEmphasized;
	}

	/**
	 * @param edgeImageEmphasized the edgeImageEmphasized to set
	 */
	public void setEdgeImageEmphasized(String edgeImageEmphasized) {
		this.edgeImageEmphasized = edgeImageEmphasized;
	}

	/**
	 * Adds a state image to the image map.
	 * 
	 * @param stateCode
	 * @param imagePath
	 * @param imageTitle
	 */
	public void addStateImage(String stateCode, String imagePath, String imageTitle) {
		// Both maps are created together and only here. So whenever stateImages exists,
		// stateImageTitles exists too.
		if(stateImages==null) {
			stateImages = new HashMap<String,String>();
			stateImageTitles = new HashMap<String,String>();
		}
		
		// Adding the same state code again replaces its image path.
		stateImages.put(stateCode, imagePath);
		
		// A null title leaves any earlier title for this code in place. Re-adding an image without
		// a title keeps the old tooltip.
		if(imageTitle!=null) {
			stateImageTitles.put(stateCode, imageTitle);
		}
	}
	
	/**
	 * @param stateCode
	 * @return the state image, or null if none
	 */
	public String getStateImage(String stateCode) {
		// This returns null both before any image is added and for an unknown code.
		return stateImages==null ? null : stateImages.get(stateCode); 
	}

	/**
	 * @param stateCode
	 * @return the state image title, or null if none
	 */
	public String getStateImageTitle(String stateCode) {
		return stateImageTitles==null ? null : stateImageTitles.get(stateCode); 
	}

	/**
	 * Adds a state designation to the designation map.
	 * 
	 * @param state
	 * @param stateDesignation
	 */
	public void addStateDesignation(String state, String stateDesignation) {
		if(stateDesignations==null) {
			stateDesignations = new HashMap<String,String>();
		}
		
		// A later designation for the same state replaces the earlier one.
		stateDesignations.put(state, stateDesignation);
	}

	/**
	 * @param stateCode
	 * @return the state designation, or null if none
	 */
	public String getStateDesignation(String stateCode) {
		// This returns null both before any designation is added and for an unknown state.
		return stateDesignations==null ? null : stateDesignations.get(stateCode); 
	}

	/**
	 * @return the widthResize
	 */
	public int getWidthResize() {
		return widthResize;
	}

	/**
	 * @param widthResize the widthResize to set
	 */
	public void setWidthResize(int widthResize) {
		this.widthResize = widthResize;
	}

	/**
	 * @return the heightResize
	 */
	public int getHeightResize() {
		return heightResize;
	}

	/**
	 * @param heightResize the heightResize to set
	 */
	public void setHeightResize(int heightResize) {
		this.heightResize = heightResize;
	}

	/**
	 * @return the titleStyle
	 */
	public String getTitleStyle() {
		return titleStyle;
	}

	/**
	 * @param titleStyle the titleStyle to set
	 */
	public void setTitleStyle(String titleStyle) {
		this.titleStyle = titleStyle;
	}

}
