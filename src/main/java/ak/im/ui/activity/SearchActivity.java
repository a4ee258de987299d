/*
 * Lets the user search contacts, groups, channels, bots, messages and call logs on the device,
 * then extend the search to the chat server or to other friend servers. Typing (throttled to 70
 * ms) or pressing Enter calls doSearch, which stamps a new searchId and posts a SearchEvent.
 * onEventAsync takes that event, runs SearchManager's local search on an io thread, builds the
 * titled sections in handleDataAfterLocalSearchFinish, swaps them into searchResults and hands off
 * to onSearchFinished. onSearchFinished refreshes the adapter and chooses which layout shows.
 * Tapping a type-17 row trims the trailing rows and appends server results, either from
 * searchFromServer (one zipped chain per result kind) or from searchOtherServerUser. The
 * searchType string decides which sections are built, searchId ties events, stored data and
 * results together so output from an older search is ignored, and tabs or "more" rows start new
 * instances of this activity through intent extras.
 */
package ak.im.ui.activity;

import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.CSearchResultModel;
import ak.im.module.Group;
import ak.im.module.IQException;
import ak.im.module.MSearchResultModel;
import ak.im.module.SearchResultModel;
import ak.im.module.StgBotSearchResultModel;
import ak.im.module.StgChannelSearchResultModel;
import ak.im.module.StgGSearchResultModel;
import ak.im.module.StgUSearchResultModel;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.SearchManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.view.SearchResultAdapter;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import im.utils.StringUtils;
import im.utils.EventBusUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.asim.protobuf.Akeychat;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;

import app.event.ForbiddenEvent;
import app.event.FriendAddedEvent;
import app.event.JoinGroupRequestEvent;
import app.event.JoinGroupResultEvent;
import app.event.SearchEvent;
import app.event.SwitchToMainEvent;
import app.event.TextPayload;

import app.ids.AppContextHolder;
import app.ids.ColorRes;
import app.ids.Constants;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import io.reactivex.schedulers.Schedulers;

import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.BackpressureStrategy;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.functions.Consumer;

import app.rx.RxObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.util.stringencoder.Base64;

public class SearchActivity extends SwipeBackActivity {

	/**
	 * Assigned in onCreate before init runs, because init passes it to the SearchResultAdapter
	 * constructor.
	 */
	private Context activityContext;
	private ListView resultList;
	private SearchResultAdapter adapter;
	private LinearLayout descLayout = null;
	private LinearLayout searchContentLayout = null;
	/**
	 * The list the adapter was built on. Local searches clear and refill it; server searches
	 * append to it; restoreSearchState seeds it. Code reaches it through getResults, and
	 * onEventAsync locks on it.
	 */
	private final ArrayList<SearchResultModel> searchResults = new ArrayList<>();
	private TextView titleBackView = null;
	private TextView allTab = null;
	private TextView friendTab = null;
	private TextView groupTab = null;
	private TextView channelTab = null;
	private TextView messageTab = null;
	private TextView botTab = null;
	/**
	 * Selects which sections are searched and shown. init overwrites it from the "search_type"
	 * extra, which can be null. Every comparison here is written as "literal".equals(searchType),
	 * so a null value just matches no branch.
	 */
	private String searchType = "";
	/**
	 * -1 means no search has run yet. doSearch sets it to the current time in milliseconds, and
	 * SearchManager stores each search's data under this id.
	 */
	private long searchId = -1;
	private EditText searchInput = null;
	/**
	 * Name of the chat that a session message search is limited to, read from "search_msg_with".
	 */
	private String msgWith = null;
	/**
	 * Set only by restoreSearchState's session branch. When it is non-null,
	 * handleDataAfterLocalSearchFinish filters message hits to msgWith and titles them with that
	 * chat's name.
	 */
	private String targetJid = null;
	/**
	 * True when opened from a category tab. onSearchFinished then keeps the suggestion layout
	 * hidden while the input is empty.
	 */
	private boolean classifyMode = false;
	private TextView contentView;
	/**
	 * Last non-empty trimmed keyword, or "" when the intent has none. It is used for keyword
	 * highlighting and sent with server queries.
	 */
	private String searchKey;
	/**
	 * Count of trailing rows that a type-17 click removes. handleDataAfterLocalSearchFinish
	 * recomputes it on every local search.
	 */
	private int headerCount = 1;
	/**
	 * Time stamp of the pending join-group request. The two join events are matched against it, so
	 * events carrying another time are ignored.
	 */
	private long joinRequestTime = -1L;


	/**
	 * Position -1 appends the rows; any other value inserts them at that index, shifting the rows
	 * already there. addResult below follows the same rule for a single row.
	 */
	private void addResults(ArrayList<SearchResultModel> source, int position) {
		if (position == -1)
			getResults().addAll(source);
		else getResults().addAll(position, source);
	}

	private void addResult(SearchResultModel element, int position) {
		if (position == -1)
			getResults().add(element);
		else getResults().add(position, element);
	}

	/**
	 * Builds the global-search preview for one section; other search types add nothing. Up to
	 * three rows are copied. When the source has more than three, one "more" row of the given type
	 * is added, carrying the full count. Example: 5 hits give 3 rows plus a "more" row with count
	 * 5; exactly 3 hits give 3 rows and no "more" row. chatType -1 makes a plain model; 1, 2 and 3
	 * make a message model tagged "single", "group" and "channel"; any other value adds no "more"
	 * row.
	 */
	private void addGlobalPreview(ArrayList<SearchResultModel> results, ArrayList<SearchResultModel> source, int type, String searchType, int chatType) {
		if ("global_search".equals(searchType)) {
			if (results != null && source != null) {

				int minSize = Math.min(3, source.size());
				for (int i = 0; i < minSize; i++) {
					results.add(source.get(i));
				}
				if (source.size() > 3) {
					if (-1 == chatType) {
						results.add(new SearchResultModel(type, null, source.size(), null));
					} else if (1 == chatType) {
						MSearchResultModel messageModel = new MSearchResultModel(type, null, null, source.size(), null);
						messageModel.setmChatType("single");
						results.add(messageModel);
					} else if (2 == chatType) {
						MSearchResultModel messageModel = new MSearchResultModel(type, null, null, source.size(), null);
						messageModel.setmChatType("group");
						results.add(messageModel);
					} else if (3 == chatType) {
						MSearchResultModel messageModel = new MSearchResultModel(type, null, null, source.size(), null);
						messageModel.setmChatType("channel");
						results.add(messageModel);
					}
				}
			}
		}
	}

	/**
	 * Returns the very list the adapter holds, so callers mutate the adapter's data in place and
	 * still need a refresh to show the change.
	 */
	private synchronized ArrayList<SearchResultModel> getResults() {
		return searchResults;
	}

	/**
	 * Hooks row taps and the add, join and follow buttons to this activity. It runs when a search
	 * starts, or in init when a search id was handed over.
	 */
	private void setupItemListeners() {
		adapter.setmItemListener(new ItemClickListener());
		adapter.setmAddUserListener(this::onAddUserClick);
		adapter.setmJoinGroupListener(this::onJoinGroupClick);
		adapter.setmFollowChannelListener(this::onFollowChannelClick);
		adapter.setFollowBotListener(this::onFollowBotClick);
	}

