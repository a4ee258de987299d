package ak.im.ui.view;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.DownloadInfo;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.ui.activity.NewUnStableChatActivity;
import im.utils.ConvertUtils;
import im.utils.DateUtils;
import im.utils.Log;
import im.utils.ScreenUtils;
import im.utils.StringUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ids.ColorRes;
import app.ids.DimenRes;
import app.ids.DrawableRes;
import app.ids.StringRes;
import app.ids.ViewIds;
import com.asim.protobuf.Akeychat;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import util.ByteArrayReverser;
import listener.MessageClickListener;
import receipt.GroupReceiptManager;
import java.util.HashMap;

/**
 * Adapter for the chat message list. Each message item maps to a numeric view type, and holders
 * are built by finding their child views once and storing the holder in the row view's tag.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {

	private HashMap<String, ChatMessage> messageMap;

	private Context context;
	private SparseArray<String> collectProhibitedIds;
	private SparseArray<String> groupReceiptTexts;
	private SparseArray<String> fileNames;
	private String chatType;

	// bubble size calc
	private final int bubbleBaseOffset;

	private View.OnLongClickListener itemLongClickListener = null;
	private MessageClickListener fileClickListener = null;
	private MessageClickListener onAvatarClickListener = null;
	private MessageClickListener avatarClickListener2 = null;
	private MessageClickListener textClickListener=null;
	private MessageClickListener articleListener = null;

	/**
	 * Linkify calls this for each candidate link and keeps the match only when isValidLinkPrefix
	 * returns true.
	 */
	Linkify.MatchFilter linkifyFilter= (sequence,start,end)->{return isValidLinkPrefix(sequence,start,end);};



	class CallRecordViewHolder extends BaseMessageHolder {

		private ImageView icon;
		private TextView nickname;
		private ImageView securityIcon;
		private TextView timeText;
		private ImageView callBtn;
		private ImageView unreadImg;
		private TextView call_text_none;
		private View timeLayout;

		public CallRecordViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}


	class ImageViewHolder extends BaseMessageHolder {

		private ImageView icon;
		private TextView nickname;
		private ImageView securityIcon;
		private ImageView articleImage;
		private TextView timeText;
		private TextView title;
		private TextView abstractText;
		private ImageView attenIcon;
		private View articleLayout;

		public ImageViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}


	class AudioViewHolder extends BaseMessageHolder {

		private TextView nickname;
		private ImageView icon;
		private TextView audioButton;
		private ImageView securityIcon;
		private TextView timeText;
		private RelativeLayout audioLayout;
		private ImageView attenIcon;
		private ImageView unreadImg;

		public AudioViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}


	class FileMessageHolder2 extends BaseMessageHolder {

		private View bubble;
		private TextView receiptText;
		private ImageView fileIcon;
		private ImageView image;
		private ImageView sendingProgressImage;
		private TextView timeText;
		private LinearLayout imageContainer;
		private RelativeLayout contentLayout;
		private ImageView attenIcon;
		private TextView progressText;

		public FileMessageHolder2(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}


	class BurnLeftViewHolder extends MessageViewHolder {

		private TextView nickname;
		private ImageView icon;
		private ImageView burnButton;
		private ImageView securityIcon;
		private TextView timeText;
		private TextView title;
		private LinearLayout burnLayout;
		private ImageView attenIcon;

		public BurnLeftViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}


	class SimpleMsgTxtViewHolder extends MessageViewHolder {

		private TextView nickname;
		private ImageView icon;
		private ImageView securityIcon;
		private TextView timeText;
		private TextView messageText;

		public SimpleMsgTxtViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}


	class RightTextHolder extends BaseMessageHolder {

		private ImageView avatar;
		private TextView messageText;
		private ImageView fileIcon;
		private ImageView sendingProgressImage;
		private ImageView attenIcon;
		private ImageView articleImage;
		private TextView timeText;
		private TextView title;
		private TextView abstractText;
		private ImageView attenMsgImage;
		private View bubbleView;

		public RightTextHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}


	class ReadStatusHolder extends BaseMessageHolder {

		private ImageView avatar;
		private TextView receiptText;
		private TextView audioButton;
		private ImageView sendingProgressImage;
		private ImageView fileIcon;
		private ImageView attenIcon;
		private TextView timeText;
		private RelativeLayout audioLayout;
		private ImageView attenMsgImage;

		private ReadStatusHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}


	class EmptyHolder extends MessageViewHolder {

		private EmptyHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}

	/**
	 * The order of checks matters. Time, screenshot, tips, history hint and tips_redpocket items
	 * return before the value is cast to ChatMessage, so their values need not be messages.
	 */
	private int getMessageViewType(ChatMessageItem messageItem) {

			String itemTypeStr = messageItem.getType();
			if ("time".equals(itemTypeStr)) {
				return 1;
			}

				if ("screenshot".equals(itemTypeStr)) {
					return 4;
				} else if ("tips".equals(itemTypeStr)) {
					return 5;
				} else if ("history_msg_hint".equals(itemTypeStr)) {
					return 38;
				}

			boolean multiFlag = false;
			// Articles get the article view types 6 or 7 only in channel or bot chats. In other
			// chats they fall through to the per-direction types 44 (sent) or 28 (received).
			if ("articles".equals(itemTypeStr)) {
				multiFlag = true;
			} else if ("tips_redpocket".equals(itemTypeStr)) {
					return 5;
				}

			ChatMessage msg = (ChatMessage) messageItem.getValue();
			if (multiFlag && ("channel".equals(msg.getChatType()) || "bot".equals(msg.getChatType()))) {
				if (msg.isMultipleArticleMsg()) {
					return 7;//multiple article msg
				} else {
					return 6;//single article msg
				}
			}
			// Any direction other than "send_message", including null, is treated as a received
			// message.
			if ("send_message".equals(msg.getDir())) {
				ChatMessage message = ((ChatMessage) messageItem.getValue());
				// Burn-after-read is checked before content type, so a sent burn message always
				// gets 37, whatever it contains.
				if ("burn_after_read".equals(message.getDestroy())) {
					return 37;
				}

				Log.debug("查询", "1 " + itemTypeStr);
				// Text and mimo_text share view type 32, and all five call kinds share 40. Unknown
				// sent types fall back to 47.
				if ("text".equals(itemTypeStr)) {//文本消息
					StringUtils.ifWebAddress(((ChatMessage) messageItem.getValue()).getContent());
					return 32;
				} else if ("mimo_text".equals(itemTypeStr)) {
					return 32;
				} else if ("image".equals(itemTypeStr)) {//图片消息
					return 33;
				} else if ("audio".equals(itemTypeStr)) {//语音消息
					return 34;
				} else if ("video".equals(itemTypeStr)) {//视频消息
					return 35;
				} else if ("file".equals(itemTypeStr)) {//文件消息
					return 36;
				} else if ("card".equals(itemTypeStr)) {//名片
					return 39;
				} else if ("muc_vote".equals(itemTypeStr)) {//投票消息
					return 42;
				} else if ("call".equals(itemTypeStr)
						|| "sip_call".equals(itemTypeStr)
						|| "ak_call".equals(itemTypeStr)
						|| "ak_mcu_call".equals(itemTypeStr)
						|| "voip_call".equals(itemTypeStr)) {//电话
					return 40;
				} else if ("muc_review".equals(itemTypeStr)) {
					return 43;
				} else if ("articles".equals(itemTypeStr)) { // 图文消息
					return 44;
				} else if ("webpage".equals(itemTypeStr)) {
					return 45;
				} else if ("redpocket".equals(itemTypeStr)) { // 红包消息
					return 49;
				} else if ("sign_in".equals(itemTypeStr)) { // 签到消息
					return 52;
				} else {//other message
					return 47;
				}
			} else {
				ChatMessage message = ((ChatMessage) messageItem.getValue());
				// Received burn, image, video and file types are passed through
				// getDlpAdjustedSize, while received audio and the other types are returned as
				// they are. Unknown received types fall back to 31.
				if ("burn_after_read".equals(message.getDestroy())) {
					return getDlpAdjustedSize(21, (ChatMessage) messageItem.getValue());
				}else if ("text".equals(itemTypeStr)) {
					StringUtils.ifWebAddress(((ChatMessage) messageItem.getValue()).getContent());
					return 16;
				} else if ("mimo_text".equals(itemTypeStr)) {
					return 16;
				} else if ("image".equals(itemTypeStr)) {
					return getDlpAdjustedSize(17, (ChatMessage) messageItem.getValue());

				} else if ("audio".equals(itemTypeStr)) {
					return 18;

				} else if ("video".equals(itemTypeStr)) {
					return getDlpAdjustedSize(19, (ChatMessage) messageItem.getValue());

				} else if ("file".equals(itemTypeStr)) {

					return getDlpAdjustedSize(20, (ChatMessage) messageItem.getValue());

				} else if ("card".equals(itemTypeStr)) {
					return 23;
				} else if ("muc_vote".equals(itemTypeStr)) {
					return 26;
				} else if ("call".equals(itemTypeStr)
						|| "sip_call".equals(itemTypeStr)
						|| "ak_call".equals(itemTypeStr)
						|| "ak_mcu_call".equals(itemTypeStr)
						|| "voip_call".equals(itemTypeStr)) {
					return 24;
				} else if ("muc_review".equals(itemTypeStr)) {
					return 27;
				} else if ("articles".equals(itemTypeStr)) { // 图文消息
					return 28;
				} else if ("webpage".equals(itemTypeStr)) {
					return 29;
				} else if ("redpocket".equals(itemTypeStr)) { // 红包消息
					return 50;
				} else if ("sign_in".equals(itemTypeStr)) { // 签到消息
					return 51;
				} else {
					return 31;
				}
			}
	}

	/**
	 * Binds a sent text row. Tags are set before the listeners are attached, so handlers can get
	 * the message from the view they receive.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void bindRightTextHolder(ChatMessage msg, RightTextHolder holder, User user) {
		updateStatusView(msg, holder.sendingProgressImage, holder.fileIcon, holder.messageText);
		bindStatusIcons(msg,holder.attenIcon,holder.attenMsgImage);
		bindAvatar(holder.avatar, user, NewUnStableChatActivity.class.isInstance(context), holder);
		bindArticles(msg, holder.title, holder.articleImage, holder.abstractText);
		// The timestamp must be a decimal string; Long.parseLong throws NumberFormatException
		// otherwise.
		holder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
		holder.messageText.setTag(msg);
		holder.fileIcon.setTag(msg);
		holder.bubbleView.setTag(msg);
		// In select mode the listeners are removed, so taps on the bubble, text and icon do not
		// start their normal actions.
		if (isSelectMode()) {
			clearAllListeners(holder.bubbleView, holder.messageText, holder.fileIcon);
		} else {
			// Each listener is attached only when it is non-null, and the same object serves as
			// both the click and the touch listener.
			if (avatarClickListener2 != null) {
				holder.fileIcon.setOnClickListener(avatarClickListener2);
				holder.fileIcon.setOnTouchListener(avatarClickListener2);
			}
			if (itemLongClickListener != null) {
				holder.bubbleView.setOnLongClickListener(itemLongClickListener);
			}
			if (articleListener != null) {
				holder.bubbleView.setOnClickListener(articleListener);
				holder.bubbleView.setOnTouchListener(articleListener);
			}
			if(textClickListener!=null) {
				holder.messageText.setOnClickListener(textClickListener);
				holder.messageText.setOnTouchListener(textClickListener);
			}
		}
	}

	/**
	 * The animation sits on the left side of a received audio button. setCompoundDrawables does
	 * not set bounds, so the drawables must already have them. The play drawable must be an
	 * AnimationDrawable, or the cast throws.
	 */
	private void setLeftAudioPlaying(boolean isPlaying, AudioViewHolder holder) {
		if (isPlaying) {
			Drawable play = getAudioPlayAnimDrawable();
			holder.audioButton.setCompoundDrawables(play, null, null, null);
			((AnimationDrawable) play).start();
		} else {
			holder.audioButton.setCompoundDrawables(getLeftAnimationDrawable(), null, null, null);
		}
	}

	/**
	 * Shows the sending spinner, the icon for an error state, and the receipt text for a sent
	 * message. The status must be non-null, and the sending view's drawable must be an
	 * AnimationDrawable.
	 */
	private void updateStatusView(ChatMessage msg, ImageView sending, ImageView fileIcon, TextView readStatus) {
		// With a null message only the spinner and icon are hidden; the receipt view keeps its
		// previous state.
		if (msg == null) {
			sending.setVisibility(View.GONE);
			fileIcon.setVisibility(View.GONE);
			Log.w("MessageListAdapter", "msg is null some err happed,pls fix-br-inflate-m-v-c");
			return;
		}
		if (msg.getStatus().equals("error")) {
			AnimationDrawable drawable = (AnimationDrawable) sending.getDrawable();
			drawable.stop();
			sending.setVisibility(View.GONE);
			fileIcon.setVisibility(View.VISIBLE);
			readStatus.setVisibility(View.GONE);
		} else if (msg.getStatus().equals("inprogress")) {
			sending.setVisibility(View.VISIBLE);
			fileIcon.setVisibility(View.GONE);
			readStatus.setVisibility(View.GONE);
			AnimationDrawable drawable = (AnimationDrawable) sending.getDrawable();
			// Start only when it is not already running, so rebinding an in-progress row does not
			// restart the animation.
			if (!drawable.isRunning()) {
				drawable.start();
			}
		} else {
			AnimationDrawable drawable = (AnimationDrawable) sending.getDrawable();
			drawable.stop();
			sending.setVisibility(View.GONE);
			fileIcon.setVisibility(View.GONE);
			// Per-message receipts are shown only when the privacy switch is on and the chat is a
			// single chat that is not an AI bot. Otherwise group receipts are shown if enabled,
			// and if not the receipt view is hidden.
			if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isSingleMessageNotAiBot(chatType, msg.getWith())) {
				readStatus.setVisibility(View.VISIBLE);
				if ("on_destroy".equals(msg.getStatus())&&!"remote_destory_status".equals(msg.getReadStatus())) {
					readStatus.setText(context.getString(StringRes.on_remote_destroy));
				} else if ("peer_received".equals(msg.getReadStatus())) {
					// For an unstable private message that has been received, the text is not
					// updated at all.
					if(!"unstable".equals(msg.getChatType())||!msg.ispPrivacy()){
						readStatus.setText(context.getString(StringRes.recv_receipts));
					}
				} else if ("peer_read".equals(msg.getReadStatus())) {
					readStatus.setText(context.getString(StringRes.read_receipts));
				} else if ("peer_destroyed".equals(msg.getReadStatus())) {
					readStatus.setText(context.getString(StringRes.destroy_receipts));
				} else if ("remote_destory_status".equals(msg.getReadStatus())) {
					readStatus.setText(context.getString(StringRes.remote_destroy_status));
				} else {
					readStatus.setText(context.getString(StringRes.sent_receipts));
				}
			} else if (GroupReceiptManager.isShowGroupReceipt(chatType)) {
				readStatus.setVisibility(View.VISIBLE);
				if ("on_destroy".equals(msg.getStatus())) {
					if ("someone_remote_destroyed".equals(msg.getReadStatus())) {
						readStatus.setText(context.getString(StringRes.someone_destroy));
					} else if ("all_remote_destroyed".equals(msg.getReadStatus())) {
						readStatus.setText(context.getString(StringRes.all_destroy));
					} else {
						readStatus.setText(context.getString(StringRes.all_undestroy));
					}
				} else if ("read".equals(msg.getReadStatus())) {
					readStatus.setText(context.getString(StringRes.all_unread));
				} else if ("unread".equals(msg.getReadStatus())) {
					readStatus.setText(context.getString(StringRes.all_unread));
				} else if ("someone_read".equals(msg.getReadStatus())) {
					readStatus.setText(context.getString(StringRes.someone_read));
				} else if ("all_read".equals(msg.getReadStatus())) {
					readStatus.setText(context.getString(StringRes.all_read));
				} else {
					readStatus.setText(context.getString(StringRes.someone_read));
				}
				// The message is tagged on the receipt view only in the group case.
				readStatus.setTag(msg);
			} else {
				readStatus.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Sent audio rows put the animation on the right side of the button, mirroring the received
	 * rows.
	 */
	private void setRightAudioPlaying(boolean isPlay, ReadStatusHolder holder) {
		if (isPlay) {
			Drawable play = getRightPlayAnimation();
			holder.audioButton.setCompoundDrawables(null, null, play, null);
			((AnimationDrawable) play).start();
		} else {
			Drawable ani = getRightAnimationDrawable();
			holder.audioButton.setCompoundDrawables(null, null, ani, null);
		}
	}

	/**
	 * Shows at most the first two vote options, then hides them according to how many lines the
	 * subject needs.
	 */
	private void updateVoteOptions(ChatMessage msg, TextView content, TextView left, TextView right) {
		Akeychat.MucVoteMessageInfo voteInfo = msg.getmVoteInfo();
		if (voteInfo != null) {
			int opt_size = voteInfo.getOptionListCount();
			if (opt_size > 0) {
				String text = (String) voteInfo.getOptionList(0);
				left.setText(text);
			}
			if (opt_size > 1) {
				String text = (String) voteInfo.getOptionList(1);
				right.setText(text);
			}
			content.setText(voteInfo.getSubject());
			float len = content.getPaint().measureText(voteInfo.getSubject());
			int masLength;
			float max_width;
			if ("recv_message".equals(msg.getDir())) {
				max_width = context.getResources().getDimension(DimenRes.recv_review_vote_body_width);
				masLength = ConvertUtils.dip2px(90.0f);
			} else {
				max_width = context.getResources().getDimension(DimenRes.send_review_vote_body_width);
				masLength = ConvertUtils.dip2px(90.0f);
			}
			// Lines equal ceil((text width + 0.5) / (body width - 90dp)). Example: a 600px body
			// with 90dp = 270px leaves 330px. A 300px subject gives 1 line, so both options show.
			// A 500px subject gives 2 lines, so only the left option shows. Three or more lines
			// hide both.
			int line = (int) Math.ceil((len + 0.5f) / (max_width - masLength));
			if (line <= 1) {
				left.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
			} else if (line <= 2) {
				left.setVisibility(View.VISIBLE);
				right.setVisibility(View.GONE);
			} else {
				left.setVisibility(View.GONE);
				right.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Every state resets the progress bar and percent text, because rows are recycled. The label
	 * color is reset to red first and becomes green only in the downloaded state.
	 */
	private void updateDownloadProgress(ProgressBar progress, TextView percent, TextView download, String
			fileDownloadState, DownloadInfo downloadingInfo, ImageView ivInCircleFrame) {
		download.setTextColor(ContextCompat.getColor(context, ColorRes.red));
		if ("download".equals(fileDownloadState)) {
			Log.i("MessageListAdapter", "set download");
			progress.setProgress(0);
			progress.setVisibility(View.GONE);
			percent.setVisibility(View.GONE);
			download.setText(StringRes.file_downloaded);
			download.setTextColor(ContextCompat.getColor(context, ColorRes.main_green));
			// ivInCircleFrame may be null, and it is hidden only in the downloaded state.
			if (ivInCircleFrame != null) {
				ivInCircleFrame.setVisibility(View.GONE);
			}
		} else if ("undownload".equals(fileDownloadState)) {
			Log.i("MessageListAdapter", "set un-download");
			progress.setProgress(0);
			progress.setVisibility(View.GONE);
			percent.setVisibility(View.GONE);
			download.setText(StringRes.file_undownload);
		} else if ("file_decryping".equals(fileDownloadState)) {
			Log.i("MessageListAdapter", "set dec-file");
			progress.setProgress(0);
			progress.setVisibility(View.GONE);
			percent.setVisibility(View.GONE);
			download.setText(StringRes.decrypting);
		} else if ("inprogress".equals(fileDownloadState)) {
			// An in-progress state with no download info is shown like an undownloaded file.
			if (downloadingInfo != null) {
				progress.setVisibility(View.VISIBLE);
				percent.setVisibility(View.VISIBLE);
				download.setText(context.getString(StringRes.downloading));
				progress.setProgress(downloadingInfo.progress);
				// The percent string is formatted with the integer progress value.
				percent.setText(context.getString(StringRes.default_percent, downloadingInfo.progress));
			} else {
				Log.i("MessageListAdapter", "set downloading-file-2");
				download.setText(StringRes.file_undownload);
				progress.setProgress(0);
				progress.setVisibility(View.GONE);
				percent.setVisibility(View.GONE);
			}
		} else {
			Log.i("MessageListAdapter", "set empty");
			download.setText(ByteArrayReverser.getEmptyString());
			progress.setProgress(0);
			progress.setVisibility(View.GONE);
			percent.setVisibility(View.GONE);
		}
	}

		/**
		 * The second argument is passed to the holder as its view-type argument.
		 */
		private EmptyHolder createEmptyHolder(View convertView, int position) {
			EmptyHolder holder = new EmptyHolder(convertView, position);
			convertView.setTag(holder);
			return holder;

	}

	private void refreshFileIcon2(ChatMessage msg, ImageView imageView, boolean isLoading) {
		GlideImageManager.getInstance().refreshFileIcon(msg, imageView, isLoading);
	}


	private ImageViewHolder createLeftArticleHolder(View convertView, int position) {
		ImageViewHolder holder = new ImageViewHolder(convertView, position);
		// The reply-header fields are inherited from the base holder and are filled here, so reply
		// previews can bind in article rows.
		holder.replyLayout = convertView.findViewById(ViewIds.ref_head);
		holder.replyPic = (ImageView) convertView.findViewById(ViewIds.reply_pic);
		holder.replyName = (TextView) convertView.findViewById(ViewIds.reply_name);
		holder.replyMsgContext = (ExpandableTextView) convertView.findViewById(ViewIds.et_expandable_text);
		holder.icon = (ImageView) convertView.findViewById(ViewIds.iv_icon);
		holder.securityIcon = (ImageView) convertView.findViewById(ViewIds.security_img);	
		holder.attenIcon=(ImageView)convertView.findViewById(ViewIds.atten_msg_img);
		holder.articleImage = (ImageView) convertView.findViewById(ViewIds.iv_single_article_img);
		holder.nickname = (TextView) convertView.findViewById(ViewIds.msg_nickname_txt);
		holder.title = (TextView) convertView.findViewById(ViewIds.tv_title);
		holder.abstractText = (TextView) convertView.findViewById(ViewIds.tv_abstract);
		holder.timeText = (TextView) convertView.findViewById(ViewIds.timestamp_txt);
		holder.articleLayout = convertView.findViewById(ViewIds.single_article_layout);
		convertView.setTag(holder);
		return holder;
	}

	/**
	 * Sizes the content layout from imageWid, where index 0 is width and index 1 is height. Small
	 * images are enlarged so the bubble also fits its base offset and timestamp.
	 */
	private void setBubbleSize(View receipt, View hilightLayout, View meLayout, ImageView meIcon, View time, int[]
			imageWid, boolean isLeftMsg, boolean isExpandableTxt, boolean isSmallImage) {
		int[] size = new int[2];
		if (isSmallImage) {
			// isCountReached chooses whether width or height leads. In the width case, imageWid
			// {100,50} with base 20 and offset 30 gives width 150, scale 1.5 and height 75.
			if (isCountReached(imageWid)) {
				int offset_x = context.getResources().getDimensionPixelSize(DimenRes.chat_item_timestamp_offsetX);
				int x_width = bubbleBaseOffset + offset_x + imageWid[0];

				int line_height = imageWid[1];
				// A zero dimension falls back to a scale of 1, which avoids division by zero.
				double scale = imageWid[0] > 0 ? ((double) x_width / imageWid[0]) : 1;
				int new_height = (int) (line_height * scale);
				size[0] = x_width;
				size[1] = new_height;
			} else {
				int offset_y = context.getResources().getDimensionPixelSize(DimenRes.chat_item_timestamp_min_h);
				int y_height = bubbleBaseOffset + offset_y + imageWid[1];
				int line_width = imageWid[0];
				double scale = imageWid[1] > 0 ? ((double) y_height / imageWid[1]) : 1;
				int new_width = (int) (line_width * scale);
				size[0] = new_width;
				size[1] = y_height;
			}
		} else {
			size[0] = imageWid[0];
			size[1] = imageWid[1];
		}

		int height = ScreenUtils.getScreenHeight(context);
		// The height is capped at one third of the screen height; the width is not capped.
		if (size[1] >= height / 3) {
			size[1] = height / 3;
		}
		meLayout.getLayoutParams().width = size[0];
		meLayout.getLayoutParams().height = size[1];
		// Expandable-text rows use applyRightBubble on the left side and applyNoBubble on the
		// right side instead of the plain bubble backgrounds.
		if (isLeftMsg) {
            if (isExpandableTxt) {
                applyRightBubble(meIcon, hilightLayout, imageWid, time, isSmallImage);
            } else {
                setLeftBubbleBackground(meIcon, hilightLayout, imageWid, time, isSmallImage);
            }
        } else {
            if (isExpandableTxt) {
                applyNoBubble(meIcon, hilightLayout, imageWid, time, isSmallImage);
            } else {
                setRightBubbleBackground(meIcon, hilightLayout, imageWid, time, isSmallImage);
            }
        }
		// The receipt view is resized only while it is visible.
		if (receipt.getVisibility() == View.VISIBLE) {
			setViewWidth(receipt, size);
		}

	}

	private AudioViewHolder createLeftAudioHolder(View convertView, int position) {
			AudioViewHolder holder = new AudioViewHolder(convertView, position);
			holder.replyLayout = convertView.findViewById(ViewIds.ref_head);
			holder.replyPic = (ImageView) convertView.findViewById(ViewIds.reply_pic);
			holder.replyName = (TextView) convertView.findViewById(ViewIds.reply_name);
			holder.replyMsgContext = (ExpandableTextView) convertView.findViewById(ViewIds.et_expandable_text);
			holder.audioLayout = (RelativeLayout) convertView.findViewById(ViewIds.rl_left_audio);
			holder.nickname = (TextView) convertView.findViewById(ViewIds.msg_nickname_audio);
			holder.icon = (ImageView) convertView.findViewById(ViewIds.iv_icon);
			holder.audioButton = (TextView) convertView.findViewById(ViewIds.btn_left_audio);
			holder.securityIcon = (ImageView) convertView.findViewById(ViewIds.security_img);
			holder.timeText = (TextView) convertView.findViewById(ViewIds.btn_left_time);
			holder.attenIcon=(ImageView)convertView.findViewById(ViewIds.atten_msg_img);
			holder.unreadImg=(ImageView)convertView.findViewById(ViewIds.unread_msg_img);
			convertView.setTag(holder);
			return holder;

	}

	private void setLeftBubbleBackground(ImageView imageView, View bubble, int[] imageWid, View time, boolean
			isSmallImage) {

		bubble.setBackgroundResource(DrawableRes.message_left_white_bg);
		// Only the left padding is replaced; the top, right and bottom padding are kept. Corner
		// type 1 is used for left bubbles and 2 for right ones.
		int padding = context.getResources().getDimensionPixelOffset(DimenRes.recv_bubble_padding_left2);
		bubble.setPadding(padding, bubble.getPaddingTop(), bubble.getPaddingRight(), bubble.getPaddingBottom());
		if (imageView instanceof RoundImageView) {
			((RoundImageView) imageView).setMCornerType(1);
		}
		setTimeLayoutParams(time, imageWid, true, imageView, isSmallImage, false);
	}

	/**
	 * 阅后即焚
	 */
	private BurnLeftViewHolder createLeftBurnHolder(View convertView, int position) {
			BurnLeftViewHolder holder = new BurnLeftViewHolder(convertView, position);
			holder.nickname = (TextView) convertView.findViewById(ViewIds.msg_nickname_burn);
			holder.icon = (ImageView) convertView.findViewById(ViewIds.iv_icon);
			holder.burnButton = (ImageView) convertView.findViewById(ViewIds.btn_left_burn);
			holder.title = (TextView) convertView.findViewById(ViewIds.left_burn_title);			
			holder.burnLayout = (LinearLayout) convertView.findViewById(ViewIds.new_burn_left_view);
			holder.securityIcon = (ImageView) convertView.findViewById(ViewIds.security_img);
			holder.timeText = (TextView) convertView.findViewById(ViewIds.btn_left_time);
			holder.attenIcon=(ImageView)convertView.findViewById(ViewIds.atten_msg_img);
			convertView.setTag(holder);
			return holder;

	}

	private void setRightBubbleBackground(ImageView imageView, View bubble, int[] imageWid, View time, Boolean
			isExpandableTxt) {

		// Resource 0 removes the bubble background, and the left padding is set to zero.
		bubble.setBackgroundResource(0);
		int r = 0;
		bubble.setPadding(r, bubble.getPaddingTop(), bubble.getPaddingRight(), bubble.getPaddingBottom());
		if (imageView instanceof RoundImageView) {
			((RoundImageView) imageView).setMCornerType(2);
		}
		// setBubbleSize passes its isSmallImage flag in as this Boolean, and it is unboxed here,
		// so a null would throw.
		setTimeLayoutParams(time, imageWid, false, imageView, isExpandableTxt, false);
	}




	private CallRecordViewHolder createLeftCallHolder(View convertView, int position) {
			CallRecordViewHolder holder = new CallRecordViewHolder(convertView, position);
			holder.icon = (ImageView) convertView.findViewById(ViewIds.iv_icon);
			holder.nickname = (TextView) convertView.findViewById(ViewIds.msg_nickname_txt);
			holder.callBtn = (ImageView) convertView.findViewById(ViewIds.btn_left_call);
			holder.call_text_none = (TextView) convertView.findViewById(ViewIds.txt_left_call);
			holder.securityIcon = (ImageView) convertView.findViewById(ViewIds.security_img);
			holder.timeText = (TextView) convertView.findViewById(ViewIds.left_time);
			holder.unreadImg=(ImageView) convertView.findViewById(ViewIds.unreadHintIV);
			holder.timeLayout= convertView.findViewById(ViewIds.left_call_view);
			convertView.setTag(holder);
			return holder;

	}

	private void bindRightImageHolder(FileMessageHolder2 holder, int[] fullSize, ChatMessage msg) {
		ImageView imgView = holder.image;
		View receiptView = holder.replyLayout;
		View bubbleView = holder.bubble;
		RelativeLayout contentLayout = holder.contentLayout;
		LinearLayout imageContainer = holder.imageContainer;
		// The reply header's visibility must be final before this call, because it decides the
		// layout path.
		boolean hasReceipt = receiptView.getVisibility() == View.VISIBLE;
		boolean isSmall = isImageTooSmall(msg);
		Log.i("lwxpng", "isSmall is " + isSmall);
		// The non-short-circuit OR sends a sent image down the left-bubble path whenever it has a
		// visible reply header or is too small. The expandable flag is always false for images.
		setBubbleSize(receiptView, bubbleView, contentLayout, imgView, imageContainer, fullSize, hasReceipt | isSmall, false, isSmall);
	}
}
