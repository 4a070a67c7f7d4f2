/*
 * Shows a change-password form with old, new and confirmation fields, checks the input locally and
 * posts the change to the server. Two eye icons toggle plain-text display of the old and new
 * passwords; while the new one is shown, the confirmation field is hidden and the confirm check is
 * skipped. Submitting goes from onClick to getdata, which sends the request with handler as the
 * callback. The handler clears the busy flag and either opens the login screen on success or shows
 * the server's message.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.main.LoginActivity;

import java.util.HashMap;

public class ChangePasswdActivity extends BaseFragmentActivity {

    EditText etOldPasswd;
    EditText etNewPasswd;
    EditText etConfirmPasswd;
    ImageView ivPwdVisiblity1;
    ImageView ivPwdVisiblity2;
    /**
     * Toggle states for the two eye icons; isPwdVisible2 also decides whether the confirmation
     * field takes part in validation.
     */
    boolean isPwdVisible1 = false;
    boolean isPwdVisible2 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_passwd);
        initView();
    }
    private void initView() {
        ((TextView) findViewById(R.id.tvTopTitle)).setText("修改密码");
        // The activity itself receives these clicks, and onClick dispatches them by view id.
        findViewById(R.id.ivTopBack).setOnClickListener(this);
        findViewById(R.id.tvOK).setOnClickListener(this);
        etOldPasswd = (EditText) findViewById(R.id.etOldPasswd);
        etNewPasswd = (EditText) findViewById(R.id.etNewPasswd);
        etConfirmPasswd = (EditText) findViewById(R.id.etConfirmPasswd);
        ivPwdVisiblity1 = (ImageView) findViewById(R.id.ivSetConfirm);
        ivPwdVisiblity1.setOnClickListener(this);
        ivPwdVisiblity2 = (ImageView) findViewById(R.id.ivSetConfirm2);
        ivPwdVisiblity2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSetConfirm:
                setPwdVisiblity1();
                break;
            case R.id.ivSetConfirm2:
                setPwdVisiblity2();
                break;
            case R.id.tvOK:
                // Ignores a quick second tap, then validates. Both fields must be non-blank after
                // trimming, while the 6-12 length check uses the untrimmed text, so "  abc "
                // counts as 6 characters and passes.
                if (!ButCommonUtils.isFastDoubleClick()){
                    if (etOldPasswd.getText() == null || "".equals(etOldPasswd.getText().toString().trim())){
                        shortToast("请输入原密码");
                        return;
                    }
                    if (etNewPasswd.getText() == null || "".equals(etNewPasswd.getText().toString().trim())) {
                        shortToast("请输入新密码");
                        return;
                    }
                    // With the new password in plain view the confirmation field is invisible, so
                    // only the length is checked before sending.
                    if (isPwdVisible2) {
                        if (etNewPasswd.length() >= 6 && etNewPasswd.length() <=12) {
                            getdata();
                        } else {
                            shortToast("请设置6-12位密码，字母或数字！");
                        }
                    } else {
                        if (etConfirmPasswd.getText() != null && !"".equals(etConfirmPasswd.getText().toString().trim())) {
                            // The match is exact and untrimmed: "abc123" and "abc123 " differ and
                            // produce the mismatch toast.
                            if (etNewPasswd.getText().toString().equals(etConfirmPasswd.getText().toString())) {
                                if (etNewPasswd.length() >= 6 && etNewPasswd.length() <=12) {
                                    getdata();
                                } else {
                                    shortToast("请设置6-12位密码，字母或数字！");
                                }
                            } else {
                                shortToast("亲,两次输入的密码不一致,请确认");
                            }
                        } else {
                            shortToast("请再次输入新密码");
                        }

                    }
                }

                break;
            case R.id.ivTopBack:
                finish();
                break;
        }
    }
    private void setPwdVisiblity1() {
        isPwdVisible1 = !isPwdVisible1;
        // Showing uses plain text input; hiding restores the password variation and resets the
        // typeface, since the password variation otherwise switches the field to a monospace font.
        if (isPwdVisible1) {
            ivPwdVisiblity1.setImageResource(R.drawable.eye_open);
            etOldPasswd.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            etOldPasswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etOldPasswd.setTypeface(Typeface.DEFAULT);
            ivPwdVisiblity1.setImageResource(R.drawable.eye_closed);
        }
    }
    private void setPwdVisiblity2() {
        isPwdVisible2 = !isPwdVisible2;
        if (isPwdVisible2) {
            ivPwdVisiblity2.setImageResource(R.drawable.eye_open);
            etNewPasswd.setInputType(InputType.TYPE_CLASS_TEXT);
            etConfirmPasswd.setVisibility(View.INVISIBLE);
        } else {
            etNewPasswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etNewPasswd.setTypeface(Typeface.DEFAULT);
            etConfirmPasswd.setVisibility(View.VISIBLE);
            ivPwdVisiblity2.setImageResource(R.drawable.eye_closed);
        }
    }

    private void getdata() {
        // The thread flag blocks a second request while one is pending; it is set just before the
        // post and cleared in handler.
        if (!getThread_flag()) {
            if (ServerUrl.isNetworkConnected(this)) {
                try {
                    HashMap<String, String> fields = new HashMap<String, String>();
                    // The server receives the user id and both passwords exactly as typed, without
                    // trimming.
                    fields.put("userId", myglobal.user.id);
                    fields.put("oldPwd", etOldPasswd.getText().toString());
                    fields.put("pwd", etNewPasswd.getText().toString());
                    setThread_flag(true);
                    finalHttp.postMap("http://server.example:8080/mlwh-app/userBaseInfo/changePwd.do",
                            fields, handler);
                    showWaitingView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (this != null) {
                shortToast("网络连接不可用");
            }
        }
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Clears the busy flag and the waiting view before looking at the outcome, whatever
            // message arrives.
            setThread_flag(false);
            hideWaitingView();
            switch (msg.what) {
                // what 0 carries the reply map; resultCode is compared as text, so a missing code
                // becomes "null" and falls through to showing resultMsg.
                case 0:
                    HashMap<String, Object> result = (HashMap) msg.obj;
                    try {
                        String status = "" + result.get("resultCode");
                        if ("1".equals(status)) {
                            shortToast("密码修改成功,马上试试吧");
                            // On success opens the login screen and closes this one.
                            Intent intent = new Intent(ChangePasswdActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            String message = "" + result.get("resultMsg");
                            shortToast(message);
                        }
                    } catch (Exception e) {
                        shortToast("抱歉数据异常");
                    }
                    break;
                // Any other message type is reported as a network failure.
                default:
                    shortToast("网路不给力!");
                    break;
            }
        }
    };
}
