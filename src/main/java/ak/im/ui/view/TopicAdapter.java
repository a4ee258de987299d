/*
 * Lists topics as single text rows in a RecyclerView, each styled in its holder with full width,
 * the topic colour and 16sp text. Each row's text view carries its topic as the tag plus the
 * shared click listener, so the listener can find the tapped topic with getTag. The constructor
 * keeps the caller's list by reference.
 */
package ak.im.ui.view;

import ak.im.module.AKTopic;
import im.utils.AkeyChatUtils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ids.ColorRes;
import app.ids.LayoutRes;
import app.ids.ViewIds;

import java.util.ArrayList;

public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.ViewHolder> {
    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    private ArrayList<AKTopic> topics;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    public TopicAdapter(Context context, ArrayList<AKTopic> topics) {
        this.topics = topics;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(LayoutRes.text_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AKTopic opItem = topics.get(position);
        holder.textView.setText(opItem.topic);
        holder.textView.setOnClickListener(clickListener);
        holder.textView.setTag(opItem);
        holder.textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    @Override
    public int getItemCount() {
        return topics == null? 0:topics.size();
    }

    /**
     * Styling is applied once per holder, since it is the same for every row.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder{
        TextView textView;
        private ViewHolder(View view) {
            super(view);
            textView = view.findViewById(ViewIds.tv_op_item);
            ViewGroup.LayoutParams params = textView.getLayoutParams();
            // Forces the text view to span the row width, whatever the shared text_item layout
            // declares.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            textView.setLayoutParams(params);
            AkeyChatUtils.setTextColor(textView, ColorRes.topic_color);
            textView.setTextSize(16f);
        }
    }
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever rows are inserted or removed.
        return position;
    }

    public void refreshTopics(ArrayList<AKTopic> aktopics){
        // When there is no list yet, this copies the input and returns after
        // notifyDataSetChanged. Otherwise the existing list, possibly the caller's constructor
        // argument, is emptied and refilled in place unless it is the input itself.
        if(topics == null){
            topics = new ArrayList<>(aktopics);
            notifyDataSetChanged();
            return;
        }
        // When both names refer to the same list, clear would also empty the source and addAll
        // would add nothing, so the refill is skipped. A null aktopics throws on either path.
        if(topics != aktopics){
            topics.clear();
            topics.addAll(aktopics);
        }
        notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener listener){
        this.clickListener = listener;
    }
}
