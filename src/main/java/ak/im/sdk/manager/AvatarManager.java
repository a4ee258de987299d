/*
 * Loads avatars, emoticons, logos and chat images into Android views through Glide, and builds
 * composed group avatars from member pictures. Most display paths first map a stored key or URL to
 * a loadable address with getRealUrl, which turns bare keys into download URLs and swaps a
 * matching cloud host for the server's configured prefix. They then build RequestOptions with a
 * placeholder and error drawable, and many of them stop early when the hosting activity is already
 * destroyed. Avatar methods consult a weak-reference bitmap map first, and a separate map records
 * cached file paths per URL and ref flag. Group avatar composition and chat image download run as
 * RxJava streams: composition is guarded by a map of pending output paths, draws up to five member
 * bitmaps onto a 100 by 100 canvas, saves it and posts an event, while download fetches the
 * attachment bytes, optionally decrypts them and emits the local path.
 */
package ak.im.sdk.manager;

import ak.glide.AKGlideModule;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Emoticon;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.Role;
import ak.im.module.Server;
import ak.im.module.User;
import ak.im.ui.activity.ActivityLifecycleCallbacks;
import ak.im.ui.activity.IBaseActivity;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.HttpURLTools;
import im.utils.Log;
import im.utils.MediaTypeUtils;
import im.utils.StringUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.request.transition.Transition;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;

import app.event.ComposedGroupAvatarEvent;
import app.rx.RxObserver;

import io.reactivex.schedulers.Schedulers;

import com.bumptech.glide.Glide;

import app.ids.AppContextHolder;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.DrawableResources;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.functions.Function;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * A single shared instance is reached through getInstance. Its fields are plain HashMaps plus one
 * ConcurrentHashMap, and no method here takes a lock around them.
 */
