package ak.im.module;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the organisation tree: a department, or (when mObj is set) a user in it. The level
 * is the depth below the root; a node is shown when all its ancestors are expanded.
 */
public class BaseNode {
	private String id;
	private String pId;
	private String name;
	private int icon;
	private boolean expand;
	private BaseNode parent;
	private final List<BaseNode> children = new ArrayList<>();
	/** The object the node stands for (a User), or null for a department. */
	public Object mObj;

	public BaseNode(String id, String pId, String name) {
		this.id = id;
		this.pId = pId;
		this.name = name;
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getpId() { return pId; }
	public void setpId(String pId) { this.pId = pId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getIcon() { return icon; }
	public void setIcon(int icon) { this.icon = icon; }
	public BaseNode getParent() { return parent; }
	public void setParent(BaseNode parent) { this.parent = parent; }
	public List<BaseNode> getChildren() { return children; }

	public boolean isExpand() { return expand; }

	/** Collapsing a node collapses everything below it too. */
	public void setExpand(boolean expand) {
		this.expand = expand;
		if (!expand) {
			for (BaseNode child : children) child.setExpand(false);
		}
	}

	public boolean isRoot() { return parent == null; }
	public boolean isLeaf() { return children.isEmpty(); }
	public boolean isParentExpand() { return parent == null || parent.isExpand(); }

	public int getLevel() { return parent == null ? 0 : parent.getLevel() + 1; }

	/** How many users there are below this node, at any depth. */
	public int getAllChildCount() {
		int count = 0;
		for (BaseNode child : children) {
			if (child.mObj != null) count++;
			count += child.getAllChildCount();
		}
		return count;
	}
}
