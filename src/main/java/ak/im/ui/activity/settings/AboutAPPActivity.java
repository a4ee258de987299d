/*
 * Builds the about screen: app name and version, agreement and privacy pages, a rating dialog, a
 * hotline, a per-flavor record number and an update check. onCreate inflates the layout and calls
 * init, which wires the click handlers and subscribes refreshUpdateState to the update manager's
 * live data. A manual or timed check goes through checkUpdate, which sets showDialogOnUpdate so
 * that the next result carrying an upgrade opens the update dialog once. onDestroy cancels the
 * pending timer and dismisses that dialog.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import ak.im.module.Server;
import ak.im.module.UpdateBean;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UpdateManager;
import ak.im.ui.activity.SwipeBackActivity;
import ak.im.ui.activity.WebViewActivity;
import ak.im.ui.view.UpdateDialog;
import ak.im.uitls.AKCAppConfiguration;
import im.utils.AkeyChatUtils;
import im.utils.DensityUtils;
import im.utils.TimeUtils;
import im.utils.StringUtils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.ids.DrawableRes;
import app.ids.ViewIds;
import app.ids.LayoutRes;
import app.ids.StringRes;

import java.util.concurrent.TimeUnit;

import flavor.FlavorUtils;

/**
 * 关于页面
 */
public class AboutAPPActivity extends SwipeBackActivity{
	private TextView titleBackView = null;
	private TextView appNameView = null;
	private TextView versionView = null;
	private TextView appVerView = null;
	private boolean autoCheckVersion = false;
	private TextView serviceTermsView;
	/**
	 * Created on first need by checkUpdate or refreshUpdateState and then reused, so one dialog
	 * instance both runs the check and shows its result.
	 */
	private UpdateDialog updateDialog;
	//显示更新dialog标志位
	private boolean showDialogOnUpdate = false;
	/**
	 * Holds the one-second timer started for an automatic check, so onDestroy can cancel it if the
	 * screen closes first.
	 */
	private Disposable autoCheckDisposable;

