/*
 * Shows the user's cloud-drive categories as a list, lets the user add, rename or delete
 * categories through one reused dialog, and opens the drive for a tapped category or from the
 * search bar. View events go through this activity's helpers to the presenter, which answers
 * through the MiYunClassifyView callbacks for the list, the capacity text, the name-check tip and
 * the loading state. Create, rename and delete first show the loading dialog and close the editing
 * dialog, then call the presenter. The name fields always point at the add or rename dialog
 * inflated last, and a NameInputWatcher validates each change locally and rate-limits server name
 * checks.
 */
package ak.im.ui.activity;

import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.view.MiYunClassifyListAdapter;
import ak.im.ui.view.CapacityFormatter;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import im.utils.DateUtils;
import im.utils.StringUtils;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.view.MiYunClassifyView;

import com.jakewharton.rxbinding2.view.RxView;

import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import contract.MiYunClassifyContract;

import app.presenter.MiYunClassifyPresenter;

public class MiYunClassifyActivity extends SwipeBackActivity implements MiYunClassifyView {
    private TextView backText;
    private MiYunClassifyContract presenter;
    private ListView classifyList;
    private MiYunClassifyListAdapter classifyAdapter;
    private AKeyDialog dialog;
    private EditText nameEdit;
    private Button nameConfirmButton;
    private View addClassifyButton;
    private RelativeLayout mainHead;
    private TextView nameCheckTip;
    /**
     * Main-thread handler that holds the delayed server name checks queued by NameInputWatcher;
     * onDestroy clears it so that no queued check reaches the presenter after the screen is gone.
     */
    private final Handler nameCheckHandler = new Handler(Looper.getMainLooper());

    //点击加号添加分类
    private void onAddClassifyClick(View v) {
        showAddDialog();
    }

    //点击任意网盘跳转
    private void onItemClick(View v) {
        // The category item is stored as the tag of the row's title view, not of the row itself,
        // so the lookup goes through that child; long clicks use the same lookup.
        View tv=v.findViewById(ViewIds.miyun_classify_item_title);
        openCloudDriver((AsimMiYunClassifyItem) tv.getTag());
    }

    //长按网盘列表
    private boolean onItemLongClick(View v) {
        View tv=v.findViewById(ViewIds.miyun_classify_item_title);
        return showItemMenu((AsimMiYunClassifyItem) tv.getTag());
    }

    //返回上一个页面
    private void onBackClick(View v){
        finish();
    }

    //删除文件夹
    private void onDeleteClick(AsimMiYunClassifyItem item,View v) {
        deleteClassify(item.getDirectoryId());
    }

    //编辑文件夹
    private void onModifyClick(AsimMiYunClassifyItem item,View v) {
        showModifyDialog(item.getDirectoryId());
    }

    //点击确定修改文件夹名称
    private void onModifyConfirm(long id,View v) {
        // Reads the field of the dialog shown last, which showModifyDialog has just pointed
        // nameEdit at; surrounding spaces are dropped, so ' work ' is sent as 'work'.
        String name=nameEdit.getText().toString().trim();
        modifyClassify(name,id);

    }
    //修改网盘分类名称
    private void modifyClassify(String name,long id) {
        // Shows loading and closes the editing dialog before the presenter call; createClassify
        // and deleteClassify follow the same three steps.
        showLoading(true);
        showDialog(false, null);
        presenter.modifyMiyunClassify(name, id);
    }

    //非安全模式不能使用加号
    private void updateTitleStyle() {
        // In security mode the header gets the secure colours and the add button works; otherwise
        // the button is disabled, and onResume also hides the list in that case.
        if (AKeyManager.isSecurity()) {
            mainHead.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
            backText.setBackgroundResource(DrawableRes.sec_title_selector);
            addClassifyButton.setEnabled(true);
        } else {
            addClassifyButton.setEnabled(false);
            mainHead.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
            backText.setBackgroundResource(DrawableRes.unsec_title_selector);
        }
    }

