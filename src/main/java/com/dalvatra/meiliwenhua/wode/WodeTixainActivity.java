/*
 * Runs the withdrawal request screen. Each resume posts the user id to fetch the coin balance and
 * conversion rate, and getDataHandler shows the balance and the cash amount it allows, then
 * reveals the form. As the user types an amount, the text watcher shows how many coins it will
 * cost, using the rate stored by that handler. Confirming checks the three fields and that the
 * amount is within the allowed cash amount, then posts the request; setDataHandler opens
 * WodeMeidouActivity on success. The base class's thread flag keeps a second fetch from starting
 * while one is pending.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.ui.ScrollViewExt;

import java.util.HashMap;

/**
 * 魅币提现申请
 */
public class WodeTixainActivity extends BaseFragmentActivity {
    ScrollViewExt llContent;
    TextView tvCurrentmeidou;
    TextView tvAmountAvailable;
    TextView tvDecMeidouCount;
    EditText etLogin;
    EditText etName;
    EditText etAmount;

    /**
     * Coins charged per unit of entered amount; it stays 0 until the first successful fetch, so
     * the watcher shows a deduction of 0 until then.
     */
    int meiCoinRate = 0;
    /**
     * Last deduction computed by the text watcher, kept only for the label it builds.
     */
    long decMeidou = 0;
    /**
     * Largest amount requestTixian accepts; it is 0 until data loads, so any positive amount is
     * rejected before that.
     */
    long amountAvailable = 0;

        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_tixian);

        initView();
        initListener();
        initBroadcastReceiver();

    }

    private void initView() {
        ((TextView) findViewById(R.id.tvTopTitle)).setText("提现");
        findViewById(R.id.ivTopBack).setOnClickListener(this);
        findViewById(R.id.tvQueren).setOnClickListener(this);

        llContent = (ScrollViewExt) this.findViewById(R.id.svMain);
        // Kept hidden until getDataHandler gets a successful response, so no zero or stale figures
        // are shown.
        llContent.setVisibility(View.INVISIBLE);
        tvCurrentmeidou = (TextView) this.findViewById(R.id.tvCurrentMeidou);
        tvAmountAvailable = (TextView) this.findViewById(R.id.tvAmountAvailable);
        tvDecMeidouCount = (TextView) this.findViewById(R.id.tvDecMeidou);
        etLogin = (EditText) this.findViewById(R.id.etLogin);
        etName = (EditText) this.findViewById(R.id.etName);
        etAmount = (EditText) this.findViewById(R.id.etAmount);

        etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field also clears the deduction label instead of showing a cost for
                // nothing.
                if (s.length() < 1) {
                    tvDecMeidouCount.setText("");
                } else {
                    try {
                        // Example: typing 25 with a rate of 100 gives 2500 coins; text that does
                        // not parse as a long returns early and leaves the previous label in
                        // place.
                        decMeidou = Long.parseLong(s.toString()) * meiCoinRate;
                    } catch (NumberFormatException nfe) {
                        return;
                    }
                    tvDecMeidouCount.setText("本次提现将扣除 【" + decMeidou + "】魅豆");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initListener() {
    }

    private void initBroadcastReceiver() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hidden again on every resume so the form reappears only after fresh data arrives.
        llContent.setVisibility(View.INVISIBLE);

        this.RefreshData();
    }

    private void RefreshData() {
        // A true flag means a fetch is still pending; it is cleared in the handlers or in the
        // no-network branch of getData.
        if (getThread_flag()) {
            return;
        }
        this.setThread_flag(true);

        getData();
    }

    /**
     * 获取数据
     */
    public void getData() {
        // Without a network no handler will run, so the flag is reset here to let the next resume
        // try again.
        if (ServerUrl.isNetworkConnected(mContext)) {
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("userId", myglobal.user.id);

                // The response is delivered to getDataHandler, which also hides the waiting view
                // shown just after this post.
                postMap("http://api.example:8080/mlwh-app/userInfo/getWithdrawData.do", params, getDataHandler);
                this.showWaitingView();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            setThread_flag(false);
            if (mContext != null) {
                shortToast("网络连接不可用");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivTopBack:
                finish();
                break;
            case R.id.tvQueren:
                this.requestTixian();
                break;
        }
    }

    private void requestTixian() {
        // Fields are checked in screen order; the first empty one gets focus and a toast, and
        // nothing is sent.
        if (etLogin.getText().length() < 1) {
            shortToast("请输入支付宝账号。");
            etLogin.requestFocus();
            return;
        }

        if (etName.getText().length() < 1) {
            shortToast("请输入支付宝姓名。");
            etName.requestFocus();
            return;
        }

        if (etAmount.getText().length() < 1) {
            shortToast("请输入提现金额。");
            etAmount.requestFocus();
            return;
        }

        long amount;
        // Text that is not a number or is beyond the long range becomes Long.MAX_VALUE, so it
        // always fails the limit check below and the field is cleared.
        try {
            amount = Long.parseLong(etAmount.getText().toString());
        } catch (NumberFormatException nfe) {
            amount = Long.MAX_VALUE;
        }
        // Example: a balance of 1050 coins at a rate of 100 gives an allowance of 10, so entering
        // 11 is rejected with that limit in the toast.
        if (amount > amountAvailable) {
            etAmount.setText("");
            etAmount.requestFocus();
            shortToast("提现金额不能超过" + this.amountAvailable + "元。\n请再次输入。");
            return;
        }

        this.doRequestTixian();
    }

    private void doRequestTixian() {
        if (ServerUrl.isNetworkConnected(mContext)) {
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("userId", myglobal.user.id);
                params.put("payaccount", etLogin.getText().toString());
                params.put("payusername", etName.getText().toString());
                // The amount goes to the server as the typed text, already checked above to parse
                // and be within the allowance.
                params.put("renminbi", etAmount.getText().toString());

                // The result goes to setDataHandler; unlike getData, no thread flag is set before
                // this post.
                postMap("http://api.example:8080/mlwh-app/userInfo/setWithdrawData.do", params, setDataHandler);
                this.showWaitingView();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            if (mContext != null) {
                shortToast("网络连接不可用");
            }
        }
    }

    /**
     * 显示数据
     */
    private Handler getDataHandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            // Hiding the waiting view and clearing the flag come first, so they happen on every
            // outcome, including errors.
            WodeTixainActivity.this.hideWaitingView();
            WodeTixainActivity.this.setThread_flag(false);

            switch (msg.what) {
                case 0:
                    HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;

                    try {
                        // Concatenating with an empty string turns a missing code into the text
                        // "null", which falls to the else branch rather than throwing.
                        String resultCode = "" + res.get("resultCode");
                        if ("1".equals(resultCode)) {
                            Gson gson = new Gson();
                            // The data object is written back to JSON by Gson and re-read by
                            // fastjson so its fields can be fetched by name.
                            String data = gson.toJson(res.get("data"));
                            JSONObject diyResult = JSON.parseObject(data);
                            String totalMeidou = diyResult.getString("meiCoin");
                            tvCurrentmeidou.setText(totalMeidou + "魅豆");
                            try {
                                // Example: meiCoin "1050" and meiCoinRate "100" give 10, since
                                // integer division drops the remainder. If either value fails to
                                // parse, the rate falls back to 1 and the allowance to 0. A rate
                                // of "0" makes the division throw instead, which the outer catch
                                // reports, and the form stays hidden.
                                meiCoinRate = Integer.parseInt(diyResult.getString("meiCoinRate"));
                                amountAvailable = Long.parseLong(totalMeidou) / meiCoinRate;
                            } catch (NumberFormatException nfe) {
                                meiCoinRate = 1;
                                amountAvailable = 0;
                            }
                            tvAmountAvailable.setText(amountAvailable + "元");

                            // Only a successful response reveals the form.
                            llContent.setVisibility(View.VISIBLE);
                        } else {
                            if (mContext != null) {
                                String resultMsg = "" + res.get("resultMsg");
                                shortToast(resultMsg);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        shortToast("抱歉数据异常");
                    }
                    break;
                // Any message code other than 0 is reported as a network problem.
                default:
                    if (mContext != null) {
                        shortToast("网路不给力!");
                    }
                    break;
            }
        }
    };

    /**
     * 处理提现申请结果
     */
    private Handler setDataHandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            WodeTixainActivity.this.hideWaitingView();
            WodeTixainActivity.this.setThread_flag(false);

            switch (msg.what) {
                case 0:
                    HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;

                    try {
                        String resultCode = "" + res.get("resultCode");
                        if ("1".equals(resultCode)) {
                            // On success, the coin screen opens and this one finishes, so Back
                            // does not return to the filled-in form.
                            shortToast("已提交申请，请耐心等待");
                            Intent it = new Intent(mContext, WodeMeidouActivity.class);
                            startActivity(it);
                            finish();
                        } else {
                            if (mContext != null) {
                                String resultMsg = "" + res.get("resultMsg");
                                shortToast(resultMsg);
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
}