public class AvatarManager {
    /**
     * Disk caching is off here. Only displayResourceImage and loadImageFromResource use these
     * options, and both load bundled resource ids.
     */
    RequestOptions defaultRequestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE);

    /**
     * Holds the composed-avatar file paths whose composition has been started, with each path used
     * as both key and value. It is created lazily in composeGroupAvatar. An entry is removed only
     * in the error callback, so a path that composed successfully is not composed again while this
     * instance lives.
     */
    private ConcurrentHashMap<String, String> pendingAvatarKeys;

    /**
     * Weak so that the shared 1x1 placeholder can be collected when no view holds it.
     * getPlaceHolderImg rebuilds it on demand.
     */
    private WeakReference<Bitmap> placeholderBitmapRef;

    /**
     * Returns the server avatar URL, passed through getRealUrl, when the group has one. Otherwise
     * it returns the local path where a composed avatar is or will be written. A null group gives
     * null.
     */
    public String getGroupAvatarUri(Group g) {
        if (g == null) return null;
        String avatarUrl = g.getAvatarUrl();
        if (TextUtils.isEmpty(avatarUrl)) return getGroupAvatarPath(g);
        else {
            /**
             * 如果已经存在群聊avatarUrl,直接使用
             */
            return getRealUrl(avatarUrl);
        }
    }

    /**
     * The version is appended straight after the MD5 name, so a group with MD5 name "abc" and
     * version 3 maps to the cache folder plus "ak-avatarUrl/abc3". Any change in version therefore
     * gives a new file name, which composeGroupAvatar treats as a new job.
     */
    private String getGroupAvatarPath(Group g) {
        if (g == null) return null;
        return FileUtil.getGlobalCachePath() + "ak-avatarUrl/" + g.getMD5Name() + g.getOldVersion();
    }

    /**
     * The weak bitmap map is looked up with the raw URL as key, so a hit needs the same string
     * that was passed to addIntoMap. A miss, or a collected bitmap, falls back to a normal Glide
     * load with the group default. displayImage handles a null URL by loading that default
     * resource.
     */
    public void displayGroupAvatar(String avatarUrl, ImageView img) {
        //optimize，如果可以获取bmp，就直接使用了.
        Bitmap bmp = getOneBitmap(avatarUrl);
        if (bmp != null) {
            img.setImageBitmap(bmp);
            return;
        }
        //如果bmp没有存在那么就先走一下默认加载路径
        displayImage(avatarUrl, DrawableRes.ic_default_group, img);
    }

    /**
     * A null group does nothing and leaves whatever the view was showing. Otherwise a map miss
     * goes through displayAvatar with the "group" category, which composes an avatar from members
     * when the URL is empty.
     */
    public void displayGroupAvatar(Group g, ImageView img) {
        if (g != null) {
            String avatarUrl = g.getAvatarUrl();
            //optimize，如果可以获取bmp，就直接使用了.
            Bitmap bmp = getOneBitmap(avatarUrl);
            if (bmp != null) {
                img.setImageBitmap(bmp);
                return;
            }

            // The simple name is passed as the "attached" argument so displayAvatar can find the
            // group again when the URL is empty.
            displayAvatar("group", avatarUrl, img, g.getSimpleName());
        }
    }

    /**
     * Thin wrapper over displayImage with the channel default drawable.
     */
    public void displayChannel(String avatarUrl, ImageView img) {
        displayImage(avatarUrl, DrawableRes.ic_default_channel, img);
    }

    /**
     * The caller supplies the default drawable, which serves as both placeholder and error image.
     */
    public void displayBot(String avatarUrl, ImageView img, int default_bot) {
        displayImage(avatarUrl, default_bot, img);
    }

    /**
     * The same drawable acts as placeholder and error image. Raw source data is kept in Glide's
     * disk cache (DATA strategy).
     */
    public void displayEmoticon(Emoticon emoticon, ImageView img, boolean isGif, int default_place) {
        RequestOptions requestOption = new RequestOptions();
        requestOption.error(default_place)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(default_place);
        // With no id, getTime() cast to int is passed to Glide as a drawable resource id. With an
        // id, the emoticon is read from the local emoticon folder under a name shortened by
        // decreaseFileNameLength, as a GIF or as a still image depending on isGif.
        if (TextUtils.isEmpty(emoticon.getId())) {
            Glide.with(img.getContext()).load((int) emoticon.getTime()).apply(requestOption).into(img);
        } else {
            String path = FileUtil.getEmoticonPath() + MediaTypeUtils.decreaseFileNameLength(emoticon.getUrl());
            File f = new File(path);
            if (isGif) {
                Glide.with(img.getContext()).asGif().load(f).apply(requestOption).into(img);
            } else {
                Glide.with(img.getContext()).load(f).apply(requestOption).into(img);
            }
        }
    }

    /**
     * A null role hides the view and returns. In that branch no image is loaded and visibility is
     * not touched again.
     */
    public void displayUserIdentification(Role role, ImageView img) {
        if (role == null) {
            img.setVisibility(View.GONE);
        } else {
            String avatarUrl = role.getHead_shot_url();
            // The map lookup uses the raw head shot key, before any URL conversion.
            Bitmap oneBitmap = getOneBitmap(avatarUrl);
            if (oneBitmap != null) {
                img.setImageBitmap(oneBitmap);
                return;
            }
            // Non-empty keys without an http or https scheme become download URLs first.
            // getRealUrl then only has to apply host replacement.
            String realUrl = getRealUrl(!TextUtils.isEmpty(avatarUrl) && !avatarUrl.startsWith("http://") && !avatarUrl.startsWith("https://") ? FileUtil.getDownloadUrlByKey(avatarUrl) : avatarUrl);
            int default_place = DrawableResources.msg_user_identification;
            RequestOptions requestOption = new RequestOptions();
            requestOption.error(default_place)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(default_place);
            // The application context is used, so this request follows the application lifecycle
            // rather than that of the view's activity.
            Glide.with(AppContextHolder.get()).load(realUrl).apply(requestOption).into(img);
        }
    }

    /**
     * Puts the loaded image into the view's background rather than an image source. A null view
     * only logs. A null URL sets the default resource synchronously and skips Glide.
     */
    public void displayForViewBackground(String url, int default_place, View view, ImageView.ScaleType scaleType) {
        if (view == null) {
            Log.w("GlideImageManager", "img is null return");
            return;
        }
        Context context = view.getContext();
        if (url == null) {
            view.setBackgroundResource(default_place);
            return;
        }
        RequestOptions requestOption = new RequestOptions();
        requestOption.error(default_place)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(default_place);
        // scaleType must not be null, because switching on a null enum throws
        // NullPointerException. Only CENTER_CROP changes the options.
        switch (scaleType) {
            case CENTER_CROP:
                requestOption.centerCrop();
                break;
            default:
                break;
        }
        String realUrl = getRealUrl(url);
        // Glide refuses to start a load for a destroyed activity, so the check returns before
        // Glide.with is reached. Contexts that do not implement ActivityLifecycleCallbacks skip
        // the check.
        if (context instanceof ActivityLifecycleCallbacks) {
            /*如果activity已经销毁则不需要继续*/
            IBaseActivity mainActivity = ((ActivityLifecycleCallbacks) context).getIBaseActivity();
            if (mainActivity != null && mainActivity.isDestroyed()) {
                Log.w("GlideImageManager", "destroyed do not continue");
                return;
            }
        }
        // The custom target overrides only onResourceReady, so the placeholder and error drawables
        // set above are never put on the background. Only a successful load changes it.
        Glide.with(context).load(realUrl).apply(requestOption).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                view.setBackground(resource);
            }
        });
    }


    /**
     * Unlike the other avatar methods, this one does not consult the weak bitmap map. The male
     * default is used for both placeholder and error.
     */
    public void displayAccountAvatar(String avatarUrl, ImageView img) {
        int default_place = DrawableRes.ic_default_male;
        String key = avatarUrl;
        if (!TextUtils.isEmpty(key) && !key.startsWith("http://") && !key.startsWith("https://")) {
            key = FileUtil.getDownloadUrlByKey(key);
        }
        String realUrl = getRealUrl(key);
        RequestOptions requestOption = new RequestOptions();
        requestOption.error(default_place)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(default_place);
        // Concatenating with an empty string turns a null realUrl into the text "null" before it
        // reaches Glide. A failed load then shows the error drawable.
        Glide.with(AppContextHolder.get()).load(realUrl + "").apply(requestOption).into(img);
    }

    /**
     * An empty avatarUrl sets the generic user drawable straight away without Glide. A non-empty
     * one is tried in the weak map, then converted and loaded. An empty result after conversion
     * also falls back to the drawable directly.
     */
    public void displayUserThumbAvatar(String avatarUrl, ImageView img, String UID) {
        if (!TextUtils.isEmpty(avatarUrl)) {
            Bitmap oneBitmap = getOneBitmap(avatarUrl);
            if (oneBitmap != null) {
                img.setImageBitmap(oneBitmap);
                return;
            }
            int default_place = DrawableRes.ic_user_avatar;
            String key = avatarUrl;
            if (!TextUtils.isEmpty(key) && !key.startsWith("http://") && !key.startsWith("https://")) {
                key = FileUtil.getDownloadUrlByKey(key);
            }
            String realUrl = getRealUrl(key);
            if (TextUtils.isEmpty(realUrl)) {
                img.setImageResource(default_place);
            } else {
                RequestOptions requestOption = new RequestOptions();
                requestOption.error(default_place)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .placeholder(default_place);
                Glide.with(AppContextHolder.get()).load(realUrl).apply(requestOption).into(img);
            }
        } else {
            img.setImageResource(DrawableRes.ic_user_avatar);
        }
    }

    /**
     * When UID equals the logged-in account name, the local "me" user is used. Otherwise the user
     * is looked up by name. A null lookup result ends in the generic avatar drawable.
     */
    public void displayUserAvatar(String UID, ImageView img) {
        User user = AccountManager.getInstance().getUsername().equals(UID) ?
                UserManager.getInstance().getUserMe() : UserManager.getInstance().getUserInfoByName(UID, false, false);
        displayUserAvatar(user, img);
    }

    /**
     * The thumbnail URL drives everything: first a weak map hit, then a Glide load with a
     * placeholder chosen from gender and account kind. A null user sets the generic drawable.
     */
    public void displayUserAvatar(User user, ImageView img) {
        if (user != null) {
            String avatarUrl = user.getHeadImgThumb();
            //optimize，如果可以获取bmp，就直接使用了.
            Bitmap bmp = getOneBitmap(avatarUrl);
            if (bmp != null) {
                img.setImageBitmap(bmp);
                return;
            }

            int default_place = DrawableRes.ic_user_avatar;
            if (!TextUtils.isEmpty(avatarUrl) && !avatarUrl.startsWith("http://") && !avatarUrl.startsWith("https://")) {
                avatarUrl = FileUtil.getDownloadUrlByKey(avatarUrl);
            }
            String newAvatarUrl = getRealUrl(avatarUrl);
            // Gender is checked before the special accounts, so those override it. A female
            // assistant account still gets the service drawable, because the assistant check runs
            // last.
            if ("Female".equals(user.getGender())) {
                default_place = DrawableRes.ic_default_female;
            } else if ("Male".equals(user.getGender())) {
                default_place = DrawableRes.ic_default_male;
            }
            if (AkeyChatUtils.isAKeyAssistant(user.getName())) {
                default_place = DrawableRes.ic_default_service;
            } else if (user.isFeedBackMaster()) {
                default_place = DrawableRes.feedback_icon_draw;
            }
            Server server = AccountManager.getInstance().getServer();
            String serverId = null;
            // serverId is set only when the server's cloud FS setting equals this literal and the
            // user name contains the splicer. The text after the first '#' becomes the id, so a
            // name "user#s2" yields "s2". In all other cases serverId stays null.
            if (server != null && "seaweedfs".equals(server.getCloudFS()) && StringUtils.isContainsSplicer(user.getName())) {
                serverId = user.getName().split("#")[1];
            }
            RequestOptions requestOption = new RequestOptions();
            requestOption.error(default_place)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(default_place);
            // An empty resolved URL loads the default resource id instead of a URL. Otherwise the
            // URL goes through AKGlideModule.getUrlWithServerIdHeader together with serverId.
            Glide.with(AppContextHolder.get()).load(
                    TextUtils.isEmpty(newAvatarUrl) ? default_place : AKGlideModule.getUrlWithServerIdHeader(newAvatarUrl, serverId))
                    .apply(requestOption).into(img);
        } else {
            img.setImageResource(DrawableRes.ic_user_avatar);
        }
    }

    /**
     * Both patterns are anchored at the start of an http URL. replaceCloudHost tries the first
     * pattern, then the second. Whatever prefix matches, up to and including ".com/", is replaced
     * and the rest of the path is kept.
     */
    Pattern cloudHostPattern = Pattern.compile("^http://[a-z0-9.]+z[0-9]+.[\\S]+.com/");
    Pattern qiniuUrlPattern = Pattern.compile("^http://[\\S]+qiniu+[a-zA-Z]?dn.com/");


    /**
     * The holder class is initialized on first access, so the instance is created once, lazily,
     * under the JVM's class-initialization guarantees.
     */
    public static AvatarManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Creates the weak bitmap map up front, so getOneBitmap's null guard does not fire for
     * instances built here.
     */
    AvatarManager() {
        initBitmapCache();
    }

    public void destroy() {

    }

    //<editor-fold desc="chat avatarUrl">
    public void displayAvatar(String Category, String item, ImageView img, String attached) {
        // Picks a default drawable from Category, with male as the fallback for unknown values. A
        // non-empty item is loaded as a URL. An empty item shows the default, except for groups,
        // which get a composed avatar when the group can be found.
        int default_res;
        if ("group".equals(Category)) {
            default_res = DrawableRes.ic_default_group;
        } else if ("single".equals(Category)) {
            default_res = DrawableRes.ic_user_avatar;
        } else if ("channel".equals(Category)) {
            default_res = DrawableRes.ic_default_channel;
        } else if ("bot".equals(Category)) {
            default_res = DrawableRes.ic_default_bot;
        } else {
            default_res = DrawableRes.ic_default_male;
        }
        if (TextUtils.isEmpty(item)) {
            if ("group".equals(Category)) {
                String simpleName;
                if (attached.contains("@")) {
                    simpleName = attached.split("@")[0];
                } else {
                    simpleName = attached;
                }
                //进行群聊杜撰操作
                Group g = GroupManager.getInstance().getGroupBySimpleName(simpleName);
                // The default is shown first so the view is not blank while composeGroupAvatar
                // works asynchronously. An unknown group only shows the group default.
                if (g != null) {
                    displayResourceImage(img, default_res);
                    composeGroupAvatar(g, img);
                } else {
                    displayResourceImage(img, DrawableRes.ic_default_group);
                }

            } else {
                displayResourceImage(img, default_res);
            }
        } else {
            displayImage(item, default_res, img);
        }

    }

    /**
     * With isThumb, the referenced attachment is used instead of the message's own attachment. The
     * shared placeholder bitmap is set first. Image attachments are then loaded through
     * AkeyChatUtils, other attachments get a file-type icon, and a null attachment leaves the
     * placeholder in place.
     */
    public void refreshFileIcon(ChatMessage msg, ImageView img, boolean isThumb) {
        boolean isImageFile = false;
        Attachment attachment = msg.getAttachment();
        if (isThumb) attachment = AkeyChatUtils.loadRefAttachment(attachment);
        if (attachment != null) {
            isImageFile = MediaTypeUtils.isImageFile(attachment);
        }
        img.setImageBitmap(getPlaceHolderImg(img.getContext()));
        if (isImageFile) {
            AkeyChatUtils.loadChatMessageBitmap(msg, img, getPlaceHolderImg(img.getContext()), isThumb, true, null);
        } else if (attachment != null) {
            getInstance().displayResourceImage(img, FileUtil.getImageResId(attachment.getFileType()));
        }
    }

    /**
     * Loads with a custom target, so nothing appears until the load succeeds or fails. On failure,
     * the same url is decoded as a local file. If that decode fails, the file at url is deleted.
     */
    public void displayImageForComplaint(String url, ImageView target) {
        if (target == null) {
            Log.w("GlideImageManager", "img is null return");
            return;
        }
        final int default_place = DrawableResources.emoticon_place;
        Context context = target.getContext();
        // A null url loads the emoticon placeholder resource and skips the network path, so the
        // later url.equals and file fallback can assume a non-null url.
        if (url == null) {
            loadImageFromResource(target, default_place);
            return;
        }
        RequestOptions options = new RequestOptions();
        options.error(default_place).diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(default_place);
        String realUrl = getRealUrl(url);
        if (context instanceof ActivityLifecycleCallbacks) {
            /*如果activity已经销毁则不需要继续*/
            IBaseActivity mainActivity = ((ActivityLifecycleCallbacks) context).getIBaseActivity();
            if (mainActivity != null && mainActivity.isDestroyed()) {
                Log.w("GlideImageManager", "destroyed do not continue");
                return;
            }
        }
        Glide.with(context).load(realUrl).apply(options).into(new SimpleTarget<Drawable>() {

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // The decode is moved to an IO thread only when the failure callback runs on the
                // main thread. Off the main thread it runs where it was called. Results are always
                // delivered on the main thread.
                boolean isMain = Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId();
                Log.i("GlideImageManager", "onLoadFailed is main " + isMain);

                Observable<Bitmap> observable = Observable.just(url).map(new Function<String, Bitmap>() {
                    @Override
                    public Bitmap apply(String s) throws Exception {
                        return FileUtil.readBitmapFromLocalFile(s);
                    }
                });

                if (isMain) {
                    observable = observable.subscribeOn(Schedulers.io());
                }

                observable.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new RxObserver<Bitmap>() {
                            @Override
                            public void onError(Throwable e) {
                                FileUtil.deleteFile(url);
                            }

                            @Override
                            public void onNext(Bitmap bitmap) {
                                target.setImageBitmap(bitmap);
                            }
                        });
            }

            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                // The drawable is applied only when the view's tag still equals url. A view that
                // was rebound to another URL in a list keeps its newer content. A view with no tag
                // never gets the drawable.
                if (url.equals((String) target.getTag())) target.setImageDrawable(resource);
            }
        });
    }

    /**
     * @param url           图片地址
     * @param default_place 占位图像
     * @param target        要设置的ImageView
     */
    public void displayLogoImage(String url, int default_place, ImageView target) {
        // A null target only logs. A null url loads the default resource.
        if (target == null) {
            Log.w("GlideImageManager", "img is null return");
            return;
        }
        Context context = target.getContext();
        if (url == null) {
            loadImageFromResource(target, default_place);
            return;
        }
        // The signature key is the current time, so every call has a new cache key. Memory and
        // disk cache entries from earlier calls are never reused, and each call fetches the logo
        // again.
        RequestOptions signature = new RequestOptions().error(default_place).signature(new com.bumptech.glide.signature.ObjectKey(
                System.currentTimeMillis()));
        signature.placeholder(default_place);
        String realUrl = getRealUrl(url);
        if (context instanceof ActivityLifecycleCallbacks) {
            /*如果activity已经销毁则不需要继续*/
            IBaseActivity mainActivity = ((ActivityLifecycleCallbacks) context).getIBaseActivity();
            if (mainActivity != null && mainActivity.isDestroyed()) {
                Log.w("GlideImageManager", "destroyed do not continue");
                return;
            }
        }
        Glide.with(context).load(realUrl).apply(signature).into(target);
    }

    /**
     * Builds a 1x1 bitmap filled with the image_loading colour and shares it through the weak
     * reference. After the last strong holder lets go and the bitmap is collected, the next call
     * draws a new one.
     */
    public Bitmap getPlaceHolderImg(Context context) {
        if (placeholderBitmapRef == null || placeholderBitmapRef.get() == null) {
            Bitmap placeholderBm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas paint_ = new Canvas(placeholderBm);
            paint_.drawColor(context.getResources().getColor(ColorRes.image_loading));
            placeholderBitmapRef = new WeakReference<Bitmap>(placeholderBm);
        }
        return placeholderBitmapRef.get();
    }

    /**
     * Creates a new 1x1 bitmap in the red_f4 colour on every call, with no caching.
     */
    public Bitmap getPlaceHolder(Context context) {
        Bitmap mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas paint_ = new Canvas(mBitmap);
        paint_.drawColor(context.getResources().getColor(ColorRes.red_f4));
        return mBitmap;
    }

    /**
     * Uses the view's context, so the load is tied to that context's lifecycle.
     * loadImageFromResource uses the application context instead.
     */
    public void displayResourceImage(ImageView target, int resImg) {
        Glide.with(target.getContext()).load(resImg).apply(defaultRequestOptions).into(target);
    }


    /**
     * Same as the flag overload with isGif false, so the image is decoded as a normal drawable.
     */
    public void displayImage(String url, int place_img, ImageView target) {
        displayImage(url, place_img, target, false);
    }


    /**
     * Same flow as the other displayImage overloads. Only CENTER_CROP adds a transformation, and
     * any other scale type, including null, leaves the options as they are.
     */
    public void displayImage(String url, int place_img, ImageView target, ImageView.ScaleType centerCrop) {
        if (target == null) {
            Log.w("GlideImageManager", "img is null return");
            return;
        }
        Context context = target.getContext();
        if (url == null) {
            loadImageFromResource(target, place_img);
            return;
        }
        RequestOptions requestOption = new RequestOptions();
        requestOption.error(place_img)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(place_img);
        if (centerCrop == ImageView.ScaleType.CENTER_CROP) {
            requestOption.centerCrop();
        }
        String realUrl = getRealUrl(url);
        if (context instanceof ActivityLifecycleCallbacks) {
            /*如果activity已经销毁则不需要继续*/
            IBaseActivity mainActivity = ((ActivityLifecycleCallbacks) context).getIBaseActivity();
            if (mainActivity != null && mainActivity.isDestroyed()) {
                Log.w("GlideImageManager", "destroyed do not continue");
                return;
            }
        }
        Glide.with(context).load(realUrl).apply(requestOption).into(target);
    }

    /**
     * Uses the emoticon placeholder and a custom target. The caller must set the view's tag to url
     * before calling, or the loaded drawable is discarded.
     */
    public void displayImage(String url, ImageView target) {
        if (target == null) {
            Log.w("GlideImageManager", "img is null return");
            return;
        }
        final int default_place = DrawableResources.emoticon_place;
        Context context = target.getContext();
        if (url == null) {
            loadImageFromResource(target, default_place);
            return;
        }
        RequestOptions options = new RequestOptions();
        options.error(default_place).diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(default_place);
        String realUrl = getRealUrl(url);
        if (context instanceof ActivityLifecycleCallbacks) {
            /*如果activity已经销毁则不需要继续*/
            IBaseActivity mainActivity = ((ActivityLifecycleCallbacks) context).getIBaseActivity();
            if (mainActivity != null && mainActivity.isDestroyed()) {
                Log.w("GlideImageManager", "destroyed do not continue");
                return;
            }
        }
        Glide.with(context).load(realUrl).apply(options).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                if (url.equals((String) target.getTag())) target.setImageDrawable(resource);
            }
        });
    }

    /**
     * With isGif the request is decoded as an animated GIF. Otherwise Glide picks the drawable
     * type. In both cases place_img is used as placeholder and error image.
     */
    public void displayImage(String url, int place_img, ImageView target, boolean isGif) {
        if (target == null) {
            Log.w("GlideImageManager", "img is null return");
            return;
        }
        Context context = target.getContext();
        if (url == null) {
            loadImageFromResource(target, place_img);
            return;
        }
        RequestOptions requestOption = new RequestOptions();
        requestOption.error(place_img)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(place_img);
        String realUrl = getRealUrl(url);
        if (context instanceof ActivityLifecycleCallbacks) {
            /*如果activity已经销毁则不需要继续*/
            IBaseActivity mainActivity = ((ActivityLifecycleCallbacks) context).getIBaseActivity();
            if (mainActivity != null && mainActivity.isDestroyed()) {
                Log.w("GlideImageManager", "destroyed do not continue");
                return;
            }
        }
        if (isGif) Glide.with(context).asGif().load(realUrl).apply(requestOption).into(target);
        else Glide.with(context).load(realUrl).apply(requestOption).into(target);
    }

    //</editor-fold>

    //<editor-fold desc="attachments cached">


    private String buildAttachmentUrl(ChatMessage msg) {
        // Uses the attachment key when antiShot is 0 and the origin key otherwise. URLEncoder does
        // form encoding, which turns spaces into '+', and those are rewritten to "%20" for a URL
        // path, so "my pic.jpg" becomes "my%20pic.jpg". Returns null only if UTF-8 encoding
        // throws.
        String donwloadKey;
        String encodedKey;
        try {
            encodedKey = msg.getAttachment().getAntiShot() == 0 ? URLEncoder.encode(msg.getAttachment().getKey(), "UTF-8").replaceAll("\\+", "%20") : URLEncoder.encode(msg.getAttachment().getOriginKey(), "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        donwloadKey = FileUtil.getDownloadUrlByKey(encodedKey);
        Log.i("GlideImageManager", "downloading image from url:" + donwloadKey);
        Log.i("GlideImageManager", "downloading image thumbnail from url:" + msg.getAttachment().getThumbUri());
        return donwloadKey;
    }

    /**
     * Maps a URL plus ref flag to a local file path. It is created lazily on the first add and is
     * not synchronized.
     */
    private HashMap<String, String> cachedPathMap;

    /**
     * The key is the boolean's text followed by url, so isRef true and url "a" give the key
     * "truea". The same url therefore gets separate entries for ref and non-ref images.
     */
    public void addCachedPath(String url, boolean isRef, String cachedPath) {
        if (cachedPathMap == null) cachedPathMap = new HashMap<>();
        String cached_key = isRef + url;
        cachedPathMap.put(cached_key, cachedPath);
    }

    /**
     * Returns null before any add, or when no entry exists for this flag and URL pair.
     */
    public String getCachedPath(String url, boolean isRef) {
        if (cachedPathMap == null) return null;
        String cache_key = isRef + url;
        return cachedPathMap.get(cache_key);
    }

    /**
     * Builds the key the same way as addCachedPath. Removing a missing key does nothing.
     */
    public void removeCachedPath(String url, boolean isRef) {
        if (cachedPathMap == null) return;
        String cache_key = isRef + url;
        cachedPathMap.remove(cache_key);
    }

    //</editor-fold>

    /**********优化bmp使用，防止短时间重复加载大量的bmp到内存中**********/
    private HashMap<String, WeakReference<Bitmap>> bitmapCache = null;

    /**
     * Called from the constructor. Later calls keep the existing map.
     */
    private void initBitmapCache() {
        if (bitmapCache == null) {
            bitmapCache = new HashMap<>();
        }
    }

    /**
     * Stores only a weak reference, so the map does not keep bitmaps alive. An entry whose bitmap
     * was collected stays in the map and reads back as null.
     */
    public void addIntoMap(String key, Bitmap bmp) {
        bitmapCache.put(key, new WeakReference<>(bmp));
    }

    /**
     * Returns null when the map is absent, the key is unknown, or the bitmap was collected.
     * HashMap accepts a null key, so a null URL is simply looked up like any other key.
     */
    public Bitmap getOneBitmap(String key) {
        if (bitmapCache == null) {
            Log.w("GlideImageManager", "avatarUrl bmp is null");
            return null;
        }
        WeakReference<Bitmap> bmpRef = bitmapCache.get(key);
        return bmpRef == null ? null : bmpRef.get();
    }

    /**
     * Empties the cached path map. The weak bitmap map is left as it is.
     */
    public void clearBitmap() {
        if (cachedPathMap != null) {
            cachedPathMap.clear();
        }
    }

    /**
     * generate group avatarUrl
     *
     * @param g
     * @param img
     */
    private void composeGroupAvatar(Group g, ImageView img) {
        // Shows the best existing image at once, then, unless a job for this path is already
        // pending, loads member bitmaps on an IO thread, draws them into one file and, on the main
        // thread, stores the path on the group and posts ComposedGroupAvatarEvent so views can
        // refresh.
        if (g == null) {
            Log.w("GlideImageManager", "g is null do not calculate md5");
            return;
        }
        if (pendingAvatarKeys == null) {
            pendingAvatarKeys = new ConcurrentHashMap<>();
        }
        final String avatarPath = getGroupAvatarPath(g);
        final String old = g.getLocalAvatarPath();
        // If an earlier composed path is recorded and differs from the current one, that older
        // image is shown while the new one is built. Otherwise the current path is recorded and
        // shown, and if the file does not exist yet Glide falls back to the group default.
        if (!avatarPath.equals(old) && !TextUtils.isEmpty(old)) {
            displayImage(old, DrawableRes.ic_default_group, img);
        } else {
            g.setLocalAvatarPath(avatarPath);
            displayImage(avatarPath, DrawableRes.ic_default_group, img);
        }
        // Many list rows can show the same group at once. Only the first call for a path starts a
        // job, and later calls just display.
        if (pendingAvatarKeys.containsKey(avatarPath)) {
            return;
        }
        pendingAvatarKeys.put(avatarPath, avatarPath);
        // Both the member loading and the drawing in map run on the IO scheduler, because map runs
        // on the upstream thread. Only the subscriber callbacks move to the main thread. An error
        // removes the pending entry, so a later call can try again.
        Observable.<ArrayList<Bitmap>>create(e -> loadGroupMemberBitmaps(avatarPath, g, img, e))
                .subscribeOn(Schedulers.io())
                .map(new Function<ArrayList<Bitmap>, String>() {
                    @Override
                    public String apply(ArrayList<Bitmap> bitmaps) throws Exception {
                        return drawGroupAvatar(g, avatarPath, bitmaps);
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<String>() {
                    @Override
                    public void onError(Throwable e) {
                        Log.w("GlideImageManager", "compose group avatarUrl failed");
                        if (pendingAvatarKeys != null) {
                            pendingAvatarKeys.remove(avatarPath);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Log.w("GlideImageManager", "calculate job complete");
                    }

                    @Override
                    public void onNext(String s) {
                        Log.i("GlideImageManager", "we need check local url:" + s);
                        g.setLocalAvatarPath(s);
                        EventBusUtils.sendEvent(new ComposedGroupAvatarEvent(g));
                    }
                });
    }

    /**
     * Collects circle-cropped 100 by 100 bitmaps of group members for drawGroupAvatar. When the
     * composed file already exists the stream completes here, and the emitter then ignores the
     * later onNext, so no redraw and no event follow.
     */
    private void loadGroupMemberBitmaps(String avatarPath, Group g, ImageView img, ObservableEmitter<ArrayList<Bitmap>> e) throws Exception {
        if (FileUtil.checkPathValid(avatarPath)) {
            e.onComplete();
        }
        ConcurrentHashMap<String, GroupUser> members = g.getMemberMap();
        int size = 0;
        if (members != null) {
            size = members.size();
        }
        ArrayList<Bitmap> list = new ArrayList<>();
        Iterator<Map.Entry<String, GroupUser>> iterator;

        // submit().get() blocks until each bitmap is ready. Glide only allows this off the main
        // thread, which holds because the stream subscribes on the IO scheduler.
        if (size > 0) {
            iterator = members.entrySet().iterator();
            /*生成组图像，统一是100 100*/
            RequestOptions requestOption = new RequestOptions();
            requestOption.override(100, 100).circleCrop();
            while (iterator.hasNext()) {
                Bitmap b;
                GroupUser user = iterator.next().getValue();
                String path = getRealUrl(user.getAvatarUrl());
                try {
                    // Members without an avatar URL get their gender default, rendered with the
                    // same crop, so they still take a slot in the composed image.
                    if (TextUtils.isEmpty(path)) {
                        String sex = user.getGender();
                        int default_place = DrawableRes.ic_user_avatar;
                        if ("Female".equals(sex)) {
                            default_place = DrawableRes.ic_default_female;
                        } else if ("Male".equals(sex)) {
                            default_place = DrawableRes.ic_default_male;
                        }
                        b = Glide.with(img.getContext()).asBitmap().
                                load(default_place).apply(requestOption).submit().get();
                    } else {
                        b = Glide.with(img.getContext()).asBitmap().
                                load(path).apply(requestOption).submit().get();
                    }
                    if (b != null) {
                        list.add(b);
                    } else {
                        Log.w("GlideImageManager", "sorry bitmap is null:" + user.getName() + "," + user.getAvatarUrl());
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // The loop stops once five bitmaps are collected. A group of nine members uses the
                // first five that load, in the map's iteration order.
                if (list.size() > 4) {
                    break;
                }
            }
        }
        e.onNext(list);
        e.onComplete();
    }

    /**
     * Draws the collected bitmaps onto a transparent 100 by 100 canvas in a layout chosen by their
     * count, saves it to avatarPath and returns that path. An empty list returns the path without
     * writing anything.
     */
    private static String drawGroupAvatar(Group g, String avatarPath, ArrayList<Bitmap> list) throws Exception {
        if (list == null || list.size() <= 0) {
            Log.w("GlideImageManager", "list size is less than 1");
            return avatarPath;
        }
        /*固定100*100*/
        final int COMPOSE_IMG_SIZE = 100;
        int size = list.size();
        int totalSize = g.getMemberMap().size();
        // For groups under five members, every member must have loaded: three members with two
        // bitmaps throws, and the error path clears the pending entry. With seven members and
        // three bitmaps, the three-tile layout is drawn.
        if (totalSize < 5 && totalSize > size) {
            throw new RuntimeException("avatarUrl count is wrong do not generate group avatarUrl");
        }
        //去生成组的图像
        Bitmap mBitmap = Bitmap.createBitmap(COMPOSE_IMG_SIZE, COMPOSE_IMG_SIZE, Bitmap.Config.ARGB_8888);
        Bitmap sub;
        Canvas paint_ = new Canvas(mBitmap);
        Paint mPaint = new Paint();
        // Clearing with the CLEAR mode leaves a fully transparent canvas, so the area around the
        // circle-cropped tiles stays transparent in the saved image.
        paint_.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        switch (size) {
            case 1:
                sub = MediaTypeUtils.zoomBitmap(list.get(0), COMPOSE_IMG_SIZE, COMPOSE_IMG_SIZE);
                paint_.drawBitmap(sub,
                        0,
                        0,
                        mPaint);
                break;
            // Two 47 pixel tiles at (9,9) and (45,45) overlap on the diagonal.
            case 2:
                sub = MediaTypeUtils.zoomBitmap(list.get(0), 47, 47);
                paint_.drawBitmap(sub,
                        9,
                        9,
                        mPaint);
                sub = MediaTypeUtils.zoomBitmap(list.get(1), 47, 47);
                paint_.drawBitmap(sub,
                        45,
                        45,
                        mPaint);
                break;
            // One 43 pixel tile sits centred at the top at x 29, with two below at y 43, starting
            // at x 4 and x 53.
            case 3:
                sub = MediaTypeUtils.zoomBitmap(list.get(0), 43, 43);
                paint_.drawBitmap(sub,
                        29,
                        0,
                        mPaint);
                sub = MediaTypeUtils.zoomBitmap(list.get(1), 43, 43);
                paint_.drawBitmap(sub,
                        4,
                        43,
                        mPaint);
                sub = MediaTypeUtils.zoomBitmap(list.get(2), 43, 43);
                paint_.drawBitmap(sub,
                        53,
                        43,
                        mPaint);
                break;
            // A 2 by 2 grid of 38 pixel tiles at offsets 10 and 52 leaves a 4 pixel gap between
            // tiles.
            case 4:
                paint_.drawBitmap(
                        MediaTypeUtils.zoomBitmap(list.get(0), 38, 38),
                        10,
                        10,
                        mPaint);
                paint_.drawBitmap(
                        MediaTypeUtils.zoomBitmap(list.get(1), 38, 38),
                        52,
                        10,
                        mPaint);
                paint_.drawBitmap(
                        MediaTypeUtils.zoomBitmap(list.get(2), 38, 38),
                        10,
                        52,
                        mPaint);
                paint_.drawBitmap(
                        MediaTypeUtils.zoomBitmap(list.get(3), 38, 38),
                        52,
                        52,
                        mPaint);
                break;
            // Reached only with exactly five bitmaps, because the loader caps the list there. The
            // 34 pixel tiles go one at the top, two at the sides at y 22 and two at the bottom at
            // y 59.
            default:
                paint_.drawBitmap(MediaTypeUtils.zoomBitmap(list.get(0), 34, 34),
                        33,
                        0,
                        mPaint);
                paint_.drawBitmap(MediaTypeUtils.zoomBitmap(list.get(1), 34, 34),
                        2,
                        22,
                        mPaint);
                paint_.drawBitmap(MediaTypeUtils.zoomBitmap(list.get(2), 34, 34),
                        64,
                        22,
                        mPaint);
                paint_.drawBitmap(MediaTypeUtils.zoomBitmap(list.get(3), 34, 34),
                        13,
                        59,
                        mPaint);
                paint_.drawBitmap(MediaTypeUtils.zoomBitmap(list.get(4), 34, 34),
                        53,
                        59,
                        mPaint);
                break;
        }
        // The file is written before the path is returned, so the subscriber's setLocalAvatarPath
        // points at an existing image.
        MediaTypeUtils.saveImage(mBitmap, avatarPath, false);
        Log.w("GlideImageManager", "list size is less than 2");
        return avatarPath;
    }

    /**
     * An empty download result is emitted as an empty string rather than as an error, so
     * subscribers must handle "".
     */
    private static String downloadReferenceImage(ChatMessage msg) throws Exception {
        String path = FileUtil.downloadReferenceMsgAttach(msg, false);
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        Log.i("GlideImageManager", "we download ref path:" + path);
        return path;
    }

    /**
     * Downloads the attachment bytes with the account token and the server id taken from the
     * message. A null save directory, a size that does not parse, or empty bytes throw, which the
     * create emitter turns into onError.
     */
    private void downloadChatImage(ChatMessage msg, ObservableEmitter<String> e) throws Exception {
        Attachment at = msg.getAttachment();
        long atSize = Long.parseLong(at.getSize());
        final String path = FileUtil.getImagePathByWith(msg.getWith(), msg.getAttachment().isReadOnly());
        if (path == null) throw new IllegalStateException("file save path is null");
        // The local file name comes from the attachment key shortened by decreaseFileNameLength,
        // inside the per-conversation image folder.
        String thumbPath = path + MediaTypeUtils.decreaseFileNameLength(at.getKey());
        FileUtil.createDir(new File(path));
        String xtoken = AccountManager.getInstance().getAccessToken();
        /*1.get thumbnail*/
        byte[] bytes = HttpURLTools.getBytesFromHttpsUrl(buildAttachmentUrl(msg), 600000, xtoken, AccountManager.getInstance().getServerIdFromChatMessage(msg));
        if (bytes == null || bytes.length == 0) throw new IllegalStateException("null thumb");
        Log.i("GlideImageManager", "get thumbBm");
        // Encrypted messages are first written to a ".dltmp" file. Without a usable key type, that
        // temp path is emitted as is. Otherwise the file is decrypted into a name derived from the
        // key, the temp file is deleted, and the decrypted path is emitted.
        if ("encryption".equals(msg.getSecurity())) {
            /*大图解密后是以地址为准的*/
            String dencryptFile = thumbPath;
            /*解密过程*/
            thumbPath = dencryptFile + ".dltmp";
            MediaTypeUtils.saveFile(bytes, thumbPath);
            // A null key type, or one whose text contains "null", is treated as needing no
            // decryption.
            if (msg.getAKeyType() == null || (msg.getAKeyType() != null && msg.getAKeyType().contains("null"))) {
                //如果不需要解密,path以文件为准
                e.onNext(thumbPath);
                e.onComplete();
                return;
            }
            Log.i("GlideImageManager", "decrypt file " + thumbPath + " start on " + DateUtils.getCurDateStr());
            //dest image path
            dencryptFile = path + MediaTypeUtils.getLocalSrcImageNameByKey(at.getKey());
            String from = UserManager.getInstance().getUserNameByJid(msg.getFrom());
            // The sender's user record is needed for decryption. When the sender is the logged-in
            // account, the local "me" user is used.
            User fromUser = AccountManager.getInstance().getUsername().equals(from) ? UserManager.getInstance().getUserMe() : UserManager.getInstance().getUserInfoByName(from, false, true);
            AKeyManager.getInstance().decryptNewAndOldEncryptedFile(fromUser, atSize, thumbPath, dencryptFile, msg);
            if (!TextUtils.isEmpty(thumbPath)) {
                File tmp = new File(thumbPath);
                if (tmp.exists()) {
                    tmp.delete();
                }
            }
            Log.i("GlideImageManager", "decrypt file " + thumbPath + " end on " + DateUtils.getCurDateStr()
                    + "," + "decrypt:" + dencryptFile);
            thumbPath = dencryptFile;
            e.onNext(thumbPath);
            e.onComplete();
            return;

        } else {
            // Plain messages are saved directly under the thumbnail path, which is then emitted
            // below.
            MediaTypeUtils.saveFile(bytes, thumbPath);
        }
        e.onNext(thumbPath);
        e.onComplete();
    }


    /**
     * Returns a cold stream with no scheduler set, so the caller picks the thread and nothing is
     * downloaded before subscription. A null message gives an empty stream that completes at once.
     */
    public Observable<String> downloadGifBitmapWithRX(ChatMessage msg, boolean isRef) {
        if (msg == null) {
            Log.w("GlideImageManager", "message is null");
            return Observable.empty();
        }
        if (isRef) {
            Log.i("GlideImageManager", "load ref attachment");
            return Observable.just(msg).map(new Function<ChatMessage, String>() {
                @Override
                public String apply(ChatMessage chatMessage) throws Exception {
                    return downloadReferenceImage(chatMessage);
                }
            });
        } else {
            return Observable.create(emitter -> downloadChatImage(msg, emitter));
        }
    }
    /**
     * Displays a chat image from url after the usual null and destroyed checks. GIFs go to
     * displayChatMessageGif. Other images load with fitCenter and no disk cache, and sizes, when
     * given, is read as width then height.
     */
    public void displayChatMessageImage(String url, int place_img, ImageView target, ChatMessage msg, int[] sizes, boolean scaleUp) {
        if (target == null) {
            Log.w("GlideImageManager", "img is null return");
            return;
        }
        Context context = target.getContext();
        if (url == null) {
            loadImageFromResource(target, place_img);
            return;
        }
        RequestOptions options = new RequestOptions().error(place_img).diskCacheStrategy(DiskCacheStrategy.NONE)
                .fitCenter();
        if (sizes != null) {
            options.override(sizes[0], sizes[1]);
        }
        String realUrl = getRealUrl(url);
        Log.i("GlideImageManager", "current real url is " + realUrl + ",\n old url is " + url);

        if (context instanceof ActivityLifecycleCallbacks) {
            /*如果activity已经销毁则不需要继续*/
            IBaseActivity mainActivity = ((ActivityLifecycleCallbacks) context).getIBaseActivity();
            if (mainActivity != null && mainActivity.isDestroyed()) {
                Log.w("GlideImageManager", "destroyed do not continue");
                return;
            }
        }

        // Without scaleUp the message's own GIF flag decides, and with scaleUp the referenced
        // attachment's GIF flag decides.
        if ((!scaleUp && msg.isGif()) || scaleUp && msg.isRefGif()){
            getInstance().displayChatMessageGif(msg, target, realUrl, scaleUp);
        }else {
            Glide.with(context).load(realUrl).apply(options).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    Log.w("GlideImageManager", "load failed we need remove cache:" + msg.getmSeqNO());
                    FileUtil.deleteFile(realUrl);
                    getInstance().removeCachedPath(realUrl, scaleUp);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(target);
        }
    }
    /**
     * Loads realUrl as an animated GIF into target with the application context. A failure removes
     * the cached path entry keyed by the message's unique id rather than by the URL.
     */
    public void displayChatMessageGif(ChatMessage msg, ImageView target, String realUrl, boolean thumb) {
        Log.i("GlideImageManager", "load origin image from " + realUrl + ",is ref:" + thumb);
        // The tag is compared by identity. A recycled view still playing a GIF for another message
        // has that GIF stopped before the new load.
        if (target.getDrawable() instanceof GifDrawable && target.getTag() != msg) {
            ((GifDrawable) target.getDrawable()).stop();
        }
        RequestOptions requestOption = new RequestOptions();
        // The fallback bitmap is decoded synchronously on the calling thread from the same path,
        // so a file that is not a valid GIF can still show as a still frame.
        requestOption.diskCacheStrategy(DiskCacheStrategy.NONE);
        //加载失败时显示本地读取的预览图
        requestOption.error(MediaTypeUtils.bitmapToDrawable(FileUtil.readBitmapFromLocalFile(realUrl)))
                .fitCenter();
        Glide.with(AppContextHolder.get()).asGif().load(realUrl).
                apply(requestOption).listener(new RequestListener<GifDrawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                Log.w("GlideImageManager", "load gif failed we need remove cache:" + msg.getUniqueId() + ",isref:" + thumb);
                getInstance().removeCachedPath(msg.getUniqueId(), thumb);
                return false;
            }

            @Override
            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(target);
    }

    /**
     * Returns a cold stream. Its loader blocks on Glide, so it must be subscribed off the main
     * thread.
     */
    public Observable<Bitmap> getAvatarBitmap(Context context, String avatarUrl, int default_res) {
        return Observable.create(emitter -> loadAvatarBitmap(default_res, context, avatarUrl, emitter));
    }

    /**
     * Loads an 80 by 80 circle-cropped avatar. If the blocking get throws, the default resource is
     * decoded instead, at full size and without the crop, and is still emitted, so the stream does
     * not end in an error from a failed load.
     */
    private void loadAvatarBitmap(int default_res, Context context, String avatarUrl, ObservableEmitter<Bitmap> emitter) throws Exception {
        RequestOptions options = new RequestOptions();
        options.override(80, 80).circleCrop();
        options.error(default_res);
        Bitmap bmp;
        try {
            bmp = Glide.with(context).asBitmap().load(getRealUrl(avatarUrl))
                    .apply(options).submit().get();
        } catch (Exception e) {
            e.printStackTrace();
            bmp = BitmapFactory.decodeResource(context.getResources(), default_res);
        }
        emitter.onNext(bmp);
        emitter.onComplete();
    }

    /**
     * Blocks until Glide delivers the bitmap, so it must not run on the main thread. The URL goes
     * to Glide unchanged, without getRealUrl. Interruption or a failed load returns null.
     */
    public Bitmap getBitmapFromUrl(String url) {
        try {
            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.ALL);
            return Glide.with(AppContextHolder.get()).asBitmap().load(url).apply(options).submit().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes the resource at full size on whichever thread subscribes.
     */
    private static void loadResourceBitmap(Context context, int res, ObservableEmitter<Bitmap> emitter) throws Exception {
        emitter.onNext(BitmapFactory.decodeResource(context.getResources(), res));
        emitter.onComplete();
    }

    /**
     * Cold stream around loadResourceBitmap. The caller picks the scheduler.
     */
    public Observable<Bitmap> getLocalDrawable2BitmapRX(Context context, int res) {
        return Observable.create(emitter -> loadResourceBitmap(context, res, emitter));
    }

    /**
     * Null or empty input is returned unchanged. Absolute local paths and keys with the fixed
     * prefix checked below are also returned as they are. Any other key without an http or https
     * scheme becomes a download URL, and every URL then goes through host replacement.
     */
    public String getRealUrl(String key) {
        if (TextUtils.isEmpty(key)) {
            return key;
        }
        //usage target file
        if (key.startsWith("/")) {
            return key;
        }
        if (key.startsWith("cryptomator")) {
            return key;
        }
        if (!key.startsWith("http://") && !key.startsWith("https://")) {
            key = FileUtil.getDownloadUrlByKey(key);
        }
        return replaceCloudHost(key);
    }

    /**
     * Returns the key unchanged when no server is set, neither pattern matches, the cloud FS
     * setting is not one of the three handled values, or that setting's prefix is empty.
     */
    private String replaceCloudHost(String key) {
        String cloudFS;
        Server server = AccountManager.getInstance().getServer();
        if (server != null) {
            String downloadUrlPrefix = "";
            Matcher matcher = cloudHostPattern.matcher(key);
            boolean matcherFind = matcher.find();
            if (!matcherFind) {
                matcher = qiniuUrlPattern.matcher(key);
                matcherFind = matcher.find();
            }
            if (matcherFind) {  //需要替换
                cloudFS = server.getCloudFS();
                if ("aliyun".equals(cloudFS)) {
                    downloadUrlPrefix = server.getAliyunfsDownloadUrlPrefix();
                } else if ("aws".equals(cloudFS)) {
                    downloadUrlPrefix = server.getAwsDownloadUrlPrefix();
                } else if ("qiniu".equals(cloudFS)) {
                    downloadUrlPrefix = server.getQiniuDownloadUrlPrefix();
                }
                if (!TextUtils.isEmpty(downloadUrlPrefix)) {
                    // The patterns are anchored, so only the leading host part is replaced and the
                    // rest of the path stays. The prefix is used as a regex replacement string, so
                    // any '$' or '\' in it is interpreted rather than copied literally.
                    key = matcher.replaceAll(downloadUrlPrefix);
                }
            }
        }
        return key;
    }

    /**
     * Uses the application context and the no-disk-cache options, so the resource is loaded
     * regardless of the view's activity state.
     */
    public void loadImageFromResource(ImageView target, int place_img) {
        Glide.with(AppContextHolder.get()).load(place_img)
                .apply(defaultRequestOptions).into(target);
    }

    /**
     * @param target
     * @param msg
     * @param pair
     */
    public void refreshImageViewWH(ImageView target, ChatMessage msg, int[] pair) {
        // Only views with RelativeLayout params are resized. Others only log. A null pair is
        // computed from the message.
        if (!(target.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            Log.w("GlideImageManager", "not relative layout do not refresh");
            return;
        }
        if (pair == null) pair = AkeyChatUtils.calculateScaledSize(msg);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) target.getLayoutParams();
        p.width = pair[0];
        p.height = pair[1];
        //最小的宽度则是baseWidth
        if (p.width < AkeyChatUtils.baseSizePx) {
            p.width = AkeyChatUtils.baseSizePx;
            if (pair[0] > 0) {
                p.height = (int) ((double) AkeyChatUtils.baseSizePx / pair[0] * pair[1]);
            }
        }
        target.setLayoutParams(p);
    }

    /**
     * Static holder class; getInstance reads its field, which triggers the class's one-time
     * initialization.
     */
    private static class InstanceHolder {
        static AvatarManager instance = new GlideImageManager();
    }

}