	/**
	 * Rebuilds a screen opened with an existing search. It puts the key back in the input with the
	 * cursor at the end, and sets tabs and hint. For category types with a search id, it reloads
	 * the data SearchManager stored under that id behind a type-12 title row. Rows are only added
	 * to searchResults here; init shows them afterwards by calling onSearchFinished.
	 */
	private void restoreSearchState() {
		if (searchKey.length() > 0) {
			searchInput.setText(searchKey);
			CharSequence charSequence = searchInput.getText();
			if (charSequence != null) {
				searchInput.setSelection(charSequence.length());
			}
		}
		updateTabState();
		if ("global_search".equals(searchType)) {
			searchContentLayout.setVisibility(View.VISIBLE);
		} else if ("user_search".equals(searchType)) {
			if ((-1 != searchId)) {
				ArrayList<SearchResultModel> searched = SearchManager.getInstance().getSearchedData(searchId, "user_search");
				String title = getString(StringRes.search_result_title_user);
				addResult(new SearchResultModel(12, null, 1, title), -1);
				addResults(searched, -1);
			}
		} else if ("u_g_search".equals(searchType)) {
			searchInput.setHint(getString(StringRes.search_user_and_group));
		} else if ("group_search".equals(searchType)) {
			if (-1 != searchId) {
				ArrayList<SearchResultModel> searched = SearchManager.getInstance().getSearchedData(searchId, "group_search");
				String title = getString(StringRes.search_result_title_joined_group);
				addResult(new SearchResultModel(12, null, 1, title), -1);
				addResults(searched, -1);
			}
		} else if ("msg_search".equals(searchType)) {
			searchInput.setHint(getString(StringRes.search_msg));
		} else if ("single_msg_search".equals(searchType)) {
			searchInput.setHint(getString(StringRes.search_single_msg));
			if (-1 != searchId) {
				ArrayList<SearchResultModel> searchedMessages = SearchManager.getInstance().getSearchedData(searchId, "single_msg_search");
				// Message hits go through getMessageModelGroup rather than being listed raw; the
				// group-message branch below does the same.
				ArrayList<SearchResultModel> temp = SearchManager.getInstance().getMessageModelGroup(searchedMessages);
				String title = AppContextHolder.get().getString(StringRes.search_result_title_single_msg);
				addResult(new SearchResultModel(12, null, 1, title), -1);
				addResults(temp, -1);
			}
		} else if ("group_msg_search".equals(searchType)) {
			searchInput.setHint(getString(StringRes.search_group_msg));
			if (-1 != searchId) {
				ArrayList<SearchResultModel> searchedMessages = SearchManager.getInstance().getSearchedData(searchId, "group_msg_search");
				ArrayList<SearchResultModel> temp = SearchManager.getInstance().getMessageModelGroup(searchedMessages);
				String title = getString(StringRes.search_result_title_group_msg);
				addResult(new SearchResultModel(12, null, 1, title), -1);
				addResults(temp, -1);
			}
		} else if ("session_msg_search".equals(searchType)) {
			// Needs both a search id and a non-empty msgWith; otherwise nothing is restored and
			// the list stays empty.
			if (-1 != searchId && msgWith != null && !"".equals(msgWith)) {
				ArrayList<SearchResultModel> searchedMessages = null;
				String name = "";
				// Order matters here: a "bot_" prefix also contains "_", so bots must be tested
				// before groups. After that, an underscore or a known group's name means a group, 20 or more characters a
				// channel, and anything else a user. searchType is narrowed to that kind so later
				// local searches take the matching branch in handleDataAfterLocalSearchFinish.
				if (msgWith.startsWith("bot_")) {
					searchType = "b-m-s";
					searchedMessages = SearchManager.getInstance().getSearchedData(searchId, "b-m-s");
					AKBot b = BotManager.getSingleton().getBotByName(msgWith);
					if (b != null) {
						targetJid = AkeyChatUtils.getBotJid(b.name);
						name = b.nick;
						searchInput.setHint(getString(StringRes.search_x) + name + getString(StringRes.x_msg));
					}
				} else if (msgWith.contains("_") || GroupManager.getInstance().getGroupBySimpleName(msgWith) != null) {
					searchedMessages = SearchManager.getInstance().getSearchedData(searchId, "group_msg_search");
					searchType = "group_msg_search";
					Group g = GroupManager.getInstance().getGroupBySimpleName(msgWith);
					if (g != null) {
						name = g.getNickName();
						targetJid = g.getName();
						searchInput.setHint(getString(StringRes.search_x) + name + getString(StringRes.x_msg));
					}
				} else if (msgWith.length() >= 20) {
					searchType = "ch-m-s";
					searchedMessages = SearchManager.getInstance().getSearchedData(searchId, "ch-m-s");
					AKChannel ch = ChannelManager.getSingleton().getChannelByName(msgWith);
					if (ch != null) {
						targetJid = AkeyChatUtils.getChannelJid(ch.name);
						name = ch.nick;
						searchInput.setHint(getString(StringRes.search_x) + name + getString(StringRes.x_msg));
					}
				} else {
					searchType = "single_msg_search";
					searchedMessages = SearchManager.getInstance().getSearchedData(searchId, "single_msg_search");
					User u;

					// Searching the chat with one's own account name uses the private-cloud user
					// in place of a contact lookup.
					if (AccountManager.getInstance().getUsername().equals(msgWith)) {
						u = UserManager.getInstance().getPrivateCloud();
					} else {
						u = UserManager.getInstance().getUserInfoByName(msgWith, false, false);
					}

					if (u != null) {
						targetJid = u.getJID();
						name = u.getDisplayName();
						searchInput.setHint(getString(StringRes.search_x) + name + getString(StringRes.x_msg));
					}
				}
				// Only hits belonging to msgWith are kept. The section title is the chat's display
				// name followed by the message suffix, and name stays "" when the lookup above
				// failed.
				if (searchedMessages != null) {
					ArrayList<SearchResultModel> temp = SearchManager.getInstance().filterMessageModel(msgWith, searchedMessages);
					String title = name + getString(StringRes.x_msg);
					addResult(new SearchResultModel(12, null, 1, title), -1);
					addResults(temp, -1);
				} else {
					Log.w("SearchActivity", "woops ,list is null pls check your code");
				}
			}
		} else if ("calllog_search".equals(searchType)) {
			searchInput.setHint(getString(StringRes.search_calllog));
			if (-1 != searchId) {
				ArrayList<SearchResultModel> callLogs = SearchManager.getInstance().getSearchedData(searchId, "calllog_search");
				String title = getString(StringRes.search_result_title_calllog);
				addResult(new SearchResultModel(12, null, 1, title), -1);
				addResults(callLogs, -1);
			}
		} else if ("stg_user_search".equals(searchType)) {
			searchInput.setHint(getString(StringRes.search_user));
			if (-1 != searchId) {
				ArrayList<SearchResultModel> searched = SearchManager.getInstance().getSearchedData(searchId, "stg_user_search");
				String title = getString(StringRes.search_result_title_stranger);
				addResult(new SearchResultModel(12, null, 1, title), -1);
				addResults(searched, -1);
			}
		} else if ("stg_group_search".equals(searchType)) {
			searchInput.setHint(getString(StringRes.search_group));
			if (-1 != searchId) {
				ArrayList<SearchResultModel> searched = SearchManager.getInstance().getSearchedData(searchId, "stg_group_search");
				String title = getString(StringRes.search_result_title_unjoin_group);
				addResult(new SearchResultModel(12, null, 1, title), -1);
				addResults(searched, -1);
			}
		} else if ("l_c_search".equals(searchType)) {
			if (-1 != searchId) {
				ArrayList<SearchResultModel> searched = SearchManager.getInstance().getSearchedData(searchId, "l_c_search");
				String title = getString(StringRes.search_result_title_followed_channel);
				addResult(new SearchResultModel(12, null, 1, title), -1);
				addResults(searched, -1);
			}
		} else if ("l_b_search".equals(searchType)) {
			if (-1 != searchId) {
				ArrayList<SearchResultModel> searched = SearchManager.getInstance().getSearchedData(searchId, "l_b_search");
				String title = getString(StringRes.search_result_title_followed_bot);
				addResult(new SearchResultModel(12, null, 1, title), -1);
				addResults(searched, -1);
			}
		} else if ("stg_channel_search".equals(searchType)) {
			searchInput.setHint(getString(StringRes.search_channel_hint));
			if (-1 != searchId) {
				ArrayList<SearchResultModel> searched = SearchManager.getInstance().getSearchedData(searchId, "stg_channel_search");
				String title = getString(StringRes.search_result_title_unfollowed_channel);
				addResult(new SearchResultModel(12, null, 1, title), -1);
				addResults(searched, -1);
			}
		} else if ("stg_bot_search".equals(searchType)) {
			searchInput.setHint(getString(StringRes.search_bot_hint));
			if (-1 != searchId) {
				ArrayList<SearchResultModel> searched = SearchManager.getInstance().getSearchedData(searchId, "stg_bot_search");
				String title = getString(StringRes.search_result_title_unfollowed_bot);
				addResult(new SearchResultModel(12, null, 1, title), -1);
				addResults(searched, -1);
			}
		}
		Log.i("SearchActivity", "search type:" + searchType + ",search id :" + searchId + ",size:" + searchResults.size());
	}

	/**
	 * The "all" tab stays in this activity and only switches mode. The other tabs start a new
	 * classify-mode instance that carries no search id or key, so the user searches afresh there.
	 */
	private void onGlobalTabClick(View v) {
		searchType = "global_search";
		updateTabState();
	}

	private void onUserTabClick(View v) {
		startClassifySearch("user_search");
	}

	private void onGroupTabClick(View v) {
		startClassifySearch("group_search");
	}

	private void onChannelTabClick(View v) {
		startClassifySearch("l_c_search");
	}

	private void onMsgTabClick(View v) {
		startClassifySearch("msg_search");
	}

	private void onBotTabClick(View v) {
		startClassifySearch("l_b_search");
	}

	/**
	 * Hides the keyboard before finishing; passing 0, 0 turns off the exit animation.
	 */
	private void onBackClick(View v) {
		getIBaseActivity().closeInput();
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Reacts only to the Enter key's down event, so one press searches once. It hides the
	 * suggestion layout and runs a search that shows a progress dialog. Returning false lets the
	 * EditText still handle the key.
	 */
	private boolean onSearchKey(View v, int key, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_ENTER) {
			searchContentLayout.setVisibility(View.GONE);
			doSearch(true);
		}
		return false;
	}

