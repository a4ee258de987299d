/*
 * Binds a mixed list of search result models to ListView rows, where each model's getType() code
 * picks both a row layout with its holder and the code that fills it. getView inflates a row and
 * tags it with a holder only when no recycled view is offered, then always casts the tag back and
 * fills the avatar, the name and up to two matched-field lines. The field helpers share one
 * pattern: pick a label for the field key, cut the text around the keyword with ellipsize, then
 * color the match green. Callers set the keyword and listeners first, and change data through
 * refreshList or removeAResult, which both call notifyDataSetChanged.
 */
package ak.im.ui.view;

import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.BotSearchResultModel;
import ak.im.module.CSearchResultModel;
import ak.im.module.ChannelSearchResultModel;
import ak.im.module.GSearchResultModel;
import ak.im.module.Group;
import ak.im.module.MSearchResultModel;
import ak.im.module.SearchResultModel;
import ak.im.module.StgBotSearchResultModel;
import ak.im.module.StgChannelSearchResultModel;
import ak.im.module.StgGSearchResultModel;
import ak.im.module.StgUSearchResultModel;
import ak.im.module.USearchResultModel;
import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;
import im.utils.StringUtils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import common.ByteArrayReverser;

import java.util.List;

/**
 * @Title: SearchResultAdapter
 * @Package ak.im.ui.view
 * @Description:
 *           主要用来显示搜索结果
 */
public class SearchResultAdapter extends BaseAdapter
{
    /**
     * Backing list read by getCount, getItem, getItemViewType and getView. A null list makes
     * getCount report zero. refreshList swaps the reference, and removeAResult removes from this
     * same object in place, so the list handed in by the caller is the one that shrinks.
     */
    private List<SearchResultModel> results;
    /**
     * Obtained once from the context's LAYOUT_INFLATER_SERVICE in the constructor. Every row
     * layout in getView is inflated with a null parent.
     */
    private LayoutInflater inflater;
    /**
     * Source of every string resource, the green highlight color and the inflater. It is kept for
     * the adapter's whole lifetime.
     */
    private Context context;
    //all listeners
    private View.OnClickListener itemListener;
    /**
     * Attached only to the action button of type 13 rows, with the row's model as the button's
     * tag.
     */
    private View.OnClickListener addUserListener;
    /**
     * Attached only to the action button of type 14 rows, which is labelled request_join on each
     * bind.
     */
    private View.OnClickListener joinGroupListener;
    /**
     * Attached only to the follow button of type 20 rows, which is labelled follow_channel on each
     * bind.
     */
    private View.OnClickListener followChannelListener;
    /**
     * Attached only to the follow button of type 24 rows, which is labelled follow_bot on each
     * bind.
     */
    private View.OnClickListener followBotListener;

    /**
     * Text searched for in every displayed field. Each highlighter looks for it with indexOf on a
     * lowercased copy of the field, so it matches regardless of case only when it is itself
     * lowercase. Its length sets how many characters the green span covers.
     */
    private String searchKeyWords = "";
    /**
     * Read only by type 17 rows whose model name is empty, where it fills the
     * search_more_after_click template. Matching and highlighting use searchKeyWords instead.
     */
    private String showSearchKeyWords = "";
    /**
     * Count of characters ellipsize keeps on each side of a match, and that bindMessageText keeps
     * after a match. With 3, a match at index 6 keeps the three characters before it.
     */
    private int abbreviateLength = 3;

    /**
     * Stores the list reference without copying it, so later edits the caller makes to that list
     * show once notifyDataSetChanged runs.
     */
    public SearchResultAdapter(Context context, List<SearchResultModel> results)
    {
        this.results = results;
        this.inflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.context = context;
    }
    /**
     * Sets the keyword every highlight helper uses. It does not redraw anything, so rows already
     * on screen keep their old highlight until the list is refreshed.
     */
    public void setmSearchKeyWords(String k)
    {
        searchKeyWords = k;
    }

    /**
     * This listener is attached to the root view of every row type except the title row, and each
     * root view gets its model as tag. While it is null, the listener is not attached.
     */
    public void setmItemListener(View.OnClickListener listener)
    {
        this.itemListener = listener;
    }

    /**
     * Used only for type 13 rows and only when non-null at bind time.
     */
    public void setmAddUserListener(View.OnClickListener listener)
    {
        this.addUserListener = listener;
    }

    /**
     * Used only for type 14 rows and only when non-null at bind time.
     */
    public void setmJoinGroupListener(View.OnClickListener listener)
    {
        this.joinGroupListener = listener;
    }

    /**
     * Used only for type 20 rows and only when non-null at bind time.
     */
    public void setmFollowChannelListener(View.OnClickListener listener) {
        this.followChannelListener = listener;
    }
    /**
     * Used only for type 24 rows and only when non-null at bind time.
     */
    public void setFollowBotListener(View.OnClickListener listener){
        followBotListener = listener;
    }

    /**
     * Sets the display form of the query for type 17 rows. Like the other setters, it does not
     * refresh the list.
     */
    public void setmShowSearchKeyWords(String showSearchKeyWords) {
        this.showSearchKeyWords = showSearchKeyWords;
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty, so the ListView shows no rows instead of failing.
        return results == null ? 0 : results.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the model itself, the same object that click listeners find as the clicked
        // view's tag.
        return results.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so an id refers to a different model after refreshList
        // or removeAResult shifts the rows.
        return position;
    }
    @Override
    public int getItemViewType(int position) {
        // The model's type code is used directly as the view type, so every code must stay within
        // 0 to getViewTypeCount() - 1. The codes handled here run from 1 to 25.
        return results.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        // 6 + 10 + 10 + 5 gives 31 slots, which covers the largest handled code, 25. A new type
        // code of 31 or more would need this sum raised, or ListView recycling would break.
        return 6 + 10 + 10 + 5;
    }

