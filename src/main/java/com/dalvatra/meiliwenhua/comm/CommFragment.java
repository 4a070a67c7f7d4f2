/*
 * Shows one server-backed, paged, pull-to-refresh list of topics for the type id and search type
 * passed in its arguments, with a like toggle and a reply button on each row. getArrItems posts
 * the current page number to the topic-list endpoint, and getArrItemsHandler parses "data.list"
 * into TieziInfo rows, appends them to arrItems and then creates or refreshes the adapter. A
 * single thread flag from the base class guards both list loads and like requests, so at most one
 * of them is sent at a time; each response handler clears it. Local broadcasts about new replies
 * bump a row's reply count in place, and login or logout broadcasts reload the list from page one.
 */
package com.dalvatra.meiliwenhua.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragment;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.StringUtil;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.TieziInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Build instances through newInstance: onCreate reads all three values from the arguments bundle,
 * and getArguments() is null when no bundle was set.
 */
public class CommFragment extends BaseFragment {
    public static final String ARG_POSITION = "position";
    public static final String TYPE_ID = "typeid";
    public static final String SEARCH_TYPE = "searchType";

    /**
     * Copied from the arguments in onCreate and not read anywhere else here.
     */
    public int page_index;
    public String typeId;
    public int searchType;
    PullToRefreshListView lvList;
    ListView actualListView;
    MyBroadcastReceiver myReceiver;
    /**
     * 1-based page number sent as curPage. GetMoreData raises it before a request, and it is
     * lowered again when the request is not sent or fails.
     */
    int pageNum = 1;
    /**
     * Set to false once a response holds fewer than 10 entries, which stops scroll-triggered
     * loading until a later page of 10 or more sets it back.
     */
    boolean isMore = true;
    ListAdapter adapter = null;
    ArrayList<TieziInfo> arrItems = new ArrayList<>();
    /**
     * Row index, as a string, of the like request in flight. setZanHandler reads it to find the
     * row to update, and it is reset to "" whenever that request ends or is not sent.
     */
    String selPos = ""; // 点赞的position

    public static CommFragment newInstance(int position, String typeId, int searchType) {
        CommFragment f = new CommFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        b.putString(TYPE_ID, typeId);
        b.putInt(SEARCH_TYPE, searchType);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page_index = getArguments().getInt(ARG_POSITION);
        typeId = getArguments().getString(TYPE_ID);
        searchType = getArguments().getInt(SEARCH_TYPE);
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.dalvatra.meiliwenhua.newreply");
        myIntentFilter.addAction("com.dalvatra.meiliwenhua.newreply2");
        myIntentFilter.addAction("com.dalvatra.meiliwenhua.logout");
        myIntentFilter.addAction("com.dalvatra.meiliwenhua.logincomplete");
        myReceiver = new MyBroadcastReceiver();
        // Registered on the local broadcast manager, so only broadcasts sent inside this app
        // arrive. It is unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated list layout is wrapped in a FrameLayout that fills the parent, and that
        // frame is what the fragment returns.
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout fl = new FrameLayout(getActivity());
        fl.setLayoutParams(params);
        View view = inflater.inflate(R.layout.layout_list, container, false);
        lvList = (PullToRefreshListView) view.findViewById(R.id.lvList);
        actualListView = lvList.getRefreshableView();
        lvList.setScrollingWhileRefreshingEnabled(true);

        initListViewListener();
        fl.addView(view);
        return fl;
    }

