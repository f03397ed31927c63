/*
 * Renders a menu tree into an HTML navigation list followed by a jQuery script, storing the result
 * in uiString. display writes the outer markup and the script, while displayMenuNodes recurses
 * through the tree. Structure nodes become submenus, separators are dropped, and every other node
 * becomes a javascript link that submits the menu's full name plus its static parameters. The
 * script fades a submenu out when the pointer leaves its item and fades it in on click.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.lib.ucatalog.common.data.TreeNode;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.Constants;
import com.fennoria.soz.ui.wrappers.UIMenuWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.ui.wrappers.data.IMenuItemAddition;
import com.fennoria.soz.ui.wrappers.data.MenuItemParams;

import java.util.List;

public class JQueryUIMenuProvider extends JQueryUIProvider {

	public JQueryUIMenuProvider(UIWrapper wrapper) {
		super(wrapper);
	}

	/**
	 * Does nothing, so the markup stays as the last display call built it.
	 */
	public void refresh() {}

	protected void display() throws SOZException {

		UIMenuWrapper menuWrapper = (UIMenuWrapper) wrapper;

		StringBuilder menuStr = new StringBuilder();
		menuStr.append("<!-- menu -->\n<td class=\"navigation_td\">\n<div class=\"navigation\" id=\"mainMenu\">\n");
		menuStr.append("<ul class=\"nav\">");

		displayMenuNodes(menuWrapper.getData().getMenuRootNodes(), menuStr, false);

		menuStr.append("</ul>\n");
		// Besides the hover and click handlers, the script declares a global object named after
		// the wrapper's full name. That object is marked asynchronous and points _ui_wrapper_ at
		// mainApplicationWrapper.
		menuStr.append("<script type=\"text/javascript\">\n$(document).ready(\n" +
			"\tfunction () {\n" +
			"\t\t$(\'.nav li\').hover(\n" +
			"\t\t\tnull," +
			"\t\t\tfunction () {\n" +
			"\t\t\t\t$(\'ul\', this).fadeOut();\n" +
			"\t\t\t}\n" +
			"\t\t);\n" +
			"\t\t$(\'.nav li\').click(\n" +
			"\t\t\tfunction () {\n" +
			"\t\t\t\t$(\'ul\', this).fadeIn();\n" +
			"\t\t\t}\n" +
			"\t\t);\n" +
			"\t}\n" +
			");\n" +
			"var " + menuWrapper.getFullName() + " = {\n" +
			"\tasynchronous : true,\n" +
			"\t_ui_wrapper_ : '" + "mainApplicationWrapper" + "'\n" +
			"};\n" +
			"</script>\n" +
			"<!-- menu end -->");

		uiString = menuStr.toString();
	}

	/**
	 * subMenu is true below a structure node. Items there are wrapped in table rows because the
	 * nested ul holds a table.
	 */
	private void displayMenuNodes(List<TreeNode> nodes, StringBuilder menuStr, boolean subMenu) {

		UIMenuWrapper menuWrapper = (UIMenuWrapper) wrapper;

		for(TreeNode node : nodes) {

			// If i'm off menu => continue
			if (node.getType() == Constants.TREENODE_TYPE_SEPARATOR) { continue; }

			// If i'm a package => add a submenu and call the execution for it's childs
			else if (node.getType() == Constants.TREENODE_TYPE_STRUCTURE) {

				menuStr.append("<li><a href=\"#\">" + node.getTitle() + "</a>\n<ul><table cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" class=\"tableSubMenu\">\n");
				displayMenuNodes(node.getChildNodes(), menuStr, true);
				menuStr.append("</table></ul>\n</li>\n");
			}

			// Otherwise => write me as a menu item link
			else {

				MenuItemParams menuItemParams = null;
				// Only the first MenuItemParams in the node's attachment list is used, and a node
				// without attachments gets no extra parameters.
				List<IMenuItemAddition> menuItemAdditions = (List<IMenuItemAddition>) node.getAttachment();
				if(menuItemAdditions != null) {

					for (IMenuItemAddition menuItemAddition : menuItemAdditions) {

						if (menuItemAddition instanceof MenuItemParams) {

							menuItemParams = (MenuItemParams) menuItemAddition;
							break;
						}
					}
				}
				StringBuilder addParamsStr = new StringBuilder();

				String jsActionHandler = null;
				if( menuItemParams != null && menuItemParams.isParams() ) {

					// The jsActionHandler key names the function to call instead of
					// IscHelper.formSubmit and is not passed as a parameter, and dynamic keys are
					// skipped. For params {jsActionHandler: openX, id: 5} and full name m, the
					// link becomes javascript: openX('m', 'id', '5'). Parameter order follows the
					// map's key iteration.
					for (String key : menuItemParams.getParams().keySet()) {

						if ("jsActionHandler".equals(key)) {

							jsActionHandler = menuItemParams.getParams().get(key);
						}
						else if (!menuItemParams.isDynamic(key)) {

							addParamsStr.append(", '" + key + "', '" + menuItemParams.getParams().get(key) + "'");
						}
					}
				}

				if(jsActionHandler != null) {

					menuStr.append("<li>" + (subMenu ? "<tr><td nowrap=\"nowrap\">" : "") + "<a href=\"javascript: " + jsActionHandler + "('" + menuWrapper.getFullName() + "'" + addParamsStr.toString() + ");\">" + node.getTitle() + "</a>" + (subMenu ? "</td></tr>" : "") + "</li>");
				}
				else {

					menuStr.append("<li>" + (subMenu ? "<tr><td nowrap=\"nowrap\">" : "") + "<a href=\"javascript: IscHelper.formSubmit('" + menuWrapper.getFullName() + "'" + addParamsStr.toString() + ");\">" + node.getTitle() + "</a>" + (subMenu ? "</td></tr>" : "") + "</li>");
				}
			}
		}
	}
}