    /**
     * Works in two passes keyed on the same view type. The first switch runs only for a fresh row:
     * it inflates the layout for that type and caches its child views in a holder set as the
     * view's tag. The second switch always runs and refills every field from the model at this
     * position. A recycled convertView is assumed to carry the holder class of this type, which
     * holds because ListView recycles views per view type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int itemViewType = getItemViewType(position);
        View v = convertView;
        SearchResultModel m = results.get(position);
        // Holders are built only here. A recycled view already carries in its tag the holder
        // created for the same type.
        if(convertView == null){
            switch (itemViewType){
                // Title rows hold only a text view. They have no root view to click and no avatar.
                case 12:
                    SearchTitleHolder titleHolder = new SearchTitleHolder();
                    v = inflater.inflate(LayoutRes.search_result_title_item,null);
                    titleHolder.titleTxt = (TextView)v.findViewById(ViewIds.search_category_title);
                    v.setTag(titleHolder);
                    break;
                case 1:
                    // This is the only holder that looks up tv_org, which bindUserText later fills
                    // or hides.
                    UserResultHolder holder = new UserResultHolder();
                    v = inflater.inflate(LayoutRes.search_result_u_g_item, null);
                    holder.rootView = v.findViewById(ViewIds.view);
                    holder.avatarImg = (ImageView)v.findViewById(ViewIds.avatar_img);
                    holder.displayNameTxt = (TextView)v.findViewById(ViewIds.display_name_txt);
                    holder.orgTxt = v.findViewById(ViewIds.tv_org);
                    holder.t1Txt = (TextView)v.findViewById(ViewIds.t1);
                    holder.t2Txt = (TextView)v.findViewById(ViewIds.t2);
                    v.setTag(holder);
                    break;
                case 2:
                    // Types 2, 4, 6, 11, 15, 16, 17, 18, 21, 22 and 25 all inflate
                    // search_result_more_item and cache just a root view and a title.
                    UserMoreHolder userMoreHolder = new UserMoreHolder();
                    v = inflater.inflate(LayoutRes.search_result_more_item,null);
                    userMoreHolder.rootView = v.findViewById(ViewIds.view);
                    userMoreHolder.titleTxt = (TextView)v.findViewById(ViewIds.title);
                    v.setTag(userMoreHolder);
                    break;
                case 3:
                    GroupResultHolder groupResultHolder = new GroupResultHolder();
                    // Group, call-log, channel and bot result rows share search_result_u_g_item
                    // with user rows, but their holders do not look up tv_org.
                    v = inflater.inflate(LayoutRes.search_result_u_g_item,null);
                    groupResultHolder.rootView = v.findViewById(ViewIds.view);
                    groupResultHolder.avatarImg = (ImageView)v.findViewById(ViewIds.avatar_img);
                    groupResultHolder.displayNameTxt = (TextView)v.findViewById(ViewIds.display_name_txt);
                    groupResultHolder.t1Txt = (TextView)v.findViewById(ViewIds.t1);
                    groupResultHolder.t2Txt = (TextView)v.findViewById(ViewIds.t2);
                    v.setTag(groupResultHolder);
                    break;
                case 4:
                    GroupMoreHolder groupMoreHolder = new GroupMoreHolder();
                    v = inflater.inflate(LayoutRes.search_result_more_item,null);
                    groupMoreHolder.rootView = v.findViewById(ViewIds.view);
                    groupMoreHolder.titleTxt = (TextView)v.findViewById(ViewIds.title);
                    v.setTag(groupMoreHolder);
                    break;
                case 5:
                    MessageResultHolder messageResultHolder = new MessageResultHolder();
                    // Message rows use their own layout with a single content line instead of the
                    // t1 and t2 pair.
                    v = inflater.inflate(LayoutRes.search_result_msg_item, null);
                    messageResultHolder.rootView = v.findViewById(ViewIds.view);
                    messageResultHolder.avatarImg = v.findViewById(ViewIds.avatar_img);
                    messageResultHolder.displayNameTxt = v.findViewById(ViewIds.display_name_txt);
                    messageResultHolder.contentTxt = v.findViewById(ViewIds.content);
                    v.setTag(messageResultHolder);
                    break;
                case 6:
                    MessageMoreHolder messageMoreHolder = new MessageMoreHolder();
                    v = inflater.inflate(LayoutRes.search_result_more_item, null);
                    messageMoreHolder.rootView = v.findViewById(ViewIds.view);
                    messageMoreHolder.titleTxt = v.findViewById(ViewIds.title);
                    v.setTag(messageMoreHolder);
                    break;
                case 10:
                    CallLogResultHolder callLogResultHolder = new CallLogResultHolder();
                    v = inflater.inflate(LayoutRes.search_result_u_g_item,null);
                    callLogResultHolder.rootView = v.findViewById(ViewIds.view);
                    callLogResultHolder.avatarImg = v.findViewById(ViewIds.avatar_img);
                    callLogResultHolder.displayNameTxt = v.findViewById(ViewIds.display_name_txt);
                    callLogResultHolder.t1Txt = v.findViewById(ViewIds.t1);
                    callLogResultHolder.t2Txt = v.findViewById(ViewIds.t2);
                    v.setTag(callLogResultHolder);
                    break;
                case 11:
                    CallLogMoreHolder callLogMoreHolder = new CallLogMoreHolder();
                    v = inflater.inflate(LayoutRes.search_result_more_item,null);
                    callLogMoreHolder.rootView = v.findViewById(ViewIds.view);
                    callLogMoreHolder.titleTxt = v.findViewById(ViewIds.title);
                    v.setTag(callLogMoreHolder);
                    break;
                case 13:
                    RemoteUserResultHolder remoteUserResultHolder = new RemoteUserResultHolder();
                    // Remote rows use search_result_remote_item. Only this user variant reads t3
                    // and server_id. Types 14, 20 and 24 read op_btn into opBtn or followBtn.
                    v = inflater.inflate(LayoutRes.search_result_remote_item,null);
                    remoteUserResultHolder.rootView = v.findViewById(ViewIds.view);
                    remoteUserResultHolder.avatarImg = v.findViewById(ViewIds.avatar_img);
                    remoteUserResultHolder.displayNameTxt = v.findViewById(ViewIds.display_name_txt);
                    remoteUserResultHolder.t1Txt = v.findViewById(ViewIds.t1);
                    remoteUserResultHolder.t2Txt = v.findViewById(ViewIds.t2);
                    remoteUserResultHolder.t3Txt = v.findViewById(ViewIds.t3);
                    remoteUserResultHolder.opBtn = v.findViewById(ViewIds.op_btn);
                    remoteUserResultHolder.serverIdTxt = v.findViewById(ViewIds.server_id);
                    v.setTag(remoteUserResultHolder);
                    break;
                case 14:
                    RemoteGroupResultHolder remoteGroupResultHolder = new RemoteGroupResultHolder();
                    v = inflater.inflate(LayoutRes.search_result_remote_item,null);
                    remoteGroupResultHolder.rootView = v.findViewById(ViewIds.view);
                    remoteGroupResultHolder.avatarImg = v.findViewById(ViewIds.avatar_img);
                    remoteGroupResultHolder.displayNameTxt = v.findViewById(ViewIds.display_name_txt);
                    remoteGroupResultHolder.t1Txt = v.findViewById(ViewIds.t1);
                    remoteGroupResultHolder.t2Txt = v.findViewById(ViewIds.t2);
                    remoteGroupResultHolder.opBtn = v.findViewById(ViewIds.op_btn);
                    v.setTag(remoteGroupResultHolder);
                    break;
                case 15:
                    RemoteMoreHolder remoteMoreHolder = new RemoteMoreHolder();
                    v = inflater.inflate(LayoutRes.search_result_more_item, null);
                    remoteMoreHolder.rootView = v.findViewById(ViewIds.view);
                    remoteMoreHolder.titleTxt = v.findViewById(ViewIds.title);
                    v.setTag(remoteMoreHolder);
                    break;
                case 16:
                    ChannelMoreHolder channelMoreHolder = new ChannelMoreHolder();
                    v = inflater.inflate(LayoutRes.search_result_more_item, null);
                    channelMoreHolder.rootView = v.findViewById(ViewIds.view);
                    channelMoreHolder.titleTxt = v.findViewById(ViewIds.title);
                    v.setTag(channelMoreHolder);
                    break;
                case 19:
                    ChannelResultHolder channelResultHolder = new ChannelResultHolder();
                    v = inflater.inflate(LayoutRes.search_result_u_g_item, null);
                    channelResultHolder.rootView = v.findViewById(ViewIds.view);
                    channelResultHolder.avatarImg = v.findViewById(ViewIds.avatar_img);
                    channelResultHolder.displayNameTxt = v.findViewById(ViewIds.display_name_txt);
                    channelResultHolder.t1Txt = v.findViewById(ViewIds.t1);
                    channelResultHolder.t2Txt = v.findViewById(ViewIds.t2);
                    v.setTag(channelResultHolder);
                    break;
                case 20:
                    RemoteChannelResultHolder remoteChannelResultHolder =  new RemoteChannelResultHolder();
                    v = inflater.inflate(LayoutRes.search_result_remote_item, null);
                    remoteChannelResultHolder.rootView = v.findViewById(ViewIds.view);
                    remoteChannelResultHolder.avatarImg = v.findViewById(ViewIds.avatar_img);
                    remoteChannelResultHolder.displayNameTxt = v.findViewById(ViewIds.display_name_txt);
                    remoteChannelResultHolder.t1Txt = v.findViewById(ViewIds.t1);
                    remoteChannelResultHolder.t2Txt = v.findViewById(ViewIds.t2);
                    // The same op_btn id is kept under the name followBtn for channel rows, and
                    // for bot rows in type 24.
                    remoteChannelResultHolder.followBtn = v.findViewById(ViewIds.op_btn);
                    v.setTag(remoteChannelResultHolder);
                    break;
                case 18:
                    ChannelFollowMoreHolder channelFollowMoreHolder = new ChannelFollowMoreHolder();
                    v = inflater.inflate(LayoutRes.search_result_more_item, null);
                    channelFollowMoreHolder.rootView = v.findViewById(ViewIds.view);
                    channelFollowMoreHolder.titleTxt = v.findViewById(ViewIds.title);
                    v.setTag(channelFollowMoreHolder);
                    break;
                case 21:
                    ServiceMoreHolder serviceMoreHolder = new  ServiceMoreHolder();
                    v = inflater.inflate(LayoutRes.search_result_more_item, null);
                    serviceMoreHolder.rootView = v.findViewById(ViewIds.view);
                    serviceMoreHolder.titleTxt = v.findViewById(ViewIds.title);
                    v.setTag(serviceMoreHolder);
                    break;
                case 17:
                    UserMoreAfterClickHolder userMoreAfterClickHolder = new UserMoreAfterClickHolder();
                    v = inflater.inflate(LayoutRes.search_result_more_item, null);
                    userMoreAfterClickHolder.rootView = v.findViewById(ViewIds.view);
                    userMoreAfterClickHolder.titleTxt = v.findViewById(ViewIds.title);
                    v.setTag(userMoreAfterClickHolder);
                    break;
                case 22:
                    BotMoreHolder botMoreHolder = new BotMoreHolder();
                    v = inflater.inflate(LayoutRes.search_result_more_item,null);
                    botMoreHolder.rootView = v.findViewById(ViewIds.view);
                    botMoreHolder.titleTxt = v.findViewById(ViewIds.title);
                    v.setTag(botMoreHolder);
                    break;
                case 23:
                    BotResultHolder botResultHolder = new BotResultHolder();
                    v = inflater.inflate(LayoutRes.search_result_u_g_item, null);
                    botResultHolder.rootView = v.findViewById(ViewIds.view);
                    botResultHolder.avatarImg = v.findViewById(ViewIds.avatar_img);
                    botResultHolder.displayNameTxt = v.findViewById(ViewIds.display_name_txt);
                    botResultHolder.t1Txt = v.findViewById(ViewIds.t1);
                    botResultHolder.t2Txt = v.findViewById(ViewIds.t2);
                    v.setTag(botResultHolder);
                    break;
                case 24:
                    RemoteBotResultHolder remoteBotResultHolder = new RemoteBotResultHolder();
                    v = inflater.inflate(LayoutRes.search_result_remote_item, null);
                    remoteBotResultHolder.rootView = v.findViewById(ViewIds.view);
                    remoteBotResultHolder.avatarImg = v.findViewById(ViewIds.avatar_img);
                    remoteBotResultHolder.displayNameTxt = v.findViewById(ViewIds.display_name_txt);
                    remoteBotResultHolder.t1Txt = v.findViewById(ViewIds.t1);
                    remoteBotResultHolder.t2Txt = v.findViewById(ViewIds.t2);
                    remoteBotResultHolder.followBtn = v.findViewById(ViewIds.op_btn);
                    v.setTag(remoteBotResultHolder);
                    break;
                case 25:
                    ContactMoreHolder contactMoreHolder = new ContactMoreHolder();
                    v = inflater.inflate(LayoutRes.search_result_more_item, null);
                    contactMoreHolder.rootView = v.findViewById(ViewIds.view);
                    contactMoreHolder.titleTxt = v.findViewById(ViewIds.title);
                    v.setTag(contactMoreHolder);
                    break;
                default:
                    break;
            }
        }

        //stg user/group/channel/service/bots
        //local user/group/channel/service/bots
        //chat record
        //call log

        switch (itemViewType){
            // Title rows show the model's display name as plain text, without keyword
            // highlighting.
            case 12:
                SearchTitleHolder holder_title = (SearchTitleHolder) v.getTag();
                holder_title.titleTxt.setText(m.getDisplayName());
                break;
            // At most two matched fields are shown. The first two keys of the content array go to
            // t1 and t2 in the SparseArray's ascending key order, and any further keys are not
            // displayed. Visibility is set on every bind because a recycled row may have shown a
            // different number of lines.
            case 1:
                UserResultHolder user_result_holder = (UserResultHolder)v.getTag();
                bindAvatar(user_result_holder.avatarImg, m);
                USearchResultModel um = (USearchResultModel)m;
                SparseArray<String> uSparseArray = um.getmContentArray();
                setHighlightedText(user_result_holder.displayNameTxt, m.getDisplayName());
                if(um.getmContentArray().size() <= 0){
                    user_result_holder.t1Txt.setVisibility(View.GONE);
                    user_result_holder.t2Txt.setVisibility(View.GONE);
                }else if(um.getmContentArray().size() == 1){
                    user_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    int key = uSparseArray.keyAt(0);
                    // Both calls pass the same orgTxt, so with two matched fields the organization
                    // line is set twice from the same User.
                    bindUserText(user_result_holder.t1Txt, user_result_holder.orgTxt, um, key, um.getUser());
                    user_result_holder.t2Txt.setVisibility(View.GONE);
                }else if(um.getmContentArray().size() >= 2){
                    user_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    user_result_holder.t2Txt.setVisibility(View.VISIBLE);
                    int key = uSparseArray.keyAt(0);
                    bindUserText(user_result_holder.t1Txt, user_result_holder.orgTxt, um, key, um.getUser());
                    key = uSparseArray.keyAt(1);
                    bindUserText(user_result_holder.t2Txt, user_result_holder.orgTxt, um, key,um.getUser());
                }
                // The root view carries the model as its tag so the shared itemListener can tell
                // which result was clicked.
                if(itemListener != null) {
                    user_result_holder.rootView.setOnClickListener(itemListener);
                    user_result_holder.rootView.setTag(m);
                }
                break;
            // More rows read as check_all, the count and x_result joined by spaces; a count of 12
            // gives check_all + " 12 " + x_result. The variables check_all, count and single are
            // declared in this case and reused by the later more cases of this switch.
            case 2:
                UserMoreHolder user_more_holder = (UserMoreHolder)v.getTag();
                String check_all = context.getString(StringRes.check_all);
                int count = m.getCount();
                String single = context.getString(StringRes.x_result);
                user_more_holder.titleTxt.setText(check_all + " " + count + " " + single);
                if(itemListener != null) {
                    user_more_holder.rootView.setOnClickListener(itemListener);
                    user_more_holder.rootView.setTag(m);
                }
                break;
            case 3:
                // Group rows follow the user-row pattern but bind their lines through
                // bindGroupText, which handles the member-list key specially.
                GroupResultHolder group_result_holder = (GroupResultHolder)v.getTag();

                bindAvatar(group_result_holder.avatarImg, m);
                GSearchResultModel gm = (GSearchResultModel)m;
                SparseArray<String> gSparseArray = gm.getmContentArray();
                setHighlightedText(group_result_holder.displayNameTxt, m.getDisplayName());
                if(gm.getmContentArray().size() <= 0){
                    group_result_holder.t1Txt.setVisibility(View.GONE);
                    group_result_holder.t2Txt.setVisibility(View.GONE);
                }else if(gm.getmContentArray().size() == 1){
                    group_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    int key = gSparseArray.keyAt(0);
                    bindGroupText(group_result_holder.t1Txt, gm, key);
                    group_result_holder.t2Txt.setVisibility(View.GONE);
                }else if(gm.getmContentArray().size() >= 2){
                    group_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    group_result_holder.t2Txt.setVisibility(View.VISIBLE);
                    int key = gSparseArray.keyAt(0);
                    bindGroupText(group_result_holder.t1Txt, gm, key);
                    key = gSparseArray.keyAt(1);
                    bindGroupText(group_result_holder.t2Txt, gm, key);
                }
                if(itemListener!=null) {
                    group_result_holder.rootView.setOnClickListener(itemListener);
                    group_result_holder.rootView.setTag(m);
                }
                break;
            case 4:
                GroupMoreHolder group_more_holder = (GroupMoreHolder)v.getTag();
                check_all = context.getString(StringRes.check_all);
                count = m.getCount();
                single = context.getString(StringRes.x_result);
                group_more_holder.titleTxt.setText(check_all + " " + count + " " + single);
                if(itemListener != null) {
                    group_more_holder.rootView.setOnClickListener(itemListener);
                    group_more_holder.rootView.setTag(m);
                }
                break;
            case 5:
                // Message rows show the display name without highlighting and at most one matched
                // field. When the model's name equals the signed-in username, the fixed
                // private_cloud image replaces the avatar lookup.
                MessageResultHolder message_result_holder = (MessageResultHolder)v.getTag();
                MSearchResultModel mm = (MSearchResultModel)m;
                message_result_holder.displayNameTxt.setText(m.getDisplayName());
                if(AppConfigManager.getInstance().getUsername().equals(mm.getName())){
                    GlideImageManager.getInstance().loadImageFromResource(message_result_holder.avatarImg, DrawableRes.private_cloud);
                } else {
                    bindAvatar(message_result_holder.avatarImg, m);
                }
                SparseArray<String> mSparseArray = mm.getmContentArray();
                // Only the first key of the content array is passed to bindMessageText.
                if(mm.getmContentArray().size() >= 1){
                    int key = mSparseArray.keyAt(0);
                    bindMessageText(message_result_holder.contentTxt, mm, key);
                }
                if(itemListener != null) {
                    message_result_holder.rootView.setOnClickListener(itemListener);
                    message_result_holder.rootView.setTag(m);
                }
                break;
            case 6:
                MessageMoreHolder message_more_holder = (MessageMoreHolder)v.getTag();
                check_all = context.getString(StringRes.check_all);
                count = m.getCount();
                single = context.getString(StringRes.x_result);
                message_more_holder.titleTxt.setText(check_all + " " + count + " " + single);
                if(itemListener != null) {
                    message_more_holder.rootView.setOnClickListener(itemListener);
                    message_more_holder.rootView.setTag(m);
                }
                break;
            case 10:
                // Call-log rows with one entry show that value followed by the x_call_log text in
                // t1. With two or more, the first key's value plus x_call_log goes to t2, and t1
                // shows the second key highlighted through bindCallLogText, so the screen order is
                // the reverse of key order.
                CallLogResultHolder call_log_result_holder = (CallLogResultHolder)v.getTag();
                bindAvatar(call_log_result_holder.avatarImg, m);
                CSearchResultModel cm = (CSearchResultModel)m;
                SparseArray cSparseArray = cm.getmContentArray();
                setHighlightedText(call_log_result_holder.displayNameTxt, m.getDisplayName());
                if(cm.getmContentArray().size() == 1){
                    call_log_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    call_log_result_holder.t2Txt.setVisibility(View.GONE);
                    int key = cSparseArray.keyAt(0);
                    call_log_result_holder.t1Txt.setText(((String) cSparseArray.get(key) + context.getString(StringRes.x_call_log)));
                }else if(cm.getmContentArray().size() >= 2){
                    call_log_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    call_log_result_holder.t2Txt.setVisibility(View.VISIBLE);
                    int key = cSparseArray.keyAt(0);
                    call_log_result_holder.t2Txt.setText(((String) cSparseArray.get(key) + context.getString(StringRes.x_call_log)));
                    key = cSparseArray.keyAt(1);
                    bindCallLogText(call_log_result_holder.t1Txt, cm, key);
                }
                if(itemListener != null) {
                    call_log_result_holder.rootView.setOnClickListener(itemListener);
                    call_log_result_holder.rootView.setTag(m);
                }
                break;
            case 11:
                CallLogMoreHolder call_log_more_holder = (CallLogMoreHolder)v.getTag();
                check_all = context.getString(StringRes.check_all);
                count = m.getCount();
                single = context.getString(StringRes.x_result);
                call_log_more_holder.titleTxt.setText(check_all + " " + count + " " + single);
                if(itemListener != null) {
                    call_log_more_holder.rootView.setOnClickListener(itemListener);
                    call_log_more_holder.rootView.setTag(m);
                }
                break;
            case 13:
                // Remote user rows also look the user up in the local cache, only to read its
                // akeyId for the server-id line. akeyId stays empty when that user or its id is
                // missing.
                RemoteUserResultHolder remote_user_result_holder = (RemoteUserResultHolder)v.getTag();
                bindAvatar(remote_user_result_holder.avatarImg, m);
                StgUSearchResultModel tum = (StgUSearchResultModel)m;
                User tempuser = UserManager.getInstance().getUserByNameFromLoacl(tum.getName());
                String akeyId = "";
                if(tempuser!=null && !TextUtils.isEmpty(tempuser.getAkeyId())){
                    akeyId = tempuser.getAkeyId();
                }
                // eid is the model's name. It feeds the friend checks below and is split on '#'
                // for the server-id line.
                String eid = tum.getName();
                SparseArray<String> tSparseArray = tum.getmContentArray();
                setHighlightedText(remote_user_result_holder.displayNameTxt, m.getDisplayName());
                if(tum.getmContentArray().size() <= 0){
                    remote_user_result_holder.t1Txt.setVisibility(View.GONE);
                    remote_user_result_holder.t2Txt.setVisibility(View.GONE);
                }else if(tum.getmContentArray().size() == 1){
                    remote_user_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    remote_user_result_holder.t2Txt.setVisibility(View.GONE);
                    int key = tSparseArray.keyAt(0);
                    bindTempUserText(remote_user_result_holder.t1Txt, tum, key);
                }else if(tum.getmContentArray().size() >= 2){
                    remote_user_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    int key = tSparseArray.keyAt(0);
                    bindTempUserText(remote_user_result_holder.t1Txt, tum, key);
                    remote_user_result_holder.t2Txt.setVisibility(View.VISIBLE);
                    key = tSparseArray.keyAt(1);
                    bindTempUserText(remote_user_result_holder.t2Txt, tum, key);
                }
                if(AppConfigManager.getInstance().isAllowAutoAddFriend()
                        | UserManager.getInstance().isMyFriend(eid)){
                    remote_user_result_holder.opBtn.setText(context.getString(StringRes.chat_btn));
                }else if(UserManager.getInstance().isAddedUser(eid)){
                    remote_user_result_holder.opBtn.setText(context.getString(StringRes.add_again));
                }else {
                    remote_user_result_holder.opBtn.setText(context.getString(StringRes.add));
                }

                remote_user_result_holder.opBtn.setText(context.getString(StringRes.chat_btn));
                // For this type, the button is always made visible and the third text line is
                // always hidden.
                remote_user_result_holder.opBtn.setVisibility(View.VISIBLE);
                remote_user_result_holder.t3Txt.setVisibility(View.GONE);

                // opBtn and rootView both carry the model as their tag, so addUserListener and
                // itemListener each recover the same result from whichever view was clicked.
                if(addUserListener != null) {
                    remote_user_result_holder.opBtn.setOnClickListener(addUserListener);
                    remote_user_result_holder.opBtn.setTag(m);
                }
                if(itemListener != null) {
                    remote_user_result_holder.rootView.setOnClickListener(itemListener);
                    remote_user_result_holder.rootView.setTag(m);
                }

                // The server id shows only when eid holds a '#' followed by more text. For eid
                // abc#srv1 the line reads '@' + akeyId + ':srv1'. Text like abc# splits into a
                // single part, so the line is cleared and hidden, and a recycled row drops any
                // earlier value.
                if(!TextUtils.isEmpty(eid) && eid.contains("#") &&  eid.split("#").length > 1 ){
                    remote_user_result_holder.serverIdTxt.setVisibility(View.VISIBLE);
                    remote_user_result_holder.serverIdTxt.setText("@"+akeyId+":"+eid.split("#")[1]);
                }else {
                    remote_user_result_holder.serverIdTxt.setText("");
                    remote_user_result_holder.serverIdTxt.setVisibility(View.GONE);
                }
                break;
            case 14:
                // Remote group rows bind at most one matched line, from the first key, and a
                // request_join button wired to joinGroupListener.
                RemoteGroupResultHolder remote_group_result_holder = (RemoteGroupResultHolder)v.getTag();
                bindAvatar(remote_group_result_holder.avatarImg, m);
                StgGSearchResultModel tgm = (StgGSearchResultModel)m;
                SparseArray<String> tgSparseArray = tgm.getmContentArray();
                setHighlightedText(remote_group_result_holder.displayNameTxt, m.getDisplayName());
                if(tgm.getmContentArray().size() <= 0){
                    remote_group_result_holder.t1Txt.setVisibility(View.GONE);
                    remote_group_result_holder.t2Txt.setVisibility(View.GONE);
                }else if(tgm.getmContentArray().size() >= 1){
                    remote_group_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    remote_group_result_holder.t2Txt.setVisibility(View.GONE);
                    int key = tgSparseArray.keyAt(0);
                    bindTempGroupText(remote_group_result_holder.t1Txt, tgm, key);
                }
                if(joinGroupListener != null) {
                    remote_group_result_holder.opBtn.setOnClickListener(joinGroupListener);
                    remote_group_result_holder.opBtn.setTag(m);
                }
                remote_group_result_holder.opBtn.setText(context.getString(StringRes.request_join));
                if(itemListener != null) {
                    remote_group_result_holder.rootView.setOnClickListener(itemListener);
                    remote_group_result_holder.rootView.setTag(m);
                }
                break;
            case 15:
                RemoteMoreHolder remote_more_holder = (RemoteMoreHolder)v.getTag();
                check_all = context.getString(StringRes.check_all);
                count = m.getCount();
                single = context.getString(StringRes.x_result);
                remote_more_holder.titleTxt.setText(check_all + " " + count + " " + single);
                if(itemListener != null) {
                    remote_more_holder.rootView.setOnClickListener(itemListener);
                    remote_more_holder.rootView.setTag(m);
                }
                break;
            case 16:
                ChannelMoreHolder channel_more_holder = (ChannelMoreHolder)v.getTag();
                check_all = context.getString(StringRes.check_all);
                count = m.getCount();
                single = context.getString(StringRes.x_result);
                channel_more_holder.titleTxt.setText(check_all + " " + count + " " + single);
                if(itemListener != null) {
                    channel_more_holder.rootView.setOnClickListener(itemListener);
                    channel_more_holder.rootView.setTag(m);
                }
                break;
            case 19:
                // Channel rows follow the user-row pattern with bindChannelText and no
                // organization line.
                ChannelResultHolder channel_result_holder = (ChannelResultHolder)v.getTag();
                bindAvatar(channel_result_holder.avatarImg, m);
                ChannelSearchResultModel chm = (ChannelSearchResultModel)m;
                SparseArray<String> chSparseArray = chm.getmContentArray();
                setHighlightedText(channel_result_holder.displayNameTxt, m.getDisplayName());
                if(chm.getmContentArray().size() <= 0){
                    channel_result_holder.t1Txt.setVisibility(View.GONE);
                    channel_result_holder.t2Txt.setVisibility(View.GONE);
                }else if(chm.getmContentArray().size() == 1){
                    channel_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    int key = chSparseArray.keyAt(0);
                    bindChannelText(channel_result_holder.t1Txt, chm, key);
                    channel_result_holder.t2Txt.setVisibility(View.GONE);
                }else if(chm.getmContentArray().size() >= 2){
                    channel_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    channel_result_holder.t2Txt.setVisibility(View.VISIBLE);
                    int key = chSparseArray.keyAt(0);
                    bindChannelText(channel_result_holder.t1Txt, chm, key);
                    key = chSparseArray.keyAt(1);
                    bindChannelText(channel_result_holder.t2Txt, chm, key);
                }
                if(itemListener != null) {
                    channel_result_holder.rootView.setOnClickListener(itemListener);
                    channel_result_holder.rootView.setTag(m);
                }
                break;
            case 20:
                // Remote channel rows show one matched line, from the first key, whenever the
                // content array has any key, and label followBtn with follow_channel.
                RemoteChannelResultHolder remote_channel_result_holder = (RemoteChannelResultHolder)v.getTag();
                bindAvatar(remote_channel_result_holder.avatarImg, m);
                StgChannelSearchResultModel tchm = (StgChannelSearchResultModel)m;
                SparseArray<String> tchSparseArray = tchm.getmContentArray();
                setHighlightedText(remote_channel_result_holder.displayNameTxt, m.getDisplayName());
                if(tchm.getmContentArray().size() <= 0){
                    remote_channel_result_holder.t1Txt.setVisibility(View.GONE);
                    remote_channel_result_holder.t2Txt.setVisibility(View.GONE);
                }else if(tchm.getmContentArray().size() >= 1){
                    remote_channel_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    remote_channel_result_holder.t2Txt.setVisibility(View.GONE);
                    int key = tchSparseArray.keyAt(0);
                    bindTempChannelText(remote_channel_result_holder.t1Txt, tchm, key);
                }else if(tchm.getmContentArray().size() >=2 ){
                    remote_channel_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    int key = tchSparseArray.keyAt(0);
                    bindTempChannelText(remote_channel_result_holder.t1Txt, tchm, key);
                    remote_channel_result_holder.t2Txt.setVisibility(View.VISIBLE);
                    key = tchSparseArray.keyAt(1);
                    bindTempChannelText(remote_channel_result_holder.t2Txt, tchm, key);
                }
                if(followChannelListener != null) {
                    remote_channel_result_holder.followBtn.setOnClickListener(followChannelListener);
                    remote_channel_result_holder.followBtn.setTag(m);
                }
                remote_channel_result_holder.followBtn.setText(context.getString(StringRes.follow_channel));
                if(itemListener != null) {
                    remote_channel_result_holder.rootView.setOnClickListener(itemListener);
                    remote_channel_result_holder.rootView.setTag(m);
                }
                break;
            case 18:
                ChannelFollowMoreHolder channel_follow_more_holder = (ChannelFollowMoreHolder)v.getTag();
                check_all = context.getString(StringRes.check_all);
                count = m.getCount();
                single = context.getString(StringRes.x_result);
                channel_follow_more_holder.titleTxt.setText(check_all + " " + count + " " + single);
                if(itemListener != null) {
                    channel_follow_more_holder.rootView.setOnClickListener(itemListener);
                    channel_follow_more_holder.rootView.setTag(m);
                }
                break;
            case 21:
                ServiceMoreHolder service_more_holder = (ServiceMoreHolder)v.getTag();
                check_all = context.getString(StringRes.check_all);
                count = m.getCount();
                single = context.getString(StringRes.x_result);
                service_more_holder.titleTxt.setText(check_all + " " + count + " " + single);
                if(itemListener != null) {
                    service_more_holder.rootView.setOnClickListener(itemListener);
                    service_more_holder.rootView.setTag(m);
                }
                break;
            case 17:
                // This more-style row shows no count. An empty model name fills the
                // search_more_after_click template with showSearchKeyWords through String.format;
                // otherwise the row shows box_content_24 followed by the name.
                UserMoreAfterClickHolder user_more_after_click_holder = (UserMoreAfterClickHolder)v.getTag();
                String phone_number = m.getName();
                String search_more_after = "";
                if(TextUtils.isEmpty(phone_number)){
                    search_more_after = String.format(context.getString(StringRes.search_more_after_click), showSearchKeyWords);
                }else {
                    search_more_after = context.getString(StringRes.box_content_24)+phone_number;
                }
                user_more_after_click_holder.titleTxt.setText(search_more_after);
                if(itemListener != null) {
                    user_more_after_click_holder.rootView.setOnClickListener(itemListener);
                    user_more_after_click_holder.rootView.setTag(m);
                }
                break;
            case 22:
                BotMoreHolder bot_more_holder = (BotMoreHolder)v.getTag();
                check_all = context.getString(StringRes.check_all);
                count = m.getCount();
                single = context.getString(StringRes.x_result);
                bot_more_holder.titleTxt.setText(check_all + " " + count + " " + single);
                if(itemListener != null) {
                    bot_more_holder.rootView.setOnClickListener(itemListener);
                    bot_more_holder.rootView.setTag(m);
                }
                break;
            case 23:
                // Bot rows follow the user-row pattern with bindBotText.
                BotResultHolder bot_result_holder = (BotResultHolder)v.getTag();
                bindAvatar(bot_result_holder.avatarImg, m);
                BotSearchResultModel bm = (BotSearchResultModel) m;
                SparseArray<String> bSparseArray = bm.getmContentArray();
                setHighlightedText(bot_result_holder.displayNameTxt, m.getDisplayName());
                if(bm.getmContentArray().size() <= 0){
                    bot_result_holder.t1Txt.setVisibility(View.GONE);
                    bot_result_holder.t2Txt.setVisibility(View.GONE);
                }else if(bm.getmContentArray().size() == 1){
                    bot_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    int key = bSparseArray.keyAt(0);
                    bindBotText(bot_result_holder.t1Txt, bm, key);
                    bot_result_holder.t2Txt.setVisibility(View.GONE);
                }else if(bm.getmContentArray().size() >= 2){
                    bot_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    bot_result_holder.t2Txt.setVisibility(View.VISIBLE);
                    int key = bSparseArray.keyAt(0);
                    bindBotText(bot_result_holder.t1Txt, bm, key);
                    key = bSparseArray.keyAt(1);
                    bindBotText(bot_result_holder.t2Txt, bm, key);
                }
                if(itemListener != null) {
                    bot_result_holder.rootView.setOnClickListener(itemListener);
                    bot_result_holder.rootView.setTag(m);
                }
                break;
            case 24:
                // Remote bot rows show one matched line, from the first key, whenever any key
                // exists, and label followBtn with follow_bot.
                RemoteBotResultHolder remote_bot_result_holder = (RemoteBotResultHolder)v.getTag();
                bindAvatar(remote_bot_result_holder.avatarImg, m);
                StgBotSearchResultModel bbm = (StgBotSearchResultModel)m;
                SparseArray<String> bbSparseArray = bbm.getmContentArray();
                setHighlightedText(remote_bot_result_holder.displayNameTxt, m.getDisplayName());
                if(bbm.getmContentArray().size() <= 0){
                    remote_bot_result_holder.t1Txt.setVisibility(View.GONE);
                    remote_bot_result_holder.t2Txt.setVisibility(View.GONE);
                }else if(bbm.getmContentArray().size() >= 1){
                    remote_bot_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    remote_bot_result_holder.t2Txt.setVisibility(View.GONE);
                    int key = bbSparseArray.keyAt(0);
                    bindTempBotText(remote_bot_result_holder.t1Txt, bbm, key);
                }else if(bbm.getmContentArray().size() >=2 ){
                    remote_bot_result_holder.t1Txt.setVisibility(View.VISIBLE);
                    int key = bbSparseArray.keyAt(0);
                    bindTempBotText(remote_bot_result_holder.t1Txt, bbm, key);
                    remote_bot_result_holder.t2Txt.setVisibility(View.VISIBLE);
                    key = bbSparseArray.keyAt(1);
                    bindTempBotText(remote_bot_result_holder.t2Txt, bbm, key);
                }
                if(followBotListener != null) {
                    remote_bot_result_holder.followBtn.setOnClickListener(followBotListener);
                    remote_bot_result_holder.followBtn.setTag(m);
                }
                remote_bot_result_holder.followBtn.setText(context.getString(StringRes.follow_bot));
                if(itemListener != null) {
                    remote_bot_result_holder.rootView.setOnClickListener(itemListener);
                    remote_bot_result_holder.rootView.setTag(m);
                }
                break;
            case 25:
                ContactMoreHolder contact_more_holder = (ContactMoreHolder)v.getTag();
                check_all = context.getString(StringRes.check_all);
                count = m.getCount();
                single = context.getString(StringRes.x_result);
                contact_more_holder.titleTxt.setText(check_all + " " + count + " " + single);
                if(itemListener != null) {
                    contact_more_holder.rootView.setOnClickListener(itemListener);
                    contact_more_holder.rootView.setTag(m);
                }
                break;
            default:
                break;
        }
        return v;
    }

    /**
     * Picks an avatar loader from the model's type. Row types without an avatar return early and
     * leave imgView untouched. Types 1 and 10 share the user loader. Type 5 chooses the group,
     * user, channel or bot loader from the chat type string, and for any other chat type it leaves
     * the image unchanged.
     */
    protected void bindAvatar(ImageView imgView, SearchResultModel m){
        if(m == null){
            Log.w("SearchResultAdapter", " m is null some error happened");
            return;
        }
        switch (m.getType()){
            case 16:
            case 17:
            case 21:
            case 15:
            case 4:
            case 2:
            case 12:
            case 6:
            case 11:
            case 18:
            case 22:
            case 25:
                return;
            case 10:
            case 1:
                bindUserAvatar(imgView, m);
                return;
            case 3:
                bindGroupAvatar(imgView, m);
                return;
            case 13:
                bindTempUserAvatar(imgView, m);
                return;
            case 14:
                bindTempGroupAvatar(imgView, m);
                return;
            case 5:
                MSearchResultModel mm = (MSearchResultModel) m;
                String type = mm.getmChatType();
                if("group".equals(type)){
                    bindGroupAvatar(imgView, m);
                }else if("single".equals(type)){
                    bindUserAvatar(imgView, m);
                }else if("channel".equals(type)) {
                    bindChannelAvatar(imgView, m);
                } else if("bot".equals(type)) {
                    bindBotAvatar(imgView, m);
                }
                return;
            case 19:
                bindChannelAvatar(imgView, m);
                return;
            case 20:
                bindTempChannelAvatar(imgView, m);
                return;
            case 23:
                bindBotAvatar(imgView, m);
                return;
            case 24:
                bindTempBotAvatar(imgView, m);
                return;
            default:
                return;
        }
    }
    /**
     * Looks the group up among temporary groups by model name. A miss logs a warning and sets
     * ic_default_group, so the old avatar of a recycled row is replaced.
     */
    private void bindTempGroupAvatar(ImageView imgView, SearchResultModel m) {
        Group one_g = GroupManager.getInstance().getOneGroupFromTempGroup(m.getName());
        if(one_g == null){
            Log.w("SearchResultAdapter", "stg group is null some error happened");
            imgView.setImageResource(DrawableRes.ic_default_group);
        }else {
            GlideImageManager.getInstance().displayGroupAvatar(one_g, imgView);
        }
    }

