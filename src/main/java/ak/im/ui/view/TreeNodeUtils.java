/*
 * Turns plain data objects into a flattened tree of BaseNode rows for an expandable list.
 * Annotated fields are read by reflection to get each object's id, parent id, name and payload.
 * Nodes are linked by matching ids and then walked depth first from the roots, expanding levels up
 * to a given depth. A static cache keeps each node object per id across calls, so repeated builds
 * reuse and reset the same nodes.
 */
package ak.im.ui.view;

import ak.im.module.BaseNode;

import annotation.TreeNodeIdField;
import annotation.TreeNodeNameField;
import annotation.TreeNodeObjField;
import annotation.TreeNodeParentIdField;

import app.ids.DrawableRes;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TreeNodeUtils {
    /**
     * Shared across calls and created lazily on the first build; an id maps to the same BaseNode
     * every time it appears.
     */
    public static ConcurrentHashMap<String, BaseNode> nodeCache;
    /**
     * Depth-first walk that appends a node before its children. A node is expanded when its level
     * is no deeper than defaultExpandLevel; e.g. with level 1, roots (level 1) expand and their
     * children (level 2) do not.
     */
    private static void addNodeRecursive(List<BaseNode> nodes, BaseNode n, int defaultExpandLevel, int currentLevel) {
        nodes.add(n);
        if (defaultExpandLevel >= currentLevel) {
            n.setExpand(true);
        }
        if (n.isLeaf()) return;
        for (int i = 0; i < n.getChildren().size(); i++) {
            addNodeRecursive(nodes, n.getChildren().get(i), defaultExpandLevel, currentLevel + 1);
        }
    }

    private static <T> List<BaseNode> buildNodeTree(List<T> datas) throws IllegalArgumentException,
        IllegalAccessException {
        List<BaseNode> baseNodes = new ArrayList<BaseNode>();
        // Ids and parent ids default to "-1" when no annotated field sets them; name and payload
        // default to null.
        for (T data : datas) {
            BaseNode node = null;
            String id = "-1";
            String pid = "-1";
            String name = null;
            Object treeObj = null;
            Class<?> clz = data.getClass();
            Field[] fields = clz.getDeclaredFields();
            for (Field field : fields) {
                if (field.getAnnotation(TreeNodeIdField.class) != null) {
                    field.setAccessible(true);
                    id = (String) field.get(data);
                }
                if (field.getAnnotation(TreeNodeParentIdField.class) != null) {
                    field.setAccessible(true);
                    pid = (String) field.get(data);
                }
                if (field.getAnnotation(TreeNodeNameField.class) != null) {
                    field.setAccessible(true);
                    name = (String) field.get(data);
                }
                if (field.getAnnotation(TreeNodeObjField.class) != null) {
                    field.setAccessible(true);
                    treeObj = field.get(data);
                }
                // Stops scanning fields once all four values are set.
                if (!"-1".equals(id) && !"-1".equals(pid) && name != null && treeObj != null) break;
            }
            // Objects with id "0" produce no node.
            if ("0".equals(id)) continue;
            if (nodeCache == null) nodeCache = new ConcurrentHashMap<String, BaseNode>(datas.size());
            node = nodeCache.get(id);
            if (node == null) {
                node = new BaseNode(id, pid, name);
                nodeCache.put(id, node);
            } else {
                node.setId(id);
                node.setpId(pid);
                node.setName(name);
                node.getChildren().clear();
                node.setParent(null);
            }
            node.setExpand(false);
            node.mObj = treeObj;
            baseNodes.add(node);
        }

        // Each pair is compared once, both ways; e.g. A with id "1" and B with pId "1" makes B a
        // child of A whatever their order in the list.
        for (int i = 0; i < baseNodes.size(); i++) {
            BaseNode n = baseNodes.get(i);
            for (int j = i + 1; j < baseNodes.size(); j++) {
                BaseNode m = baseNodes.get(j);
                if (m.getpId().equals(n.getId())) {
                    n.getChildren().add(m);
                    m.setParent(n);
                } else if (m.getId().equals(n.getpId())) {
                    m.getChildren().add(n);
                    n.setParent(m);
                }
            }
        }

        // All nodes are collapsed at this point, so a node with children gets the right arrow and
        // a leaf gets -1.
        for (BaseNode n : baseNodes) {
            updateIcon(n);
        }
        return baseNodes;
    }

    private static List<BaseNode> getRootNodes(List<BaseNode> baseNodes) {
        List<BaseNode> root = new ArrayList<BaseNode>();
        for (BaseNode node : baseNodes) {
            if (node.isRoot()) {
                root.add(node);
            }
        }
        return root;
    }

    private static void updateIcon(BaseNode node) {
        if (node.getChildren().size() > 0 && node.isExpand()) {
            node.setIcon(DrawableRes.arrow_down);
        } else if (node.getChildren().size() > 0 && !node.isExpand()) {
            node.setIcon(DrawableRes.arrow_right);
        } else {
            node.setIcon(-1);
        }
    }

    /**
     * Keeps roots and nodes whose parent BaseNode reports as expanded, and refreshes each kept
     * node's arrow to match its current expand flag.
     */
    public static List<BaseNode> filterVisibleNode(List<BaseNode> totalNodes) {
        List<BaseNode> ret = new ArrayList<BaseNode>();
        for (BaseNode n : totalNodes) {
            if (n.isRoot() || n.isParentExpand()) {
                updateIcon(n);
                ret.add(n);
            }
        }
        return ret;
    }

    /**
     * Builds and links nodes, then flattens each root's subtree in turn into one list. Nodes
     * expanded by addNodeRecursive keep the icon set during the build until filterVisibleNode
     * refreshes it.
     */
    public static <T> List<BaseNode> getSortedNodes(List<T> datas, int defaultExpandLevel,
                                                    boolean ignoreRoot) throws IllegalArgumentException, IllegalAccessException {
        List<BaseNode> baseNodes = buildNodeTree(datas);
        List<BaseNode> roots = getRootNodes(baseNodes);

        List<BaseNode> ret = new ArrayList<BaseNode>();

        for (BaseNode n : roots) {
            addNodeRecursive(ret, n, defaultExpandLevel, 1);
        }
        return ret;
    }
}
