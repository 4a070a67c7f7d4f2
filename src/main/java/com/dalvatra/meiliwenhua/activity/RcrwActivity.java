/*
 * Shows the signed-in user's daily tasks as a grid of seven fixed entries, each marked done or not
 * from a server reply. init reads the first stored UserInfo row, wires the close button and the
 * grid, shows a loading dialog and requests the task states for that user id. The reply arrives in
 * handler, which builds menuData through initMenuData and attaches an Adapter_ViewFlowTop over it.
 * The adapter turns each entry's flag into either a completed marker or a prompt, and tapping an
 * entry dispatches on its title text.
 */
package com.dalvatra.meiliwenhua.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

/*日常任务*/
public class RcrwActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener{

    /**
     * Menu entries in display order; each map holds ITEM_IMAGE, ITEM_TITLE and ITEM_SEL strings.
     * The adapter and onItemClick both read this list, so their positions match.
     */
    private ArrayList<HashMap<String, String>> menuData = new ArrayList<HashMap<String, String>>();
    private GridView menuGridView;
    private Adapter_ViewFlowTop adapter;
    private UserInfo userInfo;
    private FinalDb finalDb;
    private FinalHttp finalHttp;
    private ImageView ibexit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rcrw_activity);
        init();
    }

    /**
     * Expects at least one stored UserInfo row, since get(0) is taken without a size check. The
     * loading dialog is shown after the request is issued, and handler dismisses it on any reply
     * message.
     */
    void init(){
        finalHttp=AppApplication.instance.getFinalHttp();
        finalDb=AppApplication.instance.getFinalDb();
        userInfo=finalDb.findAll(UserInfo.class).get(0);
        ibexit=(ImageView)findViewById(R.id.imageButton1);
        ibexit.setOnClickListener(this);
        menuGridView = (GridView) findViewById(R.id.menuGridVeiw);
        menuGridView.setOnItemClickListener(this);
        finalHttp.getMap(
                "http://www.shop-server.example/profile/api/get_member_daily_tasks.php?user_id="+userInfo.getUserId()
                 , handler);
        LoadingDialog.newInstance().show(this, "");
        System.out.println("url="+"http://www.shop-server.example/profile/api/get_member_daily_tasks.php?user_id="+userInfo.getUserId());
    }

    /**
     * Receives the reply of getMap: what 0 carries a result map, and any other value is treated as
     * a network failure. The dialog is dismissed first so that it closes on every path.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
        	LoadingDialog.newInstance().dismiss();
            switch (msg.what) {
	            case 0:
                    HashMap<String, Object> resultTask = (HashMap<String, Object>) msg.obj;
                    System.out.println("resultTask=="+resultTask);
	                String result=resultTask.get("result")+"";
	                // Only a result field equal to "success" builds the grid; its data map holds
	                // one state per task key.
	                if("success".equals(result)){
		                HashMap<String, Object> states=(HashMap<String, Object>) resultTask.get("data");
	                    initMenuData(states);
	                    adapter = new Adapter_ViewFlowTop(RcrwActivity.this, menuData);
	                    menuGridView.setAdapter(adapter);
	                }else{
                        StringUtil.toast(getApplicationContext(), "任务请求失败!");
	                }
	                break;
	            default:
                    StringUtil.toast(getApplicationContext(), "网络不给力!");
                    break;
            }
        };
    };

    /**
     * Appends seven entries, one per task key of states, without clearing menuData first. Each
     * state is stored as its string form via +"", so a value of 0 becomes "0" and getView reads it
     * back with Integer.parseInt. The image strings are likewise parsed to ints there and handed
     * to setImageResource.
     */
    private void initMenuData(HashMap<String, Object> states) {

        HashMap<String, String> mrdl = new HashMap<String, String>();
        mrdl.put(ITEM_IMAGE, "2130837592");
        mrdl.put(ITEM_TITLE, "每日登陆");
        mrdl.put(ITEM_SEL, states.get("login")+"");
        menuData.add(mrdl);

        HashMap<String, String> mrqd = new HashMap<String, String>();
        mrqd.put(ITEM_IMAGE, "2130837593");
        mrqd.put(ITEM_TITLE, "每日签到");
        mrqd.put(ITEM_SEL, states.get("signin")+"");
        menuData.add(mrqd);

        HashMap<String, String> ltft = new HashMap<String, String>();
        ltft.put(ITEM_IMAGE, "2130837591");
        ltft.put(ITEM_TITLE, "论坛发帖");
        ltft.put(ITEM_SEL, states.get("forum")+"");
        menuData.add(ltft);

        HashMap<String, String> fbdt = new HashMap<String, String>();
        fbdt.put(ITEM_IMAGE, "2130837582");
        fbdt.put(ITEM_TITLE, "发布动态");
        fbdt.put(ITEM_SEL,states.get("dynamicrelease") + "");
        menuData.add(fbdt);

        HashMap<String, String> hfdt = new HashMap<String, String>();
        hfdt.put(ITEM_IMAGE, "2130837585");
        hfdt.put(ITEM_TITLE, "回复动态");
        hfdt.put(ITEM_SEL, states.get("responseofdynamic")+"");
        menuData.add(hfdt);

        HashMap<String, String> fxapp = new HashMap<String, String>();
        fxapp.put(ITEM_IMAGE, "2130837583");
        fxapp.put(ITEM_TITLE, "分享APP");
        fxapp.put(ITEM_SEL, states.get("share")+"");
        menuData.add(fxapp);

        HashMap<String, String> jiahaoyou = new HashMap<String, String>();
        jiahaoyou.put(ITEM_IMAGE, "2130837589");
        jiahaoyou.put(ITEM_TITLE, "加好友");
        jiahaoyou.put(ITEM_SEL, states.get("addfriends")+"");
        menuData.add(jiahaoyou);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButton1:
                finish();
                break;
        }
    }

    
    /**
     * Looks up the tapped entry by position in menuData and branches on its title; only the daily
     * login and sign-in titles show a toast.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        String title = menuData.get(arg2).get(ITEM_TITLE);
        if(title.equals("每日登陆")){
            Toast.makeText(this, "每日登陆", Toast.LENGTH_SHORT).show();
        }else if(title.equals("每日签到")){
            Toast.makeText(this, "每日签到", Toast.LENGTH_SHORT).show();
        }else if(title.equals("论坛发帖")){
        }else if(title.equals("发布动态")){
        }else if(title.equals("回复动态")){

        }else if(title.equals("分享APP")){
        }
    }


    
    /**
     * Grid adapter over the list passed in, which here is menuData itself.
     */
    class Adapter_ViewFlowTop extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;
        private ArrayList<HashMap<String, String>> list;

        public Adapter_ViewFlowTop(Context context,
                                   ArrayList<HashMap<String, String>> list) {
            this.list = list;
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled cell through the Entity kept in its tag, and creates and tags a new
         * one only when convertView is null. A flag of 0 hides the marker image and prompts the
         * user; any other number, for example 1, shows the marker and the completed text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Entity et = null;
            if (convertView == null) {
                et = new Entity();
                convertView = inflater.inflate(R.layout.rcrw_gridview_item, null);
                et.itemImg = (ImageView) convertView.findViewById(R.id.imageView1);
                et.itemTxt = (TextView) convertView.findViewById(R.id.textView1);
                et.itemImgFlag=(ImageView)convertView.findViewById(R.id.imageView2);
                et.itemTxtState=(TextView)convertView.findViewById(R.id.textView2);
                convertView.setTag(et);
            } else {
                et = (Entity) convertView.getTag();
            }
            HashMap<String, String> item = list.get(position);
            et.itemImg.setImageResource(Integer.parseInt(item.get(ITEM_IMAGE)));
            et.itemTxt.setText(item.get(ITEM_TITLE).toString());
            int flag=Integer.parseInt(item.get(ITEM_SEL));
            if(flag==0){
                et.itemImgFlag.setVisibility(View.GONE);
                et.itemTxtState.setText("赶快去完成吧!");
            }else{
                et.itemImgFlag.setVisibility(View.VISIBLE);
                et.itemTxtState.setText("已完成");
            }
           
            return convertView;
        }
    }

    /**
     * Holds the four child views of a grid cell so getView skips findViewById on recycled cells.
     */
    static class Entity {
        ImageView itemImg;
        TextView itemTxt;
        ImageView itemImgFlag;
        TextView itemTxtState;
    }

    /**
     * Keys used inside each menuData map.
     */
    private static final String ITEM_IMAGE = "icon";
    private static final String ITEM_TITLE = "title";
    private static final String ITEM_SEL="flag";
    
}
