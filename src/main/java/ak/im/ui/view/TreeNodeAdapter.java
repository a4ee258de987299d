/*
 * Base adapter for a collapsible tree in a ListView. TreeNodeUtils turns the input objects into a
 * sorted flat list of BaseNodes (allNodes), and visibleNodes is the filtered subset currently
 * shown. Clicking a row toggles expansion of a non-leaf node, recomputes visibleNodes from
 * allNodes, then tells the optional listener the node and position. Subclasses build each row in
 * getConvertView, and getView indents it by the node's level.
 */
package ak.im.ui.view;

import ak.im.module.BaseNode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import im.utils.ConvertUtils;

import java.util.List;

public abstract class TreeNodeAdapter<T> extends BaseAdapter {
    /**
     * Converted from 23dp to pixels once, when the class is initialised.
     */
    public static final int indentPerLevel = ConvertUtils.dip2px(23f);

    protected Context context;
    protected List<BaseNode> allNodes;
    protected List<BaseNode> visibleNodes;
    protected LayoutInflater inflater;
    /**
     * Passed to TreeNodeUtils.getSortedNodes both at construction and on each refresh.
     */
    protected  int level;
    private OnTreeNodeClickListener nodeClickListener;

    public TreeNodeAdapter(ListView view, Context context, List<T> nodes, int level) throws IllegalArgumentException, IllegalAccessException {
        this.context = context;
        this.level = level;
        this.allNodes = TreeNodeUtils.getSortedNodes(nodes,level,false);
        this.visibleNodes = TreeNodeUtils.filterVisibleNode(allNodes);
        inflater = LayoutInflater.from(context);
        // Registering here replaces any item click listener already set on the ListView.
        view.setOnItemClickListener((parent, view1, position, id)->{
            onItemClick(parent,view1,position,id);
        });
    }

    private void onItemClick(AdapterView parent, View view, int position, long id) {
        expandOrCollapse(position);
        if(nodeClickListener != null){
            // The listener runs after the toggle and refresh, so it sees the node's new expansion
            // state.
            nodeClickListener.onClick(visibleNodes.get(position),position);
        }
    }

    public void expandOrCollapse(int position) {
        BaseNode n = visibleNodes.get(position);
        if (n != null) {
            if (!n.isLeaf()) {
                n.setExpand(!n.isExpand());
                visibleNodes = TreeNodeUtils.filterVisibleNode(allNodes);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        return visibleNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseNode node = visibleNodes.get(position);
        View view = getConvertView(node,position,convertView,parent);
        // For example, a level-2 node gets 2 * indentPerLevel of left padding and 3px on the other
        // sides; this overrides any padding the subclass set.
        view.setPadding(node.getLevel() * indentPerLevel, 3, 3, 3);
        return view;
    }

    public abstract View getConvertView(BaseNode node, int position, View convertView, ViewGroup parent);

    public void refreshData(List<T> data){
        try {
                allNodes = TreeNodeUtils.getSortedNodes(data,level,true);
                visibleNodes = TreeNodeUtils.filterVisibleNode(allNodes);
                notifyDataSetChanged();
        } catch (IllegalAccessException e) {
            // On failure the previous node lists stay in place and no change is notified.
            e.printStackTrace();
        }
    }

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener listener){
        this.nodeClickListener = listener;
    }

    public interface OnTreeNodeClickListener{
        public void onClick(BaseNode baseNode,int position);
    }

}
