/*
 * Public parent reference plus a mutable list of untyped child objects.
 */
package com.dalvatra.meiliwenhua.view;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	
    public List<Object> childs= new ArrayList<Object>();
    public Object parent;

}
