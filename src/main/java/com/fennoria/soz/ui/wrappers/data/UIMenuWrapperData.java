/*
 * Builds a menu tree from an XML configuration by parsing it with a SAX handler that keeps the
 * currently open menu node as it walks nested elements. Each menu element becomes a TreeNode
 * placed in treeNodeIndex and linked to its parent by id. Caption text becomes the node's title,
 * and the other recognized elements become additions attached to the enclosing node. After
 * parsing, a pruning pass drops nodes that were once parents but that no remaining node points to.
 * Then the index is turned into root and child links, and the roots are exposed through
 * getMenuRootNodes.
 */
package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.lib.ucatalog.common.data.TreeNode;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.ui.Constants;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class stores data for UIMenuWrapper.
 * 
 */
public class UIMenuWrapperData extends UIWrapperData {
	/**
	 * root nodes of menu
	 */
	private List<TreeNode> menuRootNodes;
	/**
	 * index of tree nodes by node id
	 */
	private Map<String, TreeNode> treeNodeIndex;

	public List<TreeNode> getMenuRootNodes() {
		return menuRootNodes;
	}

	public void setMenuRootNodes(List<TreeNode> menuRootNodes) {
		this.menuRootNodes = menuRootNodes;
	}

	/**
	 * add tree node to index
	 * 
	 * @param treeNode
	 */
	private void addTreeNode(TreeNode treeNode) {
		if(this.treeNodeIndex == null) {
			this.treeNodeIndex = new LinkedHashMap<String, TreeNode>();
		}
		// A second node with an id already present replaces the earlier node in the index, but the
		// LinkedHashMap keeps the entry at its first insertion position.
		this.treeNodeIndex.put(treeNode.getId(), treeNode);
	}

