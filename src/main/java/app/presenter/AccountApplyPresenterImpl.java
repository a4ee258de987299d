/*
 * Drives an account application form. It checks the fields read from the view, gets a request id
 * for SMS verification, prepares three document photos and posts everything as one multipart
 * request. A chosen image goes from a Uri to a file path, is scaled and saved into a per-account
 * cache file, and is then shown in the view slot picked by currentImageType. Submission runs
 * startCommit, then submitApply, which takes a request id (stored or freshly fetched), builds
 * ApplyParams, calls doAccountApply and passes the reply to handleApplyResult. The reqId field and
 * the smsWaiting flag are shared by the SMS step and submission; network and file work runs on the
 * io scheduler, with results delivered on the Android main thread.
 */
package app.presenter;

import ak.im.module.RestfulResult;
import ak.im.module.Server;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.EnterpriseManager;
import im.utils.FileTypeUtils;
import im.utils.FileUtil;
import im.utils.HttpURLTools;
import im.utils.Log;
import im.utils.StringUtils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import app.contract.AccountApplyPresenter;
import app.contract.IdNumberChecker;

import app.crypto.Md5Util;

import app.ids.AppContextHolder;
import app.ids.ResourceUtils;
import app.ids.StringRes;

import app.network.ApplyService;
import app.network.RetrofitUtils;

import app.rx.RxObserver;

