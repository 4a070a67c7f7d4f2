/*
 * Shows the same kind of paged, pull-to-refresh list as zwActionFragment, but requests state "2"
 * from the sentenceCatList endpoint and opens zwProdListActivity with zwState 1 when a row is
 * tapped. getListData posts at most one page request at a time under the thread flag from
 * BaseFragment. ListHandler clears the flag, appends each returned row to arrayList and creates or
 * notifies the ListAdapter that wraps that list. Pull-to-refresh and an empty list on resume go
 * through RefreshData, which restarts at page 1, while scrolling near the end fetches the next
 * page until an empty page turns isMore off.
 */
package com.dalvatra.meiliwenhua.contribute;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class zwCompleteFragment extends BaseFragment {
    /**
     * Key used by newInstance and read back in onCreate.
     */
    public static final String ARG_POSITION = "position";

    /**
     * Built by setAdapter on the first successful response; onResume drops it when it replaces
     * arrayList, because the adapter keeps a reference to the list it was given.
     */
    ListAdapter adapter = null;

    PullToRefreshListView lvList;
    ListView actualListView;

    /**
     * Holds every page loaded since the last page-1 refresh; ListHandler only appends to it.
     */
    public ArrayList<ZwdaItem> arrayList = new ArrayList<ZwdaItem>();


    private int position;
    /**
     * 1-based curPage value, raised by GetMoreData and reset by RefreshData.
     */
    private int pageNum = 1;
    /**
     * Set from the size of the last page received: a non-empty page keeps scroll loading on, and
     * an empty one turns it off.
     */
    private boolean isMore = false;

    public static zwCompleteFragment newInstance(int position) {
        zwCompleteFragment f = new zwCompleteFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt(ARG_POSITION);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
                // One is subtracted, so position 1 is arrayList index 0; position 0 and positions
                // past the list open nothing.
                int i = pos - 1;
                if (i >= 0 && i < arrayList.size()) {
                    Intent it = new Intent(mContext, zwProdListActivity.class);
                    // 1 marks this list for zwProdListActivity; zwActionFragment passes 0.
                    it.putExtra("zwState", 1);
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
                // Example: first 10 + visible 6 + 3 = 19 > 18 total rows, so the next page loads
                // once at most two rows remain hidden below, isMore is true and no request is in
                // flight.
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

                // While a request is pending, the pull is ended without starting a new fetch.
                if (getThread_flag()) {

                    Utils.postRefreshComplete(lvList);
                    return;
                }
                RefreshData();
            }
        });



        fl.addView(view);

        // The first page is requested as soon as the view is built.
        getListData();

        return fl;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no rows, a new list and a null adapter are set, so setAdapter builds a fresh
        // ListAdapter bound to the new list before RefreshData loads page 1.
        if (arrayList == null || arrayList.size() < 1) {
            arrayList = new ArrayList<ZwdaItem>();
            adapter = null;
            RefreshData();
        }

    }

    void RefreshData() {
        // Reset and clear come first, because the handler appends results to arrayList. Offline
        // or with a request pending, the shown rows are kept.
        if (!getThread_flag() && ServerUrl.isNetworkConnected(mContext)) {
            // Reset and clear happen only when getListData below will actually post, so a pending
            // request or lost connection leaves the rows on screen.
            this.pageNum = 1;
            arrayList.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        // Posts page 1 after a reset; when the guard skipped the reset, getListData applies the
        // same flag and network checks and posts nothing.
        getListData();

        // Ends the pull indicator immediately; a successful response ends it again through
        // setAdapter.
        Utils.postRefreshComplete(lvList);

    }

    /**
     * Reached only from the scroll listener once isMore is true and no request is pending.
     */
    private void GetMoreData() {
        this.pageNum++;
        getListData();
    }

    private Handler ListHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Cleared before anything else, so a failed or malformed response still lets the next
            // request go out.
            setThread_flag(false);
            switch (msg.what) {
                case 0:
                    HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                    try {
                        String resultCode = "" + map.get("resultCode");
                        // Any resultCode other than "1", including a missing one read as "null",
                        // shows resultMsg instead.
                        if ("1".equals(resultCode)) {
                            Gson gson = new Gson();

                            // The "data" value is turned back into JSON text with Gson and parsed
                            // with fastjson to read its "list" array; a missing field raises an
                            // exception that the catch below turns into a toast.
                            String JSONObject = gson.toJson(map.get("data"));
                            com.alibaba.fastjson.JSONObject data =
                                    JSON.parseObject(JSONObject);

                            JSONArray jsonData = data.getJSONArray("list");
                            for (int i = 0; i < jsonData.size(); i++) {
                                arrayList.add(new ZwdaItem((com.alibaba.fastjson.JSONObject) jsonData.get(i)));
                            }
                            // Paging stops at the first empty page.
                            isMore = jsonData.size() > 0;
                            setAdapter();
                        } else {
                            if (mContext != null) {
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
                    // Any message other than 0 is treated as a network failure.
                    if (mContext != null)
                        shortToast("网路不给力!");
                    break;
            }
        }
    };

    public void getListData() {
        // When offline only a toast appears, and the flag is left untouched.
        if (ServerUrl.isNetworkConnected(mContext)) {

            if (!getThread_flag()) {
                // Set before posting and cleared only in ListHandler, so at most one page request
                // is outstanding.
                setThread_flag(true);
                try {
                    HashMap<String, String> fields = new HashMap<String, String>();
                    fields.put("userId", myglobal.user.id);
                    fields.put("curPage", pageNum + "");
                    // state "2" selects this list; zwActionFragment sends "1".
                    fields.put("state", "2");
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
     * The adapter is created once and notified afterwards; it shares arrayList, so new rows need
     * no copying.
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
     * Ends the pull indicator after a 500 ms delay.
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
     * Row data is the list passed at construction, read live on each call.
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
            // A new row is inflated once and its views cached in a holder kept as the view's tag;
            // recycled rows reuse that holder.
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
                viewHolder.tvTip.setText(item.sentCount + "部作品");
                viewHolder.tvTag.setText(item.tag);


                //0：未参加,1:已参加
                if (item.userParticle.equals("1")) {
                    // Visibility is set on both branches because recycled rows would otherwise
                    // keep the previous item's state.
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
     * Caches one row's six child views so getView finds them only once per inflated row.
     */
    public class ItemViewHolder {
        ImageView ivPhoto = null;
        TextView tvTitle = null;
        TextView tvSummary = null;
        TextView tvTip = null;
        TextView tvTag = null;
        TextView tvState = null;
    }

}
