/*
 * Displays one forum topic as a header (author, title, text, image grid) above a paged list of
 * replies, each of which can expand its own sub-replies. Loading starts in onResume when the reply
 * list is empty. RefreshData or GetMoreData set pageNum and call getData, which posts the request.
 * The handler parses the result, fills the header on page 1, appends replies, updates isMore and
 * binds the adapter. The shared thread flag keeps only one request in flight at a time. Local
 * broadcasts insert replies the user just posted, so the topic does not have to be reloaded.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.GridShareActivity;
import com.dalvatra.meiliwenhua.common.ImageViewActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.StringUtil;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.ReplyDetailInfo;
import com.dalvatra.meiliwenhua.data.TopicInfo;
import com.dalvatra.meiliwenhua.wode.WodeDongtaiActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TopicDetailActivity extends BaseActivity {
    PullToRefreshListView lvList;
    ListView actualListView;
    private String topicId = "0";
    TextView tvZhukanlouzhu;
    TextView tvReply;

    /**
     * searchType is sent as a request field and toggled by the author-only button. pageNum is the
     * 1-based page last requested. isMore turns false once a page returns fewer than 10 replies.
     */
    int searchType = 0;//0 默认  1 只看楼主
    int pageNum = 1;
    boolean isMore = true;
    ListAdapter adapter = null;
    /**
     * Replies in display order, shared by the adapter, the broadcast receiver and the response
     * handler; RefreshData empties it before page 1 is requested again.
     */
    ArrayList<ReplyDetailInfo> arrItems = new ArrayList<ReplyDetailInfo>();
    MyBroadcastReceiver myReceiver;
    TopicInfo topicInfo;
    ImageView ivPhoto_h;
    TextView tvName_h;
    TextView tvTime_h;
    TextView tvTitle_h;
    TextView tvContent_h;
    LinearLayout llImageList_h;
    /**
     * The comma-split topic image list; its positions are the indexes stored in image tags and
     * passed to goGallery, and it is also read by the share button.
     */
    String[] arrImg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_detail);
        // The id arrives as an int extra (list, reply screen) or a string extra (share, push) and
        // is kept as a string for request fields.
        topicId = Utils.getStrFromObj(getIntent().getExtras().get("topicId"));

        lvList = (PullToRefreshListView) findViewById(R.id.lvList);
        actualListView = lvList.getRefreshableView();
        lvList.setScrollingWhileRefreshingEnabled(true);

        // The receiver is registered here and unregistered in onDestroy. The first data request is
        // not made here but in onResume.
        initBroadCast();
        initView();
        initListViewListener();
    }

    private void initBroadCast() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.dalvatra.meiliwenhua.newreply"); // 回复话题
        myIntentFilter.addAction("com.dalvatra.meiliwenhua.newreply2"); // 回复评论
        // 注册广播
        myReceiver = new MyBroadcastReceiver();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
    }
    /**
     * Handles a reply or sub-reply the current user just posted. It builds the row locally from
     * the user's profile and the current time, so no server reload is needed.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String topicId = intent.getStringExtra("topicId");
                String replyId = intent.getStringExtra("replyId");
                String parentId = intent.getStringExtra("parentId");
                String content = intent.getStringExtra("content");

                // Broadcasts for another topic, or missing replyId or content, are ignored.
                if (TopicDetailActivity.this.topicId.equals(topicId) && !StringUtil.checkEmpty(replyId) && !StringUtil.checkEmpty(content)) {
                    if (intent.getAction().equals("com.dalvatra.meiliwenhua.newreply")) {
                        ReplyDetailInfo info = new ReplyDetailInfo();
                        info.id = Utils.getIntFromString(replyId);
                        info.content = content;
                        // type 1 marks the reply as written by the topic's author, and getView
                        // shows the author badge for it.
                        info.type = myglobal.user.id.equals(topicInfo.pubuserId) ? 1 : 0;
                        info.pubuserHead = myglobal.user.headImgUrl;
                        info.pubuserName = myglobal.user.nickname;
                        info.pubTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                        arrItems.add(info);
                    }else if (intent.getAction().equals("com.dalvatra.meiliwenhua.newreply2")) {
                        if (StringUtil.checkEmpty(parentId)) {
                            return;
                        }
                        for (int replyIndex = 0; replyIndex < arrItems.size(); ++replyIndex) {
                            ReplyDetailInfo info = arrItems.get(replyIndex);
                            if (info.id == Utils.getIntFromString(parentId)) {

                                TopicInfo reply2 = new TopicInfo();
                                reply2.pubuserName = myglobal.user.nickname;
                                reply2.type = myglobal.user.id.equals(topicInfo.pubuserId) ? 1 : 0;
                                reply2.pubTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                                reply2.content = content;
                                arrItems.get(replyIndex).reply2List.add(reply2);
                                break;
                            }
                        }
                    }
                    // One refresh covers both actions. Sub-replies stay hidden until the row's
                    // isReply flag is turned on.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void initView() {
        ((TextView) findViewById(R.id.tvTopTitle)).setText("主题帖");
        tvZhukanlouzhu = (TextView) findViewById(R.id.tvZhukanlouzhu);
        tvReply = (TextView) findViewById(R.id.tvReply);

        tvZhukanlouzhu.setOnClickListener(this);
        tvReply.setOnClickListener(this);


        lvList = (PullToRefreshListView) findViewById(R.id.lvList);
        actualListView = lvList.getRefreshableView();
        lvList.setScrollingWhileRefreshingEnabled(true);

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The topic itself is added as a list header, so it scrolls with the replies and counts in
        // the list's totalItemCount.
        View v = mInflater.inflate(R.layout.layout_topic_detail_header, null);
        actualListView.addHeaderView(v);

        ivPhoto_h = (ImageView) v.findViewById(R.id.touxiang);
        tvName_h = (TextView) v.findViewById(R.id.tvName);
        tvTime_h = (TextView) v.findViewById(R.id.tvTime);
        tvTitle_h = (TextView) v.findViewById(R.id.tvTitle);
        tvContent_h = (TextView) v.findViewById(R.id.tvContent);
        llImageList_h = (LinearLayout) v.findViewById(R.id.llImageList);

        findViewById(R.id.ivTopBack).setOnClickListener(this);
        findViewById(R.id.ivTopRight).setOnClickListener(this);

    }

    /**
     * Requests page pageNum of the replies, filtered by searchType. It does nothing while the
     * thread flag shows a request already in flight. The flag is set before posting and cleared in
     * the handler. The response arrives through handler.
     */
    void getData() {
        if (ServerUrl.isNetworkConnected(mContext)) {
            try {
                if (!getThread_flag()) {
                    setThread_flag(true);
                    HashMap<String, String> fields = new HashMap<String, String>();
                    fields.put("curPage", "" + pageNum);
                    fields.put("id", topicId);
                    fields.put("searchType", "" + searchType);
                    postMap("http://app.example:8080/mlwh-app/addbbs/bbsInfoWithPage.do", fields, handler);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            if (mContext != null)
                shortToast("网络连接不可用");
            // Undoes the increment made by GetMoreData, so the next scroll asks for the same page
            // again instead of skipping it.
            if (pageNum > 1) pageNum--;
        }
    }

    void initTopicHeader() {
        showImageByLoader(topicInfo.pubuserHead, ivPhoto_h, optionsUser, 3);
        tvName_h.setText(topicInfo.pubuserName);
        // For essence topics, the four placeholder characters "MARK" are replaced by a 30dp badge
        // image through an ImageSpan over positions 0 to 4, and the title follows it.
        if (topicInfo.esseState == 1) {
            SpannableStringBuilder style = new SpannableStringBuilder("MARK");
            Drawable drawable = getResources().getDrawable(
                    R.drawable.jing);
            int px = Utils.convertDipToPixels(mContext, 30);
            drawable.setBounds(0, 0, px
                    , px);
            style.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            style.append(topicInfo.title);
            tvTitle_h.setText(style);
        } else {
            tvTitle_h.setText(topicInfo.title);
        }
        tvContent_h.setText(topicInfo.content);
        tvTime_h.setText(topicInfo.pubTime);
        ivPhoto_h.setOnClickListener(this);

        initImgListView(topicInfo.img);
    }

    /**
     * Lays out the images in rows of three square cells. Example: with a 1080px screen and 20dp
     * equal to 60px, the content width is 1020, nSpace = 1020/50 = 20, and nImgW = (1020 - 40)/3 =
     * 326.
     */
    void initImgListView(String imgs) {
        arrImg = imgs.split(",");
        llImageList_h.removeAllViews();
        int m_nContentW = myglobal.SCR_WIDTH - Utils.convertDipToPixels(this, 20);
        int nSpace = m_nContentW / 50;
        int nImgW = (m_nContentW - nSpace * 2) / 3;

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout liAddFrame = null;
        // Empty entries, for example from an empty img string, are skipped. Row breaks and left
        // margins use the index in the split array, not a count of images shown.
        for (int i = 0; i < arrImg.length; ++i) {
            if ("".equals(arrImg[i]))
                continue;

            // three images per row
            if (i % 3 == 0) {
                liAddFrame = new LinearLayout(this);
                liAddFrame.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                liAddFrame.setLayoutParams(params);
                // Rows after the first get a top gap of nSpace, and cells after the first in a row
                // get a left gap, so the gaps fall only between cells.
                if (i != 0) {
                    params.setMargins(0, nSpace, 0, 0);
                }
                llImageList_h.addView(liAddFrame);
            }

            LinearLayout.LayoutParams params = null;
            View itemView = mInflater.inflate(R.layout.item_img_2, null);
            liAddFrame.addView(itemView);

            RelativeLayout reFrame = (RelativeLayout) itemView.findViewById(R.id.reFrame);
            ImageView ivImg = (ImageView) itemView.findViewById(R.id.ivImage);
            ImageView ivClose = (ImageView) itemView.findViewById(R.id.ivClose);

            params = (LinearLayout.LayoutParams) reFrame
                    .getLayoutParams();
            params.width = nImgW;
            params.height = nImgW;
            if (i % 3 != 0) {
                params.setMargins(nSpace, 0, 0, 0);
            }
            reFrame.setLayoutParams(params);
            ivImg.setScaleType(ImageView.ScaleType.CENTER_CROP);

            ivImg.setImageBitmap(null);
            imageLoader.displayImage(arrImg[i], ivImg, options, null);
            ivClose.setVisibility(View.GONE);
            // The tag keeps the image's index in arrImg, so the gallery opens at the tapped
            // picture.
            ivImg.setTag("" + i);
            ivImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int nPos = Integer.parseInt((String) v.getTag());
                        goGallery(nPos);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    void goGallery(int index) {
        ArrayList<String> arrTemp = new ArrayList<String>();
        for (String path : arrImg) {
            if (path.indexOf("http://") != -1) {
                arrTemp.add(path);
            } else {
                arrTemp.add("file://" + path);
            }
        }
        Intent it = new Intent(this, ImageViewActivity.class);
        it.putExtra("index", index);
        it.putExtra("call_type", 0);
        it.putStringArrayListExtra("dynamicImages", arrTemp);
        startActivity(it);
        arrTemp.clear();
    }

    void initListViewListener() {
        // A pull while a request is running only ends the refresh animation, so the running
        // request is not doubled.
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (getThread_flag())
                    Utils.postRefreshComplete(lvList);
                else
                    RefreshData();
            }
        });

        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Loads the next page once the last visible row is within three rows of the end.
                // Example: totalItemCount 13, firstVisibleItem 5 and visibleItemCount 6 give 14 >
                // 13. This only happens while isMore is true and no request is running.
                if (totalItemCount > 0) {
                    if (firstVisibleItem + visibleItemCount + 3 > totalItemCount
                            && isMore
                            && !getThread_flag())
                        GetMoreData();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivTopBack:
                finish();
                break;
            // The header avatar and reply-row avatars both need a login before they open the
            // author's profile.
            case R.id.touxiang:
                if (!isLogin()) {
                    goLoginPage();
                    return;
                }
                Intent it = new Intent(mContext, WodeDongtaiActivity.class);
                it.putExtra("userId", topicInfo.pubuserId);
                startActivity(it);
                break;
            case R.id.tvReply:
                it = new Intent(mContext, TopicReplyActivity.class);
                it.putExtra("topicId", topicId);
                startActivity(it);
                break;
            case R.id.ivTopRight: //分享
                // Sharing waits until the topic has loaded. The first image is used when its
                // string is longer than 10 characters; otherwise the app icon is used.
                if (topicInfo == null || arrImg == null) break;
                it = new Intent(mContext, GridShareActivity.class);
                it.putExtra("title", getString(R.string.app_name));
                it.putExtra("content", topicInfo.title);
                if (arrImg.length > 0 && arrImg[0].length() > 10) {

                    it.putExtra("imageURL", arrImg[0]);
                } else {

                    it.putExtra("imageURL", "http://app.example:8080/mlwh-app/images/ic_launcher.png");
                }
                it.putExtra("linkURL", "http://app.example:8080/mlwh-app/share/fenxiang.do?func=tiezi&id=" + topicId);
                it.putExtra("call_type", GridShareActivity.SHARE_NORMAL);
                startActivity(it);
                break;
            // Switches between all replies (0) and the topic author's replies only (1). The label
            // names the mode a second tap returns to. Then the list reloads from page 1.
            case R.id.tvZhukanlouzhu:
                if (searchType == 0) {
                    tvZhukanlouzhu.setText("    默认    ");
                    searchType = 1;
                } else {
                    tvZhukanlouzhu.setText("只看楼主");
                    searchType = 0;
                }
                showWaitingView();
                RefreshData();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when nothing has been loaded. Returning from the reply screen keeps the
        // list and scroll position, and new replies come in through the broadcast receiver.
        if (arrItems == null || arrItems.size() < 1) {
            arrItems = new ArrayList<ReplyDetailInfo>();
            showWaitingView();
            RefreshData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销广播
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
    }

    /**
     * Clearing before the request means a failed reload leaves the list empty, and onResume tries
     * again next time.
     */
    private void RefreshData() {
        pageNum = 1;
        arrItems.clear();
        getData();
    }

    /**
     * pageNum is raised before the request. The no-network branch in getData and the handler's
     * failure case lower it again.
     */
    private void GetMoreData() {
        if (isMore) {
            pageNum++;
            getData();
        }
    }

    /**
     * The adapter is created on the first successful page. Later pages and expand or collapse
     * toggles only notify it. Each path also ends the pull-to-refresh animation.
     */
    private void setAdapter() {
        if (adapter == null) {
            adapter = new ListAdapter();
            actualListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        Utils.postRefreshComplete(lvList);
    }

    private class ListAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public ListAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

        /**
         * Uses the ViewHolder pattern. Every field and listener is reset on each bind, because a
         * recycled row still holds the previous row's values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_topic_detail_item,
                        null);
                holder = new ViewHolder();
                holder.ivImage = (ImageView) convertView.findViewById(R.id.touxiang);
                holder.llHuida = (LinearLayout) convertView.findViewById(R.id.llhuida);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.tvLevel = (TextView) convertView.findViewById(R.id.tvlevel);
                holder.tvLouzhu = (TextView) convertView.findViewById(R.id.tvlouzhu);
                holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                holder.ivEditPinglun = (ImageView) convertView.findViewById(R.id.ivEditPinglun);
                holder.tvLou = (TextView) convertView.findViewById(R.id.tvlou);
                holder.tvIsReply = (TextView) convertView.findViewById(R.id.tvIsReply);
                holder.tvReplyCount = (TextView) convertView.findViewById(R.id.tvReplyCount);
                holder.vReply = convertView.findViewById(R.id.vReply);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ReplyDetailInfo info = arrItems.get(position);
            showImageByLoader(info.pubuserHead, holder.ivImage, optionsUser, 3);
            holder.tvName.setText(info.pubuserName);
            if (info.type == 1) holder.tvLouzhu.setVisibility(View.VISIBLE);
            else holder.tvLouzhu.setVisibility(View.GONE);

            holder.tvContent.setText(info.content);
            holder.tvTime.setText(info.pubTime);
            // The avatar tag holds the reply author's id, which the click listener reads to open
            // that user's profile.
            holder.ivImage.setTag(info.pubuserId);
            holder.ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isLogin()) {
                        goLoginPage();
                        return;
                    }
                    Intent it = new Intent(mContext, WodeDongtaiActivity.class);
                    it.putExtra("userId", v.getTag().toString());
                    startActivity(it);
                }
            });

            holder.ivEditPinglun.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent it = new Intent(mContext, TopicReplyActivity.class);
                    // The reply screen is opened in sub-reply mode. Its parentId is the reply id
                    // that the newreply2 broadcast is matched against.
                    it.putExtra("call_type", TopicReplyActivity.TYPE_REPLY2);
                    it.putExtra("topicId", topicId);
                    it.putExtra("parentId", Utils.getStringFromObj(info.id));
                    startActivity(it);
                }
            });

            holder.tvReplyCount.setText("" + info.reply2List.size());

            if (info.reply2List != null) {
                // The sub-reply container is rebuilt from scratch on every bind. Otherwise a
                // recycled row would show the previous reply's sub-replies.
                holder.llHuida.removeAllViews();
                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                for (int i = 0; i < info.reply2List.size(); ++i) {
                    TopicInfo reply2Info = info.reply2List.get(i);
                    View itemView = mInflater.inflate(R.layout.layout_reply2_item, null);
                    holder.llHuida.addView(itemView);

                    ((TextView) itemView.findViewById(R.id.tvName)).setText(reply2Info.pubuserName);
                    if (reply2Info.type == 1)
                        ((TextView) itemView.findViewById(R.id.tvlouzhu)).setVisibility(View.VISIBLE);
                    else
                        ((TextView) itemView.findViewById(R.id.tvlouzhu)).setVisibility(View.GONE);

                    ((TextView) itemView.findViewById(R.id.tvTime)).setText(reply2Info.pubTime);
                    ((TextView) itemView.findViewById(R.id.tvContent)).setText(reply2Info.content);
                }
            }

            // The position is kept as a string tag and parsed back on click to flip that reply's
            // isReply flag. setAdapter then redraws the list.
            holder.tvIsReply.setTag("" + position);
            holder.tvIsReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    arrItems.get(Utils.getIntFromString(v.getTag().toString())).isReply = !arrItems.get(Utils.getIntFromString(v.getTag().toString())).isReply;
                    setAdapter();
                }
            });
            if (info.isReply) {
                holder.tvIsReply.setText("收起评论");
                holder.llHuida.setVisibility(View.VISIBLE);
                holder.vReply.setVisibility(View.VISIBLE);
            } else {
                holder.tvIsReply.setText("更多评论");
                holder.llHuida.setVisibility(View.GONE);
                holder.vReply.setVisibility(View.GONE);
            }
            // The expand toggle is hidden when there are no sub-replies to show.
            if (info.reply2List.size() < 1) {
                holder.tvIsReply.setVisibility(View.GONE);
            } else {
                holder.tvIsReply.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

    }

    class ViewHolder {
        ImageView ivImage;
        LinearLayout llHuida;
        TextView tvName;
        TextView tvLevel;
        TextView tvLouzhu;
        TextView tvContent;
        ImageView ivEditPinglun;
        TextView tvTime;
        TextView tvLou;
        TextView tvIsReply;
        TextView tvReplyCount;
        View vReply;
    }

    /**
     * Created on the main thread, so it updates views directly. Every outcome first hides the
     * waiting view and clears the thread flag, so the next request can run.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            hideWaitingView();
            setThread_flag(false);
            switch (msg.what) {
                // what 0 carries the parsed response map. Any other value is treated as a network
                // failure.
                case 0:
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    try {
                        String status = "" + result.get("resultCode");
                        if ("1".equals(status)) {
                            Gson gson = new Gson();
                            // The data map is turned into JSON with Gson and parsed again with
                            // fastjson, giving JSONObject access to "info" and "list".
                            JSONObject data = JSON.parseObject(gson.toJson(result.get("data")));

                            // Only page 1 carries the topic itself. Later pages only append
                            // replies.
                            if (pageNum == 1) {
                                topicInfo = new TopicInfo(data.getJSONObject("info"));
                                initTopicHeader();
                            }

                            JSONArray list = data.getJSONArray("list");
                            for (int i = 0; i < list.size(); ++i) {
                                arrItems.add(new ReplyDetailInfo((JSONObject) list.get(i)));
                            }

                            // A page with fewer than 10 replies is taken as the last page, which
                            // stops further scroll loading.
                            if (list.size() >= 10) isMore = true;
                            else isMore = false;

                            setAdapter();
                        } else {
                            if (mContext != null) {
                                String message = "" + result.get("resultMsg");
                                shortToast(message);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        shortToast("抱歉数据异常");
                    }
                    break;
                default:
                    // Rolls back the page increment, as in getData, so the next scroll asks for
                    // the same page again.
                    if (pageNum > 1) pageNum--;
                    if (mContext != null) {
                        shortToast("网路不给力!");
                    }
                    break;
            }
        }
    };
}