	/**
	 * load menu nodes from config xml
	 * 
	 * @param xmlInputStream
	 * @throws SOZException
	 */
	@SuppressWarnings("deprecation")
	public void loadFromXml(InputStream xmlInputStream) throws SOZException {
		// The index is rebuilt on every load, while menuRootNodes is not reset, so a second load
		// appends its roots to those already held.
		this.treeNodeIndex = new LinkedHashMap<String, TreeNode>();
		try {
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// do not resolve external entities
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = saxParserFactory.newSAXParser();
			InputSource inputSource = new InputSource(xmlInputStream);
			parser.parse(inputSource, new DefaultHandler() {
				// Acts as a stack pointer into the tree: it is set on each menu start and moved
				// back to the parent on its end, so nested menus must be properly closed.
				TreeNode currentTreeNode;
				boolean captionExpected = false;
				// Reused across captions and cleared at each caption start, because characters may
				// deliver the text in several chunks.
				StringBuffer captionStr = new StringBuffer();

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes)
						throws SAXException {
					if (qName.equals("menu")) {
						String id = attributes.getValue("id");
						String type = attributes.getValue("type");
						String name = attributes.getValue("name");
						TreeNode treeNode = new TreeNode();
						treeNode.setId(id);
						// Any type other than STRUCTURE or NORMAL becomes a separator, and a
						// missing type attribute throws here, which ends up wrapped in
						// SOZException.
						treeNode.setType(type.equals("STRUCTURE") ? Constants.TREENODE_TYPE_STRUCTURE
								: type.equals("NORMAL") ? Constants.TREENODE_TYPE_NORMAL : Constants.TREENODE_TYPE_SEPARATOR);
						treeNode.setName(name);
						// Top-level menus get no parent id, and that null parent id later marks
						// them as roots.
						if (currentTreeNode != null) {
							treeNode.setParentId(currentTreeNode.getId());
						}
						addTreeNode(treeNode);
						currentTreeNode = treeNode;
					} else if (qName.equals("caption")) {
						captionExpected = true;
						captionStr.delete(0, captionStr.length());
					} else if (qName.equals("multiselection")) {
						MenuItemMultiSelection menuItemMultiSelection = new MenuItemMultiSelection();
						// This and the other addition elements need an enclosing menu element,
						// since getMenuItemAdditions reads currentTreeNode.
						getMenuItemAdditions().add(menuItemMultiSelection);
					} else if (qName.equals("menuitemparam")) {
						String paramName = null;
						String paramValue = null;
						boolean dynamic = false;
						for (int i = 0; i < attributes.getLength(); i++) {
							if ("name".equals(attributes.getQName(i))) {
								paramName = attributes.getValue(i);
							} else if ("value".equals(attributes.getQName(i))) {
								paramValue = attributes.getValue(i);
							} else if ("dynamic".equals(attributes.getQName(i))) {
								dynamic = Boolean.parseBoolean(attributes.getValue(i));
							}
						}
						// A parameter is kept only with a non-empty name and either a non-empty
						// value or dynamic="true", so a dynamic parameter may have no value.
						if (paramName != null && !"".equals(paramName) && ((paramValue != null && !"".equals(paramValue)) || dynamic == true)) {
							getMenuItemParams().addParam(paramName, paramValue, dynamic);
						}
					} else if (qName.equals("condition")) {
						String name =null;
						String value =null;
						int compareOperation =-1;
						int aggregationType =-1;
						for (int i = 0; i < attributes.getLength(); i++) {
							if ("name".equals(attributes.getQName(i))) {
								name = attributes.getValue(i);
							} else if ("value".equals(attributes.getQName(i))) {
								value = attributes.getValue(i);
							} else if ("compareOperation".equals(attributes.getQName(i))) {
								compareOperation = Integer.parseInt(attributes.getValue(i));
							} else if ("aggregationType".equals(attributes.getQName(i))) {
								aggregationType = Integer.parseInt(attributes.getValue(i));
							}
						}
						// The -1 sentinels mean the attribute was absent, so a condition with only
						// a name and a value compares with EQUAL and aggregates with AND.
						if (compareOperation == -1) {
							compareOperation = Constants.MENU_CONDITION_COMPAREOPERATION_EQUAL;
						}
						if (aggregationType == -1) {
							aggregationType = Constants.MENU_CONDITION_AGGREGATION_TYPE_AND;
						}
						Condition condition = new Condition(name,value);
						condition.setCompareOperation(compareOperation);
						condition.setAggregationType(aggregationType);
						getMenuItemAdditions().add(condition);
					} else if (qName.equals("menuitemchecker")) {
						String className = null;
						String parameters = null;
						for (int i = 0; i < attributes.getLength(); i++) {
							if ("classname".equals(attributes.getQName(i))) {
								className = attributes.getValue(i);
							} else if ("parameters".equals(attributes.getQName(i))) {
								parameters = attributes.getValue(i);
							}
						}
						if (className != null) {
							try {
								// The class is loaded and instantiated by name; any failure,
								// including a class that is not an AMenuItemChecker, is rethrown
								// as a SAXException.
								AMenuItemChecker menuItemChecker = (AMenuItemChecker) Class.forName(className).newInstance();
								if (parameters != null) {
									Map<String, String> parametersMap = new HashMap<String, String>();
									StringTokenizer parametersTokenizer = new StringTokenizer(parameters, ",");
									while (parametersTokenizer.hasMoreTokens()) {
										String parameterToken = parametersTokenizer.nextToken();
										// Splits each comma token at its first '=', so "a=1,b=x=y"
										// gives {a:"1", b:"x=y"}; a token with no '=' makes
										// substring throw, which also becomes a SAXException.
										parametersMap.put(parameterToken.substring(0, parameterToken.indexOf("=")), parameterToken.substring(parameterToken.indexOf("=") + 1));
									}
									menuItemChecker.initialize(parametersMap);
								}
								getMenuItemAdditions().add(menuItemChecker);
							} catch (Exception exc) {
								throw new SAXException("invalid menu configuration data", exc);
							}
						}
					} else if (qName.equals("menuitemenable")) {
						// Uses the first attribute's value whatever its name; the description and
						// client action elements below do the same.
						MenuItemEnable menuItemEnabled = new MenuItemEnable(attributes.getValue(0));
						getMenuItemAdditions().add(menuItemEnabled);
					} else if (qName.equals("menuitemdescription")) {
						MenuItemDescription menuItemDescription = new MenuItemDescription(attributes.getValue(0));
						getMenuItemAdditions().add(menuItemDescription);
					}
					else if (qName.equals("menuitemclientaction")) {
						MenuItemClientAction menuItemClientAction = new MenuItemClientAction(attributes.getValue(0));
						getMenuItemAdditions().add(menuItemClientAction);
					}
				}
				private List<IMenuItemAddition> getMenuItemAdditions() {
					// The node's attachment is used as its list of additions and is created
					// lazily, so every addition for one node goes into the same list.
					List<IMenuItemAddition> menuItemAdditions = (List<IMenuItemAddition>) currentTreeNode.getAttachment();
					if (menuItemAdditions == null) {
						menuItemAdditions = new ArrayList<IMenuItemAddition>();
						currentTreeNode.setAttachment(menuItemAdditions);
					}
					return menuItemAdditions;
				}
				private MenuItemParams getMenuItemParams() {
					List<IMenuItemAddition> menuItemAdditions = getMenuItemAdditions();
					MenuItemParams menuItemParams = null;
					// Returns the first MenuItemParams in the list, or appends a new one, so all
					// menuitemparam entries of a node share a single params object.
					for (IMenuItemAddition menuItemAddition : menuItemAdditions) {
						if (menuItemAddition instanceof MenuItemParams) {
							menuItemParams = (MenuItemParams) menuItemAddition;
							break;
						}
					}
					if (menuItemParams == null) {
						menuItemParams = new MenuItemParams();
						menuItemAdditions.add(menuItemParams);
					}
					return menuItemParams;
				}

				public void endElement(String uri, String localName, String qName) {
					if (qName.equals("menu")) {
						// Runs only at the menu end tag, after all nested params are read, so
						// explicit nodeId or taskId values win and missing ones default to the
						// node id.
						if (currentTreeNode.getType() == Constants.TREENODE_TYPE_NORMAL) {
							MenuItemParams menuItemParams = getMenuItemParams();
							if (!menuItemParams.isParams() || menuItemParams.getParams().get("nodeId") == null) {
								menuItemParams.addParam("nodeId", currentTreeNode.getId(), false);
							}
							if (menuItemParams.getParams().get("taskId") == null) {
								menuItemParams.addParam("taskId", currentTreeNode.getId(), false);
							}
						}
						// Moves back to the parent through the index; for a top-level menu the
						// parent id is null and currentTreeNode becomes null again.
						TreeNode parentNode = treeNodeIndex.get(currentTreeNode.getParentId());
						currentTreeNode = parentNode;
					} else if (qName.equals("caption")) {
						currentTreeNode.setTitle(captionStr.toString());
						captionExpected = false;
					}
				}

				public void characters(char[] ch, int start, int length) {
					if (captionExpected) {
						captionStr.append(ch, start, length);
					}
				}
			});
		} catch (Exception exc) {
			// Every parsing, configuration or handler failure reaches the caller as the same
			// illegal-parameters SOZException carrying the cause.
			throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_ILLEGAL_PARAMETERS, exc);
		}
		/*
		 * remove nodes that were parents originally
		 * but are no longer referenced by any node
		 */
		Set<String> nodesToPreserve = new HashSet<String>();
		/*
		 * collect ids of referenced parent nodes
		 */
		for (Iterator<TreeNode> it = treeNodeIndex.values().iterator(); it.hasNext();) {
			TreeNode node = it.next();
			if (node.getParentId() != null) {
				nodesToPreserve.add(node.getParentId());
			}
		}
		// Repeats until a pass removes nothing, because one removal can leave another former
		// parent with no node that points to it.
		while (true) {
			/*
			 * collect ids of parent nodes
			 * that are still referenced
			 */
			Set<String> nodesToKeep = new HashSet<String>();
			for (Iterator<TreeNode> it = treeNodeIndex.values().iterator(); it.hasNext();) {
				TreeNode node = it.next();
				if (node.getParentId() != null) {
					nodesToKeep.add(node.getParentId());
				}
			}
			boolean changed = false;
			/*
			 * remove former parent nodes that are no longer referenced
			 */
			for (Iterator<TreeNode> it = treeNodeIndex.values().iterator(); it.hasNext();) {
				TreeNode node = it.next();
				String nodeId = node.getId();
				// Removes a node only if it was a parent when nodesToPreserve was built and no
				// node still in the index names it as parent; leaf nodes are never removed.
				if (nodesToPreserve.contains(nodeId)) {
					if (!nodesToKeep.contains(nodeId)) {
						it.remove();
						changed = true;
					}
				}
			}
			if (!changed) {
				break;
			}
			nodesToKeep.clear();
		}
		// Created only when absent, so roots from this load are added after any existing entries.
		if (this.menuRootNodes == null) {
			this.menuRootNodes = new ArrayList<TreeNode>();
		}
		/*
		 * populate tree structure
		 */
		for (TreeNode treeNode : this.treeNodeIndex.values()) {
			if (treeNode.getParentId() == null) {
				this.menuRootNodes.add(treeNode);
			} else {
				// Relies on the parent id being a key in the index; the index iterates in document
				// order, so children are attached in the order they appear in the XML.
				this.treeNodeIndex.get(treeNode.getParentId()).addChildNode(treeNode);
			}
		}
	}
}