	/**
	 * The row's name becomes a jid: names containing "_" go through the group-name helper, others
	 * through getJidByName. A user who is already a friend goes straight to a chat. Otherwise the
	 * role result picks how the friend request is made.
	 */
	private void onAddUserClick(View v) {
		StgUSearchResultModel result = (StgUSearchResultModel) v.getTag();
		String aim = result.getName(), simpleName = null;
		if (aim != null) {
			if (aim.contains("_")) {
				simpleName = StringUtils.getGroupNameBySimpleName(aim);
			} else {
				simpleName = StringUtils.getJidByName(aim);
			}
		}
		User user = UserManager.getInstance().getUserInfoByJid(simpleName);
		final boolean isMyFriend = UserManager.getInstance().isMyFriend(aim);
		if (isMyFriend) {
			Log.w("SearchActivity", "is my friend chat directly");
			AkeyChatUtils.startChatActivity(SearchActivity.this, user.getJID(), null, "single", null);
			return;
		}
		int roleResult;
		// Names with the splicer skip the role lookup and take result 0, the plain addFriend path.
		if (StringUtils.isContainsSplicer(user.getName())) {
			roleResult = 0;
		} else {
			roleResult = RoleManager.getInstance().getRoleResult(RoleManager.getInstance().getRoleById(user.getUser_role_id()));
		}
		// The friend-limit check is skipped for role result 3, so that case reaches the forbidden
		// toast even at the limit. Any other result at the limit asks the user to delete friends
		// first.
		if (roleResult != 3 && !AccountManager.getInstance().isWithinScopeOfMaxNum(UserManager.getInstance().getContactCount())) {
			//如果好友数已经达到上限，需要先删除好友，等删除好友后返回到了主页面再进行添加好友
			getIBaseActivity().showAlertDialog(getString(StringRes.friend_num_hint, AccountManager.getInstance().getLimitNumForFriend()), getString(StringRes.do_delete), getString(StringRes.cancel), this::onAddFriendConfirm, this::onAddFriendCancel);
			return;
		}

		// Result 1 sends an automatic add request, records the matching subtype for this account
		// and rechecks pending requests; 0 and 2 use the normal add flow; 3 only shows a toast;
		// any other value does nothing.
		switch (roleResult) {
			case 1:
				//先发送自动加好友的消息给对方
				UserManager.getInstance().requestAutoAddFriend(user.getPhone(), user.getName(), "username");
				//给自己发送一个自动加好友的subtype
				AkeyChatUtils.generateAutoAddFriendSub(aim, false, true, getIBaseActivity());
				UserManager.getInstance().checkRequestAddFriend();
				break;
			case 0:
			case 2:
				AkeyChatUtils.addFriend(user, this);
				break;
			case 3:
				getIBaseActivity().showToast(StringRes.forbidden_chat);
				break;
		}
	}

	/**
	 * Join-group rows refer to groups held in GroupManager's temp store, filled by the server
	 * search. The verification text is collected in TipsInputActivity, and onActivityResult picks
	 * the flow up again under request code 53.
	 */
	private void onJoinGroupClick(View v) {
		StgGSearchResultModel result = (StgGSearchResultModel) v.getTag();
		String groupName = result.getName();
		Group g = GroupManager.getInstance().getOneGroupFromTempGroup(groupName);

		if (g == null) {
			Log.w("SearchActivity", "g is null");
			return;
		}
		Intent intent = new Intent(this, TipsInputActivity.class);
		intent.putExtra("ver_type", "join_group_ver");
		intent.putExtra("aim_user", g.getSimpleName());
		startActivityForResult(intent, 53);

	}

