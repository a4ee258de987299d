/*
 * Fills an emoji grid from a list of ChatEmoji, where each cell has an emoji text view and an
 * image view. A cell shows the delete drawable when the emoji's id is that drawable, and stays
 * blank when the emoji has no character. Otherwise it shows the character as text or its drawable
 * as an image, depending on the showAsImage flag fixed at construction.
 */
package ak.im.ui.view;

import ak.im.module.ChatEmoji;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.ids.LayoutRes;
import app.ids.DrawableRes;
import app.ids.ViewIds;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.List;

public class EmojiAdapter extends BaseAdapter {

	private LayoutInflater inflater;  
    //图标数量
    private int count = 0;
    private boolean showAsImage = false;
    
    private List<ChatEmoji> emojiList;  
    
    /**
     * emojiList must not be null, because its size is read right away.
     */
    public EmojiAdapter(Context context, List<ChatEmoji> emojiList, int cout,boolean showAsImage) {  
        inflater = LayoutInflater.from(context);  
        this.emojiList = emojiList;
        this.count = emojiList.size();
        this.showAsImage = showAsImage;
    }  
  
    @Override  
    public int getCount() {
        return count;
    }  
  
    @Override
    public Object getItem(int position) {
        return emojiList.get(position);
    }

    @Override  
    public long getItemId(int position) {  
        return position;  
    }  
  
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {
        EmojiViewHolder holder;
        final ChatEmoji emoji = emojiList.get(position);
        if (convertView == null) {
            holder = new EmojiViewHolder();
            convertView = inflater.inflate(LayoutRes.item_face, null);
            // Tagging before the fields are filled works because the tag is the same holder object
            // the next lines fill in.
            convertView.setTag(holder);
            holder.emojiText = (EmojiconTextView) convertView.findViewById(ViewIds.item_iv_face);
            holder.deleteIcon = (ImageView)convertView.findViewById(ViewIds.delete_emoji_btn);
        }else {
            holder = (EmojiViewHolder) convertView.getTag();
        }

        // The delete cell is recognised by its resource id matching the delete drawable.
        if (emoji.getId() == DrawableRes.emoji_delete_default) {
            holder.emojiText.setText("");
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.deleteIcon.setImageResource(emoji.getId());
        } else if (TextUtils.isEmpty(emoji.getCharacter())) {
            // Resource id 0 removes any background.
            holder.emojiText.setBackgroundResource(0);
            holder.emojiText.setText("");
            holder.deleteIcon.setVisibility(View.GONE);
        } else {
            if(!showAsImage) {
                // The emoji is tagged on the text view in both display modes, so click code can
                // read it either way.
                holder.emojiText.setTag(emoji);
                holder.deleteIcon.setVisibility(View.GONE);
                holder.emojiText.setText(emoji.getCharacter());
            }else{
                holder.emojiText.setTag(emoji);
                holder.emojiText.setVisibility(View.GONE);
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.deleteIcon.setImageResource(emoji.getId());
            }
        }
  
        return convertView;  
    }  
  
    class EmojiViewHolder {  
        public EmojiconTextView emojiText;
        public ImageView deleteIcon;
    }

}