    /**
     * Looks the user up among temporary users by model name, falling back to ic_default_male with
     * a warning when none is found.
     */
    private void bindTempUserAvatar(ImageView imgView, SearchResultModel m) {
        User one_u = UserManager.getInstance().getOneTempUser(m.getName());
        if(one_u == null){
            Log.w("SearchResultAdapter", " stg user is null some error happened");
            imgView.setImageResource(DrawableRes.ic_default_male);
        }else{
            GlideImageManager.getInstance().displayUserAvatar(one_u, imgView);
        }
    }

    /**
     * Uses the locally known channel's avatarKey. An unknown name falls back to
     * ic_default_channel.
     */
    private void bindChannelAvatar(ImageView imgView,SearchResultModel m) {
        AKChannel local_cc = ChannelManager.getSingleton().getChannelByName(m.getName());
        if(local_cc == null){
            Log.w("SearchResultAdapter", "channel is null some error happened");
            imgView.setImageResource(DrawableRes.ic_default_channel);
        }else {
            GlideImageManager.getInstance().displayChannel(local_cc.avatarKey, imgView);
        }
    }

    /**
     * Same as bindChannelAvatar, but the channel comes from the temporary channel lookup.
     */
    private void bindTempChannelAvatar(ImageView imgView, SearchResultModel m) {
        AKChannel cc = ChannelManager.getSingleton().getTempChannelByName(m.getName());
        if(cc == null){
            Log.w("SearchResultAdapter", "stg channel is null some error happened");
            imgView.setImageResource(DrawableRes.ic_default_channel);
        }else {
            GlideImageManager.getInstance().displayChannel(cc.avatarKey, imgView);
        }
    }
    /**
     * Resolves the group by its simple name from GroupManager. An unknown name shows
     * ic_default_group.
     */
    private void bindGroupAvatar(ImageView imgView, SearchResultModel m) {
        Group one_g = GroupManager.getInstance().getGroupBySimpleName(m.getName());
        if(one_g == null){
            Log.w("SearchResultAdapter", "group is null some error happened");
            imgView.setImageResource(DrawableRes.ic_default_group);
        }else {
            GlideImageManager.getInstance().displayGroupAvatar(one_g, imgView);
        }
    }

