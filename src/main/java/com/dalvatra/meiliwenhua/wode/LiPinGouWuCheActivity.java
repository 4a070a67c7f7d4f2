/*
 * Shows a shopping cart of redeemable items and lets the user tick rows, change quantities, delete
 * ticked rows or go on to order confirmation. On creation it reads the "type" extra, posts the
 * user id to one of two cart endpoints, and the activity handler turns the reply's "data" into
 * cart entries and installs the adapter. The adapter keeps the shared selection state:
 * per-position checked flags, the ticked entries, a ticked-row count and a running total shown in
 * the bottom bar. A type of "2" selects coin prices and endpoints; any other value, null included,
 * uses score prices.
 */
package com.dalvatra.meiliwenhua.wode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.data.UserInfo;
import com.dalvatra.meiliwenhua.data.lipinshopCartDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 礼品购物车
 */

public class LiPinGouWuCheActivity extends BaseFragmentActivity {

    /**
     * The ListView holding the cart rows; inside the adapter the name list refers to the adapter's
     * own data list instead.
     */
    private ListView list;
    private lipingwcAdapter adapter;
    /**
     * Taken from the launching Intent; compared as "2".equals(type) everywhere, so a missing extra
     * is not an error and falls to the score path.
     */
    private String type;

    /**
     * Receives clicks from the back view registered in initView; the switch has no case, so this
     * method does nothing with them.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every findViewById there and in the
        // adapter's init depends on it.
        setContentView(R.layout.activity_wode_gouwuche);
        initView();
    }

    private void initView() {

        ((TextView) this.findViewById(R.id.tvTopTitle))
                .setText("礼品车");

        findViewById(R.id.ivTopBack).setOnClickListener(this);
        list = (ListView) findViewById(R.id.list);
        title_right_btn = (ImageView)this.findViewById(R.id.title_right_btn);
        // May be null when the extra is absent; it is passed on to the adapter so both use the
        // same branch.
        type = getIntent().getStringExtra("type");
        if("2".equals(type)){
            //获取美币商品列表数据
            getdata("http://server.example:8080/mlwh-app/meiCoin/meiCoinCart.do");
        }else{
            //获取礼品商品列表数据
            getdata("http://server.example:8080/mlwh-app/redeem/redeemCart.do");
        }
    }


    /**
     * Sends the cart request asynchronously; the reply reaches handler, which hides the waiting
     * view shown here. If the user object is null, reading its id throws, the exception is
     * printed, and no request or waiting view happens.
     */
    private void getdata(String url) {
        if (ServerUrl.isNetworkConnected(LiPinGouWuCheActivity.this)) {
            try {
                HashMap<String, String> params = new HashMap<String,String>();
                userInfo = myglobal.user;
                params.put("userId", userInfo.id+"");
                postMap(url, params,handler);
                showWaitingView();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            if(LiPinGouWuCheActivity.this != null){
                shortToast("网络连接不可用");
            }
        }
    }


    /**
     * Binds cart entries to rows and owns all selection state, so it must be rebuilt or reset
     * whenever the list changes. It also looks up the bottom-bar views from the activity, so it
     * can only be created after the layout is set.
     */
    public class lipingwcAdapter extends BaseAdapter {

        private String type;
        private LayoutInflater inflater;
        private ArrayList<lipinshopCartDto> list;
        private Button jiarugwc;
        private TextView shifu,zongsu;
        private ImageView title_right_btn;
        private UserInfo userInfo;
        private Activity activity;
        /**
         * Keyed by row position, with one entry per row; getView and the plus/minus handlers unbox
         * get(position), so a missing key would throw.
         */
        private Map<Integer, Boolean> isSelected;
        /**
         * Counts ticked rows, not units; it is shown in zongsu.
         */
        private int quantity;
        /**
         * Holds the same objects as list, so remove and list.remove match by equality with the
         * exact entries that were added.
         */
        private List<lipinshopCartDto> selectedGoods = new ArrayList<lipinshopCartDto>();
        private Context context;
        /**
         * Kept as an int although prices are parsed as doubles; compound assignment narrows the
         * sum back to int each time, e.g. 0 += 2.5 * 1 stores 2.
         */
        private int totalMoney = 0;

        /**
         * The context is cast to Activity, so it must be one. The list must be non-null because
         * initSelected reads its size; the activity only builds the adapter for a non-empty list.
         */
        public lipingwcAdapter(Context context, ArrayList<lipinshopCartDto> list,String type) {
            super();
            this.context = context;
            this.list = list;
            activity = (Activity) context;
            inflater = LayoutInflater.from(context);
            this.type = type;
            init();
            initSelected();
        }

        @Override
        public int getCount() {
            // Returns 0 for a null list, so an empty adapter does not throw here.
            return (list != null && list.size() > 0) ? list.size() : 0;
        }

        /*
        * 重置所有条目为未选中
        * */
        private void initSelected() {
            // Reused after a delete; positions shift once rows are removed, so every flag is
            // rebuilt from the new size.
            if (isSelected == null) {
                isSelected = new HashMap<Integer, Boolean>();
            } else {
                isSelected.clear();
            }
            for (int i = 0; i < list.size(); i++) {
                isSelected.put(i, false);
            }
        }

        /**
         * Both bottom-bar buttons get a listener with position -1 and no view; their branches in
         * onClick check the clicked id and never use position or view.
         */
        private void init() {

            title_right_btn = (ImageView)activity.findViewById(R.id.title_right_btn);
            jiarugwc = (Button)activity.findViewById(R.id.jiarugwc);
            jiarugwc.setText("去兑换");
            jiarugwc.setOnClickListener(new MyClickListener(-1,null));
            title_right_btn.setOnClickListener(new MyClickListener(-1,null));
            zongsu = (TextView)activity.findViewById(R.id.zongsu);
            shifu = (TextView)activity.findViewById(R.id.shifu);
            userInfo = myglobal.user;
        }


        @Override
        public Object getItem(int position) {
            // Returns null; rows and click handlers read list directly by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates only when no recycled row is given; a recycled row reuses its ViewHolder
            // from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.gwc_item, null);
                holder.tu = (ImageView)convertView.findViewById(R.id.tu);
                holder.shuming = (TextView)convertView.findViewById(R.id.shuming);
                holder.nr = (TextView)convertView.findViewById(R.id.nr);
                holder.xianjia = (TextView) convertView.findViewById(R.id.xianjia);
                holder.yuanjia = (TextView) convertView.findViewById(R.id.yuanjia);
                holder.gouxuan = (CheckBox)convertView.findViewById(R.id.gouxuan);
                holder.et01 = (TextView)convertView.findViewById(R.id.et01);
                holder.jian=(Button) convertView.findViewById(R.id.btjian);
                holder.jia=(Button) convertView.findViewById(R.id.btjia);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A new listener is made on every bind because a recycled row now shows a different
            // position. The row itself, minus, plus and the checkbox share it, and a row click
            // matches no case in the switch.
            MyClickListener listener = new MyClickListener(position, convertView);
            convertView.setOnClickListener(listener);
            holder.jian.setOnClickListener(listener);
            holder.jia.setOnClickListener(listener);
            holder.gouxuan.setOnClickListener(listener);
            // A non-focusable checkbox leaves the list row able to take clicks as well.
            holder.gouxuan.setFocusable(false);
            (holder.gouxuan).setEnabled(true);
            (holder.gouxuan).setChecked(isSelected.get(position));

            // 根据position获取商品
            lipinshopCartDto ginfo = list.get(position);

            //赋值于空间
            holder.shuming.setText(ginfo.getName()+"");
            holder.nr.setText(ginfo.getDepict()+"");
            // This text is later parsed with Integer.parseInt by the checkbox, minus and plus
            // handlers, so prodNum must hold a whole number.
            holder.et01.setText(ginfo.getProdNum()+"");
            // Coin carts show the coin price, other carts the score price; the same choice drives
            // the totals in onClick.
            if("2".equals(type)){
                holder.xianjia.setText(ginfo.getNeedMeiCoin()+"M豆");

            }else{
                holder.xianjia.setText(ginfo.getNeedScore()+"积分");

            }
            holder.yuanjia.setVisibility(View.GONE);

            showImageByLoader(ginfo.getImgUrl(), holder.tu,
                    optionsUser, 1);

            ginfo.getProdId();

            return convertView;
        }



        class ViewHolder {

            ImageView tu;
            TextView shuming;
            TextView nr;
            TextView xianjia;
            TextView yuanjia;
            CheckBox gouxuan;
            TextView et01;
            Button jian;
            Button jia;

        }

        /**
         * 处理删除、兑换、勾选及数量加减的点击
         */
        class MyClickListener implements View.OnClickListener {

            /**
             * -1 for the two bottom-bar listeners; otherwise the row this listener was bound to.
             */
            private int position;
            private View view;

            public MyClickListener(int position, View view) {
                super();
                this.position = position;
                this.view = view;
            }

            @Override
            public void onClick(View v) {
                // Delete: only asks for confirmation when something is ticked; the request itself
                // is made in getdeldata.
                if(v.getId() == R.id.title_right_btn){
                    if(!ButCommonUtils.isFastDoubleClick()){
                        if(selectedGoods!=null && selectedGoods.size()>0){
                            final AlertDialog dlg = new AlertDialog.Builder(context).create();
                            dlg.show();
                            Window window = dlg.getWindow();
                            // The custom layout is set after show(), so it replaces the dialog's
                            // default content instead of being overwritten when the dialog is
                            // created.
                            window.setContentView(R.layout.alertdialoginfo);
                            WindowManager.LayoutParams p = window.getAttributes(); //获取对话框当前的参数值
                            p.height = (int) (myglobal.SCR_HEIGHT * 0.3); //高度设置为屏幕的0.3
                            p.width = (int) (myglobal.SCR_WIDTH * 0.8); //宽度设置为屏幕宽度的0.8
                            window.setAttributes(p);
                            TextView tx=(TextView) window.findViewById(R.id.info);
                            tx.setText("确定要删除所有选择的吗？");
                            TextView ok = (TextView) window.findViewById(R.id.ok);
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {

                                    // The delete is asynchronous; list and totals only change
                                    // later in delhandler, on a success code.
                                    getdeldata();
                                    dlg.cancel();
                                }
                            });
                            TextView cancel = (TextView) window
                                    .findViewById(R.id.cancel);
                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    dlg.cancel();
                                }
                            });
                        }else{
                            shortToast("请勾选需要删除的项");
                        }
                    }
                }else if(v.getId() == R.id.jiarugwc){

                    // Checkout: copies each list entry's current prodNum onto ticked entries with
                    // the same id, then passes the ticked list on.
                    if(!ButCommonUtils.isFastDoubleClick()){
                        if(selectedGoods!=null && selectedGoods.size()>0){
                            for (int i = 0; i < selectedGoods.size(); i++) {
                                for(int j = 0; j< list.size(); j++){
                                    if(selectedGoods.get(i).getId().equals(list.get(j).getId())){
                                        selectedGoods.get(i).setProdNum(list.get(j).getProdNum());
                                    }
                                }
                            }
                            Intent intent = new Intent(activity,WodeQuerendingdanActivity.class);
                            // ArrayList is Serializable, so the cast succeeds; its entries must
                            // also be serializable for the extra to be written.
                            intent.putExtra("lipinselectedGoods", (Serializable) selectedGoods);
                            // The next screen gets its own codes: coin carts send "3", all others
                            // send "2".
                            if("2".equals(type)){
                                //美币兑换
                                intent.putExtra("type", "3");
                            }else{
                                //礼品兑换
                                intent.putExtra("type", "2");
                            }
                            activity.startActivity(intent);
                        }else{
                            shortToast("请选择您要购买的商品!");
                        }

                    }
                }else{

                    boolean b;
                    int id = v.getId();
                    switch (id) {
                        case R.id.gouxuan:
                            // Reads the checkbox from the bound row. CompoundButton toggles before
                            // calling the listener, so isChecked is already the new state.
                            CheckBox cb = (CheckBox) view.findViewById(R.id.gouxuan);
                            TextView et_quantity = (TextView) view.findViewById(R.id.et01);
                            // The total moves by price times the shown quantity, e.g. price "10"
                            // with 3 shown adds 30 when ticked and takes 30 away when unticked.
                            int currentQuantity = Integer.parseInt("" + et_quantity.getText());
                            if (cb.isChecked()) {
                                quantity++;
                                selectedGoods.add(list.get(position));
                                if("2".equals(type)){
                                    totalMoney += Double.parseDouble(list.get(position).getNeedMeiCoin())*currentQuantity;
                                }else{
                                    totalMoney += Double.parseDouble(list.get(position).getNeedScore())*currentQuantity;
                                }


                            } else {
                                quantity--;
                                selectedGoods.remove(list.get(position));
                                if ("2".equals(type)){
                                    totalMoney -= Double.parseDouble(list.get(position).getNeedMeiCoin())*currentQuantity;
                                }else{
                                    totalMoney -= Double.parseDouble(list.get(position).getNeedScore())*currentQuantity;
                                }
                            }
                            // Stored so that rebinding the row in getView restores the tick.
                            isSelected.put(position, cb.isChecked());
                            if("2".equals(type)){
                                shifu.setText(totalMoney + "M豆");
                            }else{
                                shifu.setText(totalMoney + "积分");
                            }

                            zongsu.setText("" +quantity);
                            break;
                        case R.id.btjian://减商品数量
                            // Quantity may only change on a ticked row, which keeps totalMoney
                            // equal to the sum over ticked rows.
                            b = isSelected.get(position);
                            if (!b) {
                                shortToast("请选中该商品，再进行该操作!");
                                return;
                            }
                            // Looks for the quantity view under the button's parent, so the minus
                            // and plus buttons must share a parent with et01 in gwc_item.
                            TextView et_quantity1 = (TextView) ((View) v.getParent()).findViewById(R.id.et01);
                            int currentQuantity1 = Integer.parseInt("" + et_quantity1.getText());
                            // Quantity never drops below 1: from 3 it goes to 2 and one unit price
                            // leaves the total; at 1 nothing changes.
                            if (currentQuantity1 != 1) {
                                currentQuantity1--;
                                if ("2".equals(type)){
                                    totalMoney -= (Double.parseDouble(list.get(position).getNeedMeiCoin()));
                                    et_quantity1.setText(currentQuantity1 + "");
                                    shifu.setText(totalMoney + "M豆");
                                }else{
                                    totalMoney -= (Double.parseDouble(list.get(position).getNeedScore()));
                                    et_quantity1.setText(currentQuantity1 + "");
                                    shifu.setText(totalMoney + "积分");
                                }

                                // Written back to the entry so that rebinding and checkout see the
                                // new count.
                                list.get(position).setProdNum(currentQuantity1 + "");

                            }

                            break;

                        case R.id.btjia://加商品数量
                            b = isSelected.get(position);
                            if (!b) {
                                shortToast("请选中该商品，再进行该操作!");
                                return;
                            }
                            TextView et_quantity2 = (TextView) ((View) v.getParent()).findViewById(R.id.et01);
                            // No upper limit; each click adds one unit and one unit price.
                            int currentQuantity2 = Integer.parseInt("" + et_quantity2.getText()) + 1;
                            if ("2".equals(type)){
                                totalMoney += (Double.parseDouble(list.get(position).getNeedMeiCoin()));
                                et_quantity2.setText(currentQuantity2 + "");
                                shifu.setText(totalMoney + "M豆");
                            }else{
                                totalMoney += (Double.parseDouble(list.get(position).getNeedScore()));
                                et_quantity2.setText(currentQuantity2 + "");
                                shifu.setText(totalMoney + "积分");
                            }

                            list.get(position).setProdNum(currentQuantity2 + "");

                            break;
                    }
                }

            }

        }
        /**
         * Handles the delete reply; a what of 0 carries the parsed response map, any other value
         * shows the network message.
         */
        private Handler delhandler = new Handler(){
            public void handleMessage(Message msg) {
                hideWaitingView();
                switch(msg.what)
                {
                    case 0://成功
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> result = (HashMap<String, Object>)msg.obj;
                        try{
                            String resultCode = result.get("resultCode")+"";
                            // Only a resultCode of "1" changes local data; otherwise the server's
                            // resultMsg is shown and the cart stays as it was.
                            if("1".equals(resultCode))
                            {
                                shortToast("删除成功");
                                // Removes by equality with the ticked objects; this must run
                                // before selectedGoods is cleared below.
                                for (int i = 0; i < selectedGoods.size(); i++) {
                                    list.remove(selectedGoods.get(i));
                                }
                                if("2".equals(type)){
                                    shifu.setText("0"+"M豆");
                                }else{
                                    shifu.setText("0"+"积分");
                                }
                                zongsu.setText("0");
                                totalMoney = 0;
                                quantity = 0;
                                // Resets the flags for the shorter list, since the remaining rows
                                // now have new positions.
                                initSelected();
                                selectedGoods.clear();
                                // Redraws the rows, which now show only the remaining entries, all
                                // unticked.
                                notifyDataSetChanged();
                            }else
                            {
                                if(context != null){
                                    String resultMsg = result.get("resultMsg")+"";
                                    shortToast(resultMsg);
                                }
                            }

                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            shortToast("抱歉数据异常");
                        }
                        break;
                    default:
                        if(context != null){
                            shortToast("网路不给力!");
                        }
                        break;
                }
            };
        };

        /**
         * Joins the ticked ids with commas, e.g. ids 5, 8 and 9 give "5,8,9", and posts them to
         * the remove endpoint that matches type. With nothing ticked this is not reached, because
         * the dialog is only offered when something is ticked.
         */
        private void getdeldata() {
            if (ServerUrl.isNetworkConnected(context)) {
                try {
                    HashMap<String, String> params = new HashMap<String,String>();

                    String ids = "";
                    for (int i = 0; i < selectedGoods.size(); i++) {
                        // The first id has no leading comma, so the string never starts with one.
                        if(i==0){
                            ids = selectedGoods.get(i).getId();
                        }else{
                            ids +="," + selectedGoods.get(i).getId();
                        }
                    }

                    params.put("id", ids);
                    if ("2".equals(type)){
                        postMap("http://server.example:8080/mlwh-app/meiCoin/removeProdFromCart.do", params,delhandler);
                    }else{
                        postMap("http://server.example:8080/mlwh-app/redeem/removeProdFromCart.do", params,delhandler);
                    }

                    showWaitingView();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                if(context != null){
                    shortToast("网络连接不可用");
                }
            }
        }
    }

    /**
     * Set in getdata before the request; the adapter keeps its own copy, read in init.
     */
    private UserInfo userInfo;

    /**
     * Handles the cart reply; a what of 0 carries the response map with resultCode, resultMsg and
     * data.
     */
    private Handler handler = new Handler(){
        @SuppressWarnings({ "unchecked"})
        public void handleMessage(Message msg) {
            hideWaitingView();
            switch(msg.what)
            {
                case 0://成功
                    HashMap<String, Object> result = (HashMap<String, Object>)msg.obj;
                    try{
                        String resultCode = result.get("resultCode")+"";
                        if("1".equals(resultCode))
                        {

                            Gson gson = new Gson();
                            // data comes back as generic maps, so it is written to JSON and read
                            // again with a TypeToken to get typed cart entries.
                            String re = gson.toJson(result.get("data"));
                            sclist  =gson.fromJson(re, new TypeToken<List<lipinshopCartDto>>() {}.getType());
                            if(sclist != null && sclist.size() > 0){

                                // A fresh adapter is built on each load, which also rebuilds its
                                // selection state and rewires the bottom-bar buttons.
                                adapter = new lipingwcAdapter(mContext,sclist,type);
                                list.setAdapter(adapter);

                            }else{
                                    // On an empty or null list no adapter is set, so the ListView
                                    // keeps whatever it showed before.
                                    shortToast("亲,您的礼品车还没有数据哦");
                            }

                        }else
                        {
                            if(mContext != null){
                                String resultMsg = result.get("resultMsg")+"";
                                shortToast(resultMsg);
                            }
                        }

                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        shortToast("抱歉数据异常");
                    }



                    break;
                // Any non-zero what is treated as a network failure.
                default:
                    if(mContext != null){
                        shortToast("网路不给力!");
                    }
                    break;
            }
        };
    };

    private List<Integer> pos;
    private List<String> selectList ;
    /**
     * Starts empty and is replaced by the parsed list on a successful load; the adapter then
     * shares this same list.
     */
    private ArrayList<lipinshopCartDto> sclist = new ArrayList<lipinshopCartDto>();
    private ImageView title_right_btn;


}
