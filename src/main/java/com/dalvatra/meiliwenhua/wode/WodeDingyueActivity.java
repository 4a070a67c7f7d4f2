/*
 * Shows the current user's two subscription lists, filled by one server request, as two
 * collapsible ListViews. onResume calls RefreshData, which clears both lists and calls getArrItems
 * to post the user id, unless a request is already in flight. getArrItemsHandler then fills
 * arrQuwenItems from "list1" and arrShujiItems from "list2", sizes each ListView to fit its rows,
 * and attaches or refreshes the adapters. The thread flag is set before posting and cleared in the
 * handler, so requests cannot overlap. Tapping a row opens a detail screen for that item's prodId,
 * and tapping a header shows or hides its list.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.QuwenInfo;
import com.dalvatra.meiliwenhua.data.ShujiInfo;
import com.dalvatra.meiliwenhua.home.BookReplyListActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class WodeDingyueActivity extends BaseActivity
{
    /**
     * lvQuwen shows arrQuwenItems and lvShuji shows arrShujiItems; both adapters read these fields
     * on every call instead of keeping their own copies.
     */
    ListView lvQuwen, lvShuji;
    ImageView ivQuwenPopup, ivShujiPopup;

    QuwenListAdapter    quwenAdapter = null;
    ShujiListAdapter    shujiAdapter = null;
    ArrayList<QuwenInfo> arrQuwenItems = new ArrayList<QuwenInfo>();
    ArrayList<ShujiInfo> arrShujiItems = new ArrayList<ShujiInfo>();

    /**
     * Row heights in dp that resetListViewHeight multiplies by the row count, so they need to
     * match the row layouts or the lists are cut off or padded.
     */
    float quwenItemHeight = 110.5f;
    float shujiItemHeight = 148.5f;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_dingyue);

        lvQuwen = (ListView) findViewById(R.id.lvQuwen);
        lvShuji = (ListView) findViewById(R.id.lvShuji);
        ivQuwenPopup = (ImageView) findViewById(R.id.ivQuwenPopup);
        ivShujiPopup = (ImageView) findViewById(R.id.ivShujiPopup);

        // Only listeners are wired here; the data is loaded in onResume, which runs after
        // onCreate.
        initView();
        initListViewListener();
    }
    public void initView()
    {
        ((TextView)findViewById(R.id.tvTopTitle)).setText("我的订阅");
        findViewById(R.id.ivTopBack).setOnClickListener(this);
        findViewById(R.id.llQuwenPopup).setOnClickListener(this);
        findViewById(R.id.llShujiPopup).setOnClickListener(this);
    }
    void initListViewListener()
    {
        lvQuwen.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l)
            {
                // A position outside arrQuwenItems is ignored instead of throwing on get.
                if(pos < 0 || pos >= arrQuwenItems.size())
                    return;

                Intent it = new Intent(mContext, QuwenListActivity.class);
                // prodId goes out as a string under "prodId", while the other list uses the key
                // "IDX" for its target screen.
                it.putExtra("prodId", Integer.toString(arrQuwenItems.get(pos).prodId));
                startActivity(it);
            }
        });
        lvShuji.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l)
            {
                if(pos < 0 || pos >= arrShujiItems.size())
                    return;

                Intent it = new Intent(mContext, BookReplyListActivity.class);
                it.putExtra("IDX", Integer.toString(arrShujiItems.get(pos).prodId));
                startActivity(it);
            }
        });
    }
    @Override
    public void onClick(View v)
    {
        // Each header flips its list between GONE and VISIBLE and swaps the arrow: up when open,
        // down when closed. A list in any state other than GONE counts as open and is hidden on
        // tap.
        switch ( v.getId())
        {
            case R.id.ivTopBack:
                finish();
                break;
            case R.id.llQuwenPopup:
                if ( lvQuwen.getVisibility() == View.GONE ) {
                    lvQuwen.setVisibility(View.VISIBLE);
                    ivQuwenPopup.setBackground(getResources().getDrawable(R.drawable.arrow_up_black));
                }else {
                    lvQuwen.setVisibility(View.GONE);
                    ivQuwenPopup.setBackground(getResources().getDrawable(R.drawable.arrow_down_black));
                }
                break;
            case R.id.llShujiPopup:
                if ( lvShuji.getVisibility() == View.GONE ) {
                    lvShuji.setVisibility(View.VISIBLE);
                    ivShujiPopup.setBackground(getResources().getDrawable(R.drawable.arrow_up_black));
                }else {
                    lvShuji.setVisibility(View.GONE);
                    ivShujiPopup.setBackground(getResources().getDrawable(R.drawable.arrow_down_black));
                }
                break;
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // If either list is empty, both fields are replaced with new empty lists; the adapters
        // read the fields, so they pick up the new objects.
        if(arrQuwenItems == null || arrQuwenItems.size() < 1
                || arrShujiItems == null || arrShujiItems.size() < 1) {
            arrQuwenItems = new ArrayList<QuwenInfo>();
            arrShujiItems = new ArrayList<ShujiInfo>();
        }
        RefreshData();
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private void RefreshData()
    {
        // While a request is pending the whole refresh is skipped and the lists are left alone, so
        // one reply cannot be appended on top of another.
        if (getThread_flag()) {
            return;
        }
        // The handler only appends, so the lists must be emptied first; notifying right away keeps
        // the views in step with the now empty lists.
        arrQuwenItems.clear();
        arrShujiItems.clear();
        if ( quwenAdapter != null ) quwenAdapter.notifyDataSetChanged();
        if ( shujiAdapter != null ) shujiAdapter.notifyDataSetChanged();
        getArrItems();
    }

    public void getArrItems()
    {
        if (ServerUrl.isNetworkConnected(mContext)){
            try {
                // The flag is set before posting and is cleared only by the handler or by the
                // catch below. With no network it is never set, and the lists stay empty with a
                // toast.
                setThread_flag(true);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("userId", myglobal.user.id);
                postMap("http://app.example:8080/mlwh-app/userInfo/collectionList.do", map, getArrItemsHandler);
                showWaitingView();
            }catch (Exception e){
                e.printStackTrace();
                setThread_flag(false);
            }
        }else {
            if ( mContext != null ){
                shortToast("网络连接不可用");
            }
        }
    }

    private Handler getArrItemsHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The flag and waiting view are cleared first, whatever the outcome, so a failed reply
            // does not block later refreshes.
            setThread_flag(false);
            hideWaitingView();
            switch (msg.what)
            {
                // A what of 0 carries the reply as a map in obj; every other value is reported as
                // a network failure.
                case 0:
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                    try {
                        // The concatenation turns a missing code into "null", which fails the "1"
                        // test and leads to the resultMsg toast.
                        String resultCode = "" + map.get("resultCode");
                        if ("1".equals(resultCode)) {
                            Gson gson = new Gson();
                            // data is written out with Gson and read back with fastjson to get a
                            // JSONObject whatever type the map holds. A missing "list1" or "list2"
                            // makes getJSONArray return null, and the exception is caught below;
                            // items already added stay in the lists.
                            JSONObject dataJson = JSON.parseObject(gson.toJson(map.get("data")));

                            JSONArray arrJSON = dataJson.getJSONArray("list1");
                            for (int i = 0; i < arrJSON.size(); i++) {
                                QuwenInfo item = new QuwenInfo((JSONObject) arrJSON.get(i));
                                arrQuwenItems.add(item);
                            }
                            arrJSON = dataJson.getJSONArray("list2");
                            for (int i = 0; i < arrJSON.size(); i++) {
                                ShujiInfo item = new ShujiInfo((JSONObject) arrJSON.get(i));
                                arrShujiItems.add(item);
                            }
                            // Heights are recomputed from the new counts before the adapters are
                            // attached or notified.
                            resetListViewHeight();
                            setAdapter();
                        } else {
                            if ( mContext != null ) {
                                String srErrMsg = "" + map.get("resultMsg");
                                shortToast(srErrMsg);
                            }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        shortToast("抱歉数据异常");
                    }
                    break;
                default:
                    if ( mContext != null )
                        shortToast("网路不给力!");
                    break;
            }
        }
    };

    /**
     * Sets each ListView's height to row count times the row height in pixels, so every row is
     * laid out without scrolling inside the list. For example, if 110.5 dp converts to 221 px,
     * three items give a height of 663 px, and an empty list gets height 0.
     */
    private void resetListViewHeight()
    {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lvQuwen.getLayoutParams();
        params.height = arrQuwenItems.size() * Utils.convertDipToPixels(mContext, quwenItemHeight);
        lvQuwen.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) lvShuji.getLayoutParams();
        params.height = arrShujiItems.size() * Utils.convertDipToPixels(mContext, shujiItemHeight);
        lvShuji.setLayoutParams(params);
    }
    private void setAdapter()
    {
        // Each adapter is created and attached once, on the first successful load; later loads
        // only notify it.
        if ( quwenAdapter == null ) {
            quwenAdapter = new QuwenListAdapter();
            lvQuwen.setAdapter(quwenAdapter);
        }else {
            quwenAdapter.notifyDataSetChanged();
        }
        if ( shujiAdapter == null ) {
            shujiAdapter = new ShujiListAdapter();
            lvShuji.setAdapter(shujiAdapter);
        }else {
            shujiAdapter.notifyDataSetChanged();
        }
    }

    private class QuwenListAdapter extends BaseAdapter
    {
        /**
         * The inflater comes from the enclosing activity when the adapter is built.
         */
        LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public QuwenListAdapter(){

        }
        @Override
        public int getCount()
        {
            return arrQuwenItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            QuwenViewHolder holder;
            // Rows are inflated once and their child views cached in the tag; because rows are
            // recycled, every field below is set on each call to overwrite the previous item's
            // values.
            if ( convertView == null ) {
                convertView = mInflater.inflate(R.layout.layout_quwen_item, null);
                holder = new QuwenViewHolder();
                holder.ivBookImg = (ImageView) convertView.findViewById(R.id.ivBookImage);
                holder.tvProdName = (TextView) convertView.findViewById(R.id.tvProdName);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                holder.tvDepict = (TextView) convertView.findViewById(R.id.tvBookDepict);

                convertView.setTag(holder);
            }else {
                holder = (QuwenViewHolder) convertView.getTag();
            }
            // The position is assumed valid, since getCount returns the size of this same list.
            QuwenInfo item = arrQuwenItems.get(position);

            holder.tvProdName.setText(item.prodName);
            holder.tvTime.setText(Utils.getChatDateTime(item.addTime));
            holder.tvDepict.setText(item.depict);
            showImageByLoader(item.headImgUrl, holder.ivBookImg, options, 2);

            return convertView;
        }
    }

    /**
     * Holds a row's child views, found once at inflation, so getView does not repeat findViewById.
     */
    class QuwenViewHolder
    {
        ImageView        ivBookImg;
        TextView         tvProdName;
        TextView         tvTime;
        TextView        tvDepict;
    }
    private class ShujiListAdapter extends BaseAdapter
    {
        LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public ShujiListAdapter(){

        }
        @Override
        public int getCount()
        {
            return arrShujiItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ShujiViewHolder holder;
            if ( convertView == null ) {
                convertView = mInflater.inflate(R.layout.layout_shuji_item, null);
                holder = new ShujiViewHolder();
                holder.ivBookImg = (ImageView) convertView.findViewById(R.id.ivBookImage);
                holder.ivIsView = (ImageView) convertView.findViewById(R.id.ivIsView);
                holder.tvProdName = (TextView) convertView.findViewById(R.id.tvProdName);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                holder.tvDepict = (TextView) convertView.findViewById(R.id.tvBookDepict);
                holder.tvLastChapter = (TextView) convertView.findViewById(R.id.tvLastChapter);

                convertView.setTag(holder);
            }else {
                holder = (ShujiViewHolder) convertView.getTag();
            }
            ShujiInfo item = arrShujiItems.get(position);

            holder.tvTime.setText(Utils.getChatDateTime(item.addTime));
            holder.tvProdName.setText(item.prodName);
            holder.tvDepict.setText(item.depict);
            // lastChapterInfo is dereferenced with no check, so a null value here would throw
            // inside getView.
            holder.tvLastChapter.setText("最新章节：" + item.lastChapterInfo.name);
            // The marker is hidden when isView is 1 and shown otherwise; both branches are needed
            // because a recycled row keeps the previous item's visibility.
            if ( item.isView == 1 ){
                holder.ivIsView.setVisibility(View.GONE);
            }else {
                holder.ivIsView.setVisibility(View.VISIBLE);
            }
            showImageByLoader(item.headImgUrl, holder.ivBookImg, optionsBook, 4);
            return convertView;
        }
    }
    /**
     * Same view cache as QuwenViewHolder, plus the marker image and the latest-chapter text.
     */
    class ShujiViewHolder
    {
        ImageView    ivBookImg;
        ImageView    ivIsView;
        TextView     tvProdName;
        TextView     tvTime;
        TextView     tvDepict;
        TextView     tvLastChapter;
    }
}
