/*
 * Sets up and starts a phone-number one-tap login page through PhoneNumberAuthHelper.
 * startOneLogin first checks that the current server allows it, then calls init to apply the
 * page's look, click handling and display options, and only then asks the helper for a login token
 * with a configured timeout. Clicks on the page come back to the listener set in init, which
 * closes the page, opens agreement links or posts a LoginCancelEvent. Token results reach the
 * launcher activity through the listener built by getTokenResultListener.
 */
package im.utils;

import ak.im.module.Server;
import ak.im.sdk.manager.AccountManager;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.uitls.AKCAppConfiguration;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;

import app.event.LoginCancelEvent;

import app.ids.ColorRes;
import ids.StringRes;

import flavor.FlavorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class OneKeyLoginHelper {

    public static String authKey = "ACbVpcLBE5YmHvsEdUU6rdba/nhIUaoSyhuAGwnmcDSjuvkUh0ouktxto5hvfrfgGqGa2D8yshcd/0Po8ZwPep0RVw63041/GqBJlDu21lezj7sNa2+nVuMvln96gJDC1gvuJvugbdYYOzU0ZkwPKjKKEsHr2n3UPBgX1BhSv75ltZWE94RRhmdIPgciQLVsra/nfOVpxAs7fw45vyy6mq3SPgiJMSaa2SH4AuPNcG2w4BIsrU4vP+nElIofZu2w/vlK+CDNUptRrO3OrcB2pP+um0u4Uw43iRvIWV/Jw1B=";
    /**
     * The server must be present and its enterprise id accepted by canLoginByOneKey; otherwise
     * only a log line is written. Any exception from the setup or the token request is caught and
     * passed to AkeyChatUtils.logException, so callers never see it.
     */
    public static void startOneLogin(final Activity activity, PhoneNumberAuthHelper mAuthHelper) {
        try {
            Server server = AccountManager.getInstance().getServer();
            if (server != null && AKCAppConfiguration.INSTANCE.canLoginByOneKey(server.getEnterpriseId())) {
                // init must run before getLoginToken so the page opens with this app's style and
                // with the click listener already attached.
                OneKeyLoginHelper.init(activity, mAuthHelper);
                mAuthHelper.getLoginToken(activity, AKCAppConfiguration.INSTANCE.oneKeyApiOutTime());
            } else {
                Log.i("OneKeyLogin", "canLoginByOneKey is false ,drop startOneLogin");
            }
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
        }
    }

    /**
     * Builds the auth page configuration from the current server's logo and enterprise id,
     * installs it on the helper together with the click listener, and then sets the page display
     * options.
     */
    public static void init(Activity activity, PhoneNumberAuthHelper mPhoneNumberAuthHelper) {
        Drawable d = null;
        try {
            String serverLogo = FileUtil.getServerLogoPath(AccountManager.getInstance().getServer().getEnterpriseLogo());
            File file = new File(serverLogo);
            // A logo file only replaces the default image when it exists and is longer than 10
            // bytes. If reading fails, the exception is printed and d stays null, so the page
            // keeps the "one_key_server" image path set below.
            if (file.exists() && file.length() > 10) {
                InputStream inStraem = new FileInputStream(file);
                d = Drawable.createFromStream(inStraem, null);
                inStraem.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 自定义授权页面样式
        AuthUIConfig.Builder builder = new AuthUIConfig.Builder()
                .setDialogBottom(false)
                .setPackageName(activity.getPackageName())
                /**授权页导航栏**/
                .setNavColor(Color.WHITE)
                .setNavText(activity.getString(StringRes.one_key_login_btn))
                .setNavTextColor(Color.parseColor("#333333"))
                .setNavReturnImgPath("btn_title_back_selector")
                .setNavTextSizeDp(16)

                /**LOGO图标区域**/
                .setLogoOffsetY(100)
                .setLogoWidth(100)
                .setLogoHeight(100)
                .setLogoImgPath("one_key_server")

                /**slogan文本信息**/
                .setSloganText(activity.getString(StringRes.login_server_id) + AccountManager.getInstance().getServer().getEnterpriseId())
                .setSloganTextColor(Color.parseColor("#666666"))
                .setSloganTextSizeDp(12)
                .setSloganOffsetY(208)

                /**手机号码栏**/
                .setNumFieldOffsetY(277)
                .setNumberColor(Color.parseColor("#333333"))
                .setNumberSizeDp(24)

                /**登录按钮**/
                .setLogBtnText(activity.getString(StringRes.one_key_login_title))
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnTextSizeDp(15)
                .setLogBtnWidth(327)
                .setLogBtnHeight(46)
                .setLogBtnBackgroundPath("boxtalk_edit_blue")
                .setLogBtnOffsetY(343)

                /**切换账号**/
                .setSwitchAccText(activity.getString(StringRes.one_key_login_quite))
                .setSwitchAccTextColor(activity.getResources().getColor(ColorRes.btn_login_beep))
                .setSwitchAccTextSizeDp(14)
                .setSwitchOffsetY(429)

                /**协议栏属性**/
                .setPrivacyBefore(activity.getString(StringRes.str_user_privacy_policy))
                .setCheckedImgPath("ic_selected_1")
                .setUncheckedImgPath("ic_select_empty")
                .setAppPrivacyOne(activity.getString(StringRes.privacy_privacy), FlavorUtils.getDefaultPrivacy())
                .setAppPrivacyTwo(activity.getString(StringRes.privacy_user_agreement), FlavorUtils.getDefaultUserAgreement())
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setAppPrivacyColor(Color.parseColor("#666666"), activity.getResources().getColor(ColorRes.btn_login_beep))
                .setPrivacyConectTexts(new String[]{",", ","})
                .setPrivacyOperatorIndex(2)
                .setPrivacyState(false)

                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity");
        // Applied after the builder chain so that a loaded server logo overrides the image path
        // given there.
        if (d != null)
            builder.setLogoImgDrawable(d);
        mPhoneNumberAuthHelper.setAuthUIConfig(builder.create());

        AuthUIControlClickListener listener = new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, String jsonObj) {
                // jsonObject stays null when the callback carries no JSON text, and becomes an
                // empty object when the text fails to parse.
                JSONObject jsonObject = null;
                try {
                    if (!TextUtils.isEmpty(jsonObj))
                        jsonObject = JSON.parseObject(jsonObj);
                } catch (JSONException e) {
                    jsonObject = new JSONObject();
                }
                // Dispatches on the helper's click code: 700000 closes the page and 700002 marks
                // the login as clicked on AccountManager. 700004 opens the tapped agreement's
                // "url" in a web activity, and 700010 and 700011 close the page and post
                // LoginCancelEvent. 700001 and 700003 are only logged, and any other code does
                // nothing.
                switch (code) {
                    case "700001":
                        Log.e("OneKeyLogin", "点击了授权页默认切换其他登录方式");
                        break;
                    case "700000":
                        Log.e("OneKeyLogin", "点击了授权页默认返回按钮");
                        mPhoneNumberAuthHelper.quitLoginPage();
                        break;
                    case "700002":
                        boolean ischecked = jsonObject.getBoolean("isChecked");
                        Log.debug("OneKeyLogin", "click");
                        // oneKeyLoginClicked is set to true on every login-button click, whatever
                        // the checkbox state.
                        AccountManager.getInstance().oneKeyLoginClicked = true;
                        break;
                    case "700003":
                        Log.e("OneKeyLogin", "checkbox状态变为" + jsonObject.getBoolean("isChecked"));
                        break;
                    case "700004":
                        Log.e("OneKeyLogin", "点击协议，name: " + jsonObject.getString("name") + ", " +
                                "url: " + jsonObject.getString("url"));
                        // The link is opened from the activity passed to init, which this
                        // anonymous listener keeps a strong reference to for as long as the helper
                        // holds the listener.
                        AkeyChatUtils.startWebActivity(jsonObject.getString("url"), activity);
                        break;
                    case "700010":
                    case "700011":
                        // After the page is closed, LoginCancelEvent is sent through EventBusUtils
                        // so that its subscribers learn the one-tap login was abandoned.
                        mPhoneNumberAuthHelper.quitLoginPage();
                        EventBusUtils.sendEvent(new LoginCancelEvent());
                        break;
                    default:
                        break;
                }
            }
        };
        //设置授权页点击事件回调
        mPhoneNumberAuthHelper.setUIClickListener(listener);

        mPhoneNumberAuthHelper.userControlAuthPageCancel();

        mPhoneNumberAuthHelper.setAuthPageUseDayLight(true);
        mPhoneNumberAuthHelper.keepAuthPageLandscapeFullSreen(true);
        mPhoneNumberAuthHelper.expandAuthPageCheckedScope(true);
    }

    /**
     * Holds the activity only weakly, so a pending token callback does not keep a finished
     * launcher activity alive. Once the activity has been collected, both success and failure
     * results are dropped silently.
     */
    public static TokenResultListener getTokenResultListener(final WeakReference<AKeyLauncherActivity> weakReference) {
        return new TokenResultListener() {
            @Override
            public void onTokenFailed(String s) {
                AKeyLauncherActivity activity = weakReference.get();
                if (activity != null) {
                    activity.onTokenFailed(s);
                }
            }

            @Override
            public void onTokenSuccess(String s) {
                AKeyLauncherActivity activity = weakReference.get();
                if (activity != null) {
                    activity.onTokenSuccess(s);
                }
            }
        };
    }
}
