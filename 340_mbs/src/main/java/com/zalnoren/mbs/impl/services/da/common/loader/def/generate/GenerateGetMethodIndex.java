package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import java.util.ArrayList;
import java.util.HashMap;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

/**
 * This class is responsible for generating the getMethodIndex method, this method return int value that represents method index of method, the position in the filter method array starting from 1. 
 * This class also builds help structures: a map from method name to the methods with that name, and for each name a TreeNode whose paths represent the method parameters types.
 *  For example if we have two method foo(String), foo(Integer) this method group will be saved in structure like :
 *  ________
 * 	|foo   |
 * 	|	   |
 * 	|  ____|_______
 *  | /    |		 \
 *  |foo(String)   foo(Integer)
 *  |____________________________
 *  
 */
public class GenerateGetMethodIndex {
		
	// this constants represent various structures that generate condition in byte code in different cases according if current object tree store some index of specific method or current tree has children or if current tree is brother of another tree.
	/** For this case generate compare of input parameters and after comparing generate if clause **/
	private static final int CHILDREN_INDEX_BROTHERS = 1;
	/** For this case generate compare of input parameters and after comparing generate return statement **/
	private static final int CHILDREN_INDEX_NO_BROTHERS = 2;
	/** For this case generate compare of input parameters and after comparing, this code must be one of children of other object tree **/ 
	private static final int CHILDREN_NO_INDEX_BROTHERS = 3;
	/** For this case generate compare of input parameters and after comparing, this is the only code in children group **/
	private static final int CHILDREN_NO_INDEX_NO_BROTHERS = 4;
	/** For this case compare with length or instanceof and generate if clause **/
	private static final int NO_CHILDREN_INDEX_BROTHERS = 5;
	/** For this case compare with length or instanceof and generate return statement **/
	private static final int NO_CHILDREN_INDEX_NO_BROTHERS = 6;
	/** contains all filter methods, this methods will be divided in object tree according their methods parameters classes.**/
	private MethodInternal[] methods;
	
	/**
	 * Constructor
	 * @param methods filter methods for which to be generated getMethodIndex method 
	 */
	public GenerateGetMethodIndex(
			MethodInternal[] methods) {
		// The array order fixes each method's index: the element at position i gets index i + 1.
		this.methods = methods;
	}
	
	/**
	 * For given parameter types and method index add this method in appropriate ObjectTree node or generate new nodes for creating path in ObjectTree.
	 * @param treeNode start place where current method will be stored,
	 * @param paramClass parameters class names, parameters are ordered as they are saved in their methods
	 * @param methodIndex method index
	 * @param index start index we start from first parameter and start to store it in appropriate ObjectTree node.
	 */
	private static void addToTree(
			TreeNode treeNode,
			Class<?> [] paramClass,
			int methodIndex,
			int index) {
		// all parameters are consumed, so the current node represents this method
		if (paramClass.length == index) {
			// A node whose path uses up all the parameters marks that method, so foo(String) sets
			// the index on the String node even if foo(String, Integer) later adds children below
			// it.
			treeNode.setIndex(methodIndex);
			return;	
		}		
		// find or create method tree that contains for current parameter 
		TreeNode currentTree = treeNode.getChild(paramClass[index]);
		// if current tree not exist creat it and add in current level of tree.
		if (currentTree == null) {
			// The level stored is the parameter position, starting at 0, so a child of the root
			// has level 0.
			currentTree = new TreeNode(paramClass[index], index);
			treeNode.addChild(currentTree);
		}		
		// Shared parameter prefixes reuse the same nodes, so two overloads that start with the
		// same types branch only where the types differ.
		addToTree(currentTree, paramClass, methodIndex, index + 1);
	}	
	
	
	/**
	 * Store for each method his name and index in array of methods,
	 * 
	 * @return map of methods key is the name of method and value is list of
	 *         MethodIndex entries, each holding the method and its position
	 *         in the array starting from 1.<br> For example for methods
	 *         foo(), foo(String, int), goo() this method will create hashmap
	 *         with two entries <br>
	 *         foo - (foo()[1], foo(String, int)[2]) <br>
	 *         goo - (goo()[3])
	 */
	public HashMap<String, ArrayList<MethodIndex>> getMethodMap() {
		// A load factor of 1 with capacity equal to the method count means the map never needs to
		// rehash even if every name is distinct.
		int length = methods.length;
		// store in container
		HashMap<String, ArrayList<MethodIndex>> getMethods = new HashMap<String, ArrayList<MethodIndex>>(
				length, 1);
		for (int i = 0; i < length; i++) {
			String methodName = methods[i].getName();
			ArrayList<MethodIndex> list = getMethods.get(methodName);
			if (list == null) {
				list = new ArrayList<MethodIndex>(4);
				getMethods.put(methodName, list);
			}
			// The stored index is i + 1, so index 0 is never used for a method.
			list.add(new MethodIndex(methods[i], i + 1));
		}

		return getMethods;
	}
	
