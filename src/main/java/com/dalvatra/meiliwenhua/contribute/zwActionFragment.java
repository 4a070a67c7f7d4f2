/*
 * Shows a paged, pull-to-refresh list of ZwdaItem entries requested with state "1" from the
 * sentenceCatList endpoint, and opens zwProdListActivity with zwState 0 and the item's id when a
 * row is tapped. getListData posts one page request at a time, guarded by the thread flag
 * inherited from BaseFragment. ListHandler clears that flag, appends the returned rows to
 * arrayList and creates or notifies ListAdapter, which reads that same list. Pull-to-refresh, a
 * local broadcast and an empty list on resume all go through RefreshData, which restarts at page
 * 1. Scrolling near the end goes through GetMoreData, which asks for the next page while the last
 * page was non-empty.
 */
package com.dalvatra.meiliwenhua.contribute;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragment;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.ZwdaItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 正在征文
 */
public class zwActionFragment extends BaseFragment {
    /**
     * Bundle key under which newInstance stores the position that onCreate reads back.
     */
    public static final String ARG_POSITION = "position";

    /**
     * Created by setAdapter on the first successful response; it wraps arrayList itself, so every
     * row appended to the list shows up after notifyDataSetChanged.
     */
    ListAdapter adapter = null;

    PullToRefreshListView lvList;
    ListView actualListView;

    /**
     * Accumulates rows across pages: ListHandler appends each page, and RefreshData clears the
     * list before page 1 is fetched again.
     */
    public ArrayList<ZwdaItem> arrayList = new ArrayList<ZwdaItem>();

    private int position;
    /**
     * 1-based page number sent as curPage; GetMoreData raises it and RefreshData resets it to 1.
     */
    private int pageNum = 1;
    /**
     * True only after a response whose list was non-empty, so paging stops at the first empty
     * page; it starts false, so scrolling loads nothing before the first response.
     */
    private boolean isMore = false;
    /**
     * Registered in onCreateView and unregistered in onDestroyView.
     */
    MyBroadcastReceiver myReceiver;

