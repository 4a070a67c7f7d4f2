/*
 * Shows the detail of one points-redeemable entry named by the "id" extra and lets the user add it
 * to a cart, buy it now or redeem it directly. The "pos" extra picks the mode: 1 shows the cart
 * and buy panel and fetches from the gift detail endpoint, and 2 shows only the direct-redeem
 * button and fetches from the item detail endpoint. Each request has its own Handler. handler
 * parses the detail into jiFenDaoJuDto and fills the views, while duihuanhandler and carhandler
 * only toast the outcome. The quantity lives in temp and is mirrored into the num TextView, and
 * every request or Intent reads the text of num rather than temp.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.data.UserInfo;
import com.dalvatra.meiliwenhua.data.jiFenDaoJuDto;
import com.dalvatra.meiliwenhua.main.LoginActivity;
import com.dalvatra.meiliwenhua.shangcheng.sousuo;

import java.util.HashMap;

public class WodeJifenLipinInfoActivity extends BaseFragmentActivity {

    private TextView shuming, jifen;
    private RelativeLayout spinfo;
    private ImageView tu, gwc;
    private Button btjia, btjian, jrgwc, ljgm, xndqljdh;
    private TextView num;
    /**
     * Quantity counter. It starts at 1 to match the initial selection and is only changed by the
     * plus and minus buttons, each of which rewrites num's text.
     */
    private int temp = 1;
    private String id;
    private UserInfo userInfo;
    protected LinearLayout lplayout;
    /**
     * Defaults to 0 when the extra is absent. Neither branch in initView then matches, so no
     * request is sent and both panels keep their layout visibility.
     */
    private int pos = 0;
    /**
     * Stays null until a detail response with resultCode "1" is parsed, which is why the
     * detail-page click checks it first.
     */
    private jiFenDaoJuDto jiFenDaoJuDto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_jifenduihuan_info);
        initView();
    }

    private void initView() {
        ((TextView) this.findViewById(R.id.tvTopTitle)).setText("礼品详情");
        this.findViewById(R.id.ivTopBack).setOnClickListener(this);
        ((ImageView) this.findViewById(R.id.ivTopRight)).setImageResource(R.drawable.home_title_image_a);
        this.findViewById(R.id.ivTopRight).setVisibility(View.VISIBLE);
        this.findViewById(R.id.ivTopRight).setOnClickListener(this);
        shuming = (TextView) findViewById(R.id.shuming);
        jifen = (TextView) findViewById(R.id.xianjia);
        spinfo = (RelativeLayout) findViewById(R.id.shangpingxiangqing);
        tu = (ImageView) findViewById(R.id.tu);
        gwc = (ImageView) findViewById(R.id.shcgwc);
        num = (TextView) findViewById(R.id.et01);
        btjia = (Button) findViewById(R.id.btjia);
        btjian = (Button) findViewById(R.id.btjian);
        jrgwc = (Button) findViewById(R.id.jiarugwc);
        ljgm = (Button) findViewById(R.id.lijigm);
        lplayout = (LinearLayout) findViewById(R.id.lplayout);
        xndqljdh = (Button) findViewById(R.id.xndqljdh);

        btjia.setOnClickListener(this);
        btjian.setOnClickListener(this);
        jrgwc.setOnClickListener(this);
        ljgm.setOnClickListener(this);
        gwc.setOnClickListener(this);
        spinfo.setOnClickListener(this);
        xndqljdh.setOnClickListener(this);

        // The same id is sent as the "id" parameter by the detail, redeem and add-to-cart
        // requests.
        id = this.getIntent().getStringExtra("id");
        pos = this.getIntent().getIntExtra("pos", 0);

        if (pos == 1) {
            xndqljdh.setVisibility(View.GONE);
            lplayout.setVisibility(View.VISIBLE);
            // The gift mode shows lplayout with the cart and buy buttons and hides the
            // direct-redeem button. The item mode below does the reverse.
            getdata("http://server.example:8080/mlwh-app/redeem/redeemGiftInfo.do");
        } else if (pos == 2) {
            xndqljdh.setVisibility(View.VISIBLE);
            lplayout.setVisibility(View.GONE);
            getdata("http://server.example:8080/mlwh-app/redeem/redeemItemInfo.do");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivTopBack:
                WodeJifenLipinInfoActivity.this.finish();
                break;
            case R.id.shangpingxiangqing:
                // Ignores a repeated tap within the helper's interval, so one click cannot start
                // the same screen or request twice.
                if (!ButCommonUtils.isFastDoubleClick()) {
                    // The detail page URL comes from the parsed DTO. Before the fetch returns, or
                    // after it fails, there is nothing to open.
                    if (jiFenDaoJuDto == null) {
                        shortToast("抱歉数据异常");
                        break;
                    }
                    try {
                        Intent result = new Intent(this, Web.class);
                        result.putExtra("URL", jiFenDaoJuDto.getHtmlPath());
                        startActivity(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            case R.id.xndqljdh:
                if (!ButCommonUtils.isFastDoubleClick()) {
                    if (isLogin()) {
                        // Redeeming needs a logged-in user. Otherwise the login screen opens, and
                        // the user must tap again after returning.
                        userInfo = myglobal.user;
                        duihuanData(userInfo.id);
                    } else {
                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.shcgwc:
                if (!ButCommonUtils.isFastDoubleClick()) {
                    if (isLogin()) {
                        Intent intent = new Intent(this, LiPinGouWuCheActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.jiarugwc:
                if (!ButCommonUtils.isFastDoubleClick()) {
                    if (isLogin()) {
                        intoLPcarData(myglobal.user.id);
                    } else {
                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.lijigm:
                if (!ButCommonUtils.isFastDoubleClick()) {
                    if (isLogin()) {
                        Intent intent = new Intent(this, WodeQuerendingdanActivity.class);
                        intent.putExtra("goodsId", id);
                        // Passes the displayed quantity as a string. "type" is set to "2" for this
                        // flow.
                        intent.putExtra("goodsCount", num.getText().toString());
                        intent.putExtra("type", "2");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.btjian:
                // Keeps the quantity at 1 or more. For example, temp 2 becomes 1, and a tap at 1
                // changes nothing.
                if (temp > 1) {
                    temp--;
                    num.setText(temp + "");
                }
                break;
            case R.id.btjia:
            // No upper bound is checked here, and there is no fast-click guard.
            temp++;
            num.setText(temp + "");
            break;
            case R.id.ivTopRight:
                if (!ButCommonUtils.isFastDoubleClick()) {
                    Intent fanhui = new Intent(this, sousuo.class);
                    startActivity(fanhui);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the thread that created the activity. It is built during field initialisation, so
     * the main thread is used and it may touch views. A what of 0 carries the response map. Any
     * other value is treated as a network failure.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Hidden first so the waiting view is cleared on every outcome, including a parse
            // exception.
            hideWaitingView();
            switch (msg.what) {
                case 0:
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    try {
                        // Prefixing "" turns a missing code into the string "null", so the equals
                        // test fails cleanly instead of throwing.
                        String resultCode = "" + result.get("resultCode");
                        if ("1".equals(resultCode)) {
                            Gson gs = new Gson();
                            // The "data" value arrives as a generic structure. It is serialised
                            // back to JSON with Gson and then read into the DTO class.
                            jiFenDaoJuDto = gs.fromJson(gs.toJson(result.get("data")), jiFenDaoJuDto.class);
                            if (jiFenDaoJuDto != null) {
                                setView(jiFenDaoJuDto);
                            }

                        } else if (mContext != null) {
                            String resultMsg = "" + result.get("resultMsg");
                            shortToast(resultMsg);
                        }
                    } catch (Exception e) {
                        // Also catches a null result map or views that fail to bind.
                        shortToast("抱歉数据异常");
                    }
                    break;
                default:
                    // Reached for any non-zero what.
                    if (mContext != null) {
                        shortToast("网路不给力!");
                    }
                    break;
            }
        }
    };

    /**
     * Posts the id to the mode's URL. Its reply is parsed by handler.
     */
    private void getdata(String url) {
        if (ServerUrl.isNetworkConnected(this)) {
            try {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("id", id);
                finalHttp.postMap(url, data, handler);
                // The waiting view is shown only after the post is queued. If postMap throws, no
                // spinner appears and handler never hides one.
                showWaitingView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (this != null) {
            shortToast("网络连接不可用");
        }
    }

    /**
     * Handles the direct-redeem response. It shows a toast for success or the server's resultMsg,
     * and does not refresh the screen.
     */
    private Handler duihuanhandler = new Handler() {
        public void handleMessage(Message msg) {
            hideWaitingView();
            switch (msg.what) {
                case 0:
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    try {
                        String resultCode = "" + result.get("resultCode");
                        if ("1".equals(resultCode)) {
                            shortToast("兑换成功");
                        } else if (mContext != null) {
                            String resultMsg = "" + result.get("resultMsg");
                            shortToast(resultMsg);
                        }
                    } catch (Exception e) {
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
     * Handles the add-to-cart response the same way as duihuanhandler, with a different success
     * toast.
     */
    private Handler carhandler = new Handler() {
        public void handleMessage(Message msg) {
            hideWaitingView();
            switch (msg.what) {
                case 0:
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    try {
                        String resultCode = "" + result.get("resultCode");
                        if ("1".equals(resultCode)) {
                            shortToast("添加成功");
                        } else if (mContext != null) {
                            String resultMsg = "" + result.get("resultMsg");
                            shortToast(resultMsg);
                        }
                    } catch (Exception e) {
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
     * Sends the entry id, the user id and the trimmed quantity text as "num". The reply goes to
     * duihuanhandler.
     */
    private void duihuanData(String userId) {
        if (ServerUrl.isNetworkConnected(this)) {
            try {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("id", id);
                data.put("userId", userId);
                data.put("num", num.getText().toString().trim());
                postMap("http://server.example:8080/mlwh-app/redeem/redeemCartPayForItem.do", data, duihuanhandler);
                showWaitingView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mContext != null) {
            shortToast("网络连接不可用");
        }
    }

    private void intoLPcarData(String userId) {
        if (ServerUrl.isNetworkConnected(this)) {
            try {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("id", id);
                data.put("userId", userId);
                // The cart endpoint takes the quantity under "prodNum", while the redeem request
                // uses "num".
                data.put("prodNum", num.getText().toString().trim());
                postMap("http://server.example:8080/mlwh-app/redeem/addToCart.do", data, carhandler);
                showWaitingView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mContext != null) {
            shortToast("网络连接不可用");
        }
    }

    /**
     * Fills the name, the points cost with its suffix, and the image from the parsed DTO.
     */
    private void setView(jiFenDaoJuDto dto) {
        shuming.setText(dto.getName() + "");
        jifen.setText(dto.getNeedScore() + "积分");
        // The cast requires tu's parent to be a LinearLayout. Any other parent throws
        // ClassCastException.
        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) tu.getLayoutParams();
        // The image is half the screen width with a 4:3 ratio. For example, SCR_WIDTH 1080 gives a
        // width of 540 and a height of 540*3/4 = 405.
        lparams.width = myglobal.SCR_WIDTH * 1 / 2;
        lparams.height = lparams.width * 3 / 4;
        tu.setLayoutParams(lparams);
        showImageByLoader(dto.getImgUrl(), tu, optionsUser, 1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onPageStart in onResume so the analytics page span covers the time this
        // screen is in front.
        MobclickAgent.onPageEnd("积分首页"); // 友盟统计
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("积分首页");
    }

}