	/**
	 * Converting method list to object tree, where path from root to a node represent parameter signature of method and the node contains index of method in array, here is 
	 *  	 methods <br>
	 *   1: foo(int, String) <br>
	 *   2: foo(int, float, boolean) <br>
	 *   3: foo(String, boolean) <br>
	 *   ======================
	 *   Will be generate object tree<br>
	 *           root<br>
	 *          /     \<br>
	 *        int     String<br>
	 *       /   \        \<br>
	 *  String[1] float   boolean[3]<br>
	 *              \<br>
	 *            boolean[2]<br>
	 *   
	 *   @param methodList the methods with the same name
	 *   @return root node of the object tree
	 */
	public static TreeNode convertToTree(
						ArrayList<MethodIndex> methodList) {
		// The root stands for no parameter, so it has a null class and level -1; a method with no
		// parameters puts its index on the root itself.
		TreeNode root = new TreeNode(null, -1);
		int length = methodList.size();
		
		for (int i = 0; i < length; i++) {
			MethodIndex methodIndex = methodList.get(i);
			addToTree(root, methodIndex.getMethod().getParameterTypes(),
					methodIndex.getIndex(), 0);					
		}
		
		return root;
	}
	
	/**  
	 * This method call him self recursively and generates structures which compare method parameters, and if some of parameters not suit it move to next node.
	 * 
	 * @param currentTreeNode is current node of method tree
	 * @param haveBrothers if it's true means that current ObjectTree node must be one of children of it's parent tree, in this case we generate one conditional structure for all trees of this brother. For example we have to foo method : foo(String) and foo(String, Integer) be cause String is same we create ObjectTree where String have two children one index 1 which represent foo(String) and second children for Integer parameter which has index 2 for  foo(String, Integer).
	 * @param mv MethodVisitor handler for ASM
	 * @param label this label is used for jump rel to point of function for example if clause
	 */
	public static void generateCodeForMethodParams(
									TreeNode currentTreeNode,
									boolean haveBrothers,
									MethodVisitor mv,
									Label label) {
		// generate code according to the case of the current node
		switch(generateCase(currentTreeNode, haveBrothers)) {
			// Only the cases that open a new comparison replace the label; children then get that
			// label and jump to it when their own test fails.
			case CHILDREN_INDEX_BROTHERS:
				// compare parameters from array with current parameter and in true case generate if clause 
				label = ASMUtils.generateCase1(mv,
						currentTreeNode.getParamClass(),
						currentTreeNode.getIndex(), 
						currentTreeNode.getLevel());
				break;
			case CHILDREN_INDEX_NO_BROTHERS:
				// compare parameters from array with current parameter and in true case generate return statement
				ASMUtils.generateCase2(
						mv, 
						currentTreeNode.getIndex(),
						currentTreeNode.getLevel());
				break;
			
			case CHILDREN_NO_INDEX_BROTHERS:
				// compare parameters from array with current parameter, in true case not generate return statement
				label = ASMUtils.generateCase3(mv,
						currentTreeNode.getParamClass(), 
						currentTreeNode.getLevel());
				break;
			
			// A leaf returns at once, so recursion stops there and never reaches the children
			// loop.
			case NO_CHILDREN_INDEX_BROTHERS:
				// compare the length of arguments and input parameters
				ASMUtils.generateCase5(mv,
						currentTreeNode.getParamClass(),
						currentTreeNode.getIndex(), 
						currentTreeNode.getLevel());
				return;
		
			// A leaf that is the last sibling uses the label it was given rather than making its
			// own.
			case NO_CHILDREN_INDEX_NO_BROTHERS:
				// compare the length of arguments and input parameters
				ASMUtils.generateCase6(mv, currentTreeNode.getIndex(),
						label);
				return;
		}
		
		// analyze each recursive branch
		ArrayList<TreeNode> currentTreeChildren = currentTreeNode.getChildren();
		int length = currentTreeChildren.size();
		// Only the last child is treated as having no brothers, so it closes the branch and the
		// earlier ones chain to the next test.
		for (int i = 0; i < length; i++) {
			TreeNode child = currentTreeChildren.get(i);
			// every child except the last one has brothers after it
			generateCodeForMethodParams(child,
					i != length - 1, mv, label);
		}
	}
	
	/**
	 * 
	 * @param currentTreeNode
	 * @param haveBrothers 
	 * @return 1 if current node has children and index and it has brothers, 
	 * 		   2 if current node has children and index and it's the only ObjectTree instance  
	 * 		   3 if current node has children and no index and it's part of a group of child's (this means sub trees of this brother or same level )
	 * 		   4 if current node has children and no index and it's the only ObjectTree instance
	 *         5 if current node is method index and current it's ObjectTree instance of a group of child's.
	 *         6 if current node is method index and current it's the only ObjectTree instance.
	 *         -1 if current node has neither children nor index.
	 */
	
	private static int generateCase(
					TreeNode currentTreeNode, 
					boolean haveBrothers) {
		// A node with neither children nor an index gives -1, which no switch case handles, so the
		// code falls through to the children loop with nothing to emit. The
		// CHILDREN_NO_INDEX_NO_BROTHERS case also has no switch branch, so it only recurses into
		// its children.
		if (TreeNode.haveChildren(currentTreeNode)
				&& TreeNode.haveIndex(currentTreeNode)) {
			return haveBrothers ? CHILDREN_INDEX_BROTHERS 
							: CHILDREN_INDEX_NO_BROTHERS;
		} else if (TreeNode.haveChildren(currentTreeNode)
				&& !TreeNode.haveIndex(currentTreeNode)) {
			return haveBrothers ? CHILDREN_NO_INDEX_BROTHERS 
							: CHILDREN_NO_INDEX_NO_BROTHERS;
		} else if (!TreeNode.haveChildren(currentTreeNode)
				&& TreeNode.haveIndex(currentTreeNode)) {
			return haveBrothers ? NO_CHILDREN_INDEX_BROTHERS 
							: NO_CHILDREN_INDEX_NO_BROTHERS;
		}
		return -1;
	}


}
