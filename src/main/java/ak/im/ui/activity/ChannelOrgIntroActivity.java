/*
 * Shows the organisation name and description of the channel whose name arrives in the intent
 * extra. Each value is appended after its localized title in a SpannableStringBuilder, and only
 * the value part is coloured gray. A non-empty description is also drawn slightly smaller, with
 * wider line spacing and an indented first line.
 */
package ak.im.ui.activity;

import ak.im.module.AKChannel;
import ak.im.sdk.manager.ChannelManager;

import im.utils.Log;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.ids.ColorRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;

public class ChannelOrgIntroActivity extends SwipeBackActivity {
	TextView orgNameText, introText;
	ImageView moreButton;
	TextView backText;
	private String logTag = "ChannelOrgIntroActivity";

	private void onBackClicked(View view) {
		ChannelOrgIntroActivity.this.finish();
	}


	private void init() {
		backText = findViewById(ViewIds.tv_title_back);
		orgNameText = findViewById(ViewIds.tv_channel_org_name);
		introText = findViewById(ViewIds.tv_channel_org_intro);
		moreButton = findViewById(ViewIds.iv_other_op);
		backText.setOnClickListener(this::onBackClicked);
		backText.setText(getString(StringRes.org_intro));
		// This is the same extra key that ChannelInfoActivity forwards; getChannelAnyway turns the
		// name into the AKChannel whose org fields are read below.
		String channel = getIntent().getStringExtra("12CFF710F2357181");
		AKChannel channelBean = ChannelManager.getSingleton().getChannelAnyway(channel);
		String orgTitle = getString(StringRes.org_name) + ":  ";
		SpannableStringBuilder orgName = new SpannableStringBuilder(orgTitle + channelBean.org);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(ColorRes.gray));
		// The span runs from the end of the title to the end of the text, so only the organisation
		// value turns gray. For example, a six-character title such as "Org:  " starts the span at
		// index 6.
		orgName.setSpan(colorSpan, orgTitle.length(), orgName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		orgNameText.setText(orgName);
		{
			String orgIntro = getString(StringRes.org_simple_intro) + ":\n";
			SpannableStringBuilder intro = new SpannableStringBuilder(orgIntro + channelBean.orgDes);
			// An empty description gets no spans, margin or line-spacing change, so the title and
			// text keep the default look.
			if (TextUtils.isEmpty(channelBean.orgDes)) {
			} else {
				intro.setSpan(colorSpan, orgIntro.length(), intro.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.95f);
				intro.setSpan(sizeSpan, orgIntro.length(),
						intro.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				Paint paint = introText.getPaint();
				Rect rect = new Rect();
				introText.setLineSpacing(0f, 1.37f);
				// indent the description by the width of the first two title characters
				paint.getTextBounds(orgIntro, 0, 2, rect);
				Log.i(logTag, "get bounds info:" + rect.toString() + ",w:" + rect.width() + ",height:" + rect.height());
				// LeadingMarginSpan.Standard takes the measured width for the first line of each
				// paragraph and 0 for the rest, so only the first line of the description is
				// indented and wrapped lines start flush.
				intro.setSpan(new LeadingMarginSpan.Standard(rect.right - rect.left, 0)
						, orgIntro.length()
						, intro.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			introText.setText(intro);
		}
		// This screen uses no extra-actions button, so it is hidden.
		moreButton.setVisibility(View.GONE);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_channel_org_intro);
		init();
	}

}