    void initListViewListener() {
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // When a request is already in flight, only the pull animation is ended, so the
                // spinner does not hang and no second request is started.
                if (getThread_flag()) { // 已经刷新未完成
                    Utils.postRefreshComplete(lvList);
                } else { // 刷新
                    RefreshData();
                }
            }
        });

        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
                ;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads ahead when the last visible row is within three rows of the end. For
                // example, with 20 rows, first visible 10 and 8 visible, 10 + 8 + 3 = 21 > 20, so
                // the next page is requested.
                if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount + 3) > totalItemCount) {
                    if (isMore && !getThread_flag()) { // 滚动到底部，加载更多
                        GetMoreData();
                    }
                }
            }

        });

        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // The clicked position is shifted down by one, so position 1 maps to arrItems
                // index 0. Position 0 and positions past the last item fail the range check and
                // are ignored.
                pos -= 1;
                if (pos >= 0 && pos < arrItems.size()) {    // go TopicDetailActivity
                    if (!isLogin()) { // 跳转到登录界面
                        goLoginPage();
                    } else {
                        Intent it = new Intent(mContext, TopicDetailActivity.class);
                        it.putExtra("topicId", arrItems.get(pos).id);
                        startActivity(it);
                    }
                }
            }
        });
    }

    public void onResume() {
        super.onResume();
        // Data is fetched only while the list is empty. Otherwise the rows are just redrawn from
        // the items already held.
        if (arrItems == null || arrItems.size() < 1) {
            arrItems = new ArrayList<>();
            RefreshData();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
    }

    private void RefreshData() {
        // Page and items are reset only when no request is running and the network is up. Clearing
        // before the fetch lets the handler's append rebuild page one in an empty list.
        if (!getThread_flag() && ServerUrl.isNetworkConnected(mContext)) {
            pageNum = 1;
            arrItems.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // Called even when the reset was skipped. getArrItems then either does nothing because of
        // the thread flag or shows the no-network toast.
        getArrItems();
        // Ends the pull animation right away; the rows arrive later through getArrItemsHandler.
        Utils.postRefreshComplete(lvList);
    }

    private void GetMoreData() {
        if (isMore) {
            // The page number is raised before sending. getArrItems sets the thread flag only when
            // it actually posts, so a flag still false means nothing was sent and the increment is
            // undone. For example, with no network, 2 becomes 3 and then 2 again.
            pageNum++;
            getArrItems();
            if (!getThread_flag()) { // request not sent
                pageNum--;
            }
        }
    }

    private void setAdapter() {
        // The adapter is created when the first response arrives, and later responses only notify
        // it.
        if (adapter == null) {
            adapter = new ListAdapter();
            actualListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        Utils.postRefreshComplete(lvList);
    }

    public void getArrItems() {
        if (ServerUrl.isNetworkConnected(mContext)) {
            try {
                // The flag is set before posting, so scroll events that fire again before the
                // response arrives cannot request the same page twice.
                if ((!getThread_flag())) {
                    setThread_flag(true);
                    HashMap<String, String> fields = new HashMap<>();
                    fields.put("curPage", "" + pageNum);
                    fields.put("id", typeId);
                    // The user id is added only for a logged-in user; anonymous requests omit the
                    // field.
                    if (isLogin()) {
                        fields.put("userId", myglobal.user.id);
                    }
                    fields.put("searchType", "" + searchType);
                    // The reply goes to getArrItemsHandler, which clears the thread flag.
                    postMap("http://topics.example:8080/mlwh-app/addbbs/getTopicList.do", fields, getArrItemsHandler);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mContext != null) {
                shortToast("网络连接不可用");
            }
        }
    }

    private void setZan(String pos) {
        // Liking requires login, so the login page opens instead and no flag is taken.
        if (!isLogin()) { // 跳转到登录界面
            goLoginPage();
            return;
        }
        // Shares the flag with list loading, so a like tap during a page load (or during another
        // like) is silently ignored.
        if (!getThread_flag()) {
            setThread_flag(true);
            selPos = pos;
            if (ServerUrl.isNetworkConnected(mContext)) {
                try {
                    HashMap<String, String> fields = new HashMap<>();
                    fields.put("topicId", "" + arrItems.get(Utils.getIntFromString(pos)).id);
                    fields.put("userId", myglobal.user.id);
                    // Sends the opposite of the row's current state: a zan of "1" sends mark "0",
                    // and any other value sends "1".
                    fields.put("mark", "1".equals(arrItems.get(Utils.getIntFromString(pos)).zan) ?
                            "0" : "1");
                    postMap("http://topics.example:8080/mlwh-app/addbbs/praiseToTopic.do", fields, setZanHandler);
                } catch (Exception e) {
                    e.printStackTrace();
                    // When building or sending the request throws, the flag and selPos are
                    // released so later requests are not blocked.
                    setThread_flag(false);
                    selPos = "";
                }
            } else {
                // 没有发出请求，释放标志
                setThread_flag(false);
                selPos = "";
                if (mContext != null) shortToast("网络连接不可用");
            }
        }
    }

    private Handler setZanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Released first so that later taps work whatever branch below runs.
            setThread_flag(false);
            switch (msg.what) {
                case 0:
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    try {
                        String status = result.get("resultCode") + "";
                        if ("1".equals(status)) {
                            Gson gson = new Gson();
                            JSONObject data = JSON.parseObject(gson.toJson(result.get("data")));
                            // On success the row's zan is flipped locally, and the count is taken
                            // from the response's praiseCount rather than computed here.
                            arrItems.get(Utils.getIntFromString(selPos)).zan =
                                    "1".equals(arrItems.get(Utils.getIntFromString(selPos)).zan) ? "0" : "1";
                            arrItems.get(Utils.getIntFromString(selPos)).zanCount = data.getString("praiseCount");
                            setAdapter();
                            shortToast("操作成功！");
                        } else {
                            if (mContext != null) {
                                String message = result.get("resultMsg") + "";
                                shortToast(message);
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
            // selPos is cleared after every outcome, success or failure.
            selPos = "";
            setThread_flag(false);
        }
    };

    private Handler getArrItemsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setThread_flag(false);
            // When the fragment is no longer attached to an activity the response is dropped,
            // because setAdapter and the adapter's inflater need one.
            if (getActivity() == null) return; // page dropped by a rebuild while loading
            ArrayList<TieziInfo> tempItems = new ArrayList<>();
            switch (msg.what) {
                case 0:
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    try {
                        String status = result.get("resultCode") + "";

                        if ("1".equals(status)) {
                            Gson gson = new Gson();
                            // The response data is converted to JSON with Gson and parsed back
                            // with fastjson to get a JSONObject whose "list" array can be read.
                            JSONObject data = JSON.parseObject(gson.toJson(result.get("data")));
                            JSONArray list = data.getJSONArray("list");
                            for (int i = 0; i < list.size(); i++) {
                                tempItems.add(new TieziInfo((JSONObject) list.get(i)));
                            }

                            // 解析完成，添加到列表显示
                            for (int i = 0; i < tempItems.size(); i++) {
                                arrItems.add(tempItems.get(i));
                            }
                            // A response of 10 or more entries is taken to mean more may follow.
                            // For example, 10 entries keep loading on, and 7 turn it off.
                            if (list.size() >= 10) {
                                isMore = true;
                            } else {
                                isMore = false;
                            }
                            setAdapter();
                        } else {
                            // On a server-reported failure the page number is lowered, so the next
                            // scroll retries the same page; it is never lowered below 1.
                            if (pageNum > 1) pageNum--;
                            if (mContext != null) {
                                String message = result.get("resultMsg") + "";
                                shortToast(message);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (pageNum > 1) pageNum--;
                        shortToast("抱歉数据异常");
                    }
                    break;
                default:
                    if (pageNum > 1) pageNum--;
                    if (mContext != null) {
                        shortToast("网路不给力!");
                    }
                    break;
            }
        }
    };

    /**
     * Reads arrItems directly. getItem returns null, so item data has to come from arrItems by
     * position.
     */
    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return arrItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Initialized when the adapter is constructed, so it needs an attached activity at that
         * moment; setAdapter runs from the handler only after that check.
         */
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Inflates and caches the child views once per recycled row; reused rows get their
            // holder back from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_wode_tiezi_item, null);
                holder = new ViewHolder();
                holder.riTouxiang = (ImageView) convertView.findViewById(R.id.touxiang);
                holder.llReply = (LinearLayout) convertView.findViewById(R.id.ll_reply);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                holder.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
                holder.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
                holder.llZan = (LinearLayout) convertView.findViewById(R.id.llZan);
                holder.tvFavorCount = (TextView) convertView.findViewById(R.id.tvFavorCount);
                holder.ivZan = (ImageView) convertView.findViewById(R.id.ivZan);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final TieziInfo info = arrItems.get(position);
            showImageByLoader(info.pubuserHead, holder.riTouxiang, optionsUser, 3);
            holder.tvName.setText(info.pubuserName);
            if (info.esseState == 1) {// 精品
                // The four placeholder characters are covered by a 20dp square image span over
                // 0..4, and the title is appended after them, so featured topics show the icon
                // before the title.
                SpannableStringBuilder style = new SpannableStringBuilder("MARK");
                Drawable drawable = getResources().getDrawable(R.drawable.jing);
                int px = Utils.convertDipToPixels(mContext, 20);
                drawable.setBounds(0, 0, px, px);
                style.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                style.append(info.title);
                holder.tvTitle.setText(style);
            } else {
                holder.tvTitle.setText(info.title);
            }
            // The row index is stored as a string tag, and setZan parses it back to an index into
            // arrItems.
            holder.llZan.setTag(position + "");
            // The like icon shows as selected only for a logged-in user whose zan flag on this row
            // is "1".
            if (isLogin()) {
                holder.ivZan.setSelected("1".equals(info.zan) ? true : false);
            } else {
                holder.ivZan.setSelected(false);
            }
            holder.llZan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setZan(v.getTag().toString());
                }
            });
            holder.tvFavorCount.setText(info.zanCount);
            holder.tvContent.setText(info.homeContent);

            holder.tvTime.setText(info.pubTime);
            holder.tvCount.setText(Utils.getStringFromObj(info.replyCount));
            // Opens the reply screen with the topic id converted to a string.
            holder.llReply.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent it = new Intent(mContext, TopicReplyActivity.class);
                    it.putExtra("topicId", Utils.getStringFromObj(info.id));
                    startActivity(it);
                }
            });
            return convertView;
        }
    }

    /**
     * Holds the row's child views so getView does not search for them again on reused rows.
     */
    class ViewHolder {

        ImageView riTouxiang;// 头像
        LinearLayout llReply;
        TextView tvName;// 用户名
        TextView tvTitle;// 标题
        TextView tvContent;// 内容
        TextView tvTime;// 时间
        TextView tvCount;// 回复数
        LinearLayout llZan; // 点赞
        TextView tvFavorCount;  // 点赞数
        ImageView ivZan;    // 是否赞过他了
    }

    /**
     * Keeps the displayed list in step with actions taken elsewhere in the app.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("com.dalvatra.meiliwenhua.newreply") || intent.getAction().equals("com.dalvatra.meiliwenhua.newreply2")) {//注册的通知
                    String topicId = intent.getStringExtra("topicId");
                    // Only the first row whose integer id equals the broadcast topicId is
                    // incremented, and the list is redrawn after the search whether or not a row
                    // matched.
                    if (!StringUtil.checkEmpty(topicId)) {
                        for (int i = 0; i < arrItems.size(); i++) {
                            TieziInfo info = arrItems.get(i);
                            if (info.id == Utils.getIntFromString(topicId)) {
                                arrItems.get(i).replyCount++;
                                break;
                            }
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (intent.getAction().equals("com.dalvatra.meiliwenhua.logincomplete") || intent.getAction().equals("com.dalvatra.meiliwenhua.logout")) {//注册的通知
                    // A login state change reloads from page one, because the request's userId
                    // field and the like icons both depend on login.
                    RefreshData();
                }
            }
        }
    }
}
