/*
 * Shares to WeChat through the Tencent open SDK, acting as the ShareAction that SharePopupWindow
 * receives. shareType decides what performShare sends. With 0 it sends a link to the app with a
 * thumbnail of the app logo. With 1 it sends the bitmap given to the constructor as an image.
 * startShare fills shareContent and shows the popup, and performShareApp uses that text for the
 * title and description. startShare therefore has to run before an app share. Every send goes
 * through the static IWXAPI, and isWxInstalled checks it before anything is built.
 */
package im.utils;

import ak.application.AKApplication;
import ak.im.BuildConfig;
import ak.im.ui.view.SharePopupWindow;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;

import app.ids.AppContextHolder;
import app.StringRes;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import event.ToastEventFactory;

import java.io.ByteArrayOutputStream;

import share.ShareAction;

public class WeChatShareHelper implements ShareAction {

    private Activity activity;
    private Context context;
    private Bitmap shareBitmap;
    private String shareTitle;
    private String shareContent;
    private int shareType = 0;//0 share app 1 share invite code
    /**
     * Shared by all instances and fetched lazily by getIWXAPI.
     */
    private static IWXAPI wxApi;

    public static IWXAPI initSocializeSharePlatform(){
        return null;
    }



    public WeChatShareHelper(Activity activity, Context context){
        this.activity = activity;
        this.context = context;
    }

    public WeChatShareHelper(Activity activity,Context context, int shareType, Bitmap bitmap){
        this.activity = activity;
        this.context = context;
        this.shareType = shareType;
        this.shareBitmap = bitmap;
    }

    /**
     * The message is built on the caller's thread. Compressing the thumbnail and calling sendReq
     * run on a new thread.
     */
    private void shareWebpage(final String url, String title, String description,final int shareTo,Bitmap thumb){
        WXWebpageObject webpag = new WXWebpageObject();
        webpag.webpageUrl = url;
        final WXMediaMessage webpage = new WXMediaMessage(webpag);
        webpage.title = title;
        webpage.description = description;
        final Bitmap thumbBmp = thumb;
        new Thread(() -> {
            WeChatShareHelper.this.sendWebpage(webpage,thumbBmp,shareTo);
        }).start();

    }

    /**
     * 压缩文件至字节数组,给微信SDK使用
     * @param bitmap 位图
     * @return 压缩后的字节数组
     */
    private byte[] compressBitmap(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //质量压缩方法，把压缩后的数据存放到baos中 (100表示不压缩，0表示压缩到最小)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
        byte[] result = baos.toByteArray();
        try {
            //关闭字节流
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //返回压缩后文件
        return result;
    }


    private void sendWebpage(WXMediaMessage msg,Bitmap bitmap,int shareTo){
        String transaction = "webpage";

        msg.thumbData = compressBitmap(bitmap);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = msg;
        // shareTo is a SendMessageToWX.Req scene value, such as WXSceneTimeline.
        req.scene = shareTo;
        getIWXAPI().sendReq(req);
    }

    private boolean isWxInstalled(){
        IWXAPI api = getIWXAPI();
        // A null API or a missing WeChat app posts a toast event and stops the share before any
        // message is built.
        if(null==api || !api.isWXAppInstalled()){
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.no_install_wx));
            return false;
        }else{
            return true;
        }
    }

    public static IWXAPI getIWXAPI() {
        if (wxApi == null)
            wxApi = initSocializeSharePlatform();
        return wxApi;
    }

    private void showSharePopup(boolean showShortInviteContent,String invite_code){
        String tgt = AKApplication.getAppName();
        // Two format strings, each filled with the app name, are joined into shareContent. An app
        // share later uses it for its description.
        shareContent = String.format(context.getString(StringRes.share_content_asimid), tgt) + String.format(context.getString(StringRes.share_content_qzone_asim), tgt);
        new SharePopupWindow(activity, WeChatShareHelper.this).showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * 发送图片
     * @param shareTo
     */
    private void sendImage(int shareTo){
        WXImageObject imgObj = new WXImageObject(shareBitmap);
        //设置消息
        WXMediaMessage wxMediaMessage = new WXMediaMessage();
        wxMediaMessage.mediaObject = imgObj;
        // The thumbnail is forced to 100x100 pixels whatever the aspect ratio.
        Bitmap thumbBitmap = Bitmap.createScaledBitmap(shareBitmap, 100, 100, true);
        // shareBitmap is recycled once the image object and thumbnail exist, so this instance
        // cannot send it again.
        shareBitmap.recycle();
        wxMediaMessage.thumbData = compressBitmap(thumbBitmap);//小了能友一点
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img";
        req.message = wxMediaMessage;
        req.scene = shareTo;
        getIWXAPI().sendReq(req);
    }

    public void performShareApp(int shareTo ){
        Resources res = AppContextHolder.get().getResources();
        // The SHARE_LOGO resource must decode to a BitmapDrawable, or this cast throws.
        BitmapDrawable bd = (BitmapDrawable)res.getDrawable(BuildConfig.SHARE_LOGO);
        Bitmap shareBitmap = bd.getBitmap();

        Bitmap thumbBitmap = Bitmap.createScaledBitmap(shareBitmap, 100, 100, true);

        String appName = AKApplication.getAppName();
        // For the timeline scene the title is the share text. Other scenes use the app name, and
        // the description is shareContent in both cases.
        if(shareTo==SendMessageToWX.Req.WXSceneTimeline){
            shareTitle = shareContent;
        }else{
            shareTitle = appName;
        }

        if(isWxInstalled()) {
            shareWebpage("http://a.app.qq.com/o/simple.jsp?pkgname=com.view.asim#opened", shareTitle, shareContent, shareTo, thumbBitmap);
        }
    }

    public void performShareInviteCode(int sheaTo){
        if(isWxInstalled())
            sendImage(sheaTo);
    }

    public void startShare(boolean showSmallPopup,String inviteCode){
        showSharePopup(showSmallPopup,inviteCode);
    }

    @Override
    public void performShare(int shareTo) {
        // Any shareType other than 0 or 1 sends nothing.
        if(shareType==0){
            performShareApp(shareTo);
        }else if(shareType == 1){
            performShareInviteCode(shareTo);
        }
    }
}
