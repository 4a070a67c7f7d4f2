/*
 * Shows another user's profile: follow or unfollow them, chat, leave a message, or open their
 * follower, following and detail screens. onCreate resets the cached profile fields and binds the
 * views in initView, which posts the friend-data request. It then posts the message-text request,
 * and each reply arrives on its own Handler on the main thread. The fields shared by the handlers
 * and drawHeader hold the latest known profile, and drawHeader repaints the header from them after
 * each reply, or at once when offline. Follow and unfollow post to one endpoint with a type flag
 * and update the buttons in place on success.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.taobao.openimui.sample.LoginSampleHelper;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.ui.RoundedImageView;

import java.util.HashMap;

public class TadeDongtaiActivity extends BaseFragmentActivity {
    /**
     * Target user's id from the "userId" extra. It is sent as friendId to the friend-data and
     * follow endpoints and passed on to the chat and list screens.
     */
    String user_id;
    RoundedImageView ivTouxiang;
    ImageView ivChat;
    TextView tvName;
    LinearLayout vip; // 是否为vip

    TextView tvContent;
    TextView tvTitle;
    String content;
    String title;
    private TextView tvGzMark;
    private TextView tvYiGzMark;
    ImageView ivLy;
    /**
     * Follow state: -1 before any reply, 1 when followed, and 0 after an unfollow or when the
     * reply omits it. drawHeader, onClick and the follow handlers only test whether it equals 1.
     */
    int isFriend; // 是否为好友
    /**
     * Read only when isFriend is 1; a value of 1 then shows the chat icon in place of the message
     * icon.
     */
    int isFriend2;

    LinearLayout llcf;

    String strNickName;
    String strHeadImageUrl;
    String fandom; // 粉丝
    String guanzhu; // 关注
    /**
     * Id from the "id" extra, sent as the only parameter of the message-text request.
     */
    String id;

    String chatcount; // 消息总数
    int vipType; // vip的类型
    private TextView tvFs; // 粉丝数目
    private TextView tvGz; // 关注数目
    LinearLayout lldetail;
    private TextView tvLx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tade_dongtai);

        user_id = getIntent().getStringExtra("userId");
        id = getIntent().getStringExtra("id");
        // Blank defaults keep null out of the requests, the text views and the extras passed on;
        // id is left as received.
        if (user_id == null) {
            user_id = "";
        }
        if (content == null) {
            content = "";
        }
        if (title == null) {
            title = "";
        }

        // Empty strings let drawHeader show the loading text until a reply fills them. The -1 ints
        // mean no reply yet, which drawHeader treats as not followed and not vip.
        strNickName = "";
        strHeadImageUrl = "";
        fandom = "";
        guanzhu = "";
        chatcount = "";
        vipType = -1;
        isFriend = -1;
        isFriend2 = -1;
        // initView must run first, because drawHeader and every handler write to the views it
        // binds.
        initView();
        getUserMsg();
    }

    // 获取文本
    private void getUserMsg() {
        // Requests the profile text for id; getMsghandler puts it in tvContent and redraws the
        // header. Offline, it toasts and draws the header from the fields as they stand.
        String SERVER_URL = "http://server.example:8080/mlwh-app/userInfo/userMessageData.do";
        if (ServerUrl.isNetworkConnected(this)) {
            try {
                HashMap<String, String> infoList = new HashMap<String, String>();
                infoList.put("id", id);
                postMap(SERVER_URL, infoList, getMsghandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (this != null) {
                shortToast("网络连接不可用");
            }
            drawHeader();
        }
    }

    /**
     * Binds every view before the first request so that replies can write to them, then makes this
     * activity the click listener for the header controls.
     */
    private void initView() {

        ivTouxiang = (RoundedImageView) findViewById(R.id.touxiang);
        ivChat = (ImageView) findViewById(R.id.ivChat);

        tvGzMark = (TextView) findViewById(R.id.tv_btn_gz);
        tvYiGzMark = (TextView) findViewById(R.id.tv_btn_yi_gz);
        ivLy = (ImageView) findViewById(R.id.ivLy);

        tvName = (TextView) findViewById(R.id.tvName);
        vip = (LinearLayout) findViewById(R.id.vip);
        tvFs = (TextView) findViewById(R.id.tvFensi);
        tvGz = (TextView) findViewById(R.id.tvGuanzhu);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvContent = (TextView) findViewById(R.id.tvContent);
        // Shows the empty default until getMsghandler replaces it.
        tvContent.setText(content);
        llcf = (LinearLayout) findViewById(R.id.llcf);
        lldetail = (LinearLayout) findViewById(R.id.lldetail);

        // Must come after the header views are bound, since its offline branch calls drawHeader
        // straight away.
        getdata();

        findViewById(R.id.ivTopBack).setOnClickListener(this);
        ivLy.setOnClickListener(this);
        tvGzMark.setOnClickListener(this);
        tvYiGzMark.setOnClickListener(this);
        ivChat.setOnClickListener(this);
        findViewById(R.id.llfensi).setOnClickListener(this);
        findViewById(R.id.rlguanzhu).setOnClickListener(this);
        findViewById(R.id.lldetail).setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Repaints the header from the shared fields. It can run several times: once per reply, or on
     * each offline path.
     */
    void drawHeader() {
        // An empty count shows the loading text, and a count the server omits keeps it. The field
        // itself is overwritten, so the extras sent from onClick then carry this text rather than
        // a number.
        if (Utils.isEmpty(fandom)) {
            fandom = "加载中...";
        }

        if (Utils.isEmpty(guanzhu)) {
            guanzhu = "加载中...";
        }

        if (Utils.isEmpty(chatcount)) {
            chatcount = "加载中...";
        }

        lldetail.setVisibility(View.VISIBLE);
        llcf.setVisibility(View.VISIBLE);
        // Three layouts. Not followed: follow button and gray message icon. Followed with
        // isFriend2 not 1: followed button and white message icon. Followed with isFriend2 equal
        // to 1: chat icon, message icon hidden.
        if (isFriend != 1) {
            tvGzMark.setVisibility(View.VISIBLE);
            tvYiGzMark.setVisibility(View.GONE);
            ivChat.setVisibility(View.GONE);
            ivLy.setVisibility(View.VISIBLE);

            ivLy.setImageResource(R.drawable.write_gray);

        } else {
            tvGzMark.setVisibility(View.GONE);
            tvYiGzMark.setVisibility(View.VISIBLE);
            if (isFriend2 != 1) {
                ivChat.setVisibility(View.GONE);
                ivLy.setVisibility(View.VISIBLE);
                ivLy.setImageResource(R.drawable.write_white);
            } else {
                ivChat.setVisibility(View.VISIBLE);
                ivLy.setVisibility(View.GONE);

            }
        }
        tvName.setText(strNickName);
        tvFs.setText(fandom);
        tvGz.setText(guanzhu);

        // Only vipType 1 shows the badge; the -1 default and the 0 that a missing key yields both
        // hide it.
        if (vipType == 1) {
            vip.setVisibility(View.VISIBLE);
        } else {
            vip.setVisibility(View.GONE);
        }

        showImageByLoader(strHeadImageUrl, ivTouxiang, optionsUser, 3);
    }

    /**
     * Posts the current user's id and the target's id to fetch the target's profile and relation
     * flags; handler fills the fields and redraws. The waiting view shown here is hidden when
     * handler runs.
     */
    private void getdata() {

        String SERVER_URL = "http://server.example:8080/mlwh-app/userInfo/getFriendData.do";
        if (ServerUrl.isNetworkConnected(this)) {
            try {
                HashMap<String, String> infoList = new HashMap<String, String>();
                infoList.put("userId", myglobal.user.id);
                infoList.put("friendId", user_id);
                postMap(SERVER_URL, infoList, handler);
                showWaitingView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (this != null) {
                shortToast("网络连接不可用");
            }
            drawHeader();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ivTopBack:
                finish();
                break;

            case R.id.llfensi:
                Intent it = new Intent(TadeDongtaiActivity.this, WodeHaoyouActivity.class);
                // pageId 1 opens the target's follower list and pageId 0, below, the following
                // list. Both also receive the current count strings.
                it.putExtra("pageId", 1);
                it.putExtra("userId", user_id);
                it.putExtra("guanzhu", guanzhu);
                it.putExtra("fandom", fandom);
                startActivity(it);
                break;

            case R.id.rlguanzhu:
                Intent it11 = new Intent(TadeDongtaiActivity.this, WodeHaoyouActivity.class);
                it11.putExtra("pageId", 0);
                it11.putExtra("userId", user_id);
                it11.putExtra("guanzhu", guanzhu);
                it11.putExtra("fandom", fandom);
                startActivity(it11);
                break;

            case R.id.tv_btn_yi_gz:
                removeFriend();
                break;

            case R.id.tv_btn_gz:
                addFriend();
                break;
            case R.id.ivChat:
                // Opens the IM kit's chat screen for the target user id.
                Intent it1 = LoginSampleHelper.getInstance().getIMKit().getChattingActivityIntent(user_id, LoginSampleHelper.APP_KEY);
                startActivity(it1);
                break;
            case R.id.ivLy:
                // Leaving a message needs isFriend 1; otherwise a toast says that following comes
                // first.
                if (isFriend != 1) {
                    shortToast("关注后方可留言");
                } else {
                    Intent it2 = new Intent(this, WodeSendMsgActivity.class);
                    it2.putExtra("friendId", user_id);
                    startActivity(it2);
                }

                break;

            case R.id.lldetail:
                // Passes the name and avatar URL as currently cached, which may still be the blank
                // defaults if no reply has arrived.
                Intent it2 = new Intent(mContext, FriendGeRenZiLiao.class);
                it2.putExtra("user_id", user_id);
                it2.putExtra("user_name", strNickName);
                it2.putExtra("img_url", strHeadImageUrl);
                startActivity(it2);
                break;
        }

    }

    /**
     * Follows the target with type "1" on the shared setUserFriend endpoint, and addFriendHandler
     * updates the UI. Offline, it only hides the waiting view and toasts.
     */
    private void addFriend() {
        String SERVER_URL = "http://server.example:8080/mlwh-app/userInfo/setUserFriend.do";
        if (ServerUrl.isNetworkConnected(mContext)) {
            try {
                HashMap<String, String> infoList = new HashMap<String, String>();
                infoList.put("userId", myglobal.user.id);
                infoList.put("friendId", user_id);
                infoList.put("type", "1");

                postMap(SERVER_URL, infoList, addFriendHandler);
                showWaitingView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            hideWaitingView();
            if (mContext != null) {
                shortToast("网络连接不可用");
            }
        }
    }

    /**
     * Unfollows with type "0" on the same endpoint, and removeFriendHandler restores the follow
     * button.
     */
    private void removeFriend() {
        String SERVER_URL = "http://server.example:8080/mlwh-app/userInfo/setUserFriend.do";
        if (ServerUrl.isNetworkConnected(mContext)) {
            try {
                HashMap<String, String> infoList = new HashMap<String, String>();
                infoList.put("userId", myglobal.user.id);
                infoList.put("friendId", user_id);
                infoList.put("type", "0");

                postMap(SERVER_URL, infoList, removeFriendHandler);
                showWaitingView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            hideWaitingView();
            if (mContext != null) {
                shortToast("网络连接不可用");
            }
        }
    }

    /**
     * Handles the friend-data reply. A what of 0 carries a HashMap with resultCode, resultMsg and
     * data; any other what only shows a network toast. On success, data is turned into JSON text
     * by Gson and parsed by fastjson so its fields can be read by key.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideWaitingView();
            switch (msg.what) {
                case 0:
                    // 返回消息
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                    try {
                        // Concatenating with "" turns a missing code into "null", so success
                        // requires a code whose string form is exactly "1".
                        String resultCode = "" + map.get("resultCode");
                        if ("1".equals(resultCode)) {
                            Gson gson = new Gson();
                            JSONObject object = JSON.parseObject(gson.toJson(map.get("data")));
                            strNickName = object.getString("nickname");
                            if (Utils.isEmpty(strNickName)) {
                                strNickName = "呢称";
                            }
                            strHeadImageUrl = object.getString("headImgUrl");
                            if (Utils.isEmpty(strHeadImageUrl)) {
                                strHeadImageUrl = "";
                            }
                            if (object.containsKey("fandom")) {
                                // Counts arrive as integers and are stored as text, so 12 becomes
                                // "12". A key present with a null value throws here, and the catch
                                // reports it before the header is redrawn.
                                fandom = object.getInteger("fandom").toString();
                            } else {
                                fandom = "";
                            }
                            if (object.containsKey("guanzhu")) {
                                guanzhu = object.getInteger("guanzhu").toString();
                            } else {
                                guanzhu = "";
                            }

                            // getIntValue gives 0 for a missing key, so absent flags read as not
                            // followed and not vip.
                            vipType = object.getIntValue("vipType");
                            isFriend = object.getIntValue("isFriend");
                            isFriend2 = object.getIntValue("isFriend2");
                        } else {
                            // 返回错误信息
                            if (mContext != null) {
                                String resultMsg = "" + map.get("resultMsg");
                                shortToast(resultMsg);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        shortToast("抱歉数据异常");
                    }finally {
                        // Runs on success, on a server error and on a parse failure alike, so any
                        // what-0 reply takes the header out of its placeholder state.
                        drawHeader();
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
     * Handles the follow reply. On success it sets isFriend to 1 and applies the same followed
     * layout drawHeader would, without refetching, then sends a local broadcast with the target
     * id.
     */
    private Handler addFriendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setThread_flag(false);
            hideWaitingView();
            switch (msg.what) {
                case 0:
                    // 返回消息
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                    try {
                        String resultCode = "" + map.get("resultCode");
                        if ("1".equals(resultCode)) {
                            tvGzMark.setVisibility(View.GONE);
                            tvYiGzMark.setVisibility(View.VISIBLE);
                            isFriend = 1;
                            if (isFriend2 != 1) {
                                ivChat.setVisibility(View.GONE);
                                ivLy.setVisibility(View.VISIBLE);
                                ivLy.setImageResource(R.drawable.write_white);
                            } else {
                                ivChat.setVisibility(View.VISIBLE);
                                ivLy.setVisibility(View.GONE);

                            }
                            shortToast("关注成功!");
                            // Receivers registered for this action in the local broadcast manager
                            // get the followed user's id.
                            Intent it = new Intent("com.dalvatra.meiliwenhua.wode.addfriendfromguanzhu");
                            it.putExtra("userId", user_id);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);
                        } else {
                            // 返回错误信息
                            if (mContext != null) {
                                String resultMsg = "" + map.get("resultMsg");
                                shortToast(resultMsg);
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
        }

    };

    /**
     * Handles the unfollow reply: on success it sets isFriend to 0, shows the not-followed layout
     * with the gray message icon, and broadcasts the target id on its own action.
     */
    private Handler removeFriendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setThread_flag(false);
            hideWaitingView();
            switch (msg.what) {
                case 0:
                    // 返回消息
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                    try {
                        String resultCode = "" + map.get("resultCode");
                        if ("1".equals(resultCode)) {
                            isFriend = 0;
                            tvYiGzMark.setVisibility(View.GONE);
                            tvGzMark.setVisibility(View.VISIBLE);
                            ivChat.setVisibility(View.GONE);
                            ivLy.setVisibility(View.VISIBLE);
                            ivLy.setImageResource(R.drawable.write_gray);
                            shortToast("取关成功!");
                            Intent it = new Intent("com.dalvatra.meiliwenhua.wode.removefriend");
                            it.putExtra("userId", user_id);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);
                        } else {
                            // 返回错误信息
                            if (mContext != null) {
                                String resultMsg = "" + map.get("resultMsg");
                                shortToast(resultMsg);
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
        }

    };

    /**
     * Handles the message-text reply. On success it shows data.content in tvContent, and as in
     * handler the header is redrawn after any what-0 reply.
     */
    private Handler getMsghandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 返回消息
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                    try {
                        String resultCode = "" + map.get("resultCode");
                        if ("1".equals(resultCode)) {
                            Gson gson = new Gson();
                            JSONObject object = JSON.parseObject(gson.toJson(map.get("data")));
                            // A missing content key gives null, which setText displays as empty
                            // text.
                            content = object.getString("content");
                            tvContent.setText(content);
                        } else {
                            // 返回错误信息
                            if (mContext != null) {
                                String resultMsg = "" + map.get("resultMsg");
                                shortToast(resultMsg);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        shortToast("抱歉数据异常");
                    }finally {
                        drawHeader();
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

}
