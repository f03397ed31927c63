/*
 * Holds one node of an id-linked tree: the node keeps its own id and its parent's id, display
 * fields, an arbitrary attachment and an optional list of children. addChildNode and setChildNodes
 * build the tree and clear a cache flag, so the two count getters recompute direct and total
 * descendant counts lazily on their next call. clone copies the node's own fields into a fresh
 * instance of the runtime class but leaves out the children.
 */
package com.fennoria.lib.ucatalog.common.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;
	private String parentId;
	private String id;
	private Object attachment;

	private int type;
	/** Hierarchical level; a child node gets its parent's level plus one
	 */
	private int level;
	private String title;
	private String name;

	/**
	 * Cache flag for both counts; cleared whenever this node's child list is replaced or extended.
	 */
	private boolean childNodesAmountCalculated;
	private int childNodesAmount;
	private int allChildNodesAmount;

	/**
	 * Null until the first child is added or a list is set; isChildNodes treats null and empty
	 * alike.
	 */
	private List<TreeNode> childNodes;

	public TreeNode()
	{
	}

	public TreeNode(final String id, final int type, final String title, final String parentId)
	{
		this.id = id;
		this.type = type;
		this.title = title;
		this.parentId = parentId;
	}

	public String getId()
	{
		return id;
	}

	public void setId(final String id)
	{
		this.id = id;
	}

	public String getParentId()
	{
		return parentId;
	}

	public void setParentId(final String parentId)
	{
		this.parentId = parentId;
	}

	public int getType()
	{
		return type;
	}

	public void setType(final int type)
	{
		this.type = type;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(final int level)
	{
		this.level = level;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(final String title)
	{
		this.title = title;
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public Object getAttachment()
	{
		return attachment;
	}

	public void setAttachment(final Object attachment)
	{
		this.attachment = attachment;
	}

	public void addChildNode(final TreeNode childNode)
	{
		if (childNodes == null)
		{
			childNodes = new ArrayList<TreeNode>();
		}
		childNodes.add(childNode);
		// The level is set from this node's level at the moment of adding, so a parent at level 2
		// gives the child level 3; the child's own descendants keep their levels.
		childNode.setLevel(level + 1);
		childNodesAmountCalculated = false;
	}

	public List<TreeNode> getChildNodes()
	{
		return childNodes;
	}
	
	public boolean isChildNodes()
	{
		return ((childNodes != null) && !childNodes.isEmpty());
	}
	
	public void setChildNodes(final List<TreeNode> childNodes)
	{
		this.childNodes = childNodes;
		childNodesAmountCalculated = false;
	}

	public int getChildNodesAmount()
	{
		if (!childNodesAmountCalculated)
		{
			calculateChildNodesAmount();
		}
		return childNodesAmount;
	}

	public int getAllChildNodesAmount()
	{
		if (!childNodesAmountCalculated)
		{
			calculateChildNodesAmount();
		}
		return allChildNodesAmount;
	}

	private void calculateChildNodesAmount()
	{
		if (isChildNodes())
		{
			// The total starts at the direct count, then adds each child's total, which recurses.
			// Example: two children, one with three children of its own, gives 2 direct and 2 + 3
			// = 5 in all.
			childNodesAmount = allChildNodesAmount = childNodes.size();
			for (final TreeNode childNode : childNodes)
			{
				allChildNodesAmount += childNode.getAllChildNodesAmount();
			}
		}
		else
		{
			childNodesAmount = allChildNodesAmount = 0;
		}
		childNodesAmountCalculated = true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		try
		{
			// Uses the runtime class's no-argument constructor so subclasses copy to their own
			// type; attachment is shared by reference and childNodes is not copied, so the copy
			// reports zero children.
			TreeNode newTreeNode = (TreeNode) this.getClass().newInstance();
			newTreeNode.parentId = this.parentId;
			newTreeNode.id = this.id;
			newTreeNode.attachment = this.attachment;
			newTreeNode.level = this.level;
			newTreeNode.title = this.title;
			newTreeNode.name = this.name;
			newTreeNode.type = this.type;
			return newTreeNode;
		}
		catch (InstantiationException iexc)
		{
			throw new CloneNotSupportedException(iexc.getMessage());
		}
		catch (IllegalAccessException iaexc)
		{
			throw new CloneNotSupportedException(iaexc.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "id: " + id + ", parentId: " + parentId + ", title: " + title;
	}
}
