/*
 * Lock screen for the ABKey lock mode. If that mode is not active on create, it closes at once.
 * Otherwise it registers a high-priority receiver for the key-down broadcast, starts an animation,
 * and begins a loop that works with a connected Bluetooth key about every 4.9 seconds. A key-down
 * broadcast, or a correct password from ValidationPasswordFragment (request 150, RESULT_OK), leads
 * to finishWithNewMode, which applies any requested mode and closes normally. onDestroy ends the
 * loop and unregisters the receiver.
 */
package ak.im.ui.activity.lock;

import ak.im.module.ABKey;
import ak.im.module.AKey;
import ak.im.module.BaseABKey;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import app.ids.ActionRes;
import app.ids.LayoutRes;
import app.ids.ViewIds;

public class ModifyABKeyToOtherLockActiviy extends BaseLockActivity {

    public static final String actionKeyDown = "action_key_down" + ActionRes.ACTION_SUFFIX;

    private Button bottomButton;

    private boolean receiverRegistered = false;

    private PingMcuThread pingThread;
    /**
     * Message 997 starts a new PingMcuThread, and each thread posts 997 again when it ends.
     * Handler and thread therefore form a loop of about 4.9 s per round, which lasts until
     * pingHandler is set to null.
     */
    private volatile Handler pingHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 997){
                Log.i("ModifiedABKeyLockActiviy", "WHAT_PINGMCU");
                //开始启动ping的线程
                pingThread = new PingMcuThread();
                pingThread.start();
            }
        }
    };
    /**
     * ABKeyLockInputFilter reads this value, so the receiver ranks near the top in ordered
     * delivery of the key-down broadcast.
     */
    private int keyBroadcastPriority = Integer.MAX_VALUE - 1;

    /**
     * 监听按键消息;
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(actionKeyDown.equals(action)){
                finishWithNewMode();
                // abortBroadcast keeps receivers of lower priority from getting the same ordered
                // broadcast.
                abortBroadcast();
            }else {
                Log.i("ModifiedABKeyLockActiviy", "other action is " + action);
            }
        }
    };

    private class ABKeyLockInputFilter extends IntentFilter{

        public ABKeyLockInputFilter() {
            super(actionKeyDown);
            setPriority(getKeyBroadcastPriority());
        }

    }

    private void releasePingThread(){
        // The handler is cleared first, so a thread that wakes finds null and posts nothing, which
        // ends the loop. The interrupt cuts the current sleep short.
        pingHandler = null;

        if(pingThread != null){
            pingThread.destroy();
        }
    }

    private class PingMcuThread extends Thread{
        public PingMcuThread() {
            super(PingMcuThread.class.getName());
        }
        public void destroy() {
            try{
                interrupt();
            } catch (Exception e) {
                Log.e("ModifiedABKeyLockActiviy", " " + e.getMessage());
            }
        }

        @Override
        public void run() {
            AKey localAKey = AKeyManager.getInstance().getWorkingAKey();
            BaseABKey blueAkey = null;
            // Only a working key of type akey.bt is treated as Bluetooth. It must be connected and
            // accessible before its low-battery warning limit is set to 10.
            if(localAKey != null && "akey.bt".equals(localAKey.getType())){
                blueAkey = (ABKey) localAKey;
            }
            if(blueAkey != null && blueAkey.isConnected() && blueAkey.isCanAccess()){
                try {
                    blueAkey.setLowBatteryWarningLimit(10);
                } catch (BaseABKey.NotAccessException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // This sleep sets the spacing between rounds. When it is interrupted, the code
                // goes straight on to the handler check.
                sleep(4900);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The field is copied to a local because releasePingThread may null the volatile field
            // between the null check and the send.
            Handler handler = pingHandler;
            if(handler != null){
                handler.sendEmptyMessage(997);
            }
            Log.i("ModifiedABKeyLockActiviy", "PingMcuThread destroy");
        }
    }

    private void init() {

        initView();

        bindBottomButton();
    }

    private void initView() {
        AnimationDrawable anim = (AnimationDrawable)findViewById(ViewIds.abkey_lock_anim).getBackground();
        anim.start();

        bottomButton = (Button)findViewById(ViewIds.bottom_btn);
    }

    private void bindBottomButton() {
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frameNavigator.startFrame(ViewIds.lock_front_content,
                        ValidationPasswordFragment.class, "ValidationPasswordActivity", null);
            }
        });
    }

    private void registerActionReceiver(){
        // The flag keeps register and unregister to once each. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(this, actionReceiver, new ABKeyLockInputFilter(),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
    }

    private void unregisterActionReceiver(){
        if(receiverRegistered){
            unregisterReceiver(actionReceiver);
            receiverRegistered = false;
        }
    }

    public int getKeyBroadcastPriority() {
        return keyBroadcastPriority;
    }

    public int setKeyBroadcastPriority(int priority) {
        return keyBroadcastPriority = priority;
    }

    protected boolean isAbKeyLockMode() {
        return AppConfigManager.getInstance().getLockMode() == AppConfigManager.LOCK_MODE_ABKEY;
    }

    protected void finishWithNewMode() {
        // Example: newMode 1 opens pattern setup, 3 switches the lock off, and 0 changes nothing.
        // -1 or any other value skips all changes, and every path ends in normalClose.
        int newMode = getNewMode();
        if (newMode != -1) {
            if (newMode == 0) {
                // 如果原本是锁，现在还是锁掉，则不做处理
            } else if (newMode == 1) {
                // 如果原本是锁，现在变成图案锁，直接跳转到图案设置页面
                AKeyManager.startSetPatternActivity(this);
            } else if (newMode == 3) {
                // 如果原本是锁，现在设置为关闭
                AppConfigManager.getInstance().closeLockSwitch();
            }
        }

        normalClose();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 150 is the request code that ValidationPasswordFragment.setResult uses for its
            // pending result. RESULT_OK there means the password matched.
            case 150 :
                if (resultCode == RESULT_OK) {
                    finishWithNewMode();
                }
                break;
            default:
                Log.i("ModifiedABKeyLockActiviy","ther requestCode is " + requestCode);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Outside ABKey mode the screen closes before any view or receiver is set up. The receiver
        // flag stays false, so onDestroy attempts no unregister.
        if (!isAbKeyLockMode()) {
            normalClose();
            return;
        }

        // The window feature must be requested before setContentView adds content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        registerActionReceiver();

        setContentView(createContentView(LayoutRes.abkey_lock));

        init();

        // This sends the first 997, which starts the ping loop.
        pingHandler.sendEmptyMessage(997);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePingThread();
        unregisterActionReceiver();
    }

}
