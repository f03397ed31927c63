/*
 * Holds a forest of tree nodes whose attachments are UcObjects and presents it through the
 * list-data interface. Objects are flattened out of the tree, the record count includes every
 * descendant, and lookups and updates search the tree by id. A separate set keeps the ids of
 * closed nodes.
 */
package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.lib.ucatalog.common.data.IHierarchyObject;
import com.fennoria.lib.ucatalog.common.data.TreeNode;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UITreeWrapperData extends UIListWrapperData {

	private List<TreeNode> nodes;
	private Set<String> closedNodeIds;

	@Override
	public List<UcObject> getObjects() {
		return BusinessDataHandler.convert2ObjectList(BusinessDataHandler.convertFromTree(getNodes()));
	}
	
	public List<TreeNode> getNodes() {
		return nodes;
	}

	/**
	 * The object class comes from the first root's attachment. recordsAmount counts the roots plus
	 * all descendants, e.g. two roots with four descendants in total gives 6; a null list gives 0.
	 */
	public void setNodes(List<TreeNode> nodes) {
		if (nodes != null && !nodes.isEmpty()) {
			setObjectClass(((UcObject)nodes.get(0).getAttachment()).getUcClass());
		}
		this.nodes = nodes;
		if (nodes != null) {
			recordsAmount = nodes.size();
			for (Iterator<TreeNode> iterator = nodes.iterator(); iterator.hasNext();) {
				TreeNode node = iterator.next();
				recordsAmount += node.getAllChildNodesAmount();
			}
		}
		else {
			recordsAmount = 0;
		}
	}

	@Override
	public boolean updateObject(UcObject object) {
		return updateDataObject(object, this.nodes);
	}

	/**
	 * Checks every node on this level first, then searches each node's children in order. The
	 * attachment of the first node whose id matches is replaced; returns false when no node
	 * matches.
	 */
	private boolean updateDataObject(UcObject object, List<TreeNode> nodes) {
		if (nodes == null || nodes.isEmpty()) {
			return false;
		}
		int index = 0;
		while (index < nodes.size() && !nodes.get(index).getId().equals(object.getId())) index++;
		if (index < nodes.size()) {
			nodes.get(index).setAttachment(object);
			return true;
		}
		else {
			for (Iterator<TreeNode> iterator = nodes.iterator(); iterator.hasNext();) {
				TreeNode parentNode = iterator.next();
				if (parentNode.isChildNodes()) {
					if (updateDataObject(object, parentNode.getChildNodes())) {
						return true;
					}
				}
			}
			return false;
		}
	}
	
	
	public Set<String> getClosedNodeIds() {
		return closedNodeIds;
	}

	public boolean isClosedNodeIds() {
		return closedNodeIds != null && !closedNodeIds.isEmpty();
	}
	
	/**
	 * The set is created on first use.
	 */
	public void addClosedNodeId(String closedNodeId) {
		if (closedNodeIds == null) {
			closedNodeIds = new HashSet<String>();
		}
		closedNodeIds.add(closedNodeId);
	}

	public void setClosedNodeIds(Set<String> closedNodeIds) {
		this.closedNodeIds = closedNodeIds;
	}
	
	public void clearClosedNodeIds() {
		if (closedNodeIds != null) {
			closedNodeIds.clear();
		}
	}
	
	
	@Override
	public UcObject getObject(String id) {
		return getObject(id, this.nodes);
	}

	
	/**
	 * First climbs parent ids through the flattened objects to build a path from the root down to
	 * the object, then follows that path down the node lists. E.g. c with parent b and grandparent
	 * a gives [a, b, c]: find a among the roots, then b among a's children, then c. Every object
	 * on the path must be an IHierarchyObject and must match a node at its level for the search to
	 * finish.
	 */
	public TreeNode getTreeNode(String objectId) {
		
		Map<String, UcObject> objectsById = BusinessDataHandler.convertUcObjectCollection2Map(getObjects());
		List<String> parentObjectIdsStack = new ArrayList<String>();
		// Find parent objects
		do {
				parentObjectIdsStack.add(0, objectId);
				IHierarchyObject object = (IHierarchyObject)objectsById.get(objectId);
				if (object.getParentId() == null) {
					break;
				}
				objectId = object.getParentId();
		} while (true); 
		
		// Find tree node for the object starting from the top of the stack (level 1 entry object)
		TreeNode parentTreeNode = null;
		String currentParentObjectId = parentObjectIdsStack.get(0);
		parentObjectIdsStack.remove(0);
		List<TreeNode> treeNodes = getNodes();
		do { 					
			for (Iterator<TreeNode> iterator = treeNodes.iterator(); iterator.hasNext();) {
				TreeNode entryTreeNode = iterator.next();
				if (entryTreeNode.getId().equals(currentParentObjectId)) {
					// The last element from the stack tells that the tree node was found
					if (parentObjectIdsStack.isEmpty()) {
						parentTreeNode = entryTreeNode;
					}
					else {
						currentParentObjectId = parentObjectIdsStack.get(0);
						parentObjectIdsStack.remove(0);
						treeNodes = entryTreeNode.getChildNodes();
					}
					break;
				}
			}
		} while (parentTreeNode == null);
		
		return parentTreeNode;
				
	}
	
	
	/**
	 * Preorder search that returns the first matching attachment, or null when no node matches.
	 */
	private UcObject getObject(String id, List<TreeNode> nodes) {
		UcObject object = null;
		if (nodes != null) {
			for (Iterator<TreeNode> iterator = nodes.iterator(); iterator.hasNext();) {
				TreeNode node = iterator.next();
				if (node.getId().equals(id)) {
					object = (UcObject)node.getAttachment();
				}
				else {
					object = getObject(id, node.getChildNodes());
				}
				if (object != null)
					break;
			}
		}
		return object;
	}

}