    /**
     * The placeholder handed to displayBot depends on isCustom: ai_bot_head for custom bots,
     * otherwise ic_default_bot. ic_default_bot is also used directly when no temporary bot is
     * found.
     */
    private void bindTempBotAvatar(ImageView imgView, SearchResultModel m){
        AKBot cc = BotManager.getSingleton().getTempBotByName(m.getName());
        if(cc == null){
            Log.w("SearchResultAdapter", "stg bot is null some error happened");
            imgView.setImageResource(DrawableRes.ic_default_bot);
        }else {
            GlideImageManager.getInstance().displayBot(cc.avatarKey, imgView,
                    cc.isCustom ? DrawableRes.ai_bot_head : DrawableRes.ic_default_bot);
        }
    }
    /**
     * Same as bindTempBotAvatar, but the bot comes from the local bot lookup.
     */
    private void bindBotAvatar(ImageView imgView, SearchResultModel m){
        AKBot local_cc = BotManager.getSingleton().getBotByName(m.getName());
        if(local_cc == null){
            Log.w("SearchResultAdapter", "channel is null some error happened");
            imgView.setImageResource(DrawableRes.ic_default_bot);
        }else {
            GlideImageManager.getInstance().displayBot(local_cc.avatarKey,imgView,
                    local_cc.isCustom ? DrawableRes.ai_bot_head : DrawableRes.ic_default_bot);
        }
    }

