/*
 * Shows bots in a RecyclerView, one row per bot with its nick and an avatar loaded through
 * GlideImageManager. Rows are read straight from the bot list. refreshData either adopts a new
 * list or overwrites the current one in place, and getItemCount treats a null list as empty. Each
 * bound row carries its bot as the row view's tag, along with the shared click listener. The
 * listener set by setClickListener can therefore recover the tapped bot with getTag. The alphabet
 * header inside each row is always hidden.
 */
package ak.im.ui.view;

import ak.im.module.AKBot;
import ak.im.sdk.manager.GlideImageManager;
import im.utils.Log;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.ViewIds;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is raw, so onBindViewHolder has to cast each holder to the nested ViewHolder, which
 * onCreateViewHolder always returns.
 */
public class BotListAdapter extends RecyclerView.Adapter {
    private List<AKBot> bots;
    private LayoutInflater inflater;
    private Context context;
    private View.OnClickListener clickListener;

    public BotListAdapter(Context context, ArrayList<AKBot> bots){
        this.context = context;
        // The caller's list is kept by reference, not copied, so the caller's later edits show up
        // in the rows after a notify.
        this.bots = bots;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return bots == null? 0: bots.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        AKBot bot = bots.get(position);
        viewHolder.nickView.setText(bot.nick);
        // Custom bots pass ai_bot_head as the fallback drawable to the image manager; all other
        // bots pass ic_default_bot.
        GlideImageManager.getInstance().displayBot(bot.avatarKey, viewHolder.avatarView,
                bot.isCustom?DrawableRes.ai_bot_head:DrawableRes.ic_default_bot);
        getPositionForSection(getSectionForPosition(position));
        viewHolder.alphabetLayout.setVisibility(View.GONE);
        viewHolder.itemView.setTag(bot);
        viewHolder.itemView.setOnClickListener(clickListener);
    }

    /**
     * Returns the first character of the bot's sort letters as an int char code; for example,
     * "B..." gives 66. An empty sort string throws here.
     */
    public int getSectionForPosition(int position) {
        return bots.get(position).getSortLetters().charAt(0);
    }

    /**
     * Scans from the top for the first bot whose sort letters start with the given char code,
     * returning -1 if there is none. Feeding it getSectionForPosition(p) gives the first row of
     * p's letter group.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getItemCount(); i++) {
            String sortStr = bots.get(i).getSortLetters();
            char firstChar = sortStr.charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(LayoutRes.simple_bot_item, parent, false));
    }

    /**
     * A null argument keeps the current rows. The first non-null list is adopted by reference;
     * later, different ones are copied into the existing list.
     */
    public void refreshData(ArrayList<AKBot> bots){
        if(bots == null){
            Log.w("BotListAdapter", "channel is null cancel update");
        }else{
            if(this.bots == null || this.bots == bots){
                this.bots = bots;
            }else{
                this.bots.clear();
                this.bots.addAll(bots);
            }
            notifyDataSetChanged();
        }
    }
    public void setClickListener(View.OnClickListener l){
        clickListener = l;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        TextView nickView;
        ImageView avatarView;
        LinearLayout alphabetLayout;
        TextView alphabetView;
        View itemView;
        public ViewHolder(View itemView) {
            super(itemView);
            nickView = itemView.findViewById(ViewIds.tv_nick);
            avatarView = itemView.findViewById(ViewIds.iv_avatar);
            // The placeholder is set once at creation, so a freshly inflated row shows the default
            // bot image before any avatar is loaded into it.
            avatarView.setImageResource(DrawableRes.ic_default_bot);
            alphabetLayout = itemView.findViewById(ViewIds.ll_alphabetic);
            alphabetView = itemView.findViewById(ViewIds.tv_alphabetic);
            this.itemView = itemView;
        }
    }
}