	@SuppressLint("CheckResult") private void init() {
		serviceTermsView = findViewById(ViewIds.service_terms);
		titleBackView = findViewById(ViewIds.tv_title_back);
		appNameView = findViewById(ViewIds.asim_name_tv);
		versionView = findViewById(ViewIds.tv_about_asim_version);
		// Starts with the plain current-version text and no dot; refreshUpdateState rewrites both
		// once update data arrives.
		versionView.setText(String.format(getString(StringRes.settings_asim_version), AppConfigManager.getInstance().getBigVersion()));
		versionView.setCompoundDrawables(null, null, null, null);
		appNameView.setText(AKApplication.getAppName());
		// In project mode the suffix is appended to the trimmed app name.
		if (AppConfigManager.getInstance().isProjectMode()) {
			String text = appNameView.getText().toString().trim();
			appNameView.setText(text + context.getString(StringRes.x_project_mode_x));
		}
		titleBackView.setOnClickListener(this::onBackClick);
		View updateVerLayout = findViewById(ViewIds.ll_update_ver);
		// The update row is hidden when in-app upgrade is off, but its click listener is still
		// attached below.
		if (!AKCAppConfiguration.INSTANCE.canInAppUpgrade()){
			updateVerLayout.setVisibility(View.GONE);
		}
		updateVerLayout.setOnClickListener(this::onUpdateClick);
		View featureIntroduceText = findViewById(ViewIds.feature_introduce_txt);
		featureIntroduceText.setOnClickListener(this::openFeatureIntroduce);
		TextView agreement = findViewById(ViewIds.tv_agreement);
		//备案运营商信息
		Server server = AppConfigManager.getInstance().getServer();
		// The agreement line is filled only when a server is configured; otherwise the layout's
		// own text stays. The year comes from the app's corrected current time.
		if (server != null){
			String year = "" + TimeUtils.getYear(TimeUtils.getRightTime());
			agreement.setText(getString(StringRes.agreement_bases, year, server.getProviderName()));
		}
		//没有展示
		featureIntroduceText.setVisibility(View.GONE);
		serviceTermsView.setOnClickListener(this::openUserAgreement);
		TextView privacyView = findViewById(ViewIds.tv_privacy);
		privacyView.setOnClickListener(this::openPrivacyPolicy);
		appVerView = findViewById(ViewIds.app_ver_txt);
		// "-D" marks a debug build and "-hw" the two flavors named here; both appear only in the
		// full version string that onVersionClick shows.
		final String debug = AKApplication.isAppDebug() ? "-D" : "";
		String hw = FlavorUtils.isFlavor("enterprise")
				|| FlavorUtils.isFlavor("carrot") ? "-hw" : "";
		final String appEnName = getString(StringRes.app_en_name_in_version);
		final String version =  AppConfigManager.getInstance().getVersion();
		final String bigVersion = AppConfigManager.getInstance().getBigVersion();
		final int versionCode = AKApplication.getAppVersionCode();

		// These values are read once here, so the click handler always shows the version as it was
		// when the screen opened.
		final String finalHw = hw;
		appVerView.setOnClickListener(v -> onVersionClick(appEnName, bigVersion, version,versionCode, debug, finalHw, v));
		appVerView.setText( appEnName + " " + bigVersion);

		// 获取从何处跳入本页面
		if ("check_app_ver".equals(getIntent().getStringExtra("purpose"))) {
			autoCheckVersion = true;

			autoCheckDisposable = Observable.timer(1, TimeUnit.SECONDS, Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(this::onAutoCheckTick);
		}
		// Observing with this activity as lifecycle owner ties the subscription to the screen;
		// each new UpdateBean goes to refreshUpdateState.
		UpdateManager.Companion.getInstance().getUpdateBeanLiveData().observe(this, this::refreshUpdateState);

		findViewById(ViewIds.to_rate).setOnClickListener(this::showRateDialog);
	}

	private void onRateGoodClick(Dialog d, View v) {
		d.dismiss();
		AkeyChatUtils.goToMarket(this);
	}

	private void onRateBadClick(Dialog d, View v) {
		d.dismiss();
		// A bad rating opens a single chat with the account whose JID is built from the name
		// customerservice.
		AkeyChatUtils.startChatActivity(this, StringUtils.getJidByName("customerservice"), null, "single",null);
	}

	private static void dismissDialog(Dialog d, View v) {
		d.dismiss();
	}

	private void showRateDialog(View v) {
		// A new dialog is built on each tap; the good and bad buttons close it before acting, and
		// cancel only closes it.
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0)); //设置背景透明
		View rateLayout = this.getLayoutInflater().inflate(LayoutRes.rate_layout_dialog, null);
		View good = rateLayout.findViewById(ViewIds.good);
		View bad = rateLayout.findViewById(ViewIds.bad);
		View cancel = rateLayout.findViewById(ViewIds.cancel);
		good.setOnClickListener(view -> onRateGoodClick(dialog, view));
		bad.setOnClickListener(view -> onRateBadClick(dialog, view));
		cancel.setOnClickListener(view -> dismissDialog(dialog, view));

