/*
 * Lets a group owner or manager choose one of four speak-frequency values for a group and save it
 * to the server. The group is found by the simple name passed in the intent, and the activity
 * closes if that name is empty or unknown. Clicks map to values 0 to 3, and value 3 is saved in
 * two steps: value 0 is sent first and, only after the server answers success, value 3 is sent.
 * Group events from the event bus refresh the highlighted option, or close the screen when the
 * group disappears or the current user is no longer its owner or manager.
 */
package ak.im.ui.activity;

import ak.im.module.AppAction;
import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import im.utils.EventBusUtils;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import app.event.GroupListChangedEvent;
import app.event.GroupInfoChangedEvent;

import app.ids.DrawableRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.rx.RxObserver;

public class SetSpeakFrequencyActivity extends SwipeBackActivity {

    private Group group;
    private ImageView option0Icon;
    private ImageView option1Icon;
    private ImageView option2Icon;
    private ImageView option3Icon;
    /**
     * Indexed by frequency value: index 0 to 2 hold img1 to img3, and index 3 holds img0.
     */
    private ImageView[] optionIcons;
    private String groupSimpleName;
    /**
     * True while a two-step save for value 3 is pending; it makes updateSpeakFrequency send 0
     * first, and it is cleared on error, on a non-success answer, or before the second step.
     */
    private boolean forceMute = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.set_speak_frequency);

        findViewById(ViewIds.tv_title_back).setOnClickListener(v -> onBackClick(v));

        View option0 = findViewById(ViewIds.zero);
        View option1 = findViewById(ViewIds.one);
        View option2 = findViewById(ViewIds.two);
        View option3 = findViewById(ViewIds.three);

        option0Icon = findViewById(ViewIds.img0);
        option1Icon = findViewById(ViewIds.img1);
        option2Icon = findViewById(ViewIds.img2);
        option3Icon = findViewById(ViewIds.img3);

        optionIcons = new ImageView[]{option1Icon, option2Icon, option3Icon, option0Icon};

        // The view with id zero maps to value 3 and the other views map one lower, so each
        // clickable row matches the icon at that value's index.
        option0.setOnClickListener(v -> onOption3Click(v));
        option1.setOnClickListener(v -> onOption0Click(v));
        option2.setOnClickListener(v -> onOption1Click(v));
        option3.setOnClickListener(v -> onOption2Click(v));

        // The extra named group_speak_frequency carries the group's simple name, not a frequency.
        groupSimpleName = getIntent().getStringExtra("group_speak_frequency");

        Log.d("SetSpeakFrequencyActivity", "group akeyId is " + groupSimpleName);

        if (TextUtils.isEmpty(groupSimpleName)) {
            finish();
            return;
        }

        group = GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
        if (group == null) {
            finish();
            return;
        }

        // The stored frequency selects the highlighted icon; the event bus is registered only
        // after both early exits.
        int speakIndex = group.getSpeakFrenquency();
        highlightOption(speakIndex);
        EventBusUtils.register(this);
    }

    private void onBackClick(View view){
        finish();
    }

    private void onOption0Click(View v) {
        updateSpeakFrequency(0);
    }

    private void onOption1Click(View v) {
        updateSpeakFrequency(1);
    }

    private void onOption2Click(View v) {
        updateSpeakFrequency(2);
    }

    private void onOption3Click(View v) {
        forceMute = true;
        updateSpeakFrequency(3);
    }

    private void updateSpeakFrequency(int value) {
        // While forceMute is set, 0 is sent in place of the requested value.
        if (forceMute) {
            value = 0;
        }
        int index = value;
        // The progress dialog stays up until the server answers in onNext or onError.
        getIBaseActivity().showPGDialog(" ");
        String[] columnNames = new String[]{"group_speak_frequency"};
        String[] values = new String[]{"" + index};
        Log.i("SetSpeakFrequencyActivity", "lwxc " + values[0]);
        GroupManager.getInstance().updateGroupInfoToServerWithRx(group, columnNames, values).
                subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<String>() {
                    @Override
                    public void onError(Throwable e) {
                        forceMute = false;
                        getIBaseActivity().dismissPGDialog();
                        e.printStackTrace();
                        Log.d("SetSpeakFrequencyActivity","error is "+e.getMessage());
                        getIBaseActivity().showToast(getString(StringRes.modify_failed));
                    }

                    @Override
                    public void onNext(String s) {
                        getIBaseActivity().dismissPGDialog();
                        if (!"success".equals(s)) {
                            getIBaseActivity().showToast(getString(StringRes.modify_failed));
                            forceMute = false;
                        } else {
                            // With forceMute still set, success on the 0 step clears the flag and
                            // sends 3, so the success toast appears only after the second step.
                            if (forceMute) {
                                forceMute = false;
                                updateSpeakFrequency(3);
                            } else {
                                getIBaseActivity().showToast(getString(StringRes.modify_success));
                            }
                        }
                    }
                });

        // Logged for each call, so value 3 produces two entries, first 0 and then 3.
        AkeyChatUtils.logNormalAppAction(true,group.getSimpleName(), AppAction.APP_ACTION_25,""+index,0L);
    }

    private void highlightOption(int index) {
        // Every icon is reset, so exactly one is selected when the index is 0 to 3 and none
        // otherwise.
        for (int i = 0; i < optionIcons.length; i++) {
            if (index == i) {
                optionIcons[i].setImageResource(DrawableRes.ic_user_selected);
            } else {
                optionIcons[i].setImageResource(DrawableRes.ic_user_unselect);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getIBaseActivity().closeInput();
        EventBusUtils.unregister(this);
    }


    private void refreshSelection(Group group) {
        // Closes the screen when the current user is no longer owner or manager; otherwise the
        // highlight follows the group's stored frequency.
        if (!group.isOwnerOrManager(UserManager.getInstance().getUserMe().getName())) {
            finish();
        } else {
            int speakIndex = group.getSpeakFrenquency();
            highlightOption(speakIndex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupInfoChangedEvent evt) {
        Group g = evt.group;
        if (g == null) {
            return;
        }
        // Events for other groups are ignored by comparing simple names.
        if (g.getSimpleName().equals(group.getSimpleName())) {
            refreshSelection(evt.group);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupListChangedEvent evt) {
        // The group is looked up again by name after a list change, and the screen closes if it no
        // longer exists.
        Group g = GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
        if (g == null) {
            Log.d("SetSpeakFrequencyActivity","group is null");
            finish();
        } else {
            refreshSelection(g);
        }
    }
}
