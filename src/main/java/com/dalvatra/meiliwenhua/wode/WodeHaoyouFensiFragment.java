/*
 * Loads and pages the fan list of the user set through setUserId and shows it in a pull-to-refresh
 * list. onResume decides whether that user is the signed-in one and reloads page 1. Pulling down
 * also reloads, and scrolling near the bottom asks for the next page, while a shared thread flag
 * holds off overlapping pull and scroll loads. Responses arrive in getArrItemsHandler, which
 * appends rows and creates or refreshes the adapter. Each row offers a follow, message or chat
 * action depending on its friend flags. A follow goes through addFriend and addFriendHandler,
 * which mark the row and broadcast the change so the hosting activity can adjust its count.
 */
package com.dalvatra.meiliwenhua.wode;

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
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.taobao.openimui.sample.LoginSampleHelper;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragment;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.WodeHaoyouFensiInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class WodeHaoyouFensiFragment extends BaseFragment {

    MyBroadcastReceiver myReceiver;
    PullToRefreshListView lvList;
    ListView actualListView;

    int fandom; // 粉丝
    int guanzhu; // 关注

    int friendIdToAdd;

    /**
     * Holds the page last requested, starting at 1. The failure paths step it back so the same
     * page is asked for again.
     */
    int pageNum = 1;
    /**
     * Set from the size of the last page received. While it is false, scrolling to the end
     * requests no more pages.
     */
    boolean isMore = true;
    ListAdapter adapter = null;
    ArrayList<WodeHaoyouFensiInfo> arrItems = new ArrayList<WodeHaoyouFensiInfo>();

    // 用户id( 如果是我的, 那userId就是myglobal.user.id
    String user_id;
    /**
     * Index into arrItems of the row whose follow request was sent most recently; addFriendHandler
     * marks that row on success.
     */
    int positionToAdd;

    // 是否是我的
    boolean isWode;

    /**
     * The position argument is not stored. The caller must call setUserId before the fragment
     * resumes, because onResume compares user_id.
     */
    public static WodeHaoyouFensiFragment newInstance(int position) {
        WodeHaoyouFensiFragment f = new WodeHaoyouFensiFragment();

        return f;
    }

    public void setUserId(String id) {
        user_id = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The inflated list is wrapped in a FrameLayout that fills its parent, and the fragment
        // returns that wrapper.
        FrameLayout fl = new FrameLayout(getActivity());
        fl.setLayoutParams(params);

        View view = inflater.inflate(R.layout.layout_list, container, false);

        lvList = (PullToRefreshListView) view.findViewById(R.id.lvList);

        actualListView = lvList.getRefreshableView();
        // This lets scrolling go on during a refresh, so onScroll can fire while a request is
        // pending; the flag check there holds off a second load.
        lvList.setScrollingWhileRefreshingEnabled(true);

        initListViewListener();
        initBroadcastReceiver();

        fl.addView(view);
        return fl;
    }

    void initListViewListener() {
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The flag is true while a list request is pending. A pull during that time
                // just ends the refresh animation and sends no second request.
                if (getThread_flag()) {
                    Utils.postRefreshComplete(lvList);
                    return;
                }
                RefreshData();
            }
        });
        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }
            @Override
            public void onScroll(
                    AbsListView view,
                    int firstVisibleItem,
                    int visibleItemCount,
                    int totalItemCount) {

                // Loads ahead when the last visible row is within three rows of the end. For
                // example, with 20 rows, first visible 12 and 6 visible, 12+6+3=21 > 20 triggers
                // the next page. The check totalItemCount > 0 skips the empty list shown before
                // the first response.
                if (totalItemCount > 0 &&
                        (firstVisibleItem + visibleItemCount + 3 > totalItemCount)) {
                    if (isMore) {
                        if (getThread_flag())
                            return;
                        GetMoreData();
                    }
                }
            }
        });
        actualListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView,
                                            View view, int pos, long l) {

                        // 往前跳的position和真实图片数组中的不一样, 成这种情况就不要处理 比如boo头
                        int i = pos - 1;
                        // Positions that don't map to a loaded item are ignored. A valid click
                        // opens WodeDongtaiActivity for that row's user.
                        if ((i < 0) || (i >= arrItems.size()))
                            return;
                        String friedId = arrItems.get(i).userId;

                        Intent it = new Intent(mContext, WodeDongtaiActivity.class);
                        it.putExtra("userId", friedId);
                        startActivity(it);
                    }
                });
    }

    private void initBroadcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        // This fragment listens only for follows made on the followed-users page; the activity
        // listens for all three friend actions.
        myIntentFilter.addAction("com.dalvatra.meiliwenhua.wode.addfriendfromguanzhu");

        myReceiver = new MyBroadcastReceiver();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // isWode is computed on every resume before RefreshData, because getArrItems picks its
        // endpoint from isWode.
        if (user_id.compareTo(myglobal.user.id) == 0) {
            isWode = true;
        } else {
            isWode = false;
        }

        // Each return to the fragment reloads from page 1 and discards the rows already loaded.
        RefreshData();
    }

    @Override
    public void onDestroyView() {
        // The receiver is registered in onCreateView, so it is removed here to match the view
        // lifecycle.
        if (myReceiver != null && myReceiver != null)
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
        super.onDestroyView();
    }

    private void RefreshData() {
        // The rows are cleared and the adapter told at once, so the list empties before the new
        // page 1 arrives.
        setThread_flag(true);
        pageNum = 1;
        arrItems.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        getArrItems();

    }

    private void GetMoreData() {
        // Set before the request so repeated onScroll calls don't fire duplicate page loads. It is
        // cleared in getArrItemsHandler, or in getArrItems when no request can be sent.
        setThread_flag(true);
        // The incremented page is kept only if the request succeeds; the failure branches in
        // getArrItems and getArrItemsHandler step it back.
        pageNum++;

        getArrItems();
    }

    public void getArrItems() {
        if (ServerUrl.isNetworkConnected(mContext)) {
            try {
                HashMap<String, String> fields = new HashMap<>();
                // userId is always the signed-in user. The user whose fans are listed is sent as
                // friendId, and only when viewing someone else.
                fields.put("userId", myglobal.user.id);
                fields.put("curPage", Integer.toString(pageNum));

                if (isWode) {
                    postMap("http://api.example:8080/mlwh-app/userInfo/getMyFandomList.do", fields, getArrItemsHandler);
                }
                else {

                    fields.put("friendId", user_id);
                    postMap("http://api.example:8080/mlwh-app/userInfo/getUserFandomList.do", fields, getArrItemsHandler);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // No request goes out here, so the flag is cleared and the page counter undone. For
            // example, pageNum 3 falls back to 2, and the next scroll asks for page 3 again.
            setThread_flag(false);
            if (pageNum > 1)
                pageNum--;
            Utils.postRefreshComplete(lvList);
            if (mContext != null)
                shortToast("网络连接不可用");
        }
    }

    private void setAdapter() {
        // 如果没有adapter就设置adapter,如果有adapter就调用adapter中的更新函数
        if (adapter == null) {
            adapter = new ListAdapter();
            actualListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // The pull-to-refresh animation ends whether the adapter was just created or only
        // refreshed.
        Utils.postRefreshComplete(lvList);
    }

    //
    //  ---------------下拉---------------
    //

    private Handler getArrItemsHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // The flag is cleared and the refresh animation stopped before any branch runs, so
            // success, server errors and transport failures all allow further loads.
            setThread_flag(false);
            Utils.postRefreshComplete(lvList);
            // A what value of 0 carries a result map in obj. Any other value takes the default
            // branch and shows a network-error toast.
            switch (msg.what) {
                case 0: {
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    try {
                        String status = "" + result.get("resultCode");
                        if ("1".equals(status)) {
                            Gson gson = new Gson();
                            // The data object is turned into JSON text with Gson and parsed back
                            // with fastjson, so its fields can be read by name.
                            JSONObject data = JSON.parseObject(gson
                                    .toJson(result.get("data")));

                            fandom = Utils.getIntFromObj(data.getString("fandom"));
                            guanzhu = Utils.getIntFromObj(data.getString("guanzhu"));

                            JSONArray list = data.getJSONArray("list");

                            for (int i = 0; i < list.size(); i++) {
                                // New rows are appended after the existing ones; only RefreshData
                                // clears the list for page 1.
                                arrItems.add(new WodeHaoyouFensiInfo((JSONObject) list.get(i)));
                            }

                            // 如果返回数据不足 一页,就说明已经结束
                            if (list.size() >= 10)
                                isMore = true;
                            else
                                isMore = false;

                            setAdapter();
                        } else {
                            // A server-side failure keeps the rows already shown and steps the
                            // page back, so the same page is requested next time.
                            if (pageNum > 1)
                                pageNum--;
                            if (mContext != null) {
                                String message = "" + result.get("resultMsg");
                                shortToast(message);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (pageNum > 1)
                            pageNum--;
                        shortToast("抱歉数据异常");
                    }
                }
                break;
                default:
                    if (pageNum > 1)
                        pageNum--;
                    if (mContext != null)
                        shortToast("网路不给力!");
                    break;
            }
        }
    };


    private void addFriend(int position) {
        // arrItems.get throws if position is outside the list. The follow button passes the row
        // index taken from its tag.
        final WodeHaoyouFensiInfo info = arrItems.get(position);
        positionToAdd = position;

        if (ServerUrl.isNetworkConnected(mContext)) {
            try {
                HashMap<String, String> fields = new HashMap<>();
                fields.put("userId", myglobal.user.id);
                fields.put("friendId", info.userId);
                fields.put("type", "1");

                postMap("http://api.example:8080/mlwh-app/userInfo/setUserFriend.do", fields, addFriendHandler);
                // The waiting view is shown once the request is handed off, and addFriendHandler
                // hides it first thing.
                showWaitingView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            hideWaitingView();
            if (mContext != null)
                shortToast("网络连接不可用");
        }
    }

    private Handler addFriendHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            hideWaitingView();

            switch (msg.what) {
                case 0: {

                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    try {
                        String status = "" + result.get("resultCode");
                        if ("1".equals(status)) {

                            // Marking the row as a friend makes getView replace the follow button
                            // on the next redraw. The message button appears, or the chat button
                            // if the row's isFriend2 is also 1.
                            arrItems.get(positionToAdd).isFriend = 1;
                            adapter.notifyDataSetChanged();

                            // The broadcast carries user_id, the owner of this list. The activity
                            // raises its follow count only on the user's own screen, and this
                            // fragment's own receiver does not listen for this action.
                            Intent theIntent = new Intent("com.dalvatra.meiliwenhua.wode.addfriendfromfensi");
                            theIntent.putExtra("userId", user_id);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);

                        } else {
                            if (mContext != null) {
                                String message = "" + result.get("resultMsg");
                                shortToast(message);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        shortToast("抱歉数据异常");
                    }
                }
                break;
                default:
                    if (mContext != null)
                        shortToast("网路不给力!");
                    break;
            }
        }
    };


    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String id = intent.getStringExtra("userId");

                // A broadcast with no userId extra compares unequal, so it is ignored.
                if (user_id.equals(id)) { // 只处理自己界面的事件,

                    if (intent.getAction().equals("com.dalvatra.meiliwenhua.wode.addfriendfromguanzhu")) {
                        RefreshData(); // 关注列表增加了好友, 那我的粉丝列表也增加了!
                    }
                }
            }
        }
    }

    //
    //---------------listview adapter--------------
    //
    class ViewHolder {
        /**
         * Holds the views of one row. They are looked up once when the row is inflated and kept in
         * the row's tag for reuse.
         */
        ImageView ivTouxiang;
        TextView tvName;
        TextView tvLy;
        TextView tvFaqi;

    }

    private class ListAdapter extends BaseAdapter {
        LayoutInflater mInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public ListAdapter() {
        }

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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses its ViewHolder. A new row is inflated and its views are looked
            // up a single time.
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.layout_wode_haoyou_item, null);

                holder = new ViewHolder();

                holder.ivTouxiang = (ImageView) convertView
                        .findViewById(R.id.touxiang);
                holder.tvName = (TextView) convertView
                        .findViewById(R.id.tvName);
                holder.tvLy = (TextView) convertView
                        .findViewById(R.id.tvLy);
                holder.tvFaqi = (TextView) convertView
                        .findViewById(R.id.tvFaqi);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final WodeHaoyouFensiInfo info = arrItems.get(position);

            holder.tvName.setText(info.userName);

            showImageByLoader(info.headImgUrl,
                    holder.ivTouxiang, optionsUser, 3);

            holder.tvFaqi.setTag(info.userId);
            // The row position is stored as text in the button tags and parsed back in the click
            // listeners, so a recycled view acts on the row it currently shows.
            holder.tvLy.setTag("" + position);
            holder.tvFaqi.setTag("" + position);

            // 加入响应事件

            // 如果是我, 就不显示关注发起聊天按钮
            if (info.userId.equals(myglobal.user.id)) {
                holder.tvFaqi.setVisibility(View.GONE);
                holder.tvLy.setVisibility(View.GONE);
            } else if (info.isFriend != 1) {
                holder.tvFaqi.setVisibility(View.VISIBLE);
                holder.tvLy.setVisibility(View.GONE);

                holder.tvFaqi.setText("+关注");
                holder.tvFaqi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int index = Integer.parseInt(view.getTag().toString());
                        addFriend(index);
                    }
                });

            } else if (info.isFriend2 != 1) {
                holder.tvFaqi.setVisibility(View.GONE);
                holder.tvLy.setVisibility(View.VISIBLE);
                holder.tvLy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int index = Integer.parseInt(view.getTag().toString());
                        String friendId = arrItems.get(index).userId;

                        Intent it = new Intent(mContext, WodeSendMsgActivity.class);
                        it.putExtra("friendId", friendId);
                        startActivity(it);
                    }
                });
            } else {
                holder.tvFaqi.setVisibility(View.VISIBLE);
                holder.tvFaqi.setText("发起聊天");
                holder.tvLy.setVisibility(View.GONE);
                holder.tvFaqi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int index = Integer.parseInt(view.getTag().toString());
                        String friendId = arrItems.get(index).userId;
                        // The chat screen comes from the IM kit held by LoginSampleHelper and is
                        // opened for friendId with the helper's APP_KEY.
                        Intent it = LoginSampleHelper.getInstance().getIMKit().getChattingActivityIntent(friendId, LoginSampleHelper.APP_KEY);
                        startActivity(it);
                    }
                });
            }

            return convertView;
        }
    }

}