	/**
	 * If the channel is already followed, it opens the chat and drops the row. Otherwise it calls
	 * followChannel on an io thread with a progress dialog, and handles the answer on the main
	 * thread.
	 */
	private void onFollowChannelClick(View v) {
		StgChannelSearchResultModel result = (StgChannelSearchResultModel) v.getTag();
		String name = result.getName();
		AKChannel c = ChannelManager.getSingleton().getTempChannelByName(name);
		if (c == null) {
			Log.w("SearchActivity", "channel is null,can't do follow");
			return;
		}

		if (ChannelManager.getSingleton().isFollowChannel(name)) {
			Log.w("SearchActivity", "had followed so enter profile interface:" + name + "," + c.nick);
			AkeyChatUtils.startChannelChatActivity(SearchActivity.this, name, null, null);
			//删除以关注的频道
			if (adapter != null)adapter.removeAResult(result);
			return ;
		}

		getIBaseActivity().showPGDialog(null, getString(StringRes.following));
		ChannelManager.getSingleton().followChannel(name).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Akeychat.OpBaseResult>() {

			@Override
			public void onComplete() {
				// The dialog is closed on completion or error, not in onNext.
				getIBaseActivity().dismissPGDialog();
			}

			@Override
			public void onError(Throwable t) {
				if (t instanceof IQException) {
					AkeyChatUtils.handleIQException((IQException) t);
				}
				t.printStackTrace();
				getIBaseActivity().dismissPGDialog();
			}

			@Override
			public void onNext(Akeychat.OpBaseResult akeyChatResult) {
				int status_code = akeyChatResult.getReturnCode();
				// Return codes 0 and 20202 both count as success: the channel is cached as
				// followed, its row is removed and its chat opens. Any other code shows the
				// server's description.
				if (status_code == 0 || status_code == 20202) {
					ChannelManager.getSingleton().putChannelIntoMap(c);
					adapter.removeAResult(result);
					AkeyChatUtils.startChannelChatActivity(SearchActivity.this, name, null, null);
				} else {
					Log.w("SearchActivity", "check unfollow code:" + status_code + ",des:" + akeyChatResult.getDescription() + ",name:" + name);
					getIBaseActivity().showToast(akeyChatResult.getDescription());
				}
			}
		});
	}

	/**
	 * Same flow as onFollowChannelClick, but for bots through BotManager. The same two return
	 * codes count as success.
	 */
	private void onFollowBotClick(View v) {
		StgBotSearchResultModel result = (StgBotSearchResultModel) v.getTag();
		String name = result.getName();
		AKBot c = BotManager.getSingleton().getTempBotByName(name);
		if (c == null) {
			Log.w("SearchActivity", "channel is null,can't do follow");
			return;
		}

		if (BotManager.getSingleton().isFollowBot(name)) {
			Log.w("SearchActivity", "had followed so enter profile interface:" + name + "," + c.nick);
			AkeyChatUtils.startBotChatActivity(SearchActivity.this, name, null, null);
			//删除已关注的机器人
			if (adapter != null)adapter.removeAResult(result);
			return;
		}

		getIBaseActivity().showPGDialog(null, getString(StringRes.following));
		BotManager.getSingleton().followBot(name).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Akeychat.OpBaseResult>() {

			@Override
			public void onComplete() {
				getIBaseActivity().dismissPGDialog();
			}

			@Override
			public void onError(Throwable t) {
				if (t instanceof IQException) {
					AkeyChatUtils.handleIQException((IQException) t);
				}
				t.printStackTrace();
				getIBaseActivity().dismissPGDialog();
			}

			@Override
			public void onNext(Akeychat.OpBaseResult akeyChatResult) {
				int status_code = akeyChatResult.getReturnCode();
				if (status_code == 0 || status_code == 20202) {
					BotManager.getSingleton().putBotIntoMap(c);
					adapter.removeAResult(result);
					AkeyChatUtils.startBotChatActivity(SearchActivity.this, name, null, null);
				} else {
					Log.w("SearchActivity", "check follow code:" + status_code + ",des:" + akeyChatResult.getDescription() + ",name:" + name);
					getIBaseActivity().showToast(akeyChatResult.getDescription());
				}
			}
		});
	}

	/**
	 * Besides opening the main activity, it posts SwitchToMainEvent so other listeners know the
	 * user went there to delete friends.
	 */
	private void onAddFriendConfirm(View v) {
		getIBaseActivity().dismissAlertDialog();
		AkeyChatUtils.switchToMainActivity(this);
		EventBusUtils.sendEvent(new SwitchToMainEvent());
	}

	private void onAddFriendCancel(View v) {
		getIBaseActivity().dismissAlertDialog();
	}

	private void onKnowClick(View v) {
		getIBaseActivity().dismissAlertDialog();
	}

	private void onDisconnectDismiss(View v) {
		getIBaseActivity().dismissAlertDialog();
	}

	/**
	 * Order matters. Extras are read first, then views and the adapter are set up, then
	 * restoreSearchState fills the list, and only then is the throttled text subscription made.
	 * searchKey falls back to "" so later length and toLowerCase calls have a value.
	 */
	private void init() {
		Intent i = getIntent();
		if (i != null) {
			searchType = i.getStringExtra("search_type");
			searchId = i.getLongExtra("search_id", -1);
			searchKey = i.getStringExtra("search_key");
			classifyMode = i.getBooleanExtra("EXTRA_IS_CLASSIFY", false);
			msgWith = i.getStringExtra("search_msg_with");
			if (searchKey == null) {
				searchKey = "";
			}
		}
		contentView = (TextView) findViewById(ViewIds.tipsContent);
		contentView.setText(getString(StringRes.no_search_result_tips_new,getString(StringRes.asimid)));
		descLayout = findViewById(ViewIds.empty_search_result_layout);
		searchContentLayout = findViewById(ViewIds.ll_search_content);
		descLayout.setBackgroundColor(getResources().getColor(ColorRes.white6));
		titleBackView = (TextView) findViewById(ViewIds.tv_title_back);
		allTab = (TextView) findViewById(ViewIds.tv_search_all);
		friendTab = (TextView) findViewById(ViewIds.tv_search_friend);
		groupTab = (TextView) findViewById(ViewIds.tv_search_group);
		channelTab = (TextView) findViewById(ViewIds.tv_search_channel);
		messageTab = (TextView) findViewById(ViewIds.tv_search_msg);
		botTab = (TextView) findViewById(ViewIds.tv_search_bot);
		// Channel and bot tabs are hidden when the account lacks those features. Their listeners
		// are still attached below.
		if (!AccountManager.isSupportChannel()) {
			channelTab.setVisibility(View.GONE);
		}
		if (!AccountManager.isSupportBot()) {
			botTab.setVisibility(View.GONE);
		}

		allTab.setOnClickListener(this::onGlobalTabClick);
		friendTab.setOnClickListener(this::onUserTabClick);
		groupTab.setOnClickListener(this::onGroupTabClick);
		channelTab.setOnClickListener(this::onChannelTabClick);
		messageTab.setOnClickListener(this::onMsgTabClick);
		botTab.setOnClickListener(this::onBotTabClick);

		titleBackView.setOnClickListener(this::onBackClick);
		resultList = (ListView) findViewById(ViewIds.search_result_list);
		adapter = new SearchResultAdapter(activityContext, getResults());
		resultList.setAdapter(adapter);
		searchInput = (EditText) findViewById(ViewIds.global_search_input);
		searchInput.setOnKeyListener(this::onSearchKey);
		// Limits the input per search type as the user types. In user_search only letters, digits,
		// '.', ':', the full-width colon and '@' are allowed. Text holding anything else is
		// rebuilt from the allowed characters, for example "ab#c" becomes "abc"; if no allowed
		// character remains, only the text before the edit point is kept. Input is cut to 128
		// characters for user and group search and to 200 for global search, with a toast.
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				Log.i("lwx", "mSearchType is " + searchType);
				if ("user_search".equals(searchType) && !TextUtils.isEmpty(s.toString())) {
					String input = s.toString();
					String str = "[a-zA-Z0-9.:：@]{0,}";
					Pattern pattern = Pattern.compile(str);
					Matcher isMatcher = pattern.matcher(input);
					if (!isMatcher.matches()) {
						String reg = "[a-zA-Z0-9.:：@]";
						Pattern p = Pattern.compile(reg);
						Matcher matcher = p.matcher(input);
						StringBuffer sb = new StringBuffer();
						while (matcher.find()) {
							sb.append(input.substring(matcher.start(), matcher.end()));
						}
						String filteredText;
						if (sb.length() > 0) {
							filteredText = sb.toString();
						} else {
							filteredText = input.substring(0, start);
						}
						if (filteredText.length() > 128) {
							getIBaseActivity().showToast(getString(StringRes.code_login_10, 128));
							filteredText = filteredText.substring(0, 128);
						}
						// setText calls this watcher again. The rebuilt text then passes the
						// pattern, so the second pass only checks its length.
						searchInput.setText(filteredText);
						searchInput.setSelection(searchInput.getText().length());
					} else {
						if (input.length() > 128) {
							getIBaseActivity().showToast(getString(StringRes.code_login_10, 128));
							searchInput.setText(input.substring(0, 128));
							searchInput.setSelection(searchInput.getText().length());
						}
					}
				} else if ("global_search".equals(searchType) && !TextUtils.isEmpty(s.toString())) {
					String userInput = s.toString();
					if (userInput.length() > 200) {
						getIBaseActivity().showToast(getString(StringRes.code_login_10, 200));
						searchInput.setText(userInput.substring(0, 200));
						searchInput.setSelection(searchInput.getText().length());
					}
				} else if ("group_search".equals(searchType) && !TextUtils.isEmpty(s.toString())) {
					String input = s.toString();
					if (input.length() > 128) {
						getIBaseActivity().showToast(getString(StringRes.code_login_10, 128));
						searchInput.setText(input.substring(0, 128));
						searchInput.setSelection(searchInput.getText().length());
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The list starts hidden until a search or a restore gives it rows.
		if (getResults() == null || getResults().size() == 0) {
			resultList.setVisibility(View.GONE);
		}
		restoreSearchState();
		// A handed-over search id means restored rows exist; listeners are wired and
		// onSearchFinished shows them without running a new search.
		if (searchId != -1) {
			setupItemListeners();
			onSearchFinished(searchId);
		}

		// RxBinding's textChanges emits the current text right away and then each change.
		// BackpressureStrategy.LATEST with throttleLast(70 ms) forwards only the last text seen in
		// each 70 ms window, so fast typing starts one search per window rather than one per
		// keystroke.
		clickDispoable = RxTextView.textChanges(searchInput).toFlowable(BackpressureStrategy.LATEST).throttleLast(70, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<CharSequence>() {
			boolean isFirst = true;

			@Override
			public void accept(CharSequence charSequences) {
				// A category screen opened with an existing search id already shows the rows
				// restored by restoreSearchState. Skipping the first text value keeps those rows
				// from being replaced by a fresh search; every later text is searched. Global search
				// always searches.
				boolean restored = isFirst && !"global_search".equals(searchType) && searchId != -1;
				isFirst = false;
				if (!restored) {
					doSearch(false);
				}
			}
		});

	}

	/**
	 * 创建空的搜索结果集合
	 * */
	private static void emitEmptyList(ObservableEmitter<ArrayList<SearchResultModel>> emitter) throws Exception {
		// Seed for the zip chain in searchFromServer: it emits one empty list and completes, so
		// each zipper has a list to append to. The capacity of 16 only pre-sizes the list.
		emitter.onNext(new ArrayList<>(16));
		emitter.onComplete();
	}

	/**
	 * 处理获取到的用户搜索的结果
	 * */
	private ArrayList zipUserResults(ArrayList<SearchResultModel> former, ArrayList<SearchResultModel> after) throws Exception {
		// Zipper for the user query. If the server returned users, it appends a title row and then
		// either the three-row preview with a type-15 "more" row (global search) or every row. An
		// empty or null reply leaves the accumulated list as it was.
		if (after != null && after.size() > 0) {
			ArrayList<SearchResultModel> preview = new ArrayList<SearchResultModel>();
			String title = getString(StringRes.search_result_title_stranger);
			former.add(new SearchResultModel(12, null, 1, title));
			if ("global_search".equals(searchType)) {
				addGlobalPreview(preview, after, 15, searchType, -1);
				former.addAll(preview);
			} else {
				former.addAll(after);
			}
		}
		return former;
	}

	/**
	 * 处理获取到的群组搜索的结果
	 * */
	private ArrayList zipGroupResults(ArrayList<SearchResultModel> former, ArrayList<SearchResultModel> after) throws Exception {
		// Same as zipUserResults for groups; the global "more" row is type 16.
		if (after != null && after.size() > 0) {
			ArrayList<SearchResultModel> preview = new ArrayList<SearchResultModel>();
			String title = getString(StringRes.search_result_title_unjoin_group);
			former.add(new SearchResultModel(12, null, 1, title));
			if ("global_search".equals(searchType)) {
				addGlobalPreview(preview, after, 16, searchType, -1);
				former.addAll(preview);
			} else {
				former.addAll(after);
			}
		}
		return former;
	}

	/**
	 * 处理获取到的频道搜索的结果
	 * */
	private ArrayList zipChannelResults(ArrayList<SearchResultModel> former, ArrayList<SearchResultModel> after) throws Exception {
		// Same for channels; the global "more" row is type 21.
		if (after != null && after.size() > 0) {
			ArrayList<SearchResultModel> preview = new ArrayList<SearchResultModel>();
			String title = getString(StringRes.search_result_title_unfollowed_channel);
			former.add(new SearchResultModel(12, null, 1, title));
			if ("global_search".equals(searchType)) {
				addGlobalPreview(preview, after, 21, searchType, -1);
				former.addAll(preview);
			} else {
				former.addAll(after);
			}
		}
		return former;
	}

	/**
	 * 处理获取到的bot搜索的结果
	 * */
	private ArrayList zipBotResults(ArrayList<SearchResultModel> former, ArrayList<SearchResultModel> after) throws Exception {
		// Same for bots; the global "more" row is type 25.
		if (after != null && after.size() > 0) {
			ArrayList<SearchResultModel> preview = new ArrayList<SearchResultModel>();
			String title = getString(StringRes.search_result_title_unfollowed_bot);
			former.add(new SearchResultModel(12, null, 1, title));
			if ("global_search".equals(searchType)) {
				addGlobalPreview(preview, after, 25, searchType, -1);
				former.addAll(preview);
			} else {
				former.addAll(after);
			}
		}
		return former;
	}

	/**
	 * 设置搜索关键字并刷新列表，非安全模式下先过滤结果
	 * */
	private void refreshListWithKeywords() {
		// The lower-cased key is used for matching and the original for display. In security mode
		// every row is shown, as a copy; otherwise filterAndRefreshList decides which rows stay.
		adapter.setmSearchKeyWords(searchKey.toLowerCase());
		adapter.setmShowSearchKeyWords(searchKey);
		if (AKeyManager.isSecurity()) {
			adapter.refreshList(new ArrayList<>(getResults()));
		} else {
			filterAndRefreshList();
		}
	}

	/**
	 * 根据当前搜索类型更新分类标签和输入提示
	 * */
	private void updateTabState() {
		// Only global search selects the "all" tab and shows the suggestion layout. The listed
		// category types hide it and set their hint, and user_search can take its hint from
		// EXTRA_SEARCH_HINT. Any type not listed leaves tabs and hint as they were.
		if ("global_search".equals(searchType)) {
			searchContentLayout.setVisibility(View.VISIBLE);
			allTab.setSelected(true);
			friendTab.setSelected(false);
			groupTab.setSelected(false);
			channelTab.setSelected(false);
			messageTab.setSelected(false);
			botTab.setSelected(false);
			searchInput.setHint(getString(StringRes.search_global_hint));
		} else if ("user_search".equals(searchType)) {
			searchContentLayout.setVisibility(View.GONE);
			if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("EXTRA_SEARCH_HINT"))) {
				searchInput.setHint(getIntent().getStringExtra("EXTRA_SEARCH_HINT"));
			} else {
				searchInput.setHint(getString(StringRes.search_user));
			}
		} else if ("group_search".equals(searchType)) {
			searchContentLayout.setVisibility(View.GONE);
			searchInput.setHint(getString(StringRes.search_group));
		} else if ("l_c_search".equals(searchType)) {
			searchContentLayout.setVisibility(View.GONE);
			searchInput.setHint(getString(StringRes.search_channel_hint));
		} else if ("session_msg_search".equals(searchType)) {
			searchContentLayout.setVisibility(View.GONE);
			searchInput.setHint(getString(StringRes.search_msg));
		} else if ("l_b_search".equals(searchType)) {
			searchContentLayout.setVisibility(View.GONE);
			searchInput.setHint(getString(StringRes.search_bot_hint));
		}
	}

	/**
	 * 搜索完成后刷新列表，并根据结果切换显示的布局
	 * @param id 搜索id
	 * */
	private void onSearchFinished(long id) {
		// The list is refreshed only for the current search id. The layout choice below still runs
		// in every case: no rows and empty input shows suggestions (unless in classify mode); no
		// rows with text shows the no-result tips; any row shows the list.
		if (searchId == id) {
			refreshListWithKeywords();

			Log.i("SearchActivity", "my search,1list size:" + adapter.getCount());
		} else {
			Log.w("SearchActivity", "other search,my id:" + searchId + ",other id:" + id + ",type:" + searchType);
		}
		if (adapter.getCount() == 0) {
			if (TextUtils.isEmpty(searchInput.getText())) {
				if (!classifyMode) {
					searchContentLayout.setVisibility(View.VISIBLE);
				}
				descLayout.setVisibility(View.GONE);
			} else {
				descLayout.setVisibility(View.VISIBLE);
				searchContentLayout.setVisibility(View.GONE);
			}
			resultList.setVisibility(View.GONE);
		} else {
			descLayout.setVisibility(View.GONE);
			searchContentLayout.setVisibility(View.GONE);
			resultList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Colors the title bar for security or normal mode. In normal mode it also re-filters the
	 * list, so a mode change signalled by broadcast or seen in onResume is applied to rows already
	 * shown.
	 */
	private void refreshHeaderStyle() {
		View header = findViewById(ViewIds.main_head);
		if (AKeyManager.isSecurity()) {
			header.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
			titleBackView.setBackgroundResource(DrawableRes.sec_title_selector);
		} else {
			header.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
			titleBackView.setBackgroundResource(DrawableRes.unsec_title_selector);
			filterAndRefreshList();
		}
	}

	/**
	 * Builds the list shown in normal mode in two passes. The first pass counts single-chat
	 * message rows that belong to the AKey assistant, and call-log rows that are "plain" or have a
	 * count above 1. The second pass keeps type-6 message rows only for the assistant, drops
	 * channel messages, and keeps other message rows only when "plain". Call-log rows of type 6
	 * are kept, and others only when "plain" or counted above 1. All remaining rows are kept,
	 * apart from the section titles handled at the end.
	 */
	private void filterAndRefreshList() {
		ArrayList<SearchResultModel> filtered = new ArrayList<>();
		adapter.setmSearchKeyWords(searchKey.toLowerCase());
		adapter.setmShowSearchKeyWords(searchKey);
		ArrayList<SearchResultModel> localResults = getResults();
		int akeyMsgCount = 0;
		int akeyCallCount = 0;
		for (SearchResultModel result : localResults) {
			if (result instanceof MSearchResultModel) {
				MSearchResultModel m = (MSearchResultModel) result;
				if ("single".equals(m.getmChatType()) && AkeyChatUtils.isAKeyAssistant(m.getName())) {
					akeyMsgCount += 1;
				}
			} else if (result instanceof CSearchResultModel) {
				CSearchResultModel singleChatContactModel = (CSearchResultModel) result;
				if ("plain".equals(singleChatContactModel.getmSecurity())) {
					akeyCallCount = akeyCallCount + 1;
				} else if (result.getCount() > 1) {
					akeyCallCount = akeyCallCount + 1;
				}
			}
		}
		for (SearchResultModel result : localResults) {
			if (result instanceof MSearchResultModel) {
				MSearchResultModel m = (MSearchResultModel) result;
				if (m.getType() == 6) {
					if (AkeyChatUtils.isAKeyAssistant(m.getName())) {
						filtered.add(result);
					}
				}
				else if("channel".equals(m.getmChatType())){
					continue;
				}
				else if("plain".equals(m.getmSecurity())){
					filtered.add(result);
				}
			} else if (result instanceof CSearchResultModel) {
				CSearchResultModel c = (CSearchResultModel) result;
				if (c.getType() == 6) {
					filtered.add(result);
				} else if ("plain".equals(c.getmSecurity()) || result.getCount() > 1) {
					filtered.add(result);
				}
			} else {
				// Title rows are told apart by their localized text. Group-message and
				// channel-message titles are always dropped, and the single-message and call-log
				// titles are dropped when the first pass counted none. Example: two single-chat
				// hits, neither from the assistant, give akeyMsgCount 0, so that title disappears.
				if (12 == result.getType()) {
					if (result.getDisplayName().equals(getString(StringRes.search_result_title_group_msg))) {
						continue;
					} else if (result.getDisplayName().equals(getString(StringRes.search_result_title_single_msg))) {
						if (akeyMsgCount == 0) {
							continue;
						}
					} else if (result.getDisplayName().equals(getString(StringRes.search_result_title_calllog))) {
						if (akeyCallCount == 0) {
							continue;
						}
					} else if (result.getDisplayName().equals(getString(StringRes.search_result_title_channel_msg))) {
						continue;
					}
				}
				filtered.add(result);
			}
		}
		adapter.refreshList(filtered);
	}

	/**
	 * 从服务器搜索用户、群组、频道和机器人，把各个部分的结果拼装成一个列表异步返回
	 * */
	private void searchFromServer() {
		//判断是否有xmpp连接着，如果没有连接，提示网络重连
		if (!XMPPConnectionManager.ConnectionHolder.getInstance().isEffective()) {
			getIBaseActivity().showAlertDialog(getString(StringRes.xmpp_disconnect_retry_hint), getString(StringRes.know), this::onDisconnectDismiss, true);
			return;
		}
		// The dialog opened here is closed in the chain's onComplete or onError.
		getIBaseActivity().showPGDialog(null, getString(StringRes.querying_pls_wait));
		// The chain starts from the empty seed and each active query is zipped onto it, so
		// sections arrive in a fixed order: users, groups, channels, bots. zip emits only after
		// every source has emitted, and an error in any source ends the chain, so no server rows
		// are added.
		Observable<ArrayList<SearchResultModel>> empty = Observable.create(SearchActivity::emitEmptyList);
		Observable<ArrayList<SearchResultModel>> serverUserResult = null;
		Observable<ArrayList<SearchResultModel>> serverGroupResult = null;
		Observable<ArrayList<SearchResultModel>> serverChannelResult = null;
		Observable<ArrayList<SearchResultModel>> serverBotResult = null;
		// Each query runs only for the listed types, and channel and bot queries also need the
		// feature enabled. For example, "u_g_search" queries only users and groups, while
		// "global_search" can query all four.
		if ("global_search".equals(searchType) || "stg_user_search".equals(searchType) || "user_search".equals(searchType) || "u_g_search".equals(searchType)) {
			serverUserResult = SearchManager.getInstance().searchPublicUserFromServerWithRx(searchKey, searchId);
		}
		if ("global_search".equals(searchType) || "stg_group_search".equals(searchType) || "group_search".equals(searchType) || "u_g_search".equals(searchType)) {
			serverGroupResult = SearchManager.getInstance().searchPublicGroupFromServerWithRx(searchKey, searchId);
		}
		if ("global_search".equals(searchType) || "l_c_search".equals(searchType) || "stg_channel_search".equals(searchType)) {
			if (AccountManager.isSupportChannel()) {
				serverChannelResult = SearchManager.getInstance().searchChannelFromServerWithRx(searchKey, searchId);
			}
		}
		if ("global_search".equals(searchType) || "l_b_search".equals(searchType) || "stg_bot_search".equals(searchType)) {
			if (AccountManager.isSupportBot()) {
				serverBotResult = SearchManager.getInstance().searchBotFromServerWithRx(searchKey, searchId);
			}
		}

		Observable<ArrayList<SearchResultModel>> finalResult = empty;

		//从服务器获取到用户的搜索结果
		if (serverUserResult != null) {
			finalResult = Observable.zip(finalResult, serverUserResult, this::zipUserResults);
		}

		//从服务器获取到群组的搜索结果
		if (serverGroupResult != null) {
			finalResult = Observable.zip(finalResult, serverGroupResult, this::zipGroupResults);
		}

		if (serverChannelResult != null) {
			finalResult = Observable.zip(finalResult, serverChannelResult, this::zipChannelResults);
		}

		if (serverBotResult != null) {
			finalResult = Observable.zip(finalResult, serverBotResult, this::zipBotResults);
		}

		//等待所有完成后返回
		finalResult.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<ArrayList<SearchResultModel>>() {
			@Override
			public void onComplete() {
				Log.i("SearchActivity", "all search progress-U-G-C complete");
				getIBaseActivity().dismissPGDialog();
			}

			@Override
			public void onError(Throwable throwable) {
				getIBaseActivity().dismissPGDialog();
				throwable.printStackTrace();
			}

			@Override
			public void onNext(ArrayList<SearchResultModel> searchResultModels) {
				Log.i("SearchActivity", "all search progress next" + searchResultModels.size());
				// Server rows are appended after the local rows; the type-17 rows were already
				// removed by the click that started this.
				getResults().addAll(searchResultModels);
				onSearchFinished(searchId);
			}
		});
	}

	/**查找其他的相同好友服务器的好友*/
	private void searchOtherServerUser(String beginServerId, String willSearchKey) {
		// Lists users from another friend server. beginServerId picks the server and willSearchKey
		// is the name part typed before the colon. Any hits are appended to the current results,
		// and onSearchFinished runs even when there are none.
		getIBaseActivity().showPGDialog(getString(StringRes.waiting));
		SearchManager.getInstance().searchUserFromOtherServerWithRx(beginServerId, searchId, willSearchKey).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new RxObserver<ArrayList<SearchResultModel>>() {

					@Override
					public void onError(Throwable t) {
						getIBaseActivity().dismissPGDialog();
						t.printStackTrace();
						Log.i("SearchActivity", "searchSingle failed,reason is " + t.getMessage());

					}

					@Override
					public void onNext(@NonNull ArrayList<SearchResultModel> akeyChatResult) {
						getIBaseActivity().dismissPGDialog();
						if (akeyChatResult.size() > 0) {
							getResults().addAll(akeyChatResult);
						}
						onSearchFinished(searchId);
					}
				});

	}

	/**
	 * For a non-empty trimmed keyword it records the key and takes a new id from the clock, so
	 * results still arriving for the previous id are ignored. It then posts a SearchEvent that
	 * onEventAsync handles. Only Enter-key searches (local true) show a progress dialog. For empty
	 * input the adapter gets an empty list; onSearchFinished(-1) then refreshes only if no search
	 * has ever started, and mainly chooses the layout.
	 */
	private void doSearch(boolean local) {
		String keyword = null;
		if (searchInput.getText() == null) {
			keyword = "";
		} else {
			keyword = searchInput.getText().toString().trim();
		}
		if (!StringUtils.isEmptyString(keyword)) {
			searchKey = keyword;
			searchId = System.currentTimeMillis();
			if (local)
				getIBaseActivity().showPGDialog(null, getString(StringRes.searching_pls_wait));
			Log.i("SearchActivity", "start search" + Base64.encode("," + "id:" + searchId));
			setupItemListeners();
			//发送事件搜索本地联系人
			EventBusUtils.sendEvent(new SearchEvent(searchId, searchKey));
		} else {
			adapter.refreshList(new ArrayList<SearchResultModel>());
			onSearchFinished(-1);
		}
	}

	/**
	 * The new instance gets the current id and key, so restoreSearchState reloads SearchManager's
	 * stored data for that id. Its text subscription skips the first value instead of searching
	 * again.
	 */
	private void openSearchType(String searchType) {
		Intent i = new Intent();
		i.putExtra("search_type", searchType);
		i.putExtra("search_id", searchId);
		i.putExtra("search_key", searchKey);
		i.setClass(context, SearchActivity.class);
		startActivity(i);
		overridePendingTransition(0, 0);
	}
	/**
	 * Starts a category screen in classify mode with no id or key; the user types a new search
	 * there.
	 */
	private void startClassifySearch(String searchType) {
		Intent i = new Intent(this, SearchActivity.class);
		i.putExtra("search_type", searchType);
		i.putExtra("EXTRA_IS_CLASSIFY", true);
		startActivity(i);
		overridePendingTransition(0, 0);
	}
	/**
	 * 依据不同的搜索类型整理本地搜索的结果
	 * */
	public ArrayList<SearchResultModel> handleDataAfterLocalSearchFinish(String key) {
		String namePrefix = key;
		boolean filtered = false;
		ArrayList<SearchResultModel> localSearchList = new ArrayList<SearchResultModel>();
		if ("global_search".equals(searchType) || "user_search".equals(searchType) || "u_g_search".equals(searchType)) {
			ArrayList<SearchResultModel> searched = SearchManager.getInstance().getSearchedData(searchId, "user_search");
			if (searched != null && searched.size() > 0) {
				String title = getString(StringRes.search_result_title_user);
				localSearchList.add(new SearchResultModel(12, null, 1, title));
				if ("global_search".equals(searchType)) {
					ArrayList<SearchResultModel> result = new ArrayList<>();
					addGlobalPreview(result, searched, 2, searchType, -1);
					localSearchList.addAll(result);
				} else {
					localSearchList.addAll(searched);
				}
			}
			filtered = true;
		}
		if ("global_search".equals(searchType) || "group_search".equals(searchType) || "u_g_search".equals(searchType)) {
			ArrayList<SearchResultModel> searched = SearchManager.getInstance().getSearchedData(searchId, "group_search");
			if (searched != null && searched.size() > 0) {
				String title = getString(StringRes.search_result_title_joined_group);
				localSearchList.add(new SearchResultModel(12, null, 1, title));
				if ("global_search".equals(searchType)) {
					ArrayList<SearchResultModel> result = new ArrayList<>();
					addGlobalPreview(result, searched, 4, searchType, -1);
					localSearchList.addAll(result);
				} else {
					localSearchList.addAll(searched);
				}
			}
			filtered = true;
		}
		if ("global_search".equals(searchType) || "l_c_search".equals(searchType) || "stg_channel_search".equals(searchType)) {
			ArrayList<SearchResultModel> searched = SearchManager.getInstance().getSearchedData(searchId, "l_c_search");
			if (searched != null && searched.size() > 0) {
				String title = getString(StringRes.search_result_title_followed_channel);
				localSearchList.add(new SearchResultModel(12, null, 1, title));
				if ("global_search".equals(searchType)) {
					ArrayList<SearchResultModel> result = new ArrayList<>();
					addGlobalPreview(result, searched, 18, searchType, -1);
					localSearchList.addAll(result);
				} else {
					localSearchList.addAll(searched);
				}
			}
			filtered = true;
		}
		if ("global_search".equals(searchType) || "l_b_search".equals(searchType) || "stg_bot_search".equals(searchType)) {
			ArrayList<SearchResultModel> searched = SearchManager.getInstance().getSearchedData(searchId, "l_b_search");
			if (searched != null && searched.size() > 0) {
				String title = getString(StringRes.search_result_title_followed_bot);
				localSearchList.add(new SearchResultModel(12, null, 1, title));
				if ("global_search".equals(searchType)) {
					ArrayList<SearchResultModel> result = new ArrayList<>();
					addGlobalPreview(result, searched, 22, searchType, -1);
					localSearchList.addAll(result);
				} else {
					localSearchList.addAll(searched);
				}
			}
			filtered = true;

		}
		if ("global_search".equals(searchType) || "single_msg_search".equals(searchType) || "msg_search".equals(searchType)) {
			ArrayList<SearchResultModel> searchedMessages = SearchManager.getInstance().getSearchedData(searchId, "single_msg_search");
			if (searchedMessages != null && searchedMessages.size() > 0) {
				ArrayList<SearchResultModel> temp;
				// A set targetJid means a session search. Hits are limited to msgWith, the title
				// uses that user's nickname, and searchType is narrowed, which also decides the
				// type checks of the blocks below and of later searches.
				if (targetJid != null) {
					temp = SearchManager.getInstance().filterMessageModel(msgWith, searchedMessages);
					String name;
					searchType = "single_msg_search";
					User u = UserManager.getInstance().getUserInfoByName(msgWith, false, false);
					if (u != null) {
						name = u.getNickName();
					} else {
						name = null;
					}
					String title = name + getString(StringRes.x_msg);
					localSearchList.add(new SearchResultModel(12, null, 1, title));
				} else {
					temp = SearchManager.getInstance().getMessageModelGroup(searchedMessages);
					String title = getString(StringRes.search_result_title_single_msg);
					localSearchList.add(new SearchResultModel(12, null, 1, title));
				}
				if ("global_search".equals(searchType)) {

					ArrayList<SearchResultModel> result = new ArrayList<>();
					// In global search the bot-message "more" row is tagged "single", as the
					// single-message one is, because both pass chatType 1.
					addGlobalPreview(result, temp, 6, searchType, 1);
					localSearchList.addAll(result);
				} else {
					localSearchList.addAll(temp);
				}
			}
		}
		if ("global_search".equals(searchType) || "ch-m-s".equals(searchType) || "msg_search".equals(searchType)) {
			ArrayList<SearchResultModel> searchedMessages = SearchManager.getInstance().getSearchedData(searchId, "ch-m-s");
			if (searchedMessages != null && searchedMessages.size() > 0) {
				ArrayList<SearchResultModel> temp;
				if (targetJid != null) {
					temp = SearchManager.getInstance().filterMessageModel(msgWith, searchedMessages);
					String name;
					searchType = "ch-m-s";
					AKChannel ch = ChannelManager.getSingleton().getChannelByName(msgWith);
					if (ch != null) {
						name = ch.nick;
					} else {
						name = null;
					}
					String title = name + getString(StringRes.x_msg);
					localSearchList.add(new SearchResultModel(12, null, 1, title));
				} else {
					temp = SearchManager.getInstance().getMessageModelGroup(searchedMessages);
					String title = getString(StringRes.search_result_title_channel_msg);
					localSearchList.add(new SearchResultModel(12, null, 1, title));
				}
				if ("global_search".equals(searchType)) {
					ArrayList<SearchResultModel> result = new ArrayList<>();
					addGlobalPreview(result, temp, 6, searchType, 3);
					localSearchList.addAll(result);
				} else {
					localSearchList.addAll(temp);
				}
			}
		}
		if ("global_search".equals(searchType) || "b-m-s".equals(searchType) || "msg_search".equals(searchType)) {
			ArrayList<SearchResultModel> searchedMessages = SearchManager.getInstance().getSearchedData(searchId, "b-m-s");
			if (searchedMessages != null && searchedMessages.size() > 0) {
				ArrayList<SearchResultModel> temp;
				if (targetJid != null) {
					temp = SearchManager.getInstance().filterMessageModel(msgWith, searchedMessages);
					String name;
					searchType = "b-m-s";
					AKBot bot = BotManager.getSingleton().getBotByName(msgWith);
					if (bot != null) {
						name = bot.nick;
					} else {
						name = null;
					}
					String title = name + getString(StringRes.x_msg);
					localSearchList.add(new SearchResultModel(12, null, 1, title));
				} else {
					temp = SearchManager.getInstance().getMessageModelGroup(searchedMessages);
					String title = getString(StringRes.bot_msg_title);
					localSearchList.add(new SearchResultModel(12, null, 1, title));
				}
				if ("global_search".equals(searchType)) {
					ArrayList<SearchResultModel> result = new ArrayList<>();
					addGlobalPreview(result, temp, 6, searchType, 1);
					localSearchList.addAll(result);
				} else {
					localSearchList.addAll(temp);
				}
			}
		}
		if ("global_search".equals(searchType) || "group_msg_search".equals(searchType) || "msg_search".equals(searchType)) {
			ArrayList<SearchResultModel> searchedMessages = SearchManager.getInstance().getSearchedData(searchId, "group_msg_search");
			if (searchedMessages != null && searchedMessages.size() > 0) {
				ArrayList<SearchResultModel> temp;
				if (targetJid != null) {
					String name = "";
					// The group's nickname is looked up only when msgWith contains "_"; otherwise
					// the title is just the message suffix.
					if (msgWith.contains("_")) {
						Group g = GroupManager.getInstance().getGroupBySimpleName(msgWith);
						if (g != null) {
							name = g.getNickName();
						}
					}
					String title = name + getString(StringRes.x_msg);
					localSearchList.add(new SearchResultModel(12, null, 1, title));
					temp = SearchManager.getInstance().filterMessageModel(msgWith, searchedMessages);
				} else {
					temp = SearchManager.getInstance().getMessageModelGroup(searchedMessages);
					String title = getString(StringRes.search_result_title_group_msg);
					localSearchList.add(new SearchResultModel(12, null, 1, title));
				}
				if ("global_search".equals(searchType)) {
					ArrayList<SearchResultModel> result = new ArrayList<>();
					addGlobalPreview(result, temp, 6, searchType, 2);
					localSearchList.addAll(result);
				} else {
					localSearchList.addAll(temp);
				}
			}
		}
		if ("global_search".equals(searchType) || "calllog_search".equals(searchType)) {
			ArrayList<SearchResultModel> callLogs = SearchManager.getInstance().getSearchedData(searchId, "calllog_search");
			if (callLogs != null && callLogs.size() > 0) {
				String title = getString(StringRes.search_result_title_calllog);
				localSearchList.add(new SearchResultModel(12, null, 1, title));
				if ("global_search".equals(searchType)) {

					ArrayList<SearchResultModel> result = new ArrayList<>();
					addGlobalPreview(result, callLogs, 11, searchType, -1);
					localSearchList.addAll(result);
				} else if ("calllog_search".equals(searchType)) {
					localSearchList.addAll(callLogs);
				}
			}
		}
		// headerCount is the number of trailing rows that case 17 in ItemClickListener removes. It
		// restarts at 0 on every local search, then gains one for the title row (when added), one
		// for the type-17 row and one per friend-server row.
		headerCount = 0;
		if (filtered) {
			// When bot support is cached, an extra title row goes before the server rows and
			// counts toward headerCount.
			if (AccountManager.botSupportCached) {
				localSearchList.add(new SearchResultModel(12, null, 1, getString(StringRes.box_content_23)));
				headerCount++;
			}
			// The unnamed type-17 row; tapping it runs searchFromServer.
			SearchResultModel lo = new SearchResultModel();
			lo.setType(17);
			localSearchList.add(lo);
			headerCount++;
			String beginName = "";
			String serverIdStart = "";
			ConcurrentHashMap<String, Akeychat.ServerSyncResponseV2> serverList = AccountManager.getInstance().getFriendServers();
			// A key containing an ASCII or full-width colon is split into a name and a server
			// prefix, and the ASCII colon wins if both appear. Example: "tom:ab" gives beginName
			// "tom" and serverIdStart "ab". Only servers whose key starts with "ab" are listed,
			// each named "tom:<server>". "tom:" splits into one part, so no prefix is set and rows
			// are named "tom::<server>".
			if (key.contains(":") || key.contains("：")) {
				String[] arr;
				if (key.contains(":")) {
					arr = key.split(":");
				} else {
					arr = key.split("：");
				}
				if (arr.length > 1) {
					serverIdStart = arr[arr.length - 1];
					beginName = arr[0];
					Log.i("SearchActivity", "serverIdStartChar is " + serverIdStart);
				}
			}
			// Without a prefix, each friend server gets a row named "<key>:<server>". The rows
			// follow the map's key order.
			if (serverList.size() > 0) {
				for (String server : serverList.keySet()) {
					SearchResultModel model = new SearchResultModel();
					if (!TextUtils.isEmpty(serverIdStart)) {

						if (!server.startsWith(serverIdStart)) {
							continue;
						}
						namePrefix = beginName;
					}
					model.setName(namePrefix + ":" + server);
					model.setType(17);
					headerCount++;
					localSearchList.add(model);

				}
			}
		}
		return localSearchList;
	}

	/**
	 * Only RESULT_OK is handled. Codes 50 and 51 finish an add-friend request with the entered
	 * tips, and 53 starts a join-group request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
					case 50: {
						String tips = data.getStringExtra("ver_tips_key");
						String aim = data.getStringExtra("aim_user");
						Log.d("SearchActivity", "modify user key,jid:" + aim);
						User aimUser = UserManager.getInstance().getUserInfoByJid(aim);
						// An empty verification text is sent as null.
						if (tips == null || tips.length() == 0) {
							tips = null;
						}
						// The friend request is sent only after its notice row was written, which
						// is when the call returns something other than -1.
						long r = NoticeManager.getInstance().newAddFriendRequestNotice(aimUser);
						if (r != -1) {
							AkeyChatUtils.addUser(aimUser, tips, true);
							adapter.notifyDataSetChanged();
						} else {
							Log.d("SearchActivity", "The database did not write data");
						}
					}
					break;
					case 51: {
						String tips = data.getStringExtra("ver_tips_key");
						String aim = data.getStringExtra("aim_user");
						Log.i("SearchActivity", "add user:" + aim + ",tips:" + tips);
						User u = UserManager.getInstance().getUserInfoByJid(aim);
						AkeyChatUtils.addUser(u, tips, false);
					}
					break;
					case 53: {
						String aim = data.getStringExtra("aim_user");
						String tips = data.getStringExtra("ver_tips_key");
						if (aim == null) {
							Log.w("SearchActivity", "simple name is null");
							return;
						}
						Log.i("SearchActivity", "my tips is :" + tips);
						// With no live connection the request is dropped after a toast, and no
						// event is posted.
						if (!XMPPConnectionManager.ConnectionHolder.getInstance().isEffective()) {
							Log.w("SearchActivity", "net error op failed");
							getIBaseActivity().showToast(getString(StringRes.net_err_op_failed));
							return;
						}
						getIBaseActivity().showPGDialog(getString(StringRes.sending_join_request));
						// The time stamp pairs this request with the JoinGroupRequestEvent and
						// JoinGroupResultEvent below. The request itself is sent on an EventBus
						// background thread, not here on the main thread.
						joinRequestTime = System.currentTimeMillis();
						EventBus.getDefault().post(new JoinGroupRequestEvent(joinRequestTime, aim, tips));
					}
					break;
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android needs requestWindowFeature before content is set, hence it comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.search_layout);
		activityContext = this;
		init();
		// EventBus subscription and the header-refresh receiver last until onDestroy, which undoes
		// both.
		EventBus.getDefault().register(this);
		IntentFilter i = new IntentFilter();
		i.addAction(Constants.ACTION_SEARCH_REFRESH_HEADER);
		registerReceiver(refreshReceiver, i);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		unregisterReceiver(refreshReceiver);
		getIBaseActivity().dismissPGDialog();

		// Stored search data is cleared only by global, user-and-group and message screens. Other
		// screens leave the data for the id they were given.
		if ("global_search".equals(searchType) || "u_g_search".equals(searchType) || "msg_search".equals(searchType))
			SearchManager.getInstance().clearSearchedData(searchId, searchType);
		super.onDestroy();
	}

	/**
	 * Runs on an EventBus background thread. A search id other than the current one is ignored.
	 * The local search runs on io, the map builds the sections, and the main thread replaces the
	 * whole result list with them.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventAsync(SearchEvent event){
		if (searchId != event.id) {
			Log.w("SearchActivity", "other search-async,my id:" + searchId + ",other id:" + event.id + ",type:" + searchType);
			return;
		}
		synchronized (searchResults) {
			SearchManager.getInstance().searchDataBySearchType(event.keyword, event.id, searchType, targetJid).subscribeOn(Schedulers.io()).map(results -> handleLocalSearchResult(event, results)).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<ArrayList<SearchResultModel>>() {
				@Override
				public void onComplete() {
					getIBaseActivity().dismissPGDialog();
					Log.i("SearchActivity", "local search progress complete");
				}

				@Override
				public void onError(Throwable t) {
					getIBaseActivity().dismissPGDialog();
					t.printStackTrace();
					Log.i("SearchActivity", "all search progress encounter exception");
				}

				@Override
				public void onNext(ArrayList<SearchResultModel> results) {
					getResults().clear();
					getResults().addAll(results);
					onSearchFinished(event.id);
					Log.i("SearchActivity", "all search progress will finish");
				}
			});
		}
	}
	/**
	 * Ignores the raw list it receives and rebuilds the sections from SearchManager's stored data
	 * for the current id.
	 */
	private ArrayList<SearchResultModel> handleLocalSearchResult(SearchEvent event,List results) throws Exception {
		return handleDataAfterLocalSearchFinish(event.keyword);
	}
	/**
	 * Only the result for this screen's pending request closes the dialog and is handed to
	 * GroupManager; a toast follows only when the status is "success".
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(JoinGroupResultEvent event) {
		if (joinRequestTime == event.requestTime) {
			getIBaseActivity().dismissPGDialog();
			GroupManager.getInstance().handleRequestJoinGroupResult(event);
			if ("success".equals(event.status)) {
				getIBaseActivity().showToast(getString(StringRes.join_group_req_suc));
			}
		} else {
			Log.w("SearchActivity", "other event-main");
		}
	}
	/**
	 * Finishes without animation, then still passes the key on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * The header is refreshed because security mode may have changed while the screen was in the
	 * background; the input then takes focus.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshHeaderStyle();
		searchInput.requestFocus();
	}

	/**收到广播后刷新标题栏样式的receiver
	 * **/
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			refreshHeaderStyle();
		}
	};

	/**
	 * Redraws rows so a friend added elsewhere shows its new state.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(FriendAddedEvent event) {
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(TextPayload event) {
		getIBaseActivity().showAlertDialog(event.getStr(), getString(StringRes.know), this::onKnowClick, true);
	}

	/**
	 * Closes any dialog and shows the event's tips, or the default forbidden text when the tips
	 * are empty.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ForbiddenEvent event) {
		getIBaseActivity().dismissAlertDialog();
		getIBaseActivity().dismissPGDialog();
		getIBaseActivity().showToast(TextUtils.isEmpty(event.getTips()) ? getString(StringRes.forbidden_add_friend) : event.getTips());
	}

	/**
	 * Sends the join request on a background thread, where the blocking call may run, then posts
	 * the result for the main-thread handler.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventAsync(JoinGroupRequestEvent event){
		if (joinRequestTime != event.requestTime) {
			Log.w("SearchActivity", "other event-async");
			return;
		}
		String status = GroupManager.getInstance().sendJoinGroupRequest(event.aimUser, event.tips);
		EventBus.getDefault().post(new JoinGroupResultEvent(joinRequestTime, status, event.aimUser));
	}

	/**
	 * Handles taps on result rows by the row type stored in the view's tag. The name becomes a jid
	 * or group name in the same way as in onAddUserClick. Types 2, 4, 6, 11, 15, 16, 18, 21, 22
	 * and 25 are the "more" rows and open the matching category screen.
	 */
	public class ItemClickListener implements android.view.View.OnClickListener  {

		@Override
		public void onClick(View v) {
			SearchResultModel result = (SearchResultModel) v.getTag();
			int type = result.getType();
			String name = result.getName(), simpleName = null;
			if (name != null) {
				if (name.contains("_")) {
					simpleName = StringUtils.getGroupNameBySimpleName(name);
				} else {
					simpleName = StringUtils.getJidByName(name);
				}
			}
			Intent i = new Intent();

			switch (type) {
				// A group row opens the chat only if the group is still known locally; a contact
				// row below likewise needs the name in the contact map.
				case 3:
					if (GroupManager.getInstance().getGroupBySimpleName(name) != null) {
						AkeyChatUtils.startChatActivity(SearchActivity.this, simpleName, null, "group", null);
					}
					break;
				case 1:
					if (UserManager.getInstance().contactersContainsKey(name)) {
						AkeyChatUtils.startUserInfoActivity(SearchActivity.this, simpleName);

					}
					break;
				// A chat with one hit opens at that message, with chat types "single", "group",
				// "channel" and "bot" mapped to 1 to 4. A chat with several hits opens a session
				// message search for it, carrying the current id and key.
				case 5: {
					MSearchResultModel m = (MSearchResultModel) result;
					String chatWith = m.getName();
					int msgCount = m.getmMsgCount();
					String chatType = m.getmChatType();
					if (msgCount == 1) {
						chatWith = MessageManager.getInstance().getOneMessageByUniqueId(m.getUniqueId()).getWith(); // the row names the chat by its simple name

						if ("single".equals(chatType)) {
							AkeyChatUtils.startAChatActivity(chatWith, 1, new String[]{m.getUniqueId()},SearchActivity.this);
						} else if ("group".equals(chatType)) {
							AkeyChatUtils.startAChatActivity(chatWith, 2, new String[]{m.getUniqueId()},SearchActivity.this);
						} else if ("channel".equals(chatType)) {
							AkeyChatUtils.startAChatActivity(chatWith, 3, new String[]{m.getUniqueId()},SearchActivity.this);
						} else if ("bot".equals(chatType)) {
							AkeyChatUtils.startAChatActivity(chatWith, 4, new String[]{m.getUniqueId()},SearchActivity.this);
						}

					} else {
						i.putExtra("search_type", "session_msg_search");
						i.putExtra("search_id", searchId);
						i.putExtra("search_key", searchKey);
						i.putExtra("search_msg_with", chatWith);
						i.setClass(context, SearchActivity.class);
						startActivity(i);
						overridePendingTransition(0, 0);
					}
				}
				break;

				case 2:
					openSearchType("user_search");
					break;
				case 4:
					openSearchType("group_search");
					break;
				// The "more" row for messages picks its category from its chat type; any other
				// chat type does nothing.
				case 6: {
					String type_t = ((MSearchResultModel) result).getmChatType();
					if ("single".equals(type_t)) {
						openSearchType("single_msg_search");
					} else if ("channel".equals(type_t)) {
						openSearchType("ch-m-s");
					} else if ("group".equals(type_t)) {
						openSearchType("group_msg_search");
					}
				}
				break;
				case 11:
					openSearchType("calllog_search");
					break;
				case 15:
					openSearchType("stg_user_search");
					break;
				case 16:
					openSearchType("stg_group_search");
					break;
				case 13:
					AkeyChatUtils.startUserInfoActivity(SearchActivity.this, simpleName);
					break;
				case 14:
					i.setClass(context, GroupPreviewActivity.class);
					i.putExtra("aim_group", name);
					startActivity(i);
					break;
				case 18: {
					openSearchType("l_c_search");
				}
				break;
				case 22: {
					openSearchType("l_b_search");
				}
				break;
				case 21: {
					openSearchType("stg_channel_search");
				}
				break;
				case 25: {
					openSearchType("stg_bot_search");
				}
				break;
				case 19:
				case 20:
					AkeyChatUtils.startChannelInfoActivity(SearchActivity.this, name);
					break;
				case 23:
				case 24:
					AkeyChatUtils.startBotInfoActivity(SearchActivity.this, name);
					break;
				// Removes the last headerCount rows, that is the title, the type-17 row and the
				// server rows, before server results are appended. Example: with 10 rows and
				// headerCount 4, indexes 9, 8, 7 and 6 go. The index check guards lists shorter
				// than headerCount.
				case 17: {
					int currentIndex = searchResults.size() - 1;
					for (int index = 0; index < headerCount; index++) {
						int curPosition = currentIndex - index;
						if (curPosition >= 0)
							getResults().remove(curPosition);

					}
					adapter.notifyDataSetChanged();
					// A friend-server row is named "prefix:server". The server key goes in as the
					// first argument and the prefix as the second. For example, "tom:abc"
					// calls searchOtherServerUser("abc", "tom"). The plain type-17 row has no
					// name, so it searches the main server instead.
					if (name != null && name.contains(":") && name.split(":").length > 1) {
						Log.i("SearchActivity", "lwxsearch is " + name);
						String[] arr = name.split(":");
						String serverName = arr[1];
						String key = arr[0];
						searchOtherServerUser(serverName, key);

					} else {
						searchFromServer();
					}
				}
				break;
				default:
					break;
			}
		}

	}
}