import app.view.AccountApplyView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import okhttp3.RequestBody;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AccountApplyPresenterImpl implements AccountApplyPresenter {
    private String logTag = "IAccountApplyPresenterImpl";
    private AccountApplyView view;
    /**
     * Held so cancelCountDownTimer and clearImageFiles can stop a running resend countdown; it
     * stays null until the first successful SMS request in SMS mode.
     */
    private RxObserver<Integer> countDownDisposable;
    /**
     * Starting value of the resend countdown: the counter emits 60 down to 0, so 61 ticks about
     * one second apart.
     */
    private int countDownSeconds = 60;
    /**
     * True while a resend countdown runs. It is set on the main thread and cleared on the io
     * thread when the countdown ends, so it is volatile and touched only through the synchronized
     * accessors.
     */
    private volatile boolean smsWaiting;
    /**
     * Which photo slot is being filled: 1 ID front, 2 ID back, 3 organisation certificate; the
     * constructor sets -1, which matches none of them.
     */
    private short currentImageType;

    /**
     * Request id from the server's applyuser query. In SMS mode startCommit refuses to submit
     * while it is empty, and buildApplyParams overwrites it with whatever id the submission used.
     */
    private String reqId = null;
    private IdNumberChecker idnoChecker;

    public AccountApplyPresenterImpl(AccountApplyView view) {
        this.view = view;
        currentImageType=-1;
        idnoChecker = new IdNumberCheckPresenterImpl(view);
    }

    /**
     * Runs on the main thread after scaleAndSaveImage and reads the slot type at delivery time, so
     * a type changed while scaling was running decides which view slot shows the bitmap.
     */
    private void applyImageByType(Bitmap bitmap) throws Exception {
        short type=getCurrentSetImageType();
        if(type==1){
            view.setIDFrontImage(bitmap);
        }else if(type==2){
            view.setIDBackImage(bitmap);
        }else if(type==3){
            view.setOrgCertifyImage(bitmap);
        }else{
            Log.w(logTag, "other type ,ignore");
        }
    }

    private synchronized void setSmsWaiting(boolean smsWaiting) {
        this.smsWaiting = smsWaiting;
    }

    /**
     * When the SMS service is supported, the id stored by getSmsVerifyCode is reused; otherwise a
     * fresh id is fetched from the server now. Either way it flows through buildApplyParams into
     * doAccountApply, and subscribeOn(io) puts the emit, the map and the request on a worker
     * thread while only the observer callbacks run on the main thread.
     */
    private void submitApply() {
        String phone = view.getPhoneNumber();
        Observable<String> reqIdObservable;
        if (AccountManager.isSupportSmsService()) {
            reqIdObservable = Observable.create(AccountApplyPresenterImpl.this::emitReqId);
        } else {
            reqIdObservable = getSmsVerifyCodeObservable(phone);
        }
        reqIdObservable.map(AccountApplyPresenterImpl.this::buildApplyParams).flatMap(new Function<ApplyParams, Observable<RestfulResult>>() {
            @Override
            public Observable<RestfulResult> apply(ApplyParams applyParams) {
                return doAccountApply(applyParams);
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new RxObserver<RestfulResult>() {
                    @Override
                    public void onError(Throwable e) {
                        // The view is reset before the optional toast, so a null error still
                        // leaves the form usable.
                        view.refreshViewAfterFailed();
                        if (e != null) {
                            e.printStackTrace();
                            view.showToastView(e.getMessage());
                        }
                    }

                    @Override
                    public void onNext(RestfulResult o) {
                        handleApplyResult(o);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    private synchronized boolean isSmsWaiting() {
        return smsWaiting;
    }

    /**
     * Emits the current reqId field once and completes; in this mode startCommit has already
     * checked that it is non-empty.
     */
    private void emitReqId(ObservableEmitter<String> emitter) throws Exception {
        emitter.onNext(reqId);
        emitter.onComplete();
    }

    /**
     * Copies the form fields from the view into ApplyParams and records the id actually used in
     * the field. Gender goes into setGander and the organisation name into setGroup;
     * doAccountApply later maps these to the sex and group form fields.
     */
    private ApplyParams buildApplyParams(String reqId) throws Exception {
        this.reqId = reqId;
        ApplyParams applyParams = ApplyParams.newBuilder();
        String phone = view.getPhoneNumber();
        String smsCode = view.getSmsVerifyCode();
        String password = view.getPassword();
        String name = view.getName();
        String gander = view.getGender();
        String idno = view.getIDNO();
        String orgName = view.getOrgName();
        String remark = view.getRemark();
        applyParams.setReqid(this.reqId).setSMSCode(smsCode).
                setPassword(password).setNickname(name).setGander(gander).
                setGroup(orgName).setIDNO(idno).setRemark(remark);
        return applyParams;
    }

    /**
     * The Long is the timer tick delivered by destroy and is not used. Stops the countdown and
     * deletes each cached photo that exists, so the per-account cache paths start empty next time.
     */
    private void clearImageFiles(Long l) throws Exception {
        cancelCountDownTimer();
        File img = getIDFrontFile();
        if (img != null && img.exists()) img.delete();
        img = getIDBackFile();
        if (img != null && img.exists()) img.delete();
        img = getOrgNameFile();
        if (img != null && img.exists()) img.delete();
    }

    @Override
    public void cancelCountDownTimer() {
        if (countDownDisposable != null && !countDownDisposable.isDisposed())
            countDownDisposable.dispose();
    }

    @Override
    public boolean checkAccount() {
        String account = view.getPhoneNumber();
        return !TextUtils.isEmpty(account);
    }

    @Override
    public boolean checkGander() {
        String gander = view.getGender();
        return !TextUtils.isEmpty(gander);
    }

    /**
     * Delegates to the checker built in the constructor; 0 means the ID number passed, and
     * startCommit stops on any other value.
     */
    @Override
    public short checkIDNO() {
        return idnoChecker.checkIDNO();
    }

    @Override
    public boolean checkName() {
        String nickname = view.getName();
        return !TextUtils.isEmpty(nickname);

    }

    @Override
    public boolean checkOrgName() {
        String orgName = view.getOrgName();
        return !TextUtils.isEmpty(orgName);
    }

    @Override
    public boolean checkPassword() {
        String password = view.getPassword();
        return !TextUtils.isEmpty(password);

    }

    @Override
    public boolean checkSmsVerifyCode() {
        String smsCode = view.getSmsVerifyCode();
        return !TextUtils.isEmpty(smsCode);
    }

    @Override
    public void destroy() {
        // A zero-second timer on the io scheduler moves the deletions in clearImageFiles off the
        // calling thread.
        Observable.timer(0, TimeUnit.SECONDS, Schedulers.io()).subscribe(AccountApplyPresenterImpl.this::clearImageFiles);
    }

    @Override
    public Observable<RestfulResult> doAccountApply(ApplyParams applyParams) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        Server server = AccountManager.getInstance().getServer();
        sb.append(server.getAppSrvHost());
        sb.append(":").append(server.getAppSrvPort()).append("/app/");
        OkHttpClient.Builder builder = HttpURLTools.getOkHttpClientBuilder(sb.toString(),
                AccountManager.getInstance().getAccessToken(), false);
        builder.retryOnConnectionFailure(true);
        OkHttpClient client = builder.build();
        Retrofit retrofit = new Retrofit.Builder().
                client(client).
                baseUrl(sb.toString()).
                addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(RetrofitUtils.getAKGsonConvertFactory()).
                build();
        ApplyService applyService = retrofit.create(ApplyService.class);
        List<File> files = new ArrayList<>(11);
        files.add(getIDFrontFile());
        files.add(getIDBackFile());
        files.add(getOrgNameFile());
        // multipart parts: the file name is carried inside the part key
        Map<String, RequestBody> url_string = new HashMap<>();
        // All three photos share the Filedata field, and their keys differ only through the file
        // names; the idfront-, idback and org prefixes keep those names distinct, so the HashMap
        // keeps all three entries.
        File frontFile = getIDFrontFile();
        RequestBody imageRequestBody = RetrofitUtils.generateImageFileRequestBody(frontFile, null);
        url_string.put("Filedata\"; filename=\"" + frontFile.getName(), imageRequestBody);

        File backFile = getIDBackFile();
        RequestBody imageRequestBackBody = RetrofitUtils.generateImageFileRequestBody(backFile, null);
        url_string.put("Filedata\"; filename=\"" + backFile.getName(), imageRequestBackBody);
        File orgNameFile = getOrgNameFile();
        RequestBody imageReqBody = RetrofitUtils.generateImageFileRequestBody(orgNameFile, null);
        url_string.put("Filedata\"; filename=\"" + orgNameFile.getName(), imageReqBody);
        RequestBody reqid_string = RetrofitUtils.generatePostParamsRequestBody(applyParams.getReqId());
        url_string.put("reqid", reqid_string);
        RequestBody smscode_string = RetrofitUtils.generatePostParamsRequestBody(applyParams.getSMSCode());
        url_string.put("smscode", smscode_string);

        RequestBody password_string = RetrofitUtils.generatePostParamsRequestBody(applyParams.getPassword());
        url_string.put("password", password_string);

        // The server's field names differ from the getters: name carries the nickname, sex the
        // gender, group the organisation name and id_card the ID number.
        RequestBody account_string = RetrofitUtils.generatePostParamsRequestBody(applyParams.getNickname());
        url_string.put("name", account_string);

        RequestBody nickname_string = RetrofitUtils.generatePostParamsRequestBody(applyParams.getGander());
        url_string.put("sex", nickname_string);

        RequestBody group_string = RetrofitUtils.generatePostParamsRequestBody(applyParams.getGroup());
        url_string.put("group", group_string);

        RequestBody idn_string = RetrofitUtils.generatePostParamsRequestBody(applyParams.getIDNO());
        url_string.put("id_card", idn_string);

        RequestBody remark_string = RetrofitUtils.generatePostParamsRequestBody(applyParams.getRemark());
        url_string.put("remark", remark_string);
        return applyService.apply("applyuser", url_string);
    }

    @Override
    public File getCurrentSetImageFile() {
        short type=getCurrentSetImageType();
        if(type==1) return getIDFrontFile();
        else if(type==2) return getIDBackFile();
        else if(type==3) return getOrgNameFile();
        Log.w(logTag, "unknow type");
        return null;
    }

    @Override
    public short getCurrentSetImageType() {
        return currentImageType;
    }

    @Override
    public File getIDBackFile() {
        return new File(getIDBackFileName());
    }

    @Override
    public String getIDBackFileName() {
        // The path is the global cache directory plus a fixed prefix, the split string and the MD5
        // of the account resource. Each account therefore has one fixed file per slot, and
        // choosing an image again overwrites it.
        return FileUtil.getGlobalCachePath() +"idback" + ResourceUtils.SUBJECT_SPLIT_STR + Md5Util.MD5Encode(AccountManager.getInstance().getResource());
    }


    @Override
    public File getIDFrontFile() {
        return new File(getIDFrontFileName());
    }

    @Override
    public String getIDFrontFileName() {
        // Same scheme as getIDBackFileName, with the idfront- prefix.
        return FileUtil.getGlobalCachePath() +"idfront-" + ResourceUtils.SUBJECT_SPLIT_STR + Md5Util.MD5Encode(AccountManager.getInstance().getResource());
    }

    @Override
    public File getOrgNameFile() {
        return new File(getOrgNameFileName());
    }

    @Override
    public String getOrgNameFileName() {
        return FileUtil.getGlobalCachePath() + "org" + ResourceUtils.SUBJECT_SPLIT_STR + Md5Util.MD5Encode(AccountManager.getInstance().getResource());
    }


    /**
     * Blocking: it does network I/O on the calling thread, which in this class is an io worker. It
     * makes sure a server is known, sends a GET to /app/applyuser with the phone number and parses
     * the JSON reply. A reply with return_code 0 and reqid abc returns abc; a null body, a parse
     * failure (which leaves returnCode at -1) or any non-zero code ends in a Throwable whose
     * message becomes the toast.
     */
    @Override
    public String getRequestId(String phone) throws Throwable {
        Observable<Server> ob;
        Server server = AccountManager.getInstance().getServer();
        // An effective server is emitted as is; otherwise discovery starts from the enterprise's
        // discover address, and a null discovery observable aborts with a network error.
        if (server.isEffective())
            ob = Observable.create(e -> emitServer(server, e));
        else {
            ob = AccountManager.getInstance().startDiscover(EnterpriseManager.getInstance().getCurrentEnterpriseInfo().discoverServerIP, true, true);
        }
        if (ob == null) throw new Throwable(StringUtils.getStrByResId(StringRes.net_err_op_failed));
        String reqId = null;
        // Subscribing starts the server or discovery observable; the URL below is then built from
        // whatever server AccountManager holds at that moment.
        ob.subscribe();
        StringBuilder sb = new StringBuilder();
        sb.append("https://").append(AccountManager.getInstance().getServer().getAppSrvHost()).append(":").
                append(AccountManager.getInstance().getServer().getAppSrvPort()).append("/app/applyuser");
        sb.append("?").append("phonenumber=" + phone);
        Log.i(logTag, "get sms verf reqid url:" + sb.toString());
        // 10000 is passed as the timeout argument, and the last two arguments are null.
        byte[] bytes = HttpURLTools.getBytesFromHttpsUrl(sb.toString(), 10000, null, null);
        if (bytes == null) {
            Log.d(logTag, "get user:" + phone + " 's sms verf reqid failed,bytes is null");
            throw new Throwable(StringUtils.getStrByResId(StringRes.server_excp_sms_send_fail_retry_later));
        }
        String reply = new String(bytes);
        JSONTokener jsonTokener = new JSONTokener(reply);
        int returnCode = -1;
        String description = null;
        try {
            // Keys are read in order, so a reply without reqid still keeps the return code and
            // description already read, while reqId stays null.
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            returnCode = jsonObject.getInt("return_code");
            description = jsonObject.getString("description");
            reqId = jsonObject.getString("reqid");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a parse failure the description may still be null, so the Throwable can carry no
        // message.
        if (returnCode != 0) {
            Log.i(logTag, "we get return code not 0 in getting sms verification code,return code:"
                    + returnCode + ",des:" + description + ",reqid:" + reqId);
            throw new Throwable(description);
        }
        Log.i(logTag, "we get return code  0 in getting sms verification code,return code:"
                + returnCode + ",des:" + description + ",reqid:" + reqId);
        return reqId;
    }

    /**
     * Entry point of the send-code action. It is ignored while a countdown runs and rejected with
     * a toast when the phone field is empty. The button is disabled during the request and enabled
     * again on every outcome that reaches onNext or a non-null onError.
     */
    @Override
    public void getSmsVerifyCode(String account) {
        if (isSmsWaiting()) {
            Log.w(logTag, "is waiting sms code pls wait");
            return;
        }
        if (!checkAccount()) {
            view.showToastView(StringUtils.getStrByResId(StringRes.phone_should_not_be_null));
            return;
        }
        Log.i(logTag, "will send sms to this phone:" + account);
        view.disableSMSCodeView();
        Observable<String> reqIdObservable = getSmsVerifyCodeObservable(account);
        reqIdObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<String>() {
            @Override
            public void onComplete() {

            }

            // emits the remaining seconds once per second, then releases the waiting flag
            private void countDown(ObservableEmitter<Integer> emitter) throws Exception {
                // The field is copied once, so the count is fixed when the countdown starts: with
                // 60 it emits 60, 59 and so on to 0, sleeping one second after each value, then
                // completes and clears smsWaiting.
                int seconds = countDownSeconds;
                for (int i = seconds; i >= 0; i--) {
                    emitter.onNext(i);
                    try {
                        // An interrupt only cuts that one sleep short; the loop keeps counting.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                emitter.onComplete();
                setSmsWaiting(false);
            }

            @Override
            public void onError(Throwable e) {
                if (e != null) {
                    view.enableSMSCodeView();
                    view.showToastView(e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onNext(String reqId) {
                // An empty id counts as an unknown failure, not a success.
                if (!TextUtils.isEmpty(reqId)) {
                    AccountApplyPresenterImpl.this.reqId = reqId;
                    view.enableSMSCodeView();
                    // Only in SMS mode does the id start a resend countdown; otherwise the id is
                    // kept for submission and the button stays enabled.
                    if (AccountManager.isSupportSmsService()) {
                        setSmsWaiting(true);
                        // Stored in the field so cancelCountDownTimer can dispose it; each tick
                        // updates the button text with the seconds left.
                        countDownDisposable = new RxObserver<Integer>() {
                            @Override
                            public void onComplete() {
                                Log.i(logTag, "on complete");
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (e != null) e.printStackTrace();
                                Log.w(logTag, "count down exception");
                            }

                            @Override
                            public void onNext(Integer integer) {
                                view.updateGetSmsCodeText(integer);
                            }
                        };
                        Observable.create(this::countDown).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(countDownDisposable);
                    } else {
                        Log.w(logTag, "internal version return");
                    }
                } else {
                    Log.w(logTag, "some unknow exception happen");
                    view.enableSMSCodeView();
                    view.showToastView(StringUtils.getStrByResId(StringRes.unkown_excp));
                }
            }
        });
    }

    @Override
    public Observable<String> getSmsVerifyCodeObservable(String account) {
        // Deferred: getRequestId runs only on subscription, on whatever scheduler the subscriber
        // chooses.
        return Observable.create(e -> emitRequestId(account, e));
    }

    private static void emitServer(Server server, ObservableEmitter<Server> emitter) throws Exception {
        emitter.onNext(server);
        emitter.onComplete();
    }

    /**
     * Turns the Throwable from getRequestId into onError so the observer can toast its message.
     */
    private void emitRequestId(String account, ObservableEmitter<String> emitter) throws Exception {
        String reqId = null;
        try {
            reqId = getRequestId(account);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            emitter.onError(throwable);
            return;
        }
        emitter.onNext(reqId);
        emitter.onComplete();
    }

    /**
     * Resolves a content Uri to a file path; an empty result becomes an error that
     * handleSomethingAfterChooseImage only prints.
     */
    private static void emitImagePath(Uri uri, ObservableEmitter<String> emitter) throws Exception {
        String imgPath = FileUtil.getPath(AppContextHolder.get(), uri);
        if (TextUtils.isEmpty(imgPath)) {
            emitter.onError(new Exception("error path"));
            return;
        }
        emitter.onNext(imgPath);
        emitter.onComplete();
    }

    @Override
    public void handleApplyResult(RestfulResult restfulResult) {
        Log.i(logTag, "account apply result:" + restfulResult);
        view.dismissCommitDialog();
        int code = restfulResult.getReturnCode();
        if (code == 0) {
            view.finishActivity();
            view.intentToQueryActivity(view.getPhoneNumber(), view.getIDNO());
        } else {
            view.showToastView(restfulResult.getDescription());
        }
    }

    @Override
    public void handleSelectCountry(String countryName, String countryCode) {
        AccountManager accountManager = AccountManager.getInstance();
        accountManager.setCountryCode(countryCode);
        view.setCountryTxt("(" + "+" + countryCode + ")");
    }

    @Override
    public void handleSomethingAfterChooseImage(Uri uri) {
        Observable.<String>create(e -> emitImagePath(uri, e)).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(this::handleChosenImage, Throwable::printStackTrace);

    }

    private void handleChosenImage(String imgPath) throws Exception {
        handleSomethingAfterChooseImage(imgPath);
    }

    @Override
    public void handleSomethingAfterChooseImage(String imgPath) {
        // The target file comes from the slot type at call time, before the io work starts.
        File file = getCurrentSetImageFile();
        Observable.<Bitmap>create(e -> scaleAndSaveImage(imgPath, file, e)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::applyImageByType, Throwable::printStackTrace);
    }

    @Override
    public void setCurrentSetImageType(short imageType) {
        currentImageType=imageType;
    }

    /**
     * Decodes the chosen image, scales large ones, rotates portrait ones and saves the result into
     * the slot's cache file before emitting it. A 2000×1500 image is wider than 1280, so it goes
     * to zoomBitmap with 1280 by 720. A 1000×500 image passes the first test but meets the second
     * because 1000 > 720, so it goes with 720 by 1280.
     */
    private void scaleAndSaveImage(String imgPath, File file, ObservableEmitter<Bitmap> emitter) throws Exception {
        Bitmap bitmap = FileUtil.readBitmapFromLocalFile(imgPath);
        Log.i(logTag, "bitmap w:" + bitmap.getWidth() + ",h:" + bitmap.getHeight());
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w > 1280 || h > 720) {
            bitmap = FileTypeUtils.zoomBitmap(bitmap, 1280, 720);
        } else if (w > 720 || h > 1280) {
            bitmap = FileTypeUtils.zoomBitmap(bitmap, 720, 1280);
        }
        Log.i(logTag, "after scale bitmap w:" + bitmap.getWidth() + ",h:" + bitmap.getHeight());
        // w and h hold the sizes from before scaling, so rotation follows the original
        // orientation: 1500×2000 is rotated by 90 degrees and 2000×1500 is not.
        if (w < h) {
            bitmap = FileTypeUtils.rotaingImageView(90, bitmap);
        }
        FileTypeUtils.saveImage(bitmap, file.getAbsolutePath());
        emitter.onNext(bitmap);
        emitter.onComplete();
    }

    @Override
    public void startCommit() {
        if (!checkAccount()) {
            view.showToastView(StringUtils.getStrByResId(StringRes.phone_should_not_be_null));
            return;
        }
        if (AccountManager.isSupportSmsService()) {
            if (TextUtils.isEmpty(reqId)) {
                view.showToastView(StringUtils.getStrByResId(StringRes.pls_get_sms_ver_code));
                return;
            }
            if (!checkSmsVerifyCode()) {
                view.showToastView(StringUtils.getStrByResId(StringRes.sms_ver_code_not_null));
                return;
            } else {
                String verCode = view.getSmsVerifyCode();

                // Codes shorter than 4 characters are rejected; longer codes are not limited here.
                if (verCode.length() < 4) {
                    view.showToastView(StringUtils.getStrByResId(StringRes.sms_ver_code_is_illegal));
                    return;
                }

            }
        }
        if (!checkPassword()) {
            view.showToastView(StringUtils.getStrByResId(StringRes.passwd_not_null));
            return;
        }
        int pwdLen = view.getPassword().length();
        // Accepted password lengths are 6 to 15 inclusive, so 5 or 16 characters fail.
        if(pwdLen<6||pwdLen>15){
            view.showToastView(StringUtils.getStrByResId(StringRes.pwd_length_less));
            return;
        }
        if (!checkName()) {
            view.showToastView(StringUtils.getStrByResId(StringRes.nickname_not_null));
            return;
        }
        String name = view.getName();
        // The name must be 1 to 5 characters, each in the range U+4E00 to U+9FA5; a Latin name
        // such as Li fails the match.
        if (name.length() > 5) {
            view.showToastView(StringUtils.getStrByResId(StringRes.name_len_overflow));
            return;
        }
        if (!name.matches("[\\u4e00-\\u9fa5]+")) {
            view.showToastView(StringUtils.getStrByResId(StringRes.name_should_be_chinese_word));
            return;
        }
        if (!checkGander()) {
            view.showToastView(StringUtils.getStrByResId(StringRes.pls_choose_gander));
            return;
        }
        // A nonzero ID check result stops the commit without a toast from this method.
        if (checkIDNO() != 0) return;
        if (!checkOrgName()) {
            view.showToastView(StringUtils.getStrByResId(StringRes.org_name_should_not_be_empty));
            return;
        }
        // A remark of 101 characters fails, and its length is formatted into the hint.
        int len = view.getRemark().length();
        if (len > 100) {
            view.showToastView(String.format(StringUtils.getStrByResId(StringRes.apply_info_remark_overflow_hint), len));
            return;
        }
        // Each photo must already exist at its cache path, which scaleAndSaveImage writes.
        if (!FileUtil.checkPathValid(getIDFrontFileName())) {
            view.showToastView(StringUtils.getStrByResId(StringRes.pls_choose_id_front));
            return;
        }
        if (!FileUtil.checkPathValid(getIDBackFileName())) {
            view.showToastView(StringUtils.getStrByResId(StringRes.pls_choose_id_back));
            return;
        }
        if (!FileUtil.checkPathValid(getOrgNameFileName())) {
            view.showToastView(StringUtils.getStrByResId(StringRes.pls_choose_org_certify));
            return;
        }
        view.showCommitDialog();
        submitApply();

    }

    /**
     * verify sms code is valid
     *
     * @return "success", "failure", "failure_server_excp" or the server's description
     */
    @Override
    public String verifySmsCodeValidity(String reqId, String smsCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://").append(AccountManager.getInstance().getServer().getAppSrvHost()).append(":").
                append(AccountManager.getInstance().getServer().getAppSrvPort()).append("/app/register_verify_smscode");
        Log.d(logTag, "get sms verification code verifying result url:" + sb.toString());
        String urlParas = "reqid=" + reqId + "&smscode=" + smsCode;
        Log.i(logTag, "before http post,reqid:" + reqId);
        String reply = HttpURLTools.sendHttpsPost(sb.toString(), urlParas);
        if (reply == null || reply.isEmpty()) {
            Log.d(logTag, "get verify result failed,bytes is null");
            return "failure_server_excp";
        }
        JSONTokener jsonTokener = new JSONTokener(reply);
        int returnCode = -1;
        String description = null;
        try {
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            returnCode = jsonObject.getInt("return_code");
            description = jsonObject.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
            return "failure";
        } catch (Exception e) {
            e.printStackTrace();
            return "failure";
        }
        // A reply that parses but lacks return_code or description ends in the catch above,
        // because getInt and getString throw on a missing key.
        if (returnCode == 0) {
            Log.d(logTag, "we get return code  0 in getting sms verification code,return code:"
                    + returnCode + ",des:" + description);
            return "success";
        }
        Log.d(logTag, "we get return code not 0 in getting sms verification code,return code:"
                + returnCode + ",des:" + description);
        return description;
    }
}
