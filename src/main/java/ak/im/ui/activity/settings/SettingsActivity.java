/*
 * Builds the top-level settings screen: onCreate inflates the layout and calls init, which wires
 * each row to a handler that opens a sub-screen, starts a chat, uploads logs or clears the cache.
 * The version row follows the update LiveData through showUpdateVersion. Feedback row visibility
 * is computed in init and again on each FeedbackConfigChangedEvent. A log upload runs on an IO
 * thread, and EventBus progress, success and failure events drive a progress dialog kept in
 * progressDialog. Cache clearing is a chain: showClearCacheDialog checks storage permission,
 * measures folders off the main thread and asks for confirmation, then showClearingProgress
 * deletes files in the same dialog.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import ak.im.DebugActivity;
import ak.im.module.AKCDiscoverInstance;
import ak.im.module.UpdateBean;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UpdateManager;
import ak.im.ui.activity.ChangeAccountActivity;
import ak.im.ui.activity.SwipeBackActivity;
import ak.im.uitls.AKCAppConfiguration;
import im.utils.AkeyChatUtils;
import im.utils.ConvertUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.StringUtils;
import ak.view.AKeyDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import app.event.FeedbackConfigChangedEvent;
import app.event.UploadLogFailedEvent;
import app.event.UploadLogProgressEvent;
import app.event.UploadLogSuccessEvent;

import com.jakewharton.rxbinding2.view.RxView;

import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import app.rx.RxObserver;
import app.security.MasterKeyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends SwipeBackActivity {
    private TextView tvTitleBack;
    private TextView versionText;
    private View feedbackView;
    private View uploadBugView;
    /**
     * Built by the first UploadLogProgressEvent and set back to null by the success and failure
     * events, so the next upload builds a fresh dialog.
     */
    private AKeyDialog progressDialog;
    /**
     * Assigned together with progressDialog and only touched while that dialog exists.
     */
    private NumberProgressBar downloadProgressBar;

    private static final String TAG = "SettingsActivity";

    private View securitySettingText;
    private View systemSettingText;
    private TextView aboutAsimText;
    private View chatSettingText;
    private View privacySettingText;

    private void init() {
        // Needed for the @Subscribe handlers below to receive upload and feedback-config events;
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
        tvTitleBack = findViewById(ViewIds.tv_title_back);
        uploadBugView = findViewById(ViewIds.upload_bug);
        tvTitleBack.setOnClickListener(this::onBackClicked);
        Button logoutBtn = findViewById(ViewIds.logout_btn);
        logoutBtn.setOnClickListener(this::onLogoutClicked);
        aboutAsimText = findViewById(ViewIds.about_asim_txt);
        aboutAsimText.setText(String.format(getString(StringRes.about), AKApplication.getAppName()));
        findViewById(ViewIds.ll_about_asim).setOnClickListener(this::onAboutClicked);
        versionText = findViewById(ViewIds.tv_setting_asim_version);
        // Initial version text; showUpdateVersion replaces it once the update LiveData delivers a
        // bean.
        versionText.setText(String.format(getString(StringRes.settings_asim_version), AppConfigManager.getInstance()
                .getBigVersion()));
        // Starts with no left drawable, so the update dot appears only when showUpdateVersion
        // finds an upgrade.
        versionText.setCompoundDrawables(null, null, null, null);
        privacySettingText = findViewById(ViewIds.privacy_setting_txt);
        privacySettingText.setOnClickListener(this::onPrivacyClicked);
        feedbackView = findViewById(ViewIds.feedback_asim_txt);
        feedbackView.setOnClickListener(this::onFeedbackClicked);
        // The row shows only when custom service is supported and feedback is not; the
        // FeedbackConfigChangedEvent handler applies the same rule again.
        if(AppConfigManager.getInstance().isSupportCustomService()&&!AppConfigManager.getInstance().supportFeedback()) {
            feedbackView.setVisibility(View.VISIBLE);
        }else
            feedbackView.setVisibility(View.GONE);
        securitySettingText = findViewById(ViewIds.security_setting_txt);
        securitySettingText.setOnClickListener(this::onSecurityClicked);
        chatSettingText = findViewById(ViewIds.chat_set_txt);
        chatSettingText.setOnClickListener(this::onChatSettingClicked);
        systemSettingText = findViewById(ViewIds.system_set_txt);
        systemSettingText.setOnClickListener(this::onSystemSettingClicked);
        findViewById(ViewIds.clean_cache).setOnClickListener(this::onCleanCacheClicked);
        uploadBugView.setVisibility(View.VISIBLE);
        // throttleFirst drops taps that come within one second of an accepted one, so a burst of
        // taps starts at most one upload per second.
        RxView.clicks(uploadBugView)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(new RxObserver() {
                    @Override
                    public void onNext(Object o) {
                        // Shows the wait dialog on the main thread before the upload work is
                        // scheduled.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                getIBaseActivity().showPGDialog(StringRes.please_wait);
                            }
                        });
                        // The empty string is only a trigger: map runs uploadLog on the IO
                        // scheduler and the value is ignored. An error here dismisses the wait
                        // dialog; on other outcomes it is dismissed by the UploadLogSuccessEvent
                        // or UploadLogFailedEvent handlers.
                        Observable.just("")
                                .map((string) -> uploadLog(string))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new RxObserver() {
                                    @Override
                                    public void onError(Throwable e) {
                                        Log.i(TAG, "uploadLogFile error is " + e.getMessage());
                                        getIBaseActivity().dismissPGDialog();
                                        e.printStackTrace();
                                    }

                                    @Override
                                    public void onNext(Object o) {

                                    }
                                });
                    }

                    // Returns its input unchanged so the map step has a value to emit; the work is
                    // the upload call tagged "manual".
                    private Object uploadLog(String str) throws Exception {
                        FileUtil.uploadLogFile("manual");
                        return str;
                    }
                });
        findViewById(ViewIds.changeAccount).setOnClickListener(this::onChangeAccountClicked);
        findViewById(ViewIds.about_boxtalk).setVisibility(View.GONE);
        View serverNetDebug=findViewById(ViewIds.serverNetDebug);
        // The debug row is visible and clickable only when configuration allows access info;
        // otherwise it is hidden and gets no listener.
        if(AKCAppConfiguration.INSTANCE.canShowAccessInfo()){
            serverNetDebug.setVisibility(View.VISIBLE);
            serverNetDebug.setOnClickListener(this::onServerNetDebugClicked);
        }
        else {
            serverNetDebug.setVisibility(View.GONE);
        }
        // Observed with this activity as lifecycle owner, so updates arrive only while it is
        // active and the observer is removed when it is destroyed.
        UpdateManager.Companion.getInstance().getUpdateBeanLiveData().observe(this, this::showUpdateVersion);
        findViewById(ViewIds.setPush).setOnClickListener(this::onPushSettingClicked);
        // Both URLs are read once here and captured by the listeners, so a later configuration
        // change is not seen until init runs again.
        final String info1 = AKCAppConfiguration.INSTANCE.informationOne();
        final String info2  = AKCAppConfiguration.INSTANCE.informationTwo();
        findViewById(ViewIds.information_self).setOnClickListener((View view)->onInformationOneClicked(info1,view));
        findViewById(ViewIds.information_other).setOnClickListener((View view)->onInformationTwoClicked(info2,view));
    }

    /**
     * Looks up the discovery instance for the current server id; if none is found the click does
     * nothing. Otherwise it sends the server_net_info entry chosen by getBestAccessServerNetInfo,
     * as text, to DebugActivity.
     */
    private void onServerNetDebugClicked(View view) {
        String server_id = AppConfigManager.getInstance().getServerId();
        AKCDiscoverInstance instance = AKCDiscoverInstance.Companion.queryDiscoverInstanceBy(server_id);
        if(instance!=null){
            Intent intent = new Intent(this, DebugActivity.class);
            intent.putExtra("text",instance.getServer_net_info().get(instance.getBestAccessServerNetInfo()).toString());
            startActivity(intent);
        }
    }

    /**
     * A non-null bean with upgrade other than 0 shows the target version with a dot on the left; a
     * null bean or upgrade 0 restores the current-version text and removes the drawable.
     */
    private void showUpdateVersion(UpdateBean bean) {
        if(bean !=null&& bean.getUpgrade()!=0){
            versionText.setText(String.format(getString(StringRes.settings_asim_new_version),
                    UpdateManager.Companion.getInstance().getBigVersion(bean.getTargetVersion())));
            Drawable dotDrawable = getResources().getDrawable(DrawableRes.shape_update_dot);
            // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
            // minimum size first; with empty bounds the dot would not appear.
            dotDrawable.setBounds(0,0,dotDrawable.getMinimumWidth(),dotDrawable.getMinimumHeight());
            // The 8dp gap is converted to pixels for the current screen density.
            versionText.setCompoundDrawablePadding(ConvertUtils.dip2px(8.0F));
            versionText.setCompoundDrawables(dotDrawable,null,null,null);
        }else {
            versionText.setText(String.format(getString(StringRes.settings_asim_version), AppConfigManager.getInstance()
                    .getBigVersion()));
            versionText.setCompoundDrawables(null, null, null, null);
        }
    }


    private void onBackClicked(View view) {
        finish();
    }

    private void onLogoutClicked(View view) {
        AkeyChatUtils.handleExitProgress(this, getIBaseActivity(), getString(StringRes.settings_exit_btn), false);
    }

    /**
     * 设置推送
     * @param view
     */
    private void onPushSettingClicked(View view) {
        startActivity(new Intent(this,MessageNoticeSettingActivity.class));
    }

    private void onInformationOneClicked(String url,View view) {
        AkeyChatUtils.startWebActivity(url,this);
    }
    private void onInformationTwoClicked(String url,View view) {
        AkeyChatUtils.startWebActivity(url,this);
    }

    private void onAboutClicked(View view) {
        Intent intent = new Intent();
        intent.setClass(context, AboutAPPActivity.class);
        startActivity(intent);
    }



    private void onPrivacyClicked(View view) {
        Intent intent = new Intent();
        intent.setClass(context, PrivacySettingActivity.class);
        startActivity(intent);

    }

    /**
     * Opens a single chat with the JID built from the name "customerservice".
     */
    private void onFeedbackClicked(View view) {
        AkeyChatUtils.startChatActivity(this, StringUtils.getJidByName("customerservice"),
                null, "single", null);
    }

    private void onSecurityClicked(View view) {
        Intent intent = new Intent();
        intent.setClass(context, SecuritySettingActivity.class);
        startActivity(intent);
    }

    private void onChatSettingClicked(View view) {
        Intent intent = new Intent();
        intent.setClass(context, ChatSettingActivity.class);
        startActivity(intent);
    }

    private void onSystemSettingClicked(View view) {
        Intent intent = new Intent();
        intent.setClass(context, SystemSettingActivity.class);
        startActivity(intent);
    }

    private void onCleanCacheClicked(View view) {
        showClearCacheDialog();
    }

    private void onChangeAccountClicked(View view) {
        startActivity(new Intent(this,ChangeAccountActivity.class));
    }

    /**
     * The loading dialog is shown before any permission check or measuring. The same cacheDialog
     * is later dismissed on error or denial, or handed to showClearingProgress for reuse.
     */
    @SuppressLint("CheckResult")
    private void showClearCacheDialog() {
        //弹出loading对话框
        View dialogLoadingView = LayoutInflater.from(this).inflate(LayoutRes.dialog_progressbar_hor, null);
        final AKeyDialog cacheDialog = new AKeyDialog(context);
        cacheDialog.setCanceledOnTouchOutside(false)
                .setView(dialogLoadingView)
                .show();

        RxObserver<CacheSizes> disposableObserver = new RxObserver<CacheSizes>() {
            @Override
            public void onNext(CacheSizes cacheSizes) {
                // Only a non-null result dismisses the loading dialog and builds the confirmation
                // dialog; a null result is only logged.
                if(cacheSizes!=null) {
                    cacheDialog.dismiss();
                    AKeyDialog builder = new AKeyDialog(context);
                    // The title shows the total and the message the two parts, for example data 30
                    // MB and log 2 MB under a total of 32 MB, each formatted by longSizeToStr.
                    builder.setTitle(context.getString(StringRes.dialog_clearcache_total_size, FileUtil.longSizeToStr(cacheSizes.totalSize)));
                    String dataSize = FileUtil.longSizeToStr(cacheSizes.dataSize);
                    String logSize = FileUtil.longSizeToStr(cacheSizes.logSize);
                    builder.setMessage(context.getString(StringRes.dialog_clearcache_end_tip, dataSize, logSize));
                    builder.setCanceledOnTouchOutside(true)
                            .setPositiveButton(context.getString(StringRes.confirm), (View view) -> {
                                builder.dismiss();
                                // Confirmation reuses the already dismissed cacheDialog, which
                                // showClearingProgress fills with a new view and shows again.
                                showClearingProgress(cacheDialog);
                            })
                            .setNegativeButton(context.getString(StringRes.cancel), (View view) -> builder.dismiss())
                            .show();
                }else
                    Log.w(TAG,"search result error when clean cache");
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                e.printStackTrace();
                Log.e(TAG,"search cache error when clear cache");
                cacheDialog.dismiss();
            }
        };

        // Three outcomes follow: storage read already granted measures at once; not granted but
        // hasPermission true requests runtime permissions; otherwise the loading dialog is closed.
        boolean hasPermission= AkeyChatUtils.handlePermissionDenied(getIBaseActivity(),getString(StringRes.boxtalk_request_store, AKApplication.getAppName()),Manifest.permission.READ_EXTERNAL_STORAGE,true);
        if (AkeyChatUtils.judgeThePermission(Manifest.permission.READ_EXTERNAL_STORAGE)){
            // subscribeOn puts the emitter on the IO scheduler whatever its place in the chain,
            // and observeOn delivers results to the observer on the main thread.
            Observable.<CacheSizes>create(emitter -> computeCacheSize(emitter))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(disposableObserver);
        }
        else if(hasPermission){
            RxPermissions rxPermissions=getIBaseActivity().getRxPermissions();
            Observable<Boolean> observable;
            // From API 33 the media read permissions are requested instead of the older storage
            // read/write pair.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                observable = rxPermissions.request(Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.READ_MEDIA_VIDEO,Manifest.permission.READ_MEDIA_AUDIO);

            }else{
                observable = rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            //用户选择了授权，开始搜索缓存，否则关闭loading，关闭对话框
            observable.subscribe((Boolean aBoolean) ->searchCacheIfGranted(disposableObserver,cacheDialog,aBoolean));
        }else{
            cacheDialog.dismiss();
        }


    }

    /**
     * On true it measures with computeCacheSizeForDialog and reports to the same observer the
     * direct path uses; on false it only closes the loading dialog.
     */
    private static void searchCacheIfGranted(RxObserver<CacheSizes> disposableObserver, AKeyDialog cacheDialog, Boolean aBoolean) throws Exception {
        if(aBoolean)
            Observable.<CacheSizes>create(emitter -> computeCacheSizeForDialog(emitter))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(disposableObserver);
        else
            cacheDialog.dismiss();
    }

    /**
     * dataSize sums the global cache (skipping the ak-avatarUrl folder), the user root and the
     * sandbox; logSize is the log folder alone. With 10, 5, 1 and 2 MB, dataSize is 16 MB and
     * totalSize 18 MB. Runs on the IO thread and emits one value, then completes.
     */
    private static void computeCacheSize(ObservableEmitter<CacheSizes> emitter) throws Exception {
        ArrayList<String> skipFolders = new ArrayList<>();
        skipFolders.add("ak-avatarUrl");
        long glideCache = MessageManager.calculateFolderSize(FileUtil.getGlobalCachePath(), skipFolders);
        long dataCache = MessageManager.calculateFolderSize(FileUtil.getUserRootPath(), null);
        long sandBoxCache =MessageManager.calculateFolderSize(FileUtil.getSandBoxPath(), null);
        long logCache = MessageManager.calculateFolderSize(FileUtil.getGlobalLogPath(), null);
        CacheSizes cacheSizes = new CacheSizes();
        cacheSizes .dataSize = glideCache + dataCache+sandBoxCache;
        cacheSizes .logSize = logCache;
        cacheSizes .totalSize = cacheSizes .logSize + cacheSizes .dataSize ;
        emitter.onNext(cacheSizes);
        emitter.onComplete();
    }

    /**
     * Same computation as computeCacheSize, used after a runtime permission grant.
     */
    private static void computeCacheSizeForDialog(ObservableEmitter<CacheSizes> emitter) throws Exception {
        ArrayList<String> skipFolders = new ArrayList<>();
        skipFolders.add("ak-avatarUrl");
        long glideCache = MessageManager.calculateFolderSize(FileUtil.getGlobalCachePath(), skipFolders);
        long dataCache = MessageManager.calculateFolderSize(FileUtil.getUserRootPath(), null);
        long sandBoxCache =MessageManager.calculateFolderSize(FileUtil.getSandBoxPath(), null);
        long logCache = MessageManager.calculateFolderSize(FileUtil.getGlobalLogPath(), null);
        CacheSizes cacheSizes=new CacheSizes();
        cacheSizes .dataSize = glideCache + dataCache+sandBoxCache;
        cacheSizes .logSize = logCache;
        cacheSizes .totalSize = cacheSizes .logSize + cacheSizes .dataSize ;
        emitter.onNext(cacheSizes);
        emitter.onComplete();
    }


    /**
     * Deletes every entry inside the global cache, user root and log folders while keeping those
     * folders, then deletes the sandbox path itself. Runs on the IO thread; onNext switches the
     * dialog to its finished view and onComplete closes it.
     */
    private static void clearCacheFiles(ObservableEmitter<String> emitter) throws Exception {
        File glide =new File(FileUtil.getGlobalCachePath());
        File[] gs = glide.listFiles();
        for(File g:gs)
            FileUtil.deleteFile(g);
        File dataDir =new File(FileUtil.getUserRootPath());
        File[] ds = dataDir.listFiles();
        for(File d:ds)
            FileUtil.deleteFile(d);
        File logDir =new File(FileUtil.getGlobalLogPath());
        File[] ls = logDir.listFiles();
        for(File l:ls)
            FileUtil.deleteFile(l);

        FileUtil.deleteFile(FileUtil.getSandBoxPath());
        //删除历史数据时清空masterkey
        MasterKeyManager.getInstance().setMasterkey(null);
        // Recreates the current user's data folders so their paths exist again after deletion.
        FileUtil.initUserDataFolder(AppConfigManager.getInstance().getUsername(),false);
        emitter.onNext("success");
        // Keeps the finished view on screen for two seconds before onComplete dismisses the
        // dialog.
        SystemClock.sleep(2000);
        emitter.onComplete();
    }

    /**
     * Holds the measured sizes; both compute methods set totalSize to logSize plus dataSize.
     */
    public static class CacheSizes{
        long dataSize;
        long logSize;
        long totalSize;
    }

    private void showClearingProgress(AKeyDialog dialog) {
        // In-memory bitmaps are cleared before the files behind them are deleted on disk.
        GlideImageManager.getInstance().clearBitmap();

        View dialogLoadingView = LayoutInflater.from(this).inflate(LayoutRes.dialog_progressbar_hor, null);
        final TextView title_cache = (TextView) dialogLoadingView.findViewById(ViewIds.progressbar_title);
        final TextView title_cache_doing = (TextView) dialogLoadingView.findViewById(ViewIds.progressbar_is_doing_something);
        title_cache.setText(context.getString(StringRes.clear_cache));
        title_cache_doing.setText(context.getString(StringRes.dialog_processbar_delete));
        // Puts the progress layout into the dialog that was passed in and shows it again, not
        // cancellable by outside touch until onNext.
        dialog.setView(dialogLoadingView)
                .setCanceledOnTouchOutside(false)
                .show();

        RxObserver<String> disposableObserver = new RxObserver<String>() {

            @Override
            public void onComplete() {
                dialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                dialog.dismiss();
                Log.e(TAG,"remove cache error when clear cache");
            }

            @Override
            public void onNext(String o) {
                // Switches to the finished layout and allows dismissing by outside touch;
                // onComplete still closes the dialog after the delay.
                View dialogView = LayoutInflater.from(context).inflate(LayoutRes.dialog_clearcache, null);

                dialog.setCanceledOnTouchOutside(true)
                        .setView(dialogView);
            }
        };
        Observable.<String>create(emitter -> clearCacheFiles(emitter))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(disposableObserver);

    }


    /**
     * Closes the progress dialog and the wait dialog, then shows the success hint; nulling
     * progressDialog lets the next upload build a new one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UploadLogSuccessEvent event) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showHintDialog(context.getString(StringRes.up_log_success));
    }

    /**
     * The first event only builds and shows the dialog; each later event sets the bar to the
     * event's percentage.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UploadLogProgressEvent event) {
        if (progressDialog == null) {
            progressDialog = new AKeyDialog(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(LayoutRes.download_progress_layout, null);
            downloadProgressBar = (NumberProgressBar) layout.findViewById(ViewIds.number_progress_bar);
            TextView downloadTitle = (TextView) layout.findViewById(ViewIds.download_title);
            downloadTitle.setText(context.getString(StringRes.up_log_to_qiniu));
            progressDialog.setContentView(layout).setCanceledOnTouchOutside(false).show();
        } else {
            downloadProgressBar.setProgress(event.getPrecent());
        }
    }

    /**
     * Same cleanup as the success handler, ending with the failure hint instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UploadLogFailedEvent event) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showHintDialog(context.getString(StringRes.up_log_failed));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // A restored instance is finished at once without init, and mAbnormalStart tells onDestroy
        // to skip dismissing the wait dialog.
        if (savedInstanceState != null) {
            Log.d(TAG, "savedInstanceState!=null");
            mAbnormalStart = true;
            finish();
        } else {
            mAbnormalStart = false;
            setContentView(LayoutRes.settings);
            init();
        }

    }

    @Override
    public void onDestroy() {
        if (!mAbnormalStart) {
            getIBaseActivity().dismissPGDialog();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();

    }
    /**
     * Applies the same visibility rule as init whenever the feedback configuration changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FeedbackConfigChangedEvent event) {
        if(AppConfigManager.getInstance().isSupportCustomService()&&!AppConfigManager.getInstance().supportFeedback()) {
            feedbackView.setVisibility(View.VISIBLE);
        }else
            feedbackView.setVisibility(View.GONE);
    }

}
