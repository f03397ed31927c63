/*
 * Builds the node list grid returned for a node search. NodeUIController routes a "startsearch"
 * request to loadNodeList. That method takes the search criteria from the request or creates an
 * empty one, picks the grid columns and creates the grid object from a template. It then sizes and
 * aligns the columns, attaches a node event manager and returns the grid with a task title. Both
 * the column set and the title depend on whether the criteria name an orgunit, and the event
 * manager builder is created on first use and reused by later calls.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibNodeObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.uib.server.controller.NodeController;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.util.List;

public class NodeUIBuilder extends UIBuilder<NodeUIController> {

	/**
	 * Typed reference to the controller passed to the constructor; getDataController reaches the
	 * node data controller through it.
	 */
	private NodeUIController uiController;
	/**
	 * Null until the first getUIEventManagerBuilder call, then the same instance is returned each
	 * time.
	 */
	private NodeUIEventManagerBuilder uiEventManagerBuilder;

	public NodeUIBuilder(NodeUIController uiController) {
		super(uiController);
		this.uiController = uiController;
	}

	public NodeUIController getUiController() {
		return uiController;
	}

	public NodeController getDataController() throws SOZException {
		return getUiController().getDataController();
	}

	public NodeUIEventManagerBuilder getUIEventManagerBuilder() throws SOZException {
		if (uiEventManagerBuilder == null)
			uiEventManagerBuilder = new NodeUIEventManagerBuilder();
		return uiEventManagerBuilder;
	}

	/**
	 * Reads optional criteriaObject, stats and periodDesignation attributes from the request; the
	 * response carries the grid wrapper plus a taskTitle entry.
	 */
	public SOZResponse loadNodeList(SOZRequest request) throws SOZException {
		UibIncident criteriaObject = request.getAttribute("criteriaObject", UibIncident.class);
		// Opened from the menu there are no criteria: all nodes of all incidents are listed.
		if (criteriaObject == null)
			criteriaObject = getDataController().createEmptyUcObject(Constants.UIB_DOMAINID, UibIncident.class);

		UibNodeObject nodeObject = new UibNodeObject();
		// With an orgunit in the criteria the orgunit column is left out, and that unit's note is
		// appended to the title instead.
		UcValueTypeContainer gridValueTypesContainer = criteriaObject.getOrgunit().isEmpty() ?
				new UcValueTypeContainer(new UcValueType[] {
						nodeObject.getOrgunitType(),
						nodeObject.getIpAddressType(),
						nodeObject.getPcNameType(),
						nodeObject.getOsVersionType(),
						nodeObject.getIncidentsAmountType() }) :
				new UcValueTypeContainer(new UcValueType[] {
						nodeObject.getIpAddressType(),
						nodeObject.getPcNameType(),
						nodeObject.getOsVersionType(),
						nodeObject.getIncidentsAmountType() });

		// These field metas are the objects that all later height, width, align and sort settings
		// change, each matched by its fieldName.
		List<IscUIFieldMeta> gridFields = IscUIHelper.convertUcValueTypes(gridValueTypesContainer, IscUIHelper.TARGET_UI_GRID, "uib");

		UIAnyWrapper nodeListWrapper =
				new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
						newIscUIObject("uibNodeListGrid.template"));
		IscUIObject nodeListUIObject = nodeListWrapper.getData().getAnyUIObject();
		// The column set and criteria are stored on the grid object, so they stay with it after
		// this call returns.
		nodeListUIObject.setAttribute("gridValueTypesContainer", gridValueTypesContainer);
		nodeListUIObject.setAttribute("criteriaObject", criteriaObject);
		nodeListUIObject.setProperty("dataSourceFields", gridFields);
		// Same name as the incidents-amount field configured below, so the grid opens with the
		// nodes that have the most incidents first.
		nodeListUIObject.setProperty("sortField", "Type_NodeObject_IncidentsAmount");
		nodeListUIObject.setProperty("sortDirection", "descending");
		nodeListUIObject.setEventManager(getUIEventManagerBuilder().getNodeReportEventManager(nodeListWrapper));

		// Every column gets height 35, whichever column set was chosen.
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(gridFields, new Object[] { "height", 35 });

		// Percentage shared by the columns other than orgunit: 100 when there is no orgunit
		// column, 80 when it takes 30%. With 80, IP address, PC name and OS version each get
		// (int)(80*0.3)=24% and incidents amount gets (int)(80*0.1)=8%; with 100 they get 30%,
		// 30%, 30% and 10%.
		int gridWidthWithoutOrgunit = 100;
		if (criteriaObject.getOrgunit().isEmpty()) {
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
					"Type_NodeObject_Orgunit", new Object[] { "width", "30%" });
			gridWidthWithoutOrgunit = 80;
		}

		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
				"Type_NodeObject_IpAddress", new Object[] { "width", (int) (gridWidthWithoutOrgunit * 0.3) + "%" });

		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
				"Type_NodeObject_PcName", new Object[] { "width", (int) (gridWidthWithoutOrgunit * 0.3) + "%" });

		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
				"Type_NodeObject_OsVersion", new Object[] { "width", (int) (gridWidthWithoutOrgunit * 0.3) + "%" });

		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
				"Type_NodeObject_IncidentsAmount", new Object[] { "width", (int) (gridWidthWithoutOrgunit * 0.1) + "%" });

		// IP address and incidents amount are centred; the other columns keep their default
		// alignment.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
				"Type_NodeObject_IpAddress", new Object[] { "align", "center" });

		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
				"Type_NodeObject_IncidentsAmount", new Object[] { "align", "center" });

		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName",
				"Type_NodeObject_IncidentsAmount", new Object[] { "sortDirection", "descending" });

		SOZResponse response = new SOZResponse();
		response.setWrapper(nodeListWrapper);

		// The title is chosen from the stats attribute and falls back to the plain node title. It
		// then gains the period and the orgunit note, each after a comma.
		String taskTitle = null;
		String stats = (String) request.getAttribute("stats");
		if (stats != null) {
			if (stats.startsWith("categoryNodesTotal")) {
				// Takes the digits after the first underscore, e.g. categoryNodesTotal_3 gives
				// category 3; without an underscore the whole string reaches parseInt, which
				// throws NumberFormatException.
				int category = Integer.parseInt(stats.substring(stats.indexOf('_') + 1));
				// For category 0 the criteria's virus name is appended when one is set.
				taskTitle = "Узлы, подверженные " + UibIncident.getCategoryShortDesignation(category) +
							(category == 0 && !criteriaObject.getVirusName().isEmpty() ? " вирусом " + criteriaObject.getVirusName().getText() : "");
			} else if (stats.equals("infectedNodes"))
				taskTitle = "Узлы, зараженные" + (!criteriaObject.getVirusName().isEmpty() ? " вирусом " + criteriaObject.getVirusName().getText() : "") + " в наст. момент";
			else if (stats.equals("accessViolationNodes"))
				taskTitle = "Узлы, подверженные НСД в наст. момент";
			else if (stats.equals("hackerAttackNodes"))
				taskTitle = "Узлы, подверженные компьютерной атаке в наст. момент";
		}
		
		if (taskTitle == null)
			taskTitle = "Узлы";
			
		// Example: with no stats, a period designation P and orgunit note N, the title becomes the
		// node title followed by ", P, N".
		if (request.getAttribute("periodDesignation") != null)
			taskTitle = taskTitle + ", " + request.getAttribute("periodDesignation");
		
		// getSingleListItem expects the orgunit value to hold one item here.
		if (!criteriaObject.getOrgunit().isEmpty())
			taskTitle = taskTitle + ", " + criteriaObject.getOrgunit().getSingleListItem().getNote();
		
		response.put("taskTitle", taskTitle);
		
		return response;
	}

}
