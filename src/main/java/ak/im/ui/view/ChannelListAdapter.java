/*
 * Shows channels in a RecyclerView with the simple user item layout, one nick and avatar per row.
 * Each bound row's itemView is tagged with its AKChannel and given the shared click listener, so
 * the listener reads the clicked channel from the view tag. The section helpers map rows to the
 * character code of the first sort letter, and refreshData updates the contents in place before
 * redrawing.
 */
package ak.im.ui.view;

import ak.im.module.AKChannel;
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

public class ChannelListAdapter extends RecyclerView.Adapter {

  private Context context;
  private LayoutInflater inflater;
  /**
   * May be null, and getItemCount then reports zero rows.
   */
  private List<AKChannel> l;

  /**
   * The listener is attached at bind time, so rows bound before setClickListener keep the old
   * listener until they are bound again.
   */
  private View.OnClickListener clickListener;

  public ChannelListAdapter(Context _context, ArrayList<AKChannel> list) {
    context = _context;
    l = list;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public int getItemCount() {
    return null == l ? 0 : l.size();
  }

  /**
   * Scans linearly for the first channel whose first sort letter has code sectionIndex. For
   * example, 66 matches the first name sorted under 'B', and -1 means no match. An empty sort
   * string throws StringIndexOutOfBoundsException.
   */
  public int getPositionForSection(int sectionIndex) {
    int position = -1;
    for (int i = 0, size = getItemCount(); i < size; i++) {
      if (l.get(i).getSortLetters().charAt(0) == sectionIndex) {
        position = i;
        break;
      }
    }
    return position;
  }

  /**
   * Returns the character code, not the letter, so a sort string starting with 'A' gives 65.
   */
  public int getSectionForPosition(int position) {
    return l.get(position).getSortLetters().charAt(0);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
    AKChannel channel = l.get(position);
    channelViewHolder.nickText.setText(channel.nick);
    GlideImageManager.getInstance().displayChannel(channel.avatarKey, channelViewHolder.avatarView);
    channelViewHolder.itemView.setTag(channel);
    channelViewHolder.itemView.setOnClickListener(clickListener);

    //根据position获取首位Character的ASCII值
    int section = getSectionForPosition(position);
    getPositionForSection(section);
    // The alphabetic header is hidden on every bind, so the computed section does not change what
    // is shown.
    channelViewHolder.alphabeticLayout.setVisibility(View.GONE);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Inflating against the parent with attach set to false applies the RecyclerView's layout
    // params, while RecyclerView does the attaching itself.
    View view = inflater.inflate(LayoutRes.simple_user_item, parent, false);
    return new ChannelViewHolder(view);
  }

  public static class ChannelViewHolder extends RecyclerView.ViewHolder {

    ImageView avatarView;
    TextView nickText;
    LinearLayout alphabeticLayout;
    TextView alphabeticText;
    /**
     * Shadows the base ViewHolder's itemView field, and both refer to the same view.
     */
    View itemView;

    public ChannelViewHolder(View itemView) {
      super(itemView);
      nickText = itemView.findViewById(ViewIds.tv_nick);
      avatarView = itemView.findViewById(ViewIds.iv_avatar);
      // The default channel drawable is set once per holder, before any binding.
      avatarView.setImageResource(DrawableRes.ic_default_channel);
      alphabeticLayout = itemView.findViewById(ViewIds.ll_alphabetic);
      alphabeticText = itemView.findViewById(ViewIds.tv_alphabetic);
      this.itemView = itemView;
    }
  }

  /**
   * A null list is ignored. Otherwise the new items are copied into the existing list, which also
   * changes any list a caller passed to the constructor. Passing that same list back keeps it as
   * it is.
   */
  public void refreshData(ArrayList<AKChannel> channels) {
    if (null == channels) {
      Log.w("ChannelListAdapter", "channel is null cancel update");
      return;
    }
    if (l == null || l == channels) {
      l = channels;
    } else {
      l.clear();
      l.addAll(channels);
    }
    notifyDataSetChanged();
  }

  public void setClickListener(View.OnClickListener listener) {
    clickListener = listener;
  }
}