    //长按对话框
    private boolean showItemMenu(AsimMiYunClassifyItem item) {
        // Directory ids below 100 are fixed categories: id 5 gets a toast and no menu, while id
        // 100 opens the delete/rename menu. Returning true in both cases consumes the long press,
        // so no click follows it.
        if (item.getDirectoryId()<100L){
            getIBaseActivity().showToast(getString(StringRes.miyun_classify_can_not_delete));
            return true;
        }
        View view= LayoutInflater.from(this).inflate(LayoutRes.miyun_classify_long_click_dialog,null);
        view.findViewById(ViewIds.miyun_classify_long_click_delete).setOnClickListener(v-> onDeleteClick(item,v));
        view.findViewById(ViewIds.miyun_classify_long_click_modify).setOnClickListener(v-> onModifyClick(item,v));
        showDialog(true, view);
        return true;
    }

    //enable=true 显示对话框
    private void showDialog(boolean enableAddDialog,View v) {
        // One AKeyDialog is created lazily and reused; each show replaces its content through
        // setView, and false just dismisses whatever it shows, which is why callers pass null as
        // the view then.
        if (dialog == null)
            dialog = new AKeyDialog(this);
        if (enableAddDialog)
            dialog.setView(v).setCanceledOnTouchOutside(true).show();
        else
            dialog.dismiss();
    }

    @SuppressLint("CheckResult")
    private void init(){
        initHead();
        initListView();
        bindAddButton();
        updateTitleStyle();
        TextView searchText = findViewById(ViewIds.search_text);
        // TYPE_NULL keeps the keyboard from opening; the field only acts as a button that opens
        // the whole drive.
        searchText.setInputType(InputType.TYPE_NULL);
        // One tap emits several touch events (down, up and so on); throttleFirst passes only the
        // first event in each 1000 ms window, so a tap opens the drive once.
        RxView.touches(searchText)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(motionEvent -> {
                    onSearchTouch(motionEvent);
                });
        // The search container opens the same root drive on a plain click.
        findViewById(ViewIds.ll_search).setOnClickListener(v -> onSearchClick(v));
    }

    private void createClassify(String name) {
        showLoading(true);
        showDialog(false, null);
        presenter.createMiyunClassify(name);

    }

    //展示添加分类的对话框
    private void showAddDialog() {
        // Each call inflates a fresh view and repoints nameEdit, nameCheckTip and
        // nameConfirmButton at it with a new watcher, so refreshNameCheckTips and onNameConfirm
        // act on this dialog.
        View view= LayoutInflater.from(this).inflate(LayoutRes.miyun_add_classify_dialog,null);
        nameEdit=view.findViewById(ViewIds.miyun_add_name_et);
        nameCheckTip=view.findViewById(ViewIds.miyun_add_name_check_tip);
        nameConfirmButton=view.findViewById(ViewIds.miyun_add_name_btn);
        nameEdit.addTextChangedListener(new NameInputWatcher());
        nameConfirmButton.setOnClickListener(v-> onNameConfirm(v));
        showDialog(true, view);
    }

    //点击分类跳转到网盘文件列表
    private void openCloudDriver(AsimMiYunClassifyItem item) {
        // Opens the drive at the tapped category's directory id with false as the last flag; the
        // search bar instead passes -1 and true. Zero transitions turn off the switch animation.
        AkeyChatUtils.startCloudDriverActivity(getIBaseActivity(), "ak_cloud_check", UserManager.
                getInstance().getUserMe().getJID(), item.getDirectoryId(), false);
        overridePendingTransition(0, 0);
    }

    private void deleteClassify(long id) {
        showLoading(true);
        showDialog(false, null);
        presenter.deleteMiyunClassify(id);
    }

    private void showModifyDialog(long id) {
        // Closes the long-press menu first, because the single dialog instance is about to show
        // the rename view instead.
        showDialog(false, null);
        View v= LayoutInflater.from(this).inflate(LayoutRes.miyun_add_classify_dialog,null);
        TextView tv=v.findViewById(ViewIds.miyun_add_title);
        // Reuses the add layout and only swaps its title, so renaming follows the same name rules
        // and watcher as adding.
        tv.setText(getText(StringRes.miyun_classify_modify));
        nameEdit=v.findViewById(ViewIds.miyun_add_name_et);
        nameConfirmButton=v.findViewById(ViewIds.miyun_add_name_btn);
        nameCheckTip=v.findViewById(ViewIds.miyun_add_name_check_tip);
        nameEdit.addTextChangedListener(new NameInputWatcher());
        nameConfirmButton.setOnClickListener(item->onModifyConfirm(id,item));
        showDialog(true, v);
    }