    /**
     * The signed-in user is read through getUserMe, and anyone else by name with both lookup flags
     * false. ic_default_male is shown when neither lookup yields a user.
     */
    private void bindUserAvatar(ImageView imgView, SearchResultModel m) {
        User one_u = null;
        if(AppConfigManager.getInstance().getUsername().equals(m.getName())){
            one_u = UserManager.getInstance().getUserMe();
        }else {
            one_u = UserManager.getInstance().getUserInfoByName(m.getName(), false, false);
        }
        if(one_u == null){
            Log.w("SearchResultAdapter", "user is null some error happened");
            imgView.setImageResource(DrawableRes.ic_default_male);
        }else{
            GlideImageManager.getInstance().displayUserAvatar(one_u, imgView);
        }
    }

    /**
     * Builds label:content with the keyword colored. The key picks a channel label, and any other
     * key uses ByteArrayReverser.getEmptyString() as the label. The field is cut by ellipsize, the
     * match is found again in the cut text, and its index is moved past the label and the colon.
     */
    private void bindChannelText(TextView txt, ChannelSearchResultModel m, int key){
        if(m == null){
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String text;
        switch (key){
            case 5377:
                text = context.getString(StringRes.channel_id);
                break;
            case 5378:
                text = context.getString(StringRes.channel_org);
                break;
            case 5379:
                text = context.getString(StringRes.channel_intro);
                break;
            case 5380:
                text = context.getString(StringRes.channel_name);
                break;
            default:
                text = ByteArrayReverser.getEmptyString();
                break;
        }
        // The match is searched again after ellipsize because trimming the front and adding '...'
        // shift every position.
        String source_txt = m.getmContentArray().get(key);
        int beginIndex = source_txt.toLowerCase().indexOf(searchKeyWords);
        int endIndex = beginIndex + searchKeyWords.length();
        String content = ellipsize(beginIndex,endIndex, source_txt);
        beginIndex = content.toLowerCase().indexOf(searchKeyWords);
        // The +1 accounts for the single ':' placed between the label and the content.
        beginIndex = beginIndex + text.length() + 1;
        endIndex = beginIndex + searchKeyWords.length();
        String total_txt = text + ":" + content;
        SpannableStringBuilder builder = new SpannableStringBuilder(total_txt);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(ColorRes.main_green));
        // SPAN_EXCLUSIVE_INCLUSIVE would also color text inserted at the span's end, but the text
        // is not edited after setText, so only this range matters.
        builder.setSpan(colorSpan, beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        txt.setText(builder);
    }

    /**
     * Identical steps to bindChannelText for a temporary channel model. Both helpers share the
     * same label keys, so a change to one key mapping should be made in both.
     */
    private void bindTempChannelText(TextView txt, StgChannelSearchResultModel m, int key){
        if(m == null){
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String text;
        switch (key){
            case 5377:
                text = context.getString(StringRes.channel_id);
                break;
            case 5378:
                text = context.getString(StringRes.channel_org);
                break;
            case 5379:
                text = context.getString(StringRes.channel_intro);
                break;
            case 5380:
                text = context.getString(StringRes.channel_name);
                break;
            default:
                text = ByteArrayReverser.getEmptyString();
                break;
        }
        String source_txt = m.getmContentArray().get(key);
        int beginIndex = source_txt.toLowerCase().indexOf(searchKeyWords);
        int endIndex = beginIndex + searchKeyWords.length();
        String content = ellipsize(beginIndex,endIndex, source_txt);
        beginIndex = content.toLowerCase().indexOf(searchKeyWords);
        beginIndex = beginIndex + text.length() + 1;
        endIndex = beginIndex + searchKeyWords.length();
        String total_txt = text + ":" + content;
        SpannableStringBuilder builder = new SpannableStringBuilder(total_txt);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(ColorRes.main_green));
        builder.setSpan(colorSpan, beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        txt.setText(builder);
    }
    /**
     * Bot counterpart of bindChannelText, with three keys mapped to bot_id, bot_des and bot_name
     * labels.
     */
    private void bindBotText(TextView txt, BotSearchResultModel m, int key){
        if(m == null){
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String text;
        switch (key){
            case 5381:
                text = context.getString(StringRes.bot_id);
                break;
            case 5382:
                text = context.getString(StringRes.bot_des);
                break;
            case 5383:
                text = context.getString(StringRes.bot_name);
                break;
            default:
                text = ByteArrayReverser.getEmptyString();
                break;
        }
        String source_txt = m.getmContentArray().get(key);
        int beginIndex = source_txt.toLowerCase().indexOf(searchKeyWords);
        int endIndex = beginIndex + searchKeyWords.length();
        String content = ellipsize(beginIndex,endIndex, source_txt);
        beginIndex = content.toLowerCase().indexOf(searchKeyWords);
        beginIndex = beginIndex + text.length() + 1;
        endIndex = beginIndex + searchKeyWords.length();
        String total_txt = text + ":" + content;
        SpannableStringBuilder builder = new SpannableStringBuilder(total_txt);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(ColorRes.main_green));
        builder.setSpan(colorSpan, beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        txt.setText(builder);
    }
    /**
     * Same as bindBotText for a temporary bot model, using the same three key mappings.
     */
    private void bindTempBotText(TextView txt, StgBotSearchResultModel m, int key){
        if(m == null){
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String text;
        switch (key){
            case 5381:
                text = context.getString(StringRes.bot_id);
                break;
            case 5382:
                text = context.getString(StringRes.bot_des);
                break;
            case 5383:
                text = context.getString(StringRes.bot_name);
                break;
            default:
                text = ByteArrayReverser.getEmptyString();
                break;
        }
        String source_txt = m.getmContentArray().get(key);
        int beginIndex = source_txt.toLowerCase().indexOf(searchKeyWords);
        int endIndex = beginIndex + searchKeyWords.length();
        String content = ellipsize(beginIndex,endIndex, source_txt);
        beginIndex = content.toLowerCase().indexOf(searchKeyWords);
        beginIndex = beginIndex + text.length() + 1;
        endIndex = beginIndex + searchKeyWords.length();
        String total_txt = text + ":" + content;
        SpannableStringBuilder builder = new SpannableStringBuilder(total_txt);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(ColorRes.main_green));
        builder.setSpan(colorSpan, beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        txt.setText(builder);
    }
    /**
     * Call-log line used for t1 when two or more entries exist. It maps three keys to asimid,
     * mobile_no and nickname labels, then cuts and highlights like the other field helpers.
     */
    private void bindCallLogText(TextView txt, CSearchResultModel m, int key){
        if(m == null){
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }
        String text;
        switch (key){
            case 5122:
                text = context.getString(StringRes.asimid);
                break;
            case 5123:
                text = context.getString(StringRes.mobile_no);
                break;
            case 5124:
                text = context.getString(StringRes.nickname);
                break;
            default:
                text = ByteArrayReverser.getEmptyString();
                break;
        }
        String source_txt = m.getmContentArray().get(key);
        int beginIndex = source_txt.toLowerCase().indexOf(searchKeyWords);
        int endIndex = beginIndex + searchKeyWords.length();
        String content = ellipsize(beginIndex,endIndex, source_txt);
        beginIndex = content.toLowerCase().indexOf(searchKeyWords);
        beginIndex = beginIndex + text.length() + 1;
        endIndex = beginIndex + searchKeyWords.length();
        String total_txt = text + ":" + content;
        SpannableStringBuilder builder = new SpannableStringBuilder(total_txt);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(ColorRes.main_green));
        builder.setSpan(colorSpan, beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        txt.setText(builder);
    }

    /**
     * Colors only the first occurrence, and only when there is one; a name without the keyword is
     * set as plain text. For Team Alpha with keyword alpha, the lowercased index is 5 and the span
     * covers 5 to 10.
     */
    private void setHighlightedText(TextView textView, String text){
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int beginIndex = text.toLowerCase().indexOf(searchKeyWords);
        if(-1 != beginIndex) {
            int endIndex = beginIndex + searchKeyWords.length();
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(ColorRes.main_green));
            builder.setSpan(colorSpan, beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        textView.setText(builder);
    }

    /**
     * Fills the single content line of a message row. It may prefix the sender's name, then either
     * shows a count of related records, the matched text cut after the keyword, or a fixed notice
     * for burn-after-read messages.
     */
    private void bindMessageText(TextView txt, MSearchResultModel m , int key){
        if(m == null){
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }

        String from = "";
        // Only key 4609 gives a sender prefix. It is the you string for the signed-in user,
        // otherwise the cached user's display name, and empty when that user is unknown.
        switch (key){
            case 4609:
                String src = m.getmSrc();
                if(AppConfigManager.getInstance().getUsername().equals(src)){
                    from = context.getString(StringRes.you);
                }else {
                    User u = UserManager.getInstance().getUserInfoByName(src, false, false);
                    if(u != null){
                        from = u.getDisplayName();
                    }else {
                        from = "";
                    }
                }
                break;
            default:
                from = ByteArrayReverser.getEmptyString();
                break;
        }

        StringBuilder sb = new StringBuilder();
        int begin = 0;
        // A prefix and its ':' are added only when from differs from
        // ByteArrayReverser.getEmptyString(). begin becomes 1 then, so the index math below counts
        // the colon only when it is present.
        if(!ByteArrayReverser.getEmptyString().equals(from)) {
            sb.append(from);
            sb.append(":");
            begin = 1;
        }
        // Several matching messages collapse into one x_relate_chat_record line formatted with the
        // count. Only a single message shows its own text.
        if(m.getmMsgCount() > 1){
            txt.setText(context.getString(StringRes.x_relate_chat_record,m.getmMsgCount()));
        }else{
            if ("never_burn".equals(m.getmDestroy())) {
                String source_txt = m.getmContentArray().get(key);
                // indexes are positions in the text shown after the "from:" prefix
                int beginIndex = source_txt.toLowerCase().indexOf(searchKeyWords) + from.length() + begin;
                int endIndex = beginIndex + searchKeyWords.length();
                String msg;
                // Cuts abbreviateLength characters after the match but never trims the front and
                // adds no '...'. With prefix abc (length 3, begin 1), source see you tomorrow and
                // keyword you at 4: beginIndex 8 and endIndex 11; 14 is below 16, so msg is
                // substring(0, 10), which is see you to, giving abc:see you to with you at 8 to
                // 11.
                if(endIndex+abbreviateLength < source_txt.length()){
                    msg = source_txt.substring(0, endIndex+abbreviateLength-from.length()-begin);
                }else{
                    msg = source_txt;
                }
                sb.append(msg);
                SpannableStringBuilder builder = new SpannableStringBuilder(sb.toString());
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(ColorRes.main_green));
                builder.setSpan(colorSpan, beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                txt.setText(builder);
            }else if("burn_after_read".equals(m.getmDestroy())){
                sb.append(context.getString(StringRes.this_is_should_burn_msg));
                txt.setText(sb.toString());
            }
        }
    }

    /**
     * Fills one matched-field line of a user row and the shared organization line. Worked example:
     * label length 8, source hello world example, keyword world. The match at 6 ends at 11;
     * ellipsize returns ...lo world ex..., where the match is again at 6, and adding 8 + 1 moves
     * the span to 15 to 20 of label:...lo world ex....
     */
    private void bindUserText(TextView txt, TextView org, USearchResultModel um , int key, User user){
        if(um == null){
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }

        // Keys outside the five handled here keep an empty label, so the line starts with just
        // ':'.
        String text = "";
        switch (key){
            case 4099:
                text = context.getString(StringRes.nickname);
                break;
            case 4100:
                text = context.getString(StringRes.signature);
                break;
            case 4101:
                text = context.getString(StringRes.region);
                break;
            case 4098:
                text = context.getString(StringRes.asimid);
                break;
            case 4097:
                text = context.getString(StringRes.mobile_no);
                break;
            default:
                break;
        }
        String source_txt = um.getmContentArray().get(key);
        int beginIndex = source_txt.toLowerCase().indexOf(searchKeyWords);
        int endIndex = beginIndex + searchKeyWords.length();
        //需要在这里做缩略
        String content = ellipsize(beginIndex,endIndex, source_txt);
        beginIndex = content.toLowerCase().indexOf(searchKeyWords);
        beginIndex = beginIndex + text.length() + 1;
        endIndex = beginIndex + searchKeyWords.length();
        String total_txt = text + ":" + content;
        SpannableStringBuilder builder = new SpannableStringBuilder(total_txt);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(ColorRes.main_green));
        builder.setSpan(colorSpan, beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        txt.setText(builder);
        // The organization line comes from the User passed in, not from the matched field. It is
        // hidden when OrgDepartmentManger returns an empty name.
        String orgName = OrgDepartmentManger.getUserSimpleOrgName(user);
        if(TextUtils.isEmpty(orgName)){
            org.setVisibility(View.GONE);
        }else {
            org.setText(orgName);
            org.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills one matched-field line of a group row. The member-list key builds its own multi-span
     * text and returns early, while the id and description keys use the shared label:content path.
     * Any other key gets an empty label.
     */
    private void bindGroupText(TextView txt, GSearchResultModel gsm , int key){
        if(gsm == null){
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }

        String text = "";
        switch (key){
            case 4353:
                text = context.getString(StringRes.group_akey_id);
                break;
            case 4354:
                // The stored value is parsed as a JSON array of member names, joined behind the
                // include_mem label with the splitflag string, and each name's match is colored.
                // Unlike the other paths, the text is not shortened by ellipsize.
                String includemem = context.getString(StringRes.include_mem);
                StringBuilder sb = new StringBuilder();
                sb.append(includemem).append(":");
                String src = gsm.getmContentArray().get(key);
                int memgreen  = context.getResources().getColor(ColorRes.main_green);
                JSONArray jsonArray = JSON.parseArray(src);
                int[] effectIndexs = new int[jsonArray.size()];
                for(int i = 0;i<jsonArray.size();i++){
                    // The separator goes before every name except the first; i is always below the
                    // size inside the loop.
                    if(i>0&& i<jsonArray.size()){
                        sb.append(context.getString(StringRes.splitflag));
                    }
                    String name = jsonArray.getString(i);
                    // Span start is the builder length before the name plus the match index inside
                    // it. With label Members and ':' (length 8), names ab and xabc, keyword ab and
                    // a one-character separator, the spans start at 8 and 12 in Members:ab,xabc.
                    effectIndexs[i] = sb.length()+name.toLowerCase().indexOf(searchKeyWords);
                    sb.append(name);
                }
                SpannableStringBuilder groupbuilder = new SpannableStringBuilder(sb.toString());
                for(int j:effectIndexs){
                    groupbuilder.setSpan(new ForegroundColorSpan(memgreen),j,j+searchKeyWords.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                txt.setText(groupbuilder);
                return;
            case 4355:
                text = context.getString(StringRes.group_description);
                break;
            default:
                break;
        }
        String source_txt = gsm.getmContentArray().get(key);
        int beginIndex = source_txt.toLowerCase().indexOf(searchKeyWords);
        int endIndex = beginIndex + searchKeyWords.length();
        String content = ellipsize(beginIndex,endIndex,source_txt);
        beginIndex = content.toLowerCase().indexOf(searchKeyWords);
        beginIndex = beginIndex+ text.length()+1;
        endIndex = beginIndex + searchKeyWords.length();
        String total_txt = text +":"+content;
        SpannableStringBuilder builder = new SpannableStringBuilder(total_txt);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(ColorRes.main_green));
        builder.setSpan(colorSpan, beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        txt.setText(builder);
    }

    /**
     * Same as bindGroupText for a temporary group model, except that an unhandled key takes its
     * label from ByteArrayReverser.getEmptyString().
     */
    private void bindTempGroupText(TextView txt, StgGSearchResultModel gsm , int key){
        if(gsm == null){
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }

        String text;
        switch (key){
            case 4353:
                text = context.getString(StringRes.group_akey_id);
                break;
            case 4354:
                String includemem = context.getString(StringRes.include_mem);
                StringBuilder sb = new StringBuilder();
                sb.append(includemem).append(":");
                String src = gsm.getmContentArray().get(key);
                int memgreen  = context.getResources().getColor(ColorRes.main_green);
                JSONArray jsonArray = JSON.parseArray(src);
                int[] effectIndexs = new int[jsonArray.size()];
                for(int i = 0;i<jsonArray.size();i++){
                    if(i>0&& i<jsonArray.size()){
                        sb.append(context.getString(StringRes.splitflag));
                    }
                    String name = jsonArray.getString(i);
                    effectIndexs[i] = sb.length()+name.toLowerCase().indexOf(searchKeyWords);
                    sb.append(name);
                }
                SpannableStringBuilder groupbuilder = new SpannableStringBuilder(sb.toString());
                for(int j:effectIndexs){
                    groupbuilder.setSpan(new ForegroundColorSpan(memgreen),j,j+searchKeyWords.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                txt.setText(groupbuilder);
                return;
            case 4355:
                text = context.getString(StringRes.group_description);
                break;
            default:
                text = ByteArrayReverser.getEmptyString();
                break;
        }
        String source_txt = gsm.getmContentArray().get(key);
        int beginIndex = source_txt.toLowerCase().indexOf(searchKeyWords);
        int endIndex = beginIndex + searchKeyWords.length();
        String content = ellipsize(beginIndex,endIndex,source_txt);
        beginIndex = content.toLowerCase().indexOf(searchKeyWords);
        beginIndex = beginIndex+ text.length()+1;
        endIndex = beginIndex + searchKeyWords.length();
        String total_txt = text +":"+content;
        SpannableStringBuilder builder = new SpannableStringBuilder(total_txt);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(ColorRes.main_green));
        builder.setSpan(colorSpan, beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        txt.setText(builder);
    }

    /**
     * Fills one line of a remote user row. A phone-number field longer than the keyword is
     * replaced by the hide_phone text. Otherwise the line follows the label:content pattern, after
     * possibly shortening the keyword.
     */
    private void bindTempUserText(TextView textView, StgUSearchResultModel m, int key){
        if(m == null){
            Log.w("SearchResultAdapter", "m is null set nickname is failed");
            return;
        }

        String eid = m.getName();
        String text = "";
        switch (key){
            case 4097:
                text = context.getString(StringRes.mobile_no);
                break;
            case 4098:
                text = context.getString(StringRes.asimid);
                break;
            case 4099:
                text = context.getString(StringRes.nickname);
                break;
            case 4100:
                text = context.getString(StringRes.signature);
                break;
            case 4101:
                text = context.getString(StringRes.region);
                break;
            default:
                text = ByteArrayReverser.getEmptyString();
                break;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(text).append(":");
        String source_txt = m.getmContentArray().get(key);
        // The phone value is shown only when its length does not exceed the keyword's. For longer
        // values, the hide_phone string is shown and the method returns before any highlighting.
        if(key == 4097) {
            if(m.getmContentArray().get(4097).length() > searchKeyWords.length()){
                sb.append(StringUtils.getStrByResId(StringRes.hide_phone));
                textView.setText(sb.toString());
                return;
            }
        }
        // The local copy shadows the field. When StringUtils.isContainsSplicerName reports a
        // match, only the part before the first ':' is searched and highlighted, and the field
        // itself is left unchanged.
        String searchKeyWords = this.searchKeyWords;
        if(StringUtils.isContainsSplicerName(searchKeyWords)){
            searchKeyWords = this.searchKeyWords.split(":")[0];
        }

        int beginIndex = source_txt.toLowerCase().indexOf(searchKeyWords);
        int endIndex = beginIndex + searchKeyWords.length();
        String content = ellipsize(beginIndex,endIndex,source_txt);
        beginIndex = content.toLowerCase().indexOf(searchKeyWords);
        // The +1 counts the ':' that the StringBuilder appended after the label.
        beginIndex = beginIndex + text.length()+1;
        endIndex = beginIndex + searchKeyWords.length();
        sb.append(content);
        SpannableStringBuilder builder = new SpannableStringBuilder(sb.toString());
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(ColorRes.main_green));
        builder.setSpan(colorSpan, beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textView.setText(builder);
    }

    /**
     * Shortens source around a match, putting '...' on any trimmed side. With abbreviateLength 3,
     * hello world example and the match 6 to 11: the front is cut at 3 and prefixed, giving ...lo
     * world example (19 chars); since 14 is below 19, it is cut to 14 and suffixed, giving ...lo
     * world ex....
     */
    private String ellipsize(int beginIndex,int endIndex,String source){
        String prefix = "...";
        String suffix = "...";
        String temp = source;
        // The front is trimmed only when more than abbreviateLength characters precede the match;
        // a match at index 3 or less keeps the start as is.
        if(beginIndex > abbreviateLength){
            temp = temp.substring(beginIndex-abbreviateLength);
            temp = prefix+temp;
        }
        // endIndex is applied to temp after any front trim. For beginIndex 6, three characters are
        // removed and three dots added, so positions line up with the source.
        if(endIndex + abbreviateLength < temp.length()){
            temp = temp.substring(0,endIndex+abbreviateLength);
            temp = temp+suffix;
        }
        return temp;
    }

    public void refreshList(List<SearchResultModel> l)
    {
        // A null list is ignored and the current data stays. Otherwise the new list is taken by
        // reference and every row is redrawn.
        if(l != null)
        {
            this.results = l;
            this.notifyDataSetChanged();
        }
    }
    /**
     *
     * @param m the result to remove
     * @return true if success.否则false
     */
    public boolean removeAResult(SearchResultModel m)
    {
        if(m == null)
        {
            Log.w("SearchResultAdapter","result is null remove failed");
            return false;
        }
        // List.remove(Object) matches by equals and removes only the first equal entry. The list
        // is redrawn only when something was actually removed.
        boolean rst =  results.remove(m);
        if(rst)
        {
            this.notifyDataSetChanged();
        }
        return rst;
    }



    /**
     * Holder for type 1 rows. orgTxt is found only for this type and is set or hidden by
     * bindUserText.
     */
    class UserResultHolder{
        private View rootView;
        private ImageView avatarImg;
        private TextView displayNameTxt;
        private TextView t1Txt;
        private TextView t2Txt;
        private TextView orgTxt;
    }

    /**
     * Holder for type 2 more rows: the clickable root and the check_all count title.
     */
    class UserMoreHolder{
        private View rootView;
        private TextView titleTxt;
    }

    /**
     * Holder for type 3 rows. It has no organization line, unlike UserResultHolder.
     */
    class GroupResultHolder{
        private View rootView;
        private ImageView avatarImg;
        private TextView displayNameTxt;
        private TextView t1Txt;
        private TextView t2Txt;
    }

    class GroupMoreHolder{
        private View rootView;
        private TextView titleTxt;
    }

    /**
     * Has no root view, so title rows never get a click listener or a model tag.
     */
    class SearchTitleHolder{
        private TextView titleTxt;
    }

    /**
     * Holder for type 5 rows. contentTxt receives the output of bindMessageText.
     */
    class MessageResultHolder {
        private View rootView;
        private ImageView avatarImg;
        private TextView displayNameTxt;
        private TextView contentTxt;
    }

    class MessageMoreHolder {
        private View rootView;
        private TextView titleTxt;
    }

    /**
     * Holder for type 10 rows. t2Txt shows the first entry when two or more exist, and t1Txt shows
     * the highlighted second entry.
     */
    class CallLogResultHolder {
        private View rootView;
        private ImageView avatarImg;
        private TextView displayNameTxt;
        private TextView t1Txt;
        private TextView t2Txt;
    }

    class CallLogMoreHolder {
        private View rootView;
        private TextView titleTxt;
    }

    /**
     * Holder for type 13 rows. t3Txt is hidden on every bind, serverIdTxt holds the '@' id and
     * server line, and opBtn carries addUserListener.
     */
    class RemoteUserResultHolder{
        private View rootView;
        private ImageView avatarImg;
        private TextView displayNameTxt;
        private TextView t1Txt;
        private TextView t2Txt;
        private TextView t3Txt;
        private TextView serverIdTxt;
        private Button opBtn;
    }

    /**
     * Holder for type 14 rows. t2Txt is always hidden, and opBtn carries joinGroupListener.
     */
    class RemoteGroupResultHolder{
        private View rootView;
        private ImageView avatarImg;
        private TextView displayNameTxt;
        private TextView t1Txt;
        private TextView t2Txt;
        private Button opBtn;
    }

    class RemoteMoreHolder{
        private View rootView;
        private TextView titleTxt;
    }



    class ChannelResultHolder {
        private View rootView;
        private ImageView avatarImg;
        private TextView displayNameTxt;
        private TextView t1Txt;
        private TextView t2Txt;
    }

    class ChannelMoreHolder{
        private View rootView;
        private TextView titleTxt;
    }

    /**
     * Holder for type 20 rows. followBtn is the op_btn view and carries followChannelListener.
     */
    class RemoteChannelResultHolder{
        private View rootView;
        private ImageView avatarImg;
        private TextView displayNameTxt;
        private TextView t1Txt;
        private TextView t2Txt;
        private Button followBtn;
    }

    class ChannelFollowMoreHolder {
        private View rootView;
        private TextView titleTxt;
    }

    class ServiceMoreHolder {
        private View rootView;
        private TextView titleTxt;
    }

    /**
     * Holder for type 17 rows, whose title is built from the name or from showSearchKeyWords
     * rather than a count.
     */
    class UserMoreAfterClickHolder {
        private View rootView;
        private TextView titleTxt;
    }
    class BotMoreHolder{
        private View rootView;
        private TextView titleTxt;
    }
    class BotResultHolder{
        private View rootView;
        private ImageView avatarImg;
        private TextView displayNameTxt;
        private TextView t1Txt;
        private TextView t2Txt;
    }
    /**
     * Holder for type 24 rows. followBtn is the op_btn view and carries followBotListener.
     */
    class RemoteBotResultHolder{
        private View rootView;
        private ImageView avatarImg;
        private TextView displayNameTxt;
        private TextView t1Txt;
        private TextView t2Txt;
        private Button followBtn;
    }

    /**
     * Holder for type 25 more rows, bound with the same count title as the other more rows.
     */
    class ContactMoreHolder {
        private View rootView;
        private TextView titleTxt;
    }



}
