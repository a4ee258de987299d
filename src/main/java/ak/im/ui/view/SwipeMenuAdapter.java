/*
 * Wraps a BeanListAdapter so each of its rows sits inside a SwipeMenuLayout with a swipe menu
 * behind it. List queries and data-set observers pass straight to the wrapped adapter. getView
 * asks the wrapped adapter for the content view and picks menu type 1 for rows whose name is
 * neither the assistant nor the current user, type 0 otherwise. It builds or rebuilds the menu
 * through the createMenu hook. Menu item clicks come back through onItemClick and go on to the
 * listener together with the row position.
 */
package ak.im.ui.view;

import ak.im.module.ChatHisBean;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import im.utils.AkeyChatUtils;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.List;

public class SwipeMenuAdapter extends BaseAdapter implements SwipeMenuView.OnSwipeItemClickListener {

    /**
     * The bean of the item currently being bound.
     */
    private Object currentItem = null;

    /**
     * The name (or chat partner) of the item currently being bound.
     */
    private String userName;

    private ListAdapter adapter;

    private Context context;

    private List<Object> beans;

    private SwipeMenuListView.OnMenuItemClickListener listener;

    public SwipeMenuAdapter(Context context, BeanListAdapter adapter) {
        this.adapter = adapter;
        this.context = context;
        // The bean list is fetched once here; getView reads rows from it by position, so it must
        // line up with the wrapped adapter's rows.
        beans = adapter.getBeans();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers register on the wrapped adapter, so its data-set notifications reach the list
        // view directly.
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        Object bean=beans.get(position);
        currentItem=bean;
        // Picks the name used to choose the menu type; for any other bean type, userName keeps the
        // value from the previous call.
        if(bean instanceof User){
            userName=((User) bean).getName();
        }else if(bean instanceof Group){
            userName=((Group) bean).getName();
        }else if(bean instanceof ChatHisBean){
            userName=((ChatHisBean) bean).getWith();
        }

        SwipeMenuLayout layout = null;
        if (convertView == null) {
            // With no recycled view, the content comes from the wrapped adapter and gets a new
            // menu and layout. Casting parent to SwipeMenuListView requires this adapter to be set
            // only on such a list.
            View contentView = adapter.getView(position, convertView, parent);
            SwipeMenu menu = new SwipeMenu(context);

            // Another contact gets type 1; the assistant or the current user's own account gets
            // type 0.
            if(!AkeyChatUtils.isAKeyAssistant(userName)&&!UserManager.getInstance().isUserMebyJID(userName)){
                menu.setViewType(1);
            }else{
                menu.setViewType(0);
            }

            menu.setContentView(contentView);

            createMenu(menu);//创建菜单
            SwipeMenuView menuView = new SwipeMenuView(menu,
                    (SwipeMenuListView) parent);
            menuView.setOnSwipeItemClickListener(this);

            SwipeMenuListView listView = (SwipeMenuListView) parent;
            layout = new SwipeMenuLayout(contentView, menuView,
                    listView.getCloseInterpolator(),
                    listView.getOpenInterpolator());

            layout.setPosition(position);
        } else {
            layout = (SwipeMenuLayout) convertView;
            // Hands the recycled content view back to the wrapped adapter so it can rebind that
            // view in place.
            View contentView = adapter.getView(position, layout.getContentView(), parent);
            if(!AkeyChatUtils.isAKeyAssistant(userName)&&!UserManager.getInstance().isUserMebyJID(userName)){
                // The menu is rebuilt only when the recycled layout's menu has the wrong type; a
                // matching menu is kept as it is.
                if(layout.getMenuView().getmMenu().getViewType()!=1){
                    SwipeMenu menu = new SwipeMenu(context);
                    menu.setViewType(1);
                    menu.setContentView(contentView);
                    createMenu(menu);
                    SwipeMenuView menuView = new SwipeMenuView(menu,
                            (SwipeMenuListView) parent);
                    menuView.setOnSwipeItemClickListener(this);
                    layout.setMenuView(menuView);
                }
            }else{
                if(layout.getMenuView().getmMenu().getViewType()!=0){
                    SwipeMenu menu = new SwipeMenu(context);
                    menu.setViewType(0);
                    menu.setContentView(contentView);
                    createMenu(menu);
                    SwipeMenuView menuView = new SwipeMenuView(menu,
                            (SwipeMenuListView) parent);
                    menuView.setOnSwipeItemClickListener(this);
                    layout.setMenuView(menuView);
                }
            }


            // Closes a menu left open at the row's previous position before the layout is shown at
            // the new one.
            layout.closeMenu();
            layout.setPosition(position);
        }
        // Swipe is switched per position only when the wrapped adapter implements
        // SwipeEnableAdapter; otherwise the layout's setting is left untouched.
        if (adapter instanceof SwipeEnableAdapter) {
            layout.setSwipEnable(((SwipeEnableAdapter) adapter).getSwipEnableByPosition(position));
        }
        return layout;
    }

    /**
     * Hook for adding items to the menu; does nothing by default.
     *
     * @param menu the menu being built
     */
    public void createMenu(SwipeMenu menu) {
    }

    @Override
    public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
        // Without a listener, menu clicks are ignored.
        if (listener != null) {
            listener.onMenuItemClick(view.getPosition(), menu, index);
        }
    }

    public void setOnSwipeItemClickListener(SwipeMenuListView.OnMenuItemClickListener listener) {
        this.listener = listener;
    }


}