    //打开网盘
    private void openRootCloudDriver(){
        User user= UserManager.getInstance().getUserMe();
        // Uses directory id -1 and true as the last flag, which the category rows never pass;
        // nothing opens without a current user.
        if (user!=null) {
            AkeyChatUtils.startCloudDriverActivity(getIBaseActivity(), "ak_cloud_check",
                    user.getJID(), -1L, true);
        }
    }

    private void bindAddButton(){
        addClassifyButton=findViewById(ViewIds.add_miyun_classify);
        addClassifyButton.setOnClickListener(v-> onAddClassifyClick(v));
    }

    private void initListView() {
        classifyList=findViewById(ViewIds.mi_yun_classify_list);
        classifyAdapter = new MiYunClassifyListAdapter(this);
        classifyAdapter.setClickListener(v->onItemClick(v));
        classifyAdapter.setLongClickListener(v -> onItemLongClick(v));
        classifyList.setAdapter(classifyAdapter);
    }

    private void initHead() {
        mainHead = findViewById(ViewIds.main_head);
        backText=findViewById(ViewIds.tv_title_back);
        backText.setText(StringRes.back);
        backText.setOnClickListener(v->onBackClick(v));
    }

    private void onNameConfirm(View v) {
        String name=nameEdit.getText().toString().trim();
        createClassify(name);
    }

    //点击搜索栏打开网盘
    private void onSearchTouch(MotionEvent motionEvent) throws Exception {
        Log.w("MiYunClassifyActivity", "check on touch:" + motionEvent.getAction());
       openRootCloudDriver();
    }
    private void onSearchClick(View v){
        openRootCloudDriver();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public IBaseActivity getIBase() {
        return this.getIBaseActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before content is set, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.mi_yun_classify);
        // The presenter is created before init and the first query, since the click handlers and
        // the loading call below use it.
        presenter=new MiYunClassifyPresenter(this);
        init();
        getIBaseActivity().setBackText(StringRes.back);
        showLoading(true);
        presenter.queryMiyunClassify();
    }

