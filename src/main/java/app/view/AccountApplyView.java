package app.view;

import android.graphics.Bitmap;

/**
 * The account application form, driven by AccountApplyPresenterImpl.
 */
public interface AccountApplyView extends IdNumberCheckView {
    String getName();

    String getGender();

    String getPhoneNumber();

    String getSmsVerifyCode();

    String getPassword();

    String getOrgName();

    String getRemark();

    void setCountryTxt(String txt);

    void setIDFrontImage(Bitmap bitmap);

    void setIDBackImage(Bitmap bitmap);

    void setOrgCertifyImage(Bitmap bitmap);

    void enableSMSCodeView();

    void disableSMSCodeView();

    /** The seconds left before another code may be asked for, shown on the code button. */
    void updateGetSmsCodeText(int secondsLeft);

    void showCommitDialog();

    void dismissCommitDialog();

    void refreshViewAfterFailed();

    void finishActivity();

    void intentToQueryActivity(String phone, String idNo);
}
