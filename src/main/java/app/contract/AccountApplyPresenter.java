/*
 * Declares the presenter contract for an account-application form. Most field checks return a
 * boolean, while checkIDNO returns a short code. Getters return the ID-front, ID-back and
 * organisation images as files and as names. SMS codes can be fetched by fire-and-forget or as an
 * Observable. handleApplyResult takes the same RestfulResult type that doAccountApply emits.
 */
package app.contract;

import ak.im.module.RestfulResult;
import app.presenter.ApplyParams;
import android.net.Uri;
import io.reactivex.Observable;
import java.io.File;

/**
 * The account application form: the checks of its fields, the images it sends, the SMS code and the submit.
 */
public interface AccountApplyPresenter {
    void cancelCountDownTimer();

    boolean checkAccount();

    boolean checkGander();

    short checkIDNO();

    boolean checkName();

    boolean checkOrgName();

    boolean checkPassword();

    boolean checkSmsVerifyCode();

    void destroy();

    Observable<RestfulResult> doAccountApply(ApplyParams applyParams);

    File getCurrentSetImageFile();

    short getCurrentSetImageType();

    File getIDBackFile();

    String getIDBackFileName();

    File getIDFrontFile();

    String getIDFrontFileName();

    File getOrgNameFile();

    String getOrgNameFileName();

    /**
     * This is declared to throw Throwable, so every caller must catch or rethrow it, Errors
     * included.
     */
    String getRequestId(String phone) throws Throwable;

    void getSmsVerifyCode(String account);

    Observable<String> getSmsVerifyCodeObservable(String account);

    void handleApplyResult(RestfulResult restfulResult);

    void handleSelectCountry(String countryName, String countryCode);

    /**
     * The two overloads accept a chosen image either as a content Uri or as a filesystem path
     * string.
     */
    void handleSomethingAfterChooseImage(Uri uri);

    void handleSomethingAfterChooseImage(String imgPath);

    void setCurrentSetImageType(short imageType);

    void startCommit();

    String verifySmsCodeValidity(String reqId, String smsCode);
}