    @Override
    protected void onDestroy() {
        // Cancels any queued name check before the presenter is torn down, so the posted runnable
        // cannot call checkNameValidity on it afterwards.
        nameCheckHandler.removeCallbacksAndMessages(null);
        presenter.destory();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Capacity is requested on every resume, while the list is filled from MessageManager's
        // cached items instead of a new query; INVISIBLE keeps the list's space in the layout
        // outside security mode.
        presenter.queryMiyunCapacity();
        updateTitleStyle();
        if (AKeyManager.isSecurity()){
            classifyList.setVisibility(View.VISIBLE);
            refreshListView(MessageManager.getInstance().getClassifyItemList());
        }else {
            classifyList.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void refreshListView(ArrayList<AsimMiYunClassifyItem> list) {
        // Sorts the passed list in place by the items' natural ordering, so the caller's list is
        // reordered as well, then hands it to the adapter and redraws.
        Collections.sort(list);
        classifyAdapter.setData(list);
        classifyAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshMiyunCapacity(Map.Entry<Long, Long> entry) {
        Log.i("MiYunClassifyActivity", "curr capacity:" + entry + " max cap:" + String.valueOf(entry.getValue()));
        // Key is the used amount and value the maximum. Only when both are negative is 'no limit'
        // shown; otherwise both are formatted and shown as 'used / max'.
        if (entry.getKey()<0&&entry.getValue()<0){
            getIBaseActivity().setRightText(getString(StringRes.no_limit));
            return;
        }
        String curr = CapacityFormatter.getShowCapacity(entry.getKey());
        String max = CapacityFormatter.getShowCapacity(entry.getValue());
        getIBaseActivity().setRightText(curr + " / " + max);
    }

    @Override
    public void refreshNameCheckTips(boolean error, String msg) {
        // Returns early until an add or rename dialog has been inflated, since the tip view
        // belongs to that dialog.
        if (nameCheckTip==null){
            Log.w("MiYunClassifyActivity","name check tip view not init");
            return;
        }
        // An error disables confirm and shows the message; success re-enables it and hides the tip
        // while keeping its space.
        if (error) {
            nameConfirmButton.setBackgroundResource(DrawableRes.light_green_button);
            nameConfirmButton.setEnabled(false);
            nameCheckTip.setText(msg);
            nameCheckTip.setVisibility(View.VISIBLE);
        } else {
            nameConfirmButton.setBackgroundResource(DrawableRes.btn_positive_selector);
            nameConfirmButton.setEnabled(true);
            nameCheckTip.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void showLoading(boolean loading) {
        if (loading) {
            // true shows the shared progress dialog with the loading text; false dismisses it.
            getIBaseActivity().showPGDialog(null, getString(StringRes.load_group_ing), false);
        } else {
            getIBaseActivity().dismissPGDialog();
        }
    }

    /**
     * Checks the name locally on every change and rate-limits the server check. A server check is
     * sent once 500 ms have passed since the last one, or after 3 skipped changes. Example: typing
     * at 100 ms steps after the dialog opens skips changes at 100, 200 and 300 ms, then sends at
     * 400 ms. A skipped change is sent 500 ms later when no other change follows.
     */
    class NameInputWatcher implements TextWatcher {

        //重复发送校验接口的时间间隔（被认为是输入时间的连续性重复检测接口）
        private long interval= 500L;
        //在一段时间内的重复次数
        private int count=3;
        /**
         * Changes skipped since the last server check; pendingCheck resets it to 0.
         */
        private int curcount=0;
        /**
         * Time of the last server check, or of the watcher's creation before the first check.
         */
        private long lastTimeMills;
        /**
         * Latest valid name, read by pendingCheck whether it runs at once or after the delay.
         */
        private String pendingName;
        /**
         * Sends the server check for pendingName and restarts both the skip count and the interval
         * clock, whether run directly or from the handler.
         */
        private final Runnable pendingCheck = () -> {
            curcount=0;
            lastTimeMills= DateUtils.getCurDateLong();
            presenter.checkNameValidity(pendingName);
        };

        public NameInputWatcher(){
            // Starting the clock at creation means changes within the first interval are queued
            // rather than checked at once.
            lastTimeMills= DateUtils.getCurDateLong();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String typedName=s.toString().trim();
            // After trimming, a name that is empty, fails StringUtils.checkString or exceeds 48
            // characters is rejected locally. Empty is reported first, then length, so a
            // 49-character name with bad characters gets the too-long message.
            if (StringUtils.isEmptyString(typedName)||!StringUtils.checkString(typedName)||typedName.length()>48){
                if (StringUtils.isEmptyString(typedName)){
                    refreshNameCheckTips(true,context.getString(StringRes.miyun_classify_name_not_null) );
                }else if (typedName.length()>48){
                    refreshNameCheckTips(true,context.getString(StringRes.miyun_classify_name_too_long));
                }else{
                    refreshNameCheckTips(true,context.getString(StringRes.miyun_classify_name_illegal));
                }
                // A rejected name also cancels any queued check, so an earlier valid name is not
                // checked after it.
                nameCheckHandler.removeCallbacks(pendingCheck);
                return;
            }else {
                refreshNameCheckTips(false,null);
            }

            long curTime= DateUtils.getCurDateLong();

            Log.d("MiYunClassifyActivity","this time:"+ DateUtils.getFullDate(curTime)+" last time:"+ DateUtils.getFullDate(lastTimeMills)+" this count:"+this.curcount+" last count:"+this.count);

            // At most one check is queued: each valid change cancels the previous one and replaces
            // pendingName.
            nameCheckHandler.removeCallbacks(pendingCheck);
            pendingName=typedName;
            // The count test sends a check without waiting after enough skipped changes, even
            // while typing stays within the interval.
            if (this.curcount >= this.count||(curTime>=lastTimeMills+this.interval)){
                //校验名称是否合法
                pendingCheck.run();
            }else {
                this.curcount++;
                nameCheckHandler.postDelayed(pendingCheck, this.interval);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        public int getCount() {
            return count;
        }

        /**
         * Sets how many changes may be skipped before a check is sent without waiting; returns
         * this for chaining.
         */
        public NameInputWatcher setCount(int count) {
            this.count = count;
            return this;
        }

        public long getTime() {
            return interval;
        }

        /**
         * 设置重复发送接口校验的时间限制，如果用户输入间隔时间不大于此值，且次数不大于setCount()设置的最大次数
         * 被视为用户处于连续性输入直接，因此不发起检测。
         */
        public NameInputWatcher setTime(long time) {
            // The new value also sets the delay of a queued check, not only the gap between sent
            // checks.
            this.interval = time;
            return this;
        }
    }
}
