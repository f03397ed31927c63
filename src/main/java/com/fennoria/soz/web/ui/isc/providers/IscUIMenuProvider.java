/*
 * Renders a menu wrapper as JavaScript widget definitions held in an IscUIObject. A context menu
 * becomes one Menu object. Otherwise the menu becomes an HLayout whose members hold one MenuBar
 * per root node. display sets up the object, and displayMenuNodes recursively writes each tree
 * node as an item literal. An item's click handler can do one of three things: submit the
 * wrapper's form, call a per-item client action, or delegate to the parent wrapper. Parameter keys
 * found while writing items flow back through a shared set into the form's parameter map, which
 * display fills only after all items are written.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.lib.ucatalog.common.data.TreeNode;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.Constants;
import com.fennoria.soz.ui.wrappers.UIMenuWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.ui.wrappers.data.IMenuItemAddition;
import com.fennoria.soz.ui.wrappers.data.MenuItemClientAction;
import com.fennoria.soz.ui.wrappers.data.MenuItemDescription;
import com.fennoria.soz.ui.wrappers.data.MenuItemEnable;
import com.fennoria.soz.ui.wrappers.data.MenuItemParams;
import com.fennoria.soz.web.ui.isc.IscUIObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IscUIMenuProvider extends IscUIProvider {

	public IscUIMenuProvider(UIWrapper wrapper) {
		super(wrapper);
	}

	@SuppressWarnings("unchecked")
	protected void display() throws SOZException {
		UIMenuWrapper menuWrapper = (UIMenuWrapper)wrapper;
		String menuVar = null;
		
		// The object is reused across redisplays and cleared first, so the Menu or HLayout type is
		// fixed when it is first created; a later change to isContext does not switch it.
		if (guiObject == null) {
			guiObject = new IscUIObject(menuWrapper.getProperties().isContext()?"Menu":"HLayout", menuWrapper.getName());
		} else {
			getUIObject().clear();
		}
		// Click handlers of a context menu find the menu by the wrapper's own name; in the bar
		// layout menuVar is instead reset for each root node below.
		if (menuWrapper.getProperties().isContext()) {
			menuVar = menuWrapper.getName();
		}
		getUIObject().setHidden(wrapper.getProperties().isHidden());
		getUIObject().addProperty("width", wrapper.getProperties().getWidth());
		if (menuWrapper.getProperties().getBackgroundImage() != null) {
			getUIObject().addProperty("backgroundImage", menuWrapper.getProperties().getBackgroundImage());
		}
		if (menuWrapper.getProperties().getAlign() != null) {
			getUIObject().addProperty("align", menuWrapper.getProperties().getAlign());
		}
		getUIObject().addProperty("autoDraw", menuWrapper.getProperties().isAutoShow());
		// Gathers every parameter key that any item may submit; nodeId is always included because
		// every generated form submission sends it.
		Set<String> addParamKeys = new HashSet<String>();
		addParamKeys.add("nodeId");
		if (!menuWrapper.getProperties().isContext()) {
			// Builds a comma-separated member list: optional left block, one MenuBar per root
			// node, optional right block.
			StringBuilder menuStr = new StringBuilder();
			// Left block
			if (menuWrapper.getProperties().getLeftBlock() != null &&
				!"".equals(menuWrapper.getProperties().getLeftBlock())) {
				menuStr.append(menuWrapper.getProperties().getLeftBlock() + ",");
			}
			// Menu
			for (TreeNode node : menuWrapper.getData().getMenuRootNodes()) {
				// Each root node gets its own Menu with ID name_nodeId, e.g. menu main with node 5
				// gives main_5; the items' click handlers look the menu up by this name, so it
				// must match the ID written just below.
				menuVar = menuWrapper.getName() + "_" + node.getId();
				menuStr.append("MenuBar.create({" + 
					(menuWrapper.getProperties().getHeight() != null?"height: \"" + menuWrapper.getProperties().getHeight() + "\", ":"") + 
					"menus: [Menu.create({ID: \"" + menuWrapper.getName() + "_" + node.getId() + "\", " + 
		    		"autoDraw: false, menuButtonWidth: " + menuWrapper.getProperties().getButtonWidth() + ",");
				menuStr.append("data: [");
				displayMenuNodes(node.getChildNodes(), menuStr, menuVar, addParamKeys);
				// Double quotes in the title are escaped with a backslash so the title stays
				// inside its JavaScript string literal.
				menuStr.append("],title: \"" + node.getTitle().replaceAll("\"", "\\\\\"") + "\"");
				menuStr.append("})]");
				// Hover description
				List<IMenuItemAddition> menuItemAdditions = (List<IMenuItemAddition>)node.getAttachment();
				if (menuItemAdditions != null) {
					MenuItemDescription menuItemDescription = null;
					// If several descriptions are attached, the last one wins.
					for (IMenuItemAddition menuItemAddition : menuItemAdditions) {
						if (menuItemAddition instanceof MenuItemDescription) {
							menuItemDescription = (MenuItemDescription)menuItemAddition;
						}
					}
					if (menuItemDescription != null) {
						// The root button's hover uses opacity 90, while items written by
						// displayMenuNodes use 70.
						menuStr.append(",prompt: \"" + String.valueOf(menuItemDescription.getValue()).replaceAll("\"", "\\\\\"") + "\", hoverWidth: 400, hoverOpacity: 90, hoverStyle: \"isc_menuHover\"");
					}
				}
				menuStr.append("}),");
			}
			// Drops the comma after the last MenuBar; with no root nodes it drops the left block's
			// comma instead, and an empty builder is left alone.
			if (menuStr.length() > 0) {
				menuStr.deleteCharAt(menuStr.length() - 1);
			}
			// Right block
			if (menuWrapper.getProperties().getRightBlock() != null &&
				!"".equals(menuWrapper.getProperties().getRightBlock())) {
				menuStr.append("," + menuWrapper.getProperties().getRightBlock());
			}
			// The whole member list is added as a single array element string.
			getUIObject().addObject2Array("members", menuStr.toString());
		} else {
			StringBuilder menuStr = new StringBuilder();
			menuStr.append("[");
			// In a context menu the root nodes themselves become the Menu's data array, and their
			// click handlers use the wrapper's name as menuVar.
			displayMenuNodes(menuWrapper.getData().getMenuRootNodes(), menuStr, menuVar, addParamKeys);
			menuStr.append("]");
			getUIObject().addObject("data", menuStr.toString());
		}
		Map<String, String> formParams = null;
		// Client-only menus get no form, so their items run a client action or delegate to the
		// parent wrapper instead of submitting.
		if (!menuWrapper.getProperties().isClientOnly()) {
			formParams = new HashMap<String, String>();
			formParams.put("_ui_wrapper_", wrapper.getFullName());
			// The object keeps this map, so the parameter keys added below reach the form too.
			getUIObject().setForm("form_UIMenuWrapper_" + wrapper.getFullName(), formParams);
		}
		// showGridContextMenu stores the grid record and row on the menu object, where click
		// handlers read menu.record; showContextMenu opens the menu only when a record is set.
		getUIObject().addMethod("showGridContextMenu","function(record, rowNum) {this.record = record;this.rowNum = rowNum;this.showContextMenu();}");
		getUIObject().addMethod("showContextMenu","function() {if (this.record) {this.Super('showContextMenu', arguments);}}");
		// This runs after displayMenuNodes has filled addParamKeys, and formParams is non-null
		// here under the same condition; each key gets an empty initial value.
		if (!menuWrapper.getProperties().isClientOnly()) {
			// we add attribute params here
			for (String key : addParamKeys) {
				formParams.put(key, "");
			}
		}
	}

	/**
	 * Appends one comma-separated object literal per node to menuStr. Static parameter keys and
	 * dynamic ones both go into the shared addParamKeys set.
	 */
	private void displayMenuNodes(List<TreeNode> nodes, StringBuilder menuStr, String menuVar, Set<String> addParamKeys) {
		UIMenuWrapper menuWrapper = (UIMenuWrapper)wrapper;
		for (TreeNode node : nodes) {
			// Separators carry only the isSeparator flag, with no nodeId or click handler.
			if (node.getType() == Constants.TREENODE_TYPE_SEPARATOR) {
				menuStr.append("{isSeparator: true},");
				continue;
			}
			menuStr.append("{nodeId: \"" + node.getId() + "\", " +
				"title: \"" + node.getTitle().replaceAll("\"", "\\\\\"") + "\", ");
			// Structure nodes recurse into a submenu array and get no click handler of their own.
			if (node.getType() == Constants.TREENODE_TYPE_STRUCTURE) {
				menuStr.append("submenu: [");
				displayMenuNodes(node.getChildNodes(), menuStr, menuVar, addParamKeys);
				menuStr.append("]");
			} else {
				// Additional parameters
				StringBuilder addParamsStr = new StringBuilder();
				// Menu item additions
				@SuppressWarnings("unchecked")
				List<IMenuItemAddition> menuItemAdditions = (List<IMenuItemAddition>)node.getAttachment();
				MenuItemEnable menuItemEnable = null;
				MenuItemParams menuItemParams = null;
				MenuItemDescription menuItemDescription = null;
				MenuItemClientAction menuItemClientAction = null;
				if (menuItemAdditions != null) {
					// Sorts attachments by type; a later attachment of the same type replaces an
					// earlier one.
					for (IMenuItemAddition menuItemAddition : menuItemAdditions) {
						if (menuItemAddition instanceof MenuItemParams) {
							menuItemParams = (MenuItemParams)menuItemAddition;
						} else if (menuItemAddition instanceof MenuItemEnable) {
							menuItemEnable = (MenuItemEnable)menuItemAddition;
						} else if (menuItemAddition instanceof MenuItemDescription) {
							menuItemDescription = (MenuItemDescription)menuItemAddition;
						} else if (menuItemAddition instanceof MenuItemClientAction) {
							menuItemClientAction = (MenuItemClientAction)menuItemAddition;
						}
					}
				}
				// Adding attribute parameters
				if (!menuWrapper.getProperties().isClientOnly() && 
					menuItemParams != null && menuItemParams.isParams()) {
					// Static values are baked into the submit call as name/value argument pairs;
					// e.g. key a with value x'y gives , 'a', 'x\'y'. Dynamic keys are only
					// registered, so the form still gets a field for them.
					for (String key : menuItemParams.getParams().keySet()) {
						if (!menuItemParams.isDynamic(key)) {
							addParamsStr.append(", '" + key + "', '" + String.valueOf(menuItemParams.getParams().get(key)).replaceAll("'", "\\\\'") + "'");
						}
						addParamKeys.add(key);
					}
				}
				// Adding static parameters as client variables
				if (menuItemParams != null && menuItemParams.isParams()) {
					// Static parameters are also exposed on the item as param_ properties, even in
					// client-only menus.
					for (String key : menuItemParams.getParams().keySet()) {
						// Only if this parameter is static
						if (!menuItemParams.isDynamic(key)) {
							menuStr.append("param_" + key + ": '" + String.valueOf(menuItemParams.getParams().get(key)).replaceAll("'", "\\\\'") + 	"',");
						}
					}
				}
				// Enable condition
				if (menuItemEnable != null) {
					// The enableIf and processClientAction values are inserted unquoted, so they
					// must already be JavaScript expressions.
					menuStr.append("enableIf: " + menuItemEnable.getValue() + ',');
				}
				// Hover description
				if (menuItemDescription != null) {
					menuStr.append("prompt: \"" + String.valueOf(menuItemDescription.getValue()).replaceAll("\"", "\\\\\"") + "\", hoverWidth: 400, hoverOpacity: 70, hoverStyle: \"isc_menuHover\", ");
				}
				if (menuItemClientAction != null) {
					menuStr.append("processClientAction: " + menuItemClientAction.getValue() + ", ");
				}
				// Full menu action
				menuStr.append("click: function() {" +
					"\nvar menu = " + menuVar + ";" +
					"\nvar menuItem = this;" +
					"\nvar menuAction = function() {" +
					"\nvar recordId;" +
					"\nif (menu.record && menu.record.realId) {recordId = menu.record.realId;} else if (menu.record && menu.record.id) {recordId = menu.record.id;}\n" +
					(menuItemClientAction == null && !menuWrapper.getProperties().isClientOnly()?
						"if (menu.record && menu.record.parentId) {\n\t" + 
							"IscHelper.formSubmit('" + wrapper.getName() + "', 'nodeId', '" + node.getId() + "'" + addParamsStr.toString() + ", " + 
							"'parentId', menu.record.parentId, 'id', recordId);\n" + "} else " + 
							"if (menu.record) {\n" +
							"\tIscHelper.formSubmit('" + wrapper.getName() + "', 'nodeId', '" + node.getId() + "'" + addParamsStr.toString() + ", " + 
							"'id', recordId);\n" + 
							"} else {\n" +
							"IscHelper.formSubmit('" + wrapper.getName() + "', 'nodeId', '" +
							node.getId() + "'" +
							addParamsStr.toString() + ");\n" +
							"}\n":
						menuItemClientAction != null?
						"menuItem.processClientAction(eval(menu.parent), recordId" + addParamsStr.toString() + "); \n":
						// Delegate to parent wrapper
						wrapper.getParentWrapper().getName() + ".clickContextMenuItem('" + node.getId() + "', recordId);\n"
					) + 
					"};\n" +
					"if (menu.parent && eval(menu.parent) && eval(menu.parent).saveState) {\n" +
					"\teval(menu.parent).saveState(null, menuAction);\n" +
			        "} else {" +
			        "\tmenuAction();\n" +
					"}\n" +
					"}\n");
			}
			menuStr.append("},");
		}
		// Remove the trailing comma only when items were written
		if (!nodes.isEmpty()) {
			menuStr.deleteCharAt(menuStr.length() - 1);
		}
	}

}
