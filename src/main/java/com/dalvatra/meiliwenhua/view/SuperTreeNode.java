/*
 * Public parent reference plus a mutable list of TreeViewAdapter.TreeNode children.
 */
package com.dalvatra.meiliwenhua.view;

import java.util.ArrayList;
import java.util.List;

public class SuperTreeNode {
	
    public List<TreeViewAdapter.TreeNode> childs= new ArrayList<TreeViewAdapter.TreeNode>();
    public Object parent;

}
