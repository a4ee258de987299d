package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.sdk.manager.GlideImageManager;
import app.ids.ColorRes;

/**
 * A channel message with several articles: one row (title and picture) per article. Each row is
 * tagged with its ArticleMsgInfo; the view itself carries the message, so a listener can reach
 * it through the row's parent.
 */
public class ArticleMultiView extends LinearLayout {
    private View.OnClickListener articleClickListener;
    private View.OnLongClickListener articleLongClickListener;

    public ArticleMultiView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ArticleMultiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setArticleClickListener(View.OnClickListener listener) {
        articleClickListener = listener;
    }

    public void setArticleLongClickListener(View.OnLongClickListener listener) {
        articleLongClickListener = listener;
    }

    /** Rebuilds the rows from the message's articles, with the listeners attached. */
    public void inflateArticles(ChatMessage msg) {
        removeAllViews();
        setTag(msg);
        ArrayList<IMMessage.ArticleMsgInfo> articles = msg.getArticlesInfo();
        if (articles == null) {
            return;
        }
        int pad = dp(8);
        int imageSize = dp(48);
        for (IMMessage.ArticleMsgInfo info : articles) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            TextView title = new TextView(getContext());
            title.setText(info.articleTitle);
            row.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(image, new LinearLayout.LayoutParams(imageSize, imageSize));
            GlideImageManager.getInstance().displayImage(info.articleImgKey, ColorRes.image_loading, image);
            row.setTag(info);
            addView(row);
        }
        setListener();
    }

    /** Puts the article listeners back on every row. */
    public void setListener() {
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            row.setOnClickListener(articleClickListener);
            row.setOnLongClickListener(articleLongClickListener);
        }
    }

    /** Takes the listeners off every row (select mode). */
    public void clearListener() {
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            row.setOnClickListener(null);
            row.setClickable(false);
            row.setOnLongClickListener(null);
            row.setLongClickable(false);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
