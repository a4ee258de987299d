/*
 * Shows system settings with a font-size entry and an in-place language editor. setLanguageEditing
 * switches between the normal rows and the language list; chosenLanguage indexes langIcons (0
 * system, 1 cn, 2 hk, 3 en, 4 vn), and each row click moves the visible check icon. Save stores
 * the index, applies it through LanguageManager and recreates each tracked activity. onResume
 * starts or cancels the job service based on battery optimization, then refreshes the title
 * colors.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.FontSizeActivity;
import ak.im.ui.activity.SwipeBackActivity;
import im.utils.AkeyChatUtils;
import im.utils.LanguageManager;
import im.utils.Log;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import java.lang.ref.WeakReference;

import flavor.FlavorUtils;

public class SystemSettingActivity extends SwipeBackActivity {
    private TextView tvTitle;
    private TextView fontSizeView;
    private View lanLayout, lanSettingView, lanSaveView;
    /**
     * Index from 0 to 4 into langIcons; loaded from config in init and changed by the row handlers
     * before saving.
     */
    int chosenLanguage = 0;
    /**
     * Filled by initLanguageList each time editing opens; only the slot at chosenLanguage is
     * visible.
     */
    View[] langIcons = new View[5];
    boolean resuming;

    private void init() {
        tvTitle = findViewById(ViewIds.tv_title_back);
        tvTitle.setOnClickListener(this::onTitleBackClicked);
        fontSizeView = findViewById(ViewIds.font_size);
        fontSizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, FontSizeActivity.class);
                startActivity(intent);
            }
        });

        lanLayout = findViewById(ViewIds.lan_layout);

        lanSettingView = findViewById(ViewIds.lan_setting);
        lanSaveView = findViewById(ViewIds.lan_save);

        // The saved choice is loaded before the first setLanguageEditing call; the list itself is
        // built only when editing opens.
        chosenLanguage = AppConfigManager.getInstance().getChooseLan();
        setLanguageEditing(false);

        lanSettingView.setOnClickListener(this::onLanSettingClicked);
    }

    /**
     * The vn row is hidden unless the flavor is "enterprise", but it keeps its listener and icon
     * slot. The final loop leaves exactly the icon at chosenLanguage visible and hides the other
     * four.
     */
    private void initLanguageList(int chosenLanguage) {
        this.chosenLanguage = chosenLanguage;
        findViewById(ViewIds.lan_system).setOnClickListener(this::onSystemLanClicked);
        langIcons[0] = findViewById(ViewIds.lan_system_icon);
        findViewById(ViewIds.lan_cn).setOnClickListener(this::onCnLanClicked);
        langIcons[1] = findViewById(ViewIds.lan_cn_icon);
        findViewById(ViewIds.lan_hk).setOnClickListener(this::onHkLanClicked);
        langIcons[2] = findViewById(ViewIds.lan_hk_icon);
        findViewById(ViewIds.lan_en).setOnClickListener(this::onEnLanClicked);
        langIcons[3] = findViewById(ViewIds.lan_en_icon);
        View vn = findViewById(ViewIds.lan_vn);
        if (!FlavorUtils.isFlavor("enterprise")) vn.setVisibility(View.GONE);
        vn.setOnClickListener(this::onVnLanClicked);
        langIcons[4] = findViewById(ViewIds.lan_vn_icon);
        langIcons[chosenLanguage].setVisibility(View.VISIBLE);
        lanSaveView.setOnClickListener(this::onSaveLanClicked);
        for (int i = 0; i < langIcons.length; i++) langIcons[i].setVisibility(this.chosenLanguage == i?View.VISIBLE:View.GONE);
    }

    private void onTitleBackClicked(View view) {
        // Back while editing returns to the normal rows without saving; an unsaved pick stays in
        // chosenLanguage and is shown the next time editing opens.
        if (lanLayout.getVisibility() == View.VISIBLE) setLanguageEditing(false);
        else finish();
    }

    private void onLanSettingClicked(View view) {
        setLanguageEditing(true);
    }

    /**
     * Each row handler hides the icon at the old index before showing its own and updating the
     * index; with the order reversed, the old icon would stay visible.
     */
    private void onSystemLanClicked(View view) {
        langIcons[chosenLanguage].setVisibility(View.GONE);
        langIcons[0].setVisibility(View.VISIBLE);
        chosenLanguage = 0;
    }

    private void onCnLanClicked(View view) {
        langIcons[chosenLanguage].setVisibility(View.GONE);
        langIcons[1].setVisibility(View.VISIBLE);
        chosenLanguage = 1;
    }

    private void onHkLanClicked(View view) {
        langIcons[chosenLanguage].setVisibility(View.GONE);
        langIcons[2].setVisibility(View.VISIBLE);
        chosenLanguage = 2;
    }

    private void onEnLanClicked(View view) {
        langIcons[chosenLanguage].setVisibility(View.GONE);
        langIcons[3].setVisibility(View.VISIBLE);
        chosenLanguage = 3;
    }

    private void onVnLanClicked(View view) {
        langIcons[chosenLanguage].setVisibility(View.GONE);
        langIcons[4].setVisibility(View.VISIBLE);
        chosenLanguage = 4;
    }

    /**
     * Stores the choice first, then applies it and recreates every activity in the application's
     * list, this one included, so each reloads its text in the new language.
     */
    private void onSaveLanClicked(View view) {
        AppConfigManager.getInstance().setChooseLan(chosenLanguage);
        LanguageManager.getInstance(context).setCurrentLanguage(chosenLanguage);
        for (WeakReference<Activity> act : AKApplication.getActivityList()) {
            act.get().recreate();
        }
    }

    private void updateTitleStyle() {
        View mainHead = findViewById(ViewIds.main_head);
        // Security mode uses the sec color and selector for the header and back button; otherwise
        // the unsec pair.
        if (AKeyManager.isSecurity()) {
            mainHead.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
            tvTitle.setBackgroundResource(DrawableRes.sec_title_selector);
        } else {
            mainHead.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
            tvTitle.setBackgroundResource(DrawableRes.unsec_title_selector);
        }
    }

    private void setLanguageEditing(boolean isEditing) {
        if (isEditing) {
            lanLayout.setVisibility(View.VISIBLE);
            lanSaveView.setVisibility(View.VISIBLE);
            fontSizeView.setVisibility(View.GONE);
            lanSettingView.setVisibility(View.GONE);
            initLanguageList(chosenLanguage);
            tvTitle.setText(getString(StringRes.multilingual_title));
        } else {
            lanLayout.setVisibility(View.GONE);
            lanSaveView.setVisibility(View.GONE);
            fontSizeView.setVisibility(View.VISIBLE);
            lanSettingView.setVisibility(View.VISIBLE);
            tvTitle.setText(getString(StringRes.sys_setting));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_system_settings);
        init();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }


    @Override
    protected void onResume() {

        super.onResume();
        resuming = true;

        // With battery optimizations ignored, the job service starts only if a password is stored;
        // otherwise the connectivity job scheduler is cancelled.
        if (AkeyChatUtils.isIgnoringBatteryOptimizations()) {
            if (!TextUtils.isEmpty(AppConfigManager.getInstance().getPassword())) {
                AkeyChatUtils.startJobService(getIBaseActivity());
            }
        } else {
            Log.w("SystemSettingActivity", "not ignore battery optimize so cancel job service");
            AkeyChatUtils.cancelConnectivityJobScheduler();
        }
        // Runs on every resume so the header matches the current security mode.
        updateTitleStyle();
        resuming = false;
    }
}
