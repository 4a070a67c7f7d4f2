/*
 * Settings screen for the signed-in user: it shows two switches (push and profile visibility), a
 * cache-size total, links to the password and item screens, and a logout confirmation. Each switch
 * change posts the new "1"/"0" value to the server through postMap, and its handler either commits
 * the value to myglobal.user and saved user info or flips the switch back to the last committed
 * state. Logout is two-stage: a server logout request, then on success the IM SDK logout, which
 * clears the stored user id and broadcasts a local logout intent. All three requests share the
 * base class thread flag, so only one runs at a time.
 */
package com.dalvatra.meiliwenhua.wode;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.mobileim.IYWLoginService;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.mobileim.utils.IYWCacheService;
import com.taobao.openimui.sample.LoginSampleHelper;
import com.taobao.openimui.sample.NotificationInitSampleHelper;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.common.MyGlobal;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.ui.SwitchButton;

import java.io.File;
import java.util.HashMap;

/**
 * 设定界面
 *
 */
public class WodeSettingsActivity extends BaseFragmentActivity {

    /**
     * Created with a null argument in onCreate; SetStatus drives its sound, vibration and quiet
     * settings from the push choice.
     */
    private NotificationInitSampleHelper mNotificationSettings;
    private YWIMKit mIMKit;
    private IYWCacheService mCacheService;
    /**
     * Bound to the main looper because the IM cache-size callback may arrive off the UI thread and
     * must post before touching tvCacheSize.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    TextView tvCacheSize;
    /**
     * Running total in whole megabytes, built up by updateCacheSize from three sources and reset
     * to zero only when the cache is cleared.
     */
    private int cachSize;
    SwitchButton sbTongzhi;
    String isPush;
    /**
     * Last value the server accepted; the listener compares isPush against it to skip redundant
     * requests, and pushHandler restores the switch from it on failure.
     */
    String beforePushState;
    SwitchButton sbView;
    String isView;
    String beforeViewState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mIMKit = LoginSampleHelper.getInstance().getIMKit();
        // The cache service and logout both depend on the IM kit, so without it the screen closes
        // before any view is bound.
        if (mIMKit == null) {
            finish();
            return;
        }
        mCacheService = mIMKit.getCacheService();
        mNotificationSettings = new NotificationInitSampleHelper(null);
        // initView must run before the two state readers because they call turnOn/turnOff on the
        // switches it finds.
        initView();
        getPushState();
        getOpenState();
        updateCacheSize();
    }

    private void getOpenState() {
        isView = myglobal.user.isView;
        // Only the exact string "1" counts as on; null, "0" or any other value leaves the switch
        // off.
        if ("1".equals(isView)) {
            sbView.turnOn();
        } else {
            sbView.turnOff();
        }
        beforeViewState = isView;
    }

    /**
     * 获取push设置状态
     */
    private void getPushState() {
        // Same pattern as getOpenState: read the saved flag, set the switch, then record it as the
        // committed baseline.
        isPush = myglobal.user.isPush;
        if ("1".equals(isPush)) {
            sbTongzhi.turnOn();
        } else {
            sbTongzhi.turnOff();
        }
        beforePushState = isPush;
    }

    private void initView() {
        ((TextView) findViewById(R.id.tvTopTitle)).setText("设定");
        findViewById(R.id.ivTopBack).setOnClickListener(this);
        findViewById(R.id.llChangePasswd).setOnClickListener(this);
        findViewById(R.id.llDaoju).setOnClickListener(this);
        findViewById(R.id.llClearCache).setOnClickListener(this);
        findViewById(R.id.llexit).setOnClickListener(this);

        tvCacheSize = (TextView) findViewById(R.id.tvCacheSize);

        sbTongzhi = (SwitchButton) findViewById(R.id.sbTongzhi);
        // Fires whenever the switch changes, which includes the turnOn/turnOff calls made by
        // getPushState and by pushHandler when reverting.
        sbTongzhi.setOnStateChangeListener(new SwitchButton.OnStateChangeListener() {

            @Override
            public void onStateChanged(boolean isOn) {
                if (isOn) {
                    isPush = "1";
                } else {
                    isPush = "0";
                }
                // When the change only restores the committed state, as a revert does, the strings
                // match and no request is sent.
                if (!isPush.equals(beforePushState)) {
                    requestPush();// 请求push状态
                }
            }
        });

        sbView = (SwitchButton) findViewById(R.id.sbOpen);
        sbView.setOnStateChangeListener(new SwitchButton.OnStateChangeListener() {

            @Override
            public void onStateChanged(boolean isOn) {
                if (isOn) {
                    isView = "1";
                } else {
                    isView = "0";
                }
                // Mirrors the push switch: only a real change from beforeViewState triggers
                // requestView.
                if (!isView.equals(beforeViewState)) {
                    requestView();// 请求open状态
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llChangePasswd: {// 修改密码
                Intent it = new Intent(this, ChangePasswdActivity.class);
                startActivity(it);
                break;
            }
            case R.id.ivTopBack:
                finish();
                break;

            case R.id.llDaoju: {// 物品列表
                Intent it = new Intent(this, WodeDaojuActivity.class);
                startActivity(it);
                break;
            }

            case R.id.llClearCache: {// 清除缓存
                // Reset first so updateCacheSize, run from the IM clear callback, rebuilds the
                // total from zero instead of adding to the old figure.
                cachSize = 0;
                imageLoader.clearMemoryCache();
                imageLoader.clearDiscCache();
                // The image loader caches and the app cache folder are wiped synchronously; the IM
                // SDK cache is cleared asynchronously below.
                Utils.DeleteRecursive(new File(MyGlobal.cache_path), true);
                /**
                 * mCacheService来自IM SDK，用来清除其缓存
                 */
                mCacheService.clearCache(new IWxCallback() {

                    @Override
                    public void onSuccess(Object... result) {
                        // The size is refreshed on both success and error so the label always
                        // reflects what remains.
                        updateCacheSize();
                    }

                    @Override
                    public void onError(int code, String info) {
                        updateCacheSize();
                    }

                    @Override
                    public void onProgress(int progress) {

                    }
                });
                break;
            }

            case R.id.llexit:// 退出登录
                // Debounces the exit row so a quick double tap cannot open two confirmation
                // dialogs.
                if (!ButCommonUtils.isFastDoubleClick()) {
                    showConfirmDialog();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds a custom dialog by replacing the window content of a plain AlertDialog after show(),
     * which is why the views are looked up through the window.
     */
    public void showConfirmDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口的内容页面
        window.setContentView(R.layout.alertdialoginfo);
        WindowManager.LayoutParams p = window.getAttributes();
        // Sized from the stored screen dimensions; for a 1080 by 1920 screen this gives 864 wide
        // by 576 high, the int cast dropping any fraction.
        p.height = (int) (myglobal.SCR_HEIGHT * 0.3);
        p.width = (int) (myglobal.SCR_WIDTH * 0.8);
        window.setAttributes(p);
        TextView info = (TextView) window.findViewById(R.id.info);
        info.setText("确定要退出吗？");
        TextView ok = (TextView) window.findViewById(R.id.ok);
        ok.setText("确定");
        TextView cancel = (TextView) window.findViewById(R.id.cancel);
        cancel.setText("取消");
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only starts the server logout; the IM logout follows later from handler if the
                // server reports success.
                requestLogout();
                dlg.cancel();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });
    }

    /**
     * 旺信退出登录
     */
    public void logout_chat() {

        // Second stage of logout, reached only after the server returned resultCode "1".
        final IYWLoginService mLoginService = mIMKit.getLoginService();

        mLoginService.logout(new IWxCallback() {

            @Override
            public void onSuccess(Object... arg0) {
                Toast.makeText(mContext, "退出成功！", Toast.LENGTH_SHORT).show();
                // On success the local session is wiped: auto-login is reset, the in-memory and
                // saved user id are emptied, and the login type is set to 0.
                LoginSampleHelper.getInstance().setAutoLoginState(YWLoginState.idle);
                // 清空用户id
                myglobal.user.id = "";
                Utils.setUserInfo(mContext, "id", "");
                Utils.setLoginType(mContext, 0);
                // 发送退出登录广播
                Intent it = new Intent("com.dalvatra.meiliwenhua.logout");
                // Sent locally so other screens of the app registered for this action can react
                // before this one finishes.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);
                finish();
            }

            @Override
            public void onProgress(int arg0) {

            }

            @Override
            public void onError(int arg0, String arg1) {
                Toast.makeText(mContext, "退出失败！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Receives the logout reply; what 0 is treated as a parsed result map, any other value as a
     * network failure.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            // Runs before the switch so the waiting view and thread flag are released on every
            // outcome, letting another request start.
            hideWaitingView();
            setThread_flag(false);
            switch (msg.what) {
                case 0:
                    HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
                    try {
                        // Concatenating with "" turns a missing code into "null" rather than
                        // throwing; a null map still throws and is caught below.
                        String status = "" + hashMap.get("resultCode");
                        if ("1".equals(status)) {
                            logout_chat();
                        } else {
                            if (mContext != null) {
                                String msgContent = "" + hashMap.get("resultMsg");
                                shortToast(msgContent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        shortToast("抱歉数据异常");
                    }
                    break;
                default:
                    if (mContext != null) {
                        shortToast("网路不给力!");
                    }
                    break;
            }

        }

    };

    /**
     * The thread flag is set before the network check and cleared on every early exit, so it stays
     * set only while a postMap is outstanding.
     */
    private void requestLogout() {
        if (!getThread_flag()) {
            setThread_flag(true);
            if (ServerUrl.isNetworkConnected(mContext)) {
                try {
                    HashMap<String, String> fields = new HashMap<String, String>();
                    fields.put("userId", myglobal.user.id);
                    postMap("http://server.example:8080/mlwh-app/login/loginExit.do", fields, handler);
                    // Shown after postMap returns; if postMap throws, the catch clears the flag
                    // and no waiting view appears.
                    showWaitingView();
                } catch (Exception e) {
                    e.printStackTrace();
                    setThread_flag(false);
                }
            } else {
                setThread_flag(false);
                if (mContext != null) {
                    shortToast("网络连接不可用");
                }
            }
        }

    }

    /**
     * Commits or reverts the push switch according to the server reply.
     */
    private Handler pushHandler = new Handler() {

        public void handleMessage(Message msg) {
            hideWaitingView();
            setThread_flag(false);
            switch (msg.what) {
                case 0:
                    HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
                    try {
                        String status = "" + hashMap.get("resultCode");
                        if ("1".equals(status)) {
                            // isPush still holds the value sent, so the notification sound,
                            // vibration and quiet settings follow the accepted choice.
                            if ("1".equals(isPush)) {
                                SetStatus(true);
                            } else {
                                SetStatus(false);
                            }
                            // Committing the new baseline before saving means a later identical
                            // toggle is ignored by the listener.
                            beforePushState = isPush;
                            myglobal.user.isPush = isPush;
                            Utils.setUserInfo(mContext, "isPush", isPush);
                        } else {
                            // Turning the switch back re-enters the listener, but the value then
                            // equals beforePushState, so no second request is made.
                            if (beforePushState.equals("1")) {
                                sbTongzhi.turnOn();
                            } else {
                                sbTongzhi.turnOff();
                            }
                            if (mContext != null) {
                                String msgContent = "" + hashMap.get("resultMsg");
                                shortToast(msgContent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        shortToast("抱歉数据异常");
                    }
                    break;
                default:
                    // A failed transport also restores the last accepted state so the switch never
                    // shows an unsaved value.
                    if (beforePushState.equals("1")) {
                        sbTongzhi.turnOn();
                    } else {
                        sbTongzhi.turnOff();
                    }
                    if (mContext != null) {
                        shortToast("网路不给力!");
                    }
                    break;
            }

        }

    };

    /**
     * Handles the visibility reply with the same commit-or-revert steps as pushHandler, using the
     * isView fields.
     */
    private Handler viewHandler = new Handler() {

        public void handleMessage(Message msg) {
            hideWaitingView();
            setThread_flag(false);
            switch (msg.what) {
                case 0:
                    HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
                    try {
                        String status = "" + hashMap.get("resultCode");
                        if ("1".equals(status)) {
                            if ("1".equals(beforePushState)) {
                                SetStatus(true);
                            } else {
                                SetStatus(false);
                            }
                            // Updates the baseline, the global user and saved user info together
                            // so all three agree on the accepted value.
                            beforeViewState = isView;
                            myglobal.user.isView = isView;
                            Utils.setUserInfo(mContext, "isView", isView);
                        } else {
                            // On a refusal the server message is shown and the switch returns to
                            // the committed state without a new request.
                            if (beforeViewState.equals("1")) {
                                sbView.turnOn();
                            } else {
                                sbView.turnOff();
                            }
                            if (mContext != null) {
                                String msgContent = "" + hashMap.get("resultMsg");
                                shortToast(msgContent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        shortToast("抱歉数据异常");
                    }
                    break;
                default:
                    if (beforeViewState.equals("1")) {
                        sbView.turnOn();
                    } else {
                        sbView.turnOff();
                    }
                    if (mContext != null) {
                        shortToast("网路不给力!");
                    }
                    break;
            }

        }

    };

    /**
     * One flag drives three settings; quiet is the inverse, so true gives sound and vibration with
     * quiet off.
     */
    private void SetStatus(boolean status) {
        mNotificationSettings.setNeedSound(status);
        mNotificationSettings.setNeedVibrator(status);
        mNotificationSettings.setNeedQuiet(!status);
    }

    private void requestPush() {
        // If another request holds the flag, nothing is sent and the switch keeps its new
        // position.
        if (!getThread_flag()) {
            setThread_flag(true);
            if (ServerUrl.isNetworkConnected(mContext)) {
                try {
                    HashMap<String, String> fields = new HashMap<String, String>();
                    fields.put("userId", myglobal.user.id);
                    fields.put("isPush", isPush);
                    // Sends the candidate value; the stored state changes only when pushHandler
                    // sees resultCode "1".
                    postMap("http://server.example:8080/mlwh-app/userInfo/setIsPush.do", fields, pushHandler);
                    showWaitingView();
                } catch (Exception e) {
                    e.printStackTrace();
                    setThread_flag(false);
                }
            } else {
                setThread_flag(false);
                if (mContext != null) {
                    shortToast("网络连接不可用");
                }
            }
        }

    }

    private void requestView() {
        // Same guard and network check as requestPush, posting isView to the visibility endpoint.
        if (!getThread_flag()) {
            setThread_flag(true);
            if (ServerUrl.isNetworkConnected(mContext)) {
                try {
                    HashMap<String, String> fields = new HashMap<String, String>();
                    fields.put("userId", myglobal.user.id);
                    fields.put("isView", isView);
                    postMap("http://server.example:8080/mlwh-app/userInfo/setIsUserDataView.do", fields,
                            viewHandler);
                    showWaitingView();
                } catch (Exception e) {
                    e.printStackTrace();
                    setThread_flag(false);
                }
            } else {
                setThread_flag(false);
                if (mContext != null) {
                    shortToast("网络连接不可用");
                }
            }
        }
    }

    private void updateCacheSize() {
        // Each source is integer-divided by 1024 twice, truncating at every step, e.g. 5,000,000
        // gives 4882 and then 4; three truncated parts can sum to less than the true total.
        cachSize += Utils.calcCacheCapacity(this, null) / 1024 / 1024;
        cachSize += Utils.calcCacheCapacity(this, new File(MyGlobal.cache_path)) / 1024 / 1024;
        // The IM cache size arrives asynchronously; the local sizes are already added, and the
        // label is written only when this callback succeeds.
        mCacheService.getCacheSize(new IWxCallback() {

            @Override
            public void onSuccess(Object... result) {
                if (result != null && result.length > 0) {
                    // The first result is parsed as a number from its string form; empty or null
                    // results leave the label unchanged.
                    double size = Double.parseDouble(result[0].toString());
                    mUIHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The cast applies to size before dividing, so 3,145,728.0 becomes
                            // 3145728 and then 3 MB; values above the int range saturate to
                            // Integer.MAX_VALUE before division.
                            cachSize += (int) size / 1024 / 1024;
                            tvCacheSize.setText(cachSize + "MB");
                        }
                    });
                }
            }

            @Override
            public void onError(int code, String info) {

            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }
}
