package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import java.util.ArrayList;

/**
 * A node of the tree over the parameter types of methods that share a name: the path from the root to a node
 * is a parameter signature, and a node whose path is a whole method's signature holds that method's index
 * (indexes start at 1; 0 means no method ends here).
 */
public class TreeNode {

	private final Class<?> paramClass;
	private final int level;
	private int index;
	/**
	 * Children are kept in insertion order, and getChild returns the first one that matches.
	 */
	private final ArrayList<TreeNode> children = new ArrayList<TreeNode>(4);

	/**
	 * @param paramClass the parameter type the node stands for, null for the root
	 * @param level the parameter's position, -1 for the root
	 */
	public TreeNode(Class<?> paramClass, int level) {
		this.paramClass = paramClass;
		this.level = level;
	}

	public Class<?> getParamClass() {
		return paramClass;
	}

	public int getLevel() {
		return level;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Setting 0 removes the mark, since haveIndex treats 0 as meaning that no method ends here.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	public ArrayList<TreeNode> getChildren() {
		return children;
	}

	public void addChild(TreeNode child) {
		// There is no duplicate check, so callers look the child up with getChild before adding
		// one.
		children.add(child);
	}

	/**
	 * @return the child for the parameter type, or null
	 */
	public TreeNode getChild(Class<?> paramClass) {
		for (int i = 0; i < children.size(); i++) {
			TreeNode child = children.get(i);
			// Class does not override equals, so comparing with == matches exactly what equals
			// would match.
			if (child.paramClass == paramClass) {
				return child;
			}
		}
		return null;
	}

	public static boolean haveChildren(TreeNode node) {
		return !node.children.isEmpty();
	}

	public static boolean haveIndex(TreeNode node) {
		return node.index != 0;
	}
}
