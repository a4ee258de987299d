/*
 * Shows articles in a list that ends with a footer row reporting load progress. The footer is a
 * shared ArticleMsgInfo with a null articleId, appended to the same list as the articles.
 * getItemViewType treats the last position as the footer (type 2) and all others as articles (type
 * 1). refreshData and addData keep a single footer at the end, and notifyLoadStatusChanged rebinds
 * only that last row, with text picked by loadStatus.
 */
package ak.im.ui.view;

import ak.im.module.IMMessage;
import ak.im.module.IMMessage.ArticleMsgInfo;
import ak.im.sdk.manager.GlideImageManager;
import im.utils.DateUtils;
import im.utils.Log;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ids.ColorRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import java.util.ArrayList;

public class ArticleListAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<IMMessage.ArticleMsgInfo> articles;
    private View.OnClickListener clickListener;
    /**
     * -1 gives blank footer text, 1 loading and 2 load complete; any other value leaves the
     * footer's text as it was.
     */
    private int loadStatus = -1;
    /**
     * Created once and reused, so every footer row is the same object; its null articleId is what
     * marks it.
     */
    private ArticleMsgInfo footerItem;

    public ArticleListAdapter(Context context, ArrayList<ArticleMsgInfo> articles) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        refreshData(articles);
    }

    /**
     * Appends the footer only to a non-empty list whose last item does not already have a null
     * articleId. Repeated calls therefore never stack footers, and an empty list gets no footer
     * row.
     */
    private void addFooter() {
        if (footerItem == null) footerItem = new ArticleMsgInfo();
        if (articles.size() == 0) {
            Log.w("ArticleListAdapter", "empty do not add footer");
            return;
        }
        if (articles.get(articles.size() - 1).articleId == null) {
            Log.w("ArticleListAdapter", "had bottom do not add repeat");
            return;
        }
        articles.add(footerItem);
    }

    public void addData(ArrayList<ArticleMsgInfo> addArticles) {
        if (addArticles == null) {
            Log.w("ArticleListAdapter", "channel is null cancel update");
            return;
        }

        if (articles == null) {
            articles = addArticles;
            addFooter();
            notifyDataSetChanged();
        } else {
            // Assumes the last item of a non-empty list is the footer. It is removed, the new
            // articles are appended, and a footer is added back after them.
            int footPosition = getItemCount() - 1;
            if (footPosition >= 0) {
                articles.remove(footPosition);
                notifyItemRemoved(footPosition);
            }
            // With 5 articles plus the footer, the footer at 5 is removed and three new articles
            // go in at 5 to 7. The footer then lands at 8, and the range insert covers positions 5
            // through 8.
            int insertPosition = articles.size();
            articles.addAll(addArticles);
            addFooter();
            notifyItemRangeInserted(insertPosition, articles.size() - insertPosition);
        }
    }

    @Override
    public int getItemCount() {
        return articles == null ? 0 : articles.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always rendered as the footer, which matches addFooter keeping the
        // footer last in any non-empty list.
        return position == getItemCount() - 1 ? 2 : 1;
    }

    public void notifyLoadStatusChanged(int loadStatus) {
        this.loadStatus = loadStatus;
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (1 == getItemViewType(position)) {
            ArticleViewHolder articleHolder = (ArticleViewHolder) holder;
            ArticleMsgInfo article = articles.get(position);

            articleHolder.titleText.setText(article.articleTitle);
            //替换时间为频道名
            if (TextUtils.isEmpty(article.channelNick)) {
                articleHolder.timeText.setText(DateUtils.getDisplayTime(context
                        , Long.toString(article.timestamp)));
            } else {
                articleHolder.timeText.setText(article.channelNick);
            }
            GlideImageManager.getInstance().displayImage(article.articleImgKey,
                    ColorRes.image_loading, articleHolder.coverImage);
            // The article is stored as the tag so one shared click listener can tell which article
            // was tapped.
            articleHolder.itemRootView.setTag(article);
            articleHolder.itemRootView.setOnClickListener(clickListener);
        } else {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;

            if (loadStatus == -1) {
                footerHolder.footerText.setText("");
            } else if (1 == loadStatus) {
                footerHolder.footerText.setText(context.getString(StringRes.loading));
            } else if (2 == loadStatus) {
                footerHolder.footerText.setText(context.getString(StringRes.load_complete));
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (1 == viewType) {
            return new ArticleViewHolder(inflater.inflate(LayoutRes.article_list_item, parent, false));
        } else {
            return new FooterViewHolder(inflater.inflate(LayoutRes.recycler_view_footer, parent, false));
        }
    }

    /**
     * The first call, from the constructor, adopts the caller's list by reference, so the footer
     * is appended into that list too. Later calls copy the contents, but skip the copy when given
     * the adapter's own list, since clearing it first would empty the source.
     */
    public void refreshData(ArrayList<ArticleMsgInfo> newArticles) {
        if (newArticles == null) {
            Log.w("ArticleListAdapter", "channel is null cancel update");
            return;
        }

        if (articles == null)
            articles = newArticles;
        else if (articles != newArticles) {
            articles.clear();
            articles.addAll(newArticles);
        }

        addFooter();
        notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public static class ArticleViewHolder extends RecyclerView.ViewHolder {
        View itemRootView;
        TextView titleText;
        ImageView coverImage;
        TextView timeText;

        public ArticleViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(ViewIds.tv_title);
            coverImage = itemView.findViewById(ViewIds.iv_article_img);
            timeText = itemView.findViewById(ViewIds.tv_time);
            itemRootView = itemView;
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;

        public FooterViewHolder(View itemView) {
            super(itemView);
            footerText = itemView.findViewById(ViewIds.tv_footer);
        }
    }
}