		dialog.setContentView(rateLayout);
		dialog.show();
	}

	private void onBackClick(View view) {
		this.finish();
	}

	private void onUpdateClick(View view) {
		checkUpdate();
	}

	private void openFeatureIntroduce(View view) {
		Intent it = new Intent(context, WebViewActivity.class);
		// The purpose extra tells WebViewActivity which page to load; the agreement and privacy
		// handlers work the same way.
		it.putExtra("purpose", "0a9605c6e4f5d5b4");
		startActivity(it);
	}

	private void openUserAgreement(View view) {
		Intent i = new Intent(context, WebViewActivity.class);
		i.putExtra("purpose", "62c151646774c20e");
		startActivity(i);
	}

	/**
	 * Hidden version toggle: the first four clicks only raise the counter and keep the short text.
	 * The fifth shows the full string and resets the counter, so each later run of five clicks
	 * does the same. For example, version "2.3.1", versionCode 120 on a debug build gives "<name> 2.3.1-120-D".
	 */
	private void onVersionClick(String appEnName, String bigVersion, String version, int versionCode, String debug, String finalHw, View v) {
		if (versionClickCount < 4) {
			// 为了下次继续计数
			versionClickCount++;
			appVerView.setText(appEnName + " " + bigVersion);
			return;
		}

		appVerView.setText( appEnName + " " + version + "-" + versionCode + debug + (finalHw));

		// 重置
		versionClickCount = 0;
	}

	/**
	 * No bean, or an upgrade value of 0, means no update: restore the plain version text and
	 * remove the dot.
	 */
	private void refreshUpdateState(UpdateBean bean) {
		if (bean == null || bean.getUpgrade() == 0) {
			versionView.setText(String.format(getString(StringRes.settings_asim_version), AppConfigManager.getInstance().getBigVersion()));
			versionView.setCompoundDrawables(null, null, null, null);
			return;
		}
		// Otherwise show the target version, converted by the update manager, with a dot 8 dp
		// before the text. Bounds are set first because setCompoundDrawables draws a drawable at
		// the bounds it already has.
		versionView.setText(String.format(getString(StringRes.settings_asim_new_version),UpdateManager.Companion.getInstance().getBigVersion(bean.getTargetVersion())));
		Drawable dot = getResources().getDrawable(DrawableRes.shape_update_dot);
		dot.setBounds(0,0,dot.getMinimumWidth(),dot.getMinimumHeight());
		versionView.setCompoundDrawablePadding(DensityUtils.dip2px(8));
		versionView.setCompoundDrawables(dot, null, null, null);
		// An update result opens the dialog only after checkUpdate has asked for it; clearing the
		// flag and telling the manager keeps the prompt from reappearing on later emissions.
		if (showDialogOnUpdate){
			if (updateDialog == null){
				updateDialog =new UpdateDialog(getIBaseActivity());
			}
			updateDialog.init();
			showDialogOnUpdate = false;
			UpdateManager.Companion.getInstance().setHasShownAuto(true);
		}
	}

	private void openPrivacyPolicy(View view) {
		Intent i = new Intent(context, WebViewActivity.class);
		i.putExtra("purpose", "234fr56gce5gc5t5");
		startActivity(i);
	}

	private void openBeianWeb(View view) {
		AkeyChatUtils.startOutsideWeb("https://beian.miit.gov.cn", this);
	}

	/**
	 * Counts version taps for onVersionClick; it runs from 0 to 4 and is reset on the fifth tap.
	 */
	private int versionClickCount = 0;

	/**
	 * Starts the check through the dialog, then arms showDialogOnUpdate so that the result
	 * arriving through the live data opens that same dialog.
	 */
	private void checkUpdate(){
		if (updateDialog == null){
			updateDialog =new UpdateDialog(getIBaseActivity());
		}
		updateDialog.startCheckVersion(true,"");
		showDialogOnUpdate = true;
	}
	/**
	 * Timer callback for the automatic check; the emitted tick value is ignored.
	 */
	private void onAutoCheckTick(Long aLong) throws Exception {
		checkUpdate();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(LayoutRes.activity_about_app);
		init();
		TextView customPhoneText = findViewById(ViewIds.custom_phone);
		String hotline = AKCAppConfiguration.INSTANCE.hotline();
		// An empty hotline hides the phone row rather than showing a label with no number.
		if (hotline.length() == 0){
			customPhoneText.setVisibility(View.GONE);
		}else{
			customPhoneText.setText(getString(StringRes.custom_phone,hotline));
		}
		TextView recordNumberTxt = findViewById(ViewIds.record_number);
		// Each listed flavor gets its own record number; any other flavor leaves the string empty,
		// which hides the row below.
		String recordNumber = "";
		if (FlavorUtils.isFlavor("enterprise")) {
			recordNumber = "ICP 备案号：浙ICP备15007747号-52A";
		}else if (FlavorUtils.isFlavor("boxtalk")){
			recordNumber = "ICP 备案号：浙ICP备15007747号-53A";
		}else if(FlavorUtils.isFlavor("gov")){
			recordNumber = "ICP 备案号：浙ICP备15007747号-54A";
		}else if(FlavorUtils.isFlavor("anxintong")){
			recordNumber = "ICP 备案号：浙ICP备15007747号-55A";
		}else if(FlavorUtils.isFlavor("carrot")){
			recordNumber = "ICP 备案号：浙ICP备15007747号-56A";
		}else if(FlavorUtils.isFlavor("zenchat")){
			recordNumber = "ICP 备案号：浙ICP备2024058909号-3A";
		}
		recordNumberTxt.setText(recordNumber);
		if (TextUtils.isEmpty(recordNumber)){
			recordNumberTxt.setVisibility(View.GONE);
		}
		// The click handler is attached even when the row is hidden; it opens the record-lookup
		// site in an outside browser.
		recordNumberTxt.setOnClickListener(this::openBeianWeb);
	}

	@Override
	protected
	void onDestroy() {
		super.onDestroy();
		// The timer exists only for automatic checks, hence the null check; disposing it stops a
		// pending check from firing after the screen is gone.
		if (autoCheckDisposable != null) {
			autoCheckDisposable.dispose();
		}
		if (updateDialog != null){
			updateDialog.dismissAll();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