    public static zwActionFragment newInstance(int position) {
        zwActionFragment f = new zwActionFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() carries the position only when the fragment was built through
        // newInstance.
        position = getArguments().getInt(ARG_POSITION);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated list is wrapped in a full-size FrameLayout, and that frame is what
        // onCreateView returns.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout fl = new FrameLayout(getActivity());
        fl.setLayoutParams(params);

        View view = inflater.inflate(R.layout.frag_list_pull_to, container, false);
        lvList = (PullToRefreshListView) view.findViewById(R.id.lvList);
        actualListView = lvList.getRefreshableView();
        lvList.setScrollingWhileRefreshingEnabled(true);

        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Positions are shifted down by one, so position 1 maps to arrayList index 0;
                // position 0 and any position past the list open nothing.
                int i = pos - 1;
                if (i >= 0 && i < arrayList.size()) {
                    Intent it = new Intent(mContext, zwProdListActivity.class);
                    // zwState tells zwProdListActivity which list the tap came from; this fragment
                    // passes 0 and zwCompleteFragment passes 1.
                    it.putExtra("zwState", 0);//正在征文
                    it.putExtra("catId", arrayList.get(i).id);
                    startActivity(it);
                }
            }

        });

        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                switch (scrollState) {
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page once fewer than three rows remain below the visible ones,
                // while isMore is true and no request is pending. Example: first 5 + visible 8 + 3
                // = 16 > total 15 triggers it.
                if (totalItemCount > 0
                        && (firstVisibleItem + visibleItemCount + 3 > totalItemCount)
                        && isMore) {
                    if (!getThread_flag())
                        GetMoreData();
                }
            }
        });
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                // With a request already in flight, only the pull indicator is ended and no second
                // request is started.
                if (getThread_flag()) {

                    Utils.postRefreshComplete(lvList);
                    return;
                }
                RefreshData();
            }
        });


        // A local broadcast with this action reloads the list from page 1 through
        // MyBroadcastReceiver.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.dalvatra.meiliwenhua.chagecomplete");
        // 注册广播
        myReceiver = new MyBroadcastReceiver();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver,
                myIntentFilter);


        fl.addView(view);

        // Requests the first page as soon as the view exists. If onResume then finds the list
        // still empty, its RefreshData call returns early because this request is still pending.
        getListData();

        return fl;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty list, such as after a failed or empty first load, triggers a fresh page-1 load
        // each time the fragment resumes.
        if (arrayList == null || arrayList.size() < 1) {
            if (arrayList == null)
                arrayList = new ArrayList<ZwdaItem>();
            RefreshData();
        }

    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onCreateView, so a destroyed view no longer receives
        // reloads.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
        super.onDestroyView();
    }

    /**
     * Resets paging and empties the list before fetching, because ListHandler only appends; if a
     * request is pending it changes nothing and just ends the pull indicator.
     */
    void RefreshData() {
        if (getThread_flag()) {
            Utils.postRefreshComplete(lvList);
            return;
        }
        this.pageNum = 1;
        arrayList.clear();
        // Notifies at once so the ListView does not keep the old row count for the cleared list.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        getListData();

        // Ends the pull indicator right away rather than waiting for the response; setAdapter ends
        // it again on success.
        Utils.postRefreshComplete(lvList);

    }

    /**
     * Called only from the scroll listener, after it has checked isMore and the thread flag.
     */
    private void GetMoreData() {
        this.pageNum++;
        getListData();
    }

    /**
     * Receives the result of the request posted by getListData and runs on the looper of the
     * thread that constructed the fragment.
     */
    private Handler ListHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Cleared first on every outcome, so the next refresh or page load can go out even
            // after an error.
            setThread_flag(false);
            switch (msg.what) {
                case 0:
                    // what 0 carries the response map; any other value falls to the network-error
                    // toast below.
                    HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                    try {
                        // Concatenating with "" turns a missing code into "null", which takes the
                        // else branch; only the string "1" counts as success.
                        String resultCode = "" + map.get("resultCode");
                        if ("1".equals(resultCode)) {
                            Gson gson = new Gson();

                            // Gson writes the "data" value back to JSON text so fastjson can parse
                            // it into a JSONObject and read its "list" array. A missing data or
                            // list value throws, and the catch below reports it with a toast.
                            String JSONObject = gson.toJson(map.get("data"));
                            com.alibaba.fastjson.JSONObject data =
                                    JSON.parseObject(JSONObject);

                            JSONArray jsonData = data.getJSONArray("list");
                            for (int i = 0; i < jsonData.size(); i++) {
                                arrayList.add(new ZwdaItem((com.alibaba.fastjson.JSONObject) jsonData.get(i)));
                            }
                            // An empty page ends paging; any non-empty page, however short, leaves
                            // it on.
                            isMore = jsonData.size() > 0;
                            setAdapter();
                        } else {
                            if (mContext != null) {
                                // The message shown comes from resultMsg, or reads "null" when the
                                // response has none.
                                String msg2 = "" + map.get("resultMsg");
                                shortToast(msg2);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        shortToast("抱歉数据异常");
                    }
                    break;
                default:
                    if (mContext != null)
                        shortToast("网路不给力!");
                    break;
            }
        }
    };

    public void getListData() {
        // When offline nothing is posted and the flag is left as it was; only a toast is shown.
        if (ServerUrl.isNetworkConnected(mContext)) {

            // At most one request at a time: the flag set here is cleared only in ListHandler.
            if (!getThread_flag()) {
                setThread_flag(true);
                try {
                    HashMap<String, String> fields = new HashMap<String, String>();
                    fields.put("userId", myglobal.user.id);
                    fields.put("curPage", pageNum + "");
                    // state "1" selects this list; zwCompleteFragment sends "2" to the same
                    // endpoint.
                    fields.put("state", "1");
                    postMap("http://app-server.example:8080/mlwh-app/write/sentenceCatList.do", fields, ListHandler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (mContext != null)
                shortToast("网络连接不可用");
        }
    }

    /**
     * The adapter is built once and afterwards only notified, because it holds arrayList by
     * reference and sees appended rows directly.
     */
    private void setAdapter() {
        if (adapter == null) {
            adapter = new ListAdapter(mContext, arrayList);
            actualListView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();

        Utils.postRefreshComplete(lvList);
    }

    /**
     * Ends the pull indicator 500 ms after the call, on the looper of the calling thread.
     */
    public void postRefreshComplete(final PullToRefreshListView lvList) {
        Handler handler3 = new Handler();
        handler3.postDelayed(new Runnable() {
            @Override
            public void run() {
                lvList.onRefreshComplete();
            }
        }, 500);
    }


    /**
     * Reads straight from the list passed in, so rows follow arrayList as long as that same list
     * object is kept.
     */
    public class ListAdapter extends BaseAdapter {

        private ArrayList<ZwdaItem> items;

        public ListAdapter(Context context, ArrayList<ZwdaItem> objects) {
            super();
            this.items = objects;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ZwdaItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ItemViewHolder viewHolder;
            // Each new row is inflated once and its child views are cached in an ItemViewHolder
            // stored as the view's tag; a recycled view reads the tag back instead of looking the
            // views up again.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.activity_ct_item, null);
                viewHolder = new ItemViewHolder();
                viewHolder.ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto);
                viewHolder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                viewHolder.tvSummary = (TextView) v.findViewById(R.id.tvSummary);
                viewHolder.tvTip = (TextView) v.findViewById(R.id.tvTip);
                viewHolder.tvTag = (TextView) v.findViewById(R.id.tvTag);
                viewHolder.tvState = (TextView) v.findViewById(R.id.tvState);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) v.getTag();
            }
            ZwdaItem item = items.get(position);
            if (item != null) {
                viewHolder.tvTitle.setText(item.title);
                viewHolder.tvSummary.setText(item.summary);
                // sentCount is shown followed by a fixed suffix.
                viewHolder.tvTip.setText(item.sentCount + "部作品");
                viewHolder.tvTag.setText(item.tag);


                //0：未参加,1:已参加
                if (item.userParticle.equals("1")) {
                    // Visibility is set on both branches because a recycled row would otherwise
                    // keep the label of the item it showed before.
                    viewHolder.tvState.setVisibility(View.VISIBLE);
                    viewHolder.tvState.setText("已参加");

                } else {
                    viewHolder.tvState.setVisibility(View.GONE);
                }

                // imageLoader and options are inherited from BaseFragment.
                imageLoader.displayImage(item.image, viewHolder.ivPhoto, options);
            }
            return v;
        }

    }

    /**
     * Caches the six child views of one row, so getView looks them up only when the row is first
     * inflated.
     */
    public class ItemViewHolder {
        ImageView ivPhoto = null;
        TextView tvTitle = null;
        TextView tvSummary = null;
        TextView tvTip = null;
        TextView tvTag = null;
        TextView tvState = null;
    }

    /**
     * Reloads from page 1 when the chagecomplete action arrives and ignores any other intent.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null
                    && intent.getAction() != null
                    && intent.getAction().equals(
                    "com.dalvatra.meiliwenhua.chagecomplete"))
            {
                // RefreshData's own guard still applies, so a broadcast that arrives during a
                // pending request only ends the pull indicator.
                RefreshData();
            }
        }

    }

}
