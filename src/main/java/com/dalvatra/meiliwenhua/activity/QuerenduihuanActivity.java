/*
 * Shows a confirmation screen for redeeming one points-priced item and sends the redemption
 * request. getData, run at the end of initViews, reads the item and quantity from the launching
 * intent, fills the one-row list and the total-points label, and blanks the receiver fields.
 * Tapping the address area starts XindizhiActivity with request code 100, and onActivityResult
 * copies the first stored ReceiverInfo into those fields. The redeem button sends an addtocart GET
 * request whose reply goes to handler, which closes the loading dialog and then either finishes
 * the screen or shows the server's message.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.adapter.DuiHuanAdapter;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.IntegralGoodsInfo;
import com.dalvatra.meiliwenhua.entity.IntegralOrderItem;
import com.dalvatra.meiliwenhua.entity.ReceiverInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ********************************************
 * <p/>
 * Description    确认兑换页面
 **********************************************
 */
public class QuerenduihuanActivity extends BaseActivity {

    private NoScrollListView listview;
    private DuiHuanAdapter adapter;

    private RelativeLayout back;
    private TextView id_yjz;
    /**
     * Not read or written anywhere in this class; the list shown on screen is dataList.
     */
    private ArrayList<IntegralOrderItem> goodsInfos = new ArrayList<IntegralOrderItem>();
    private IntegralOrderItem integralOrderItem;
    private TextView quyu, address, telephone, name;
    private LinearLayout shouhuoxinxi;// 收货地址布局
    private Button fukuan;// 立即兑换按钮
    private FinalDb finalDb;
    private UserInfo userInfo;
    private Intent intent;
    /**
     * Replaced in getData by the "num" intent extra, so it becomes null if that extra is absent;
     * it is sent as goods_num and multiplied by the unit price.
     */
    private String num = "0";
    private FinalHttp finalHttp;
    private FinalBitmap finalBitmap;
    private ArrayList<HashMap<String, Object>> addressList;
    /**
     * Backs the adapter and holds exactly one row per getData call, with the keys image, title,
     * xianjia and num that DuiHuanAdapter reads.
     */
    private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
    /**
     * Set only in getData from the "goodsinfo" extra; onClick reads it unguarded, so the redeem
     * path assumes that extra was supplied.
     */
    private IntegralGoodsInfo goodsInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.querenduihuan_activity);
        // findViews must run first because initViews attaches listeners to, and getData writes
        // into, the views it binds.
        findViews();
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;
            case R.id.shouhuoxinxi:
                intent = new Intent(QuerenduihuanActivity.this,
                        XindizhiActivity.class);
                // onActivityResult reacts only to this request code 100 paired with result code
                // 200.
                startActivityForResult(intent, 100);
                break;
            case R.id.fukuan:
                // 立即兑换
                if (NetworkUtil.isNetworkConnected(this)) {
                    // userInfo stays null when no UserInfo row is stored locally, and then the tap
                    // does nothing at all.
                    if (userInfo != null) {
                        // Items in the "道具" category skip the address check, matching getData,
                        // which hides the address layout for them.
                        if ("道具".equals(goodsInfo.getCatname())) {
                            LoadingDialog.newInstance().show(this, "");
                            System.out
                                    .println("http://www.app-server.example/r/api/credit_goods.php?act=addtocart&user_id="
                                            + userInfo.getUserId()
                                            + "&id="
                                            + goodsInfo.getId()
                                            + "&goods_num=" + num
                                            + "&one_step=true");
                            finalHttp
                                    .getMap("http://www.app-server.example/r/api/credit_goods.php?act=addtocart&user_id="
                                                    + userInfo.getUserId()
                                                    + "&id="
                                                    + goodsInfo.getId()
                                                    + "&goods_num="
                                                    + num
                                                    + "&one_step=true",
                                            handler);
                        } else {
                            // All four receiver fields are blanked in getData, so this branch
                            // toasts until an address has been picked and filled in by
                            // onActivityResult.
                            if (quyu.getText().equals("")
                                    || address.getText().equals("")
                                    || name.getText().equals("")
                                    || telephone.getText().equals("")) {
                                Toast.makeText(getApplicationContext(),
                                        "请填写收货地址",
                                        1000).show();
                            } else {
                                LoadingDialog.newInstance().show(this, "");
                                System.out
                                        .println("http://www.app-server.example/r/api/credit_goods.php?act=addtocart&user_id="
                                                + userInfo.getUserId()
                                                + "&id="
                                                + goodsInfo.getId()
                                                + "&goods_num=" + num
                                                + "&one_step=true");
                                finalHttp
                                        .getMap("http://www.app-server.example/r/api/credit_goods.php?act=addtocart&user_id="
                                                        + userInfo.getUserId()
                                                        + "&id="
                                                        + goodsInfo.getId()
                                                        + "&goods_num="
                                                        + num
                                                        + "&one_step=true",
                                                handler);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Gets the reply to the addtocart request; msg.what 0 carries the parsed response map in
     * msg.obj, and every other value is handled as a failed request.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                LoadingDialog.newInstance().dismiss();
                System.out.println(msg.obj);
                HashMap<String, Object> dataMap = (HashMap<String, Object>) msg.obj;
                System.out.println(dataMap);
                // The status value is turned into a string before comparing, so a numeric 1 and
                // the text "1" are both treated as success.
                if ("1".equals(("" + dataMap.get("status")))) {
                    Toast.makeText(QuerenduihuanActivity.this, "恭喜你兑换成功",
                            1000)
                            .show();
                    finish();
                } else {
                    // On a rejected redemption the server's "data" value is shown as the message
                    // text, or "null" if the key is missing.
                    Toast.makeText(QuerenduihuanActivity.this,
                            "" + dataMap.get("data"), 1000).show();
                }
            } else {
                // The loading dialog is closed on both paths so it never stays up after a reply.
                LoadingDialog.newInstance().dismiss();
                Toast.makeText(QuerenduihuanActivity.this, "兑换失败，请稍后重试",
                        1000).show();
            }
        }
    };

    @Override
    protected void findViews() {
        listview = (NoScrollListView) findViewById(R.id.dingdanlistview);
        shouhuoxinxi = (LinearLayout) findViewById(R.id.shouhuoxinxi);
        back = (RelativeLayout) findViewById(R.id.back);
        quyu = (TextView) findViewById(R.id.quyu);
        address = (TextView) findViewById(R.id.address);
        telephone = (TextView) findViewById(R.id.telephone);
        name = (TextView) findViewById(R.id.name);
        id_yjz = (TextView) findViewById(R.id.id_yjz);
        fukuan = (Button) findViewById(R.id.fukuan);
    }

    @Override
    protected void initViews() {
        finalDb = AppApplication.instance.getFinalDb();
        finalHttp = AppApplication.instance.getFinalHttp();
        finalBitmap = AppApplication.instance.getFinalBitmap();
        // FinalDb can hold several UserInfo rows; the first one found is used as the current user.
        if (finalDb.findAll(UserInfo.class).size() > 0) {
            userInfo = finalDb.findAll(UserInfo.class).get(0);
        }
        adapter = new DuiHuanAdapter(this, dataList, finalBitmap);
        listview.setAdapter(adapter);
        listview.setSelector(new ColorDrawable(Color.TRANSPARENT));
        shouhuoxinxi.setOnClickListener(this);
        back.setOnClickListener(this);
        fukuan.setOnClickListener(this);
        // Must come after the adapter is set, since getData calls notifyDataSetChanged on it.
        getData();
    }

    private void getData() {
        Intent intent = getIntent();
        if (intent.getSerializableExtra("goodsinfo") != null) {
            goodsInfo = (IntegralGoodsInfo) intent
                    .getSerializableExtra("goodsinfo");
            // Hiding the layout also removes the only way to open the address picker for these
            // items.
            if (goodsInfo.getCatname().equals("道具")) {
                shouhuoxinxi.setVisibility(View.GONE);
            }
            // The quantity is passed as a string extra and reused unchanged for display,
            // arithmetic and the request.
            num = intent.getStringExtra("num");
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("image", goodsInfo.getImg());
            map.put("title", goodsInfo.getName());
            // The xianjia entry holds the unit price with the 积分 suffix, not the total; the total
            // goes to id_yjz.
            map.put("xianjia", goodsInfo.getIntergral() + "积分");
            map.put("num", "数量：" + num);
            dataList.add(map);
            // Total points equal unit points times quantity, for example "50" and "3" give 150.
            int i = 0;
            try {
                // parseInt throws on a null or non-numeric price or quantity; the catch then
                // finishes the screen and i stays 0, so the label reads "0".
                i = Integer.parseInt(goodsInfo.getIntergral())
                        * Integer.parseInt(num);
            } catch (Exception e) {
                e.printStackTrace();
                this.finish();
            }
            id_yjz.setText("" + i);
            // Fields start empty so the check in onClick forces the user to pick an address first.
            quyu.setText("");
            address.setText("");
            name.setText("");
            telephone.setText("");
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (100 == requestCode && 200 == resultCode) {
            // The picker's result is read from the local database instead of from the returned
            // intent; the first ReceiverInfo row is used and nothing changes if none is stored.
            if (finalDb.findAll(ReceiverInfo.class).size() > 0) {
                ReceiverInfo info = (ReceiverInfo) finalDb
                        .findAll(ReceiverInfo.class).get(0);
                // Province and city are joined with one space into the region field.
                quyu.setText(info.getProvince() + " " + info.getCity());
                address.setText(info.getAddress());
                name.setText(info.getConsignee());
                telephone.setText(info.getMobile());
            }
        }
    }
}
