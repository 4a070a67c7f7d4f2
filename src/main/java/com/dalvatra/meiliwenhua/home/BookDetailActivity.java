/*
 * Shows one book's detail page and drives reading, paying, subscribing, rating and commenting on
 * it. onResume calls getData, whose handler copies product fields, comments, chapters and
 * lastChapter into fields and then calls setData to fill the views. Clicks go through onClick, and
 * each server call returns through its own Handler, which checks resultCode "1". Reading runs
 * allzhangjieData → allzhangjiehandler, which opens a local epub, starts a download through
 * DownloadUtil into handler, or asks to pay through getfufeidata → fufeihandler. Comic books
 * (catId "3") go to openBook instead. selPos, isLastChapter and the
 * zhangjieid/contentEpubFile/sort trio carry state from a click to the handler that answers it.
 */
package com.dalvatra.meiliwenhua.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.GridShareActivity;
import com.dalvatra.meiliwenhua.common.MyGlobal;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.BookInfo;
import com.dalvatra.meiliwenhua.data.ChapterInfo;
import com.dalvatra.meiliwenhua.data.ReplyInfo;
import com.dalvatra.meiliwenhua.shangcheng.shangChengInfo;
import com.dalvatra.meiliwenhua.ui.ScrollViewExt;
import com.dalvatra.meiliwenhua.wode.WodeDongtaiActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.geometerplus.android.fbreader.FBReader;
import com.dalvatra.meiliwenhua.util.DownloadUtil;
import org.geometerplus.android.fbreader.meiliwenhua.libraryChapterListDTO;

/**
 * Extends BaseActivity, which supplies mContext, myglobal, postMap, the waiting view, the login
 * helpers and the toast helper used throughout; the class acts as the click listener for every
 * view wired in initView.
 */
public class BookDetailActivity extends BaseActivity
{
    ScrollViewExt svMain;
    LinearLayout llReplyList, llOnline, llLastChapter, llSell, llNoSell;
    TextView tvMore, tvTitle, tvScoreCount, tvScore, tvKind, tvPrice, tvCharCount, tvLastChapter, tvLastChaptertime, tvCont, tvCollect;
    ImageView ivPhoto, ivScore;
    MyBroadcastReceiver myReceiver;

    /**
     * Book fields copied from the "prodInfo" object in getDataHandler; they stay null until the
     * first successful productInfo response, and setData and the click intents read them as they
     * are.
     */
    String addTime, authorId, authorName, content, depict, endState, headImgUrl, name, price, prodTypeName, wordNumRange, size,
            commentCount, collectStatus, avgMark, catId, goodsId, goodsPrice, id, userMark;
    /**
     * Chapter list from the productInfo response; openBook indexes it and the chapter-list click
     * needs it non-empty.
     */
    ArrayList<ChapterInfo> arrChapter = new ArrayList<ChapterInfo>();
    /**
     * Comments shown on the page; each inflated row keeps its index here as a string tag, so
     * reply, like and sub-reply clicks read the matching entry back.
     */
    ArrayList<ReplyInfo> arrComment = new ArrayList<ReplyInfo>();
    /**
     * Built from the "lastChapter" object on every successful load; setData reads its id, so
     * setData must only run after getDataHandler has set it.
     */
    ChapterInfo lastChapter;

    /**
     * Request codes for onActivityResult; GET_REPLY_CONT is the one started from a comment row in
     * setData.
     */
    public static final int GET_PINGLUN_CONT = 421, GET_REPLY_CONT = 422;

    /**
     * selPos holds the string index of the comment being replied to or liked, and "" means none;
     * zhangjieid, contentEpubFile and sort keep the paid chapter between the fee dialog and
     * fufeihandler.
     */
    String selPos = "", zhangjieid, contentEpubFile, sort;
    /**
     * Set only by the last-chapter row; whichever handler picks the start position, or openBook,
     * reads it and clears it so that later reads start normally.
     */
    boolean isLastChapter = false;
    /**
     * Replaced by each chapter-list response and handed whole to FBReader.openBook together with
     * the start index.
     */
    private List<libraryChapterListDTO> zhangjieDtos = new ArrayList<libraryChapterListDTO>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);

        // The book id arrives as the "IDX" extra. finish() only asks for the activity to close, so
        // initView and the receiver registration below still run.
        id = getIntent().getStringExtra("IDX");
        if (!Utils.isValid(id))
        {
            finish();
        }
        initView();

        // The receiver listens through LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach it; onDestroy unregisters it.
        IntentFilter myIntentFilter = new IntentFilter();
        // 添加其他的Action
        myIntentFilter.addAction("com.dalvatra.meiliwenhua.logincomplete");
        myIntentFilter.addAction("com.dalvatra.meiliwenhua.replycomplete");
        myIntentFilter.addAction("com.dalvatra.meiliwenhua.pingfencomplete");
        myReceiver = new MyBroadcastReceiver();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in onCreate so that the receiver does not outlive the
        // activity.
        if (myReceiver != null)
        {
            if (myReceiver != null)
            {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
            }
        }
        super.onDestroy();
    }

    /**
     * Binds views to fields and routes every listed id to onClick. The scroll view starts
     * invisible and is shown only at the end of setData, so the empty layout never appears before
     * data arrives.
     */
    private void initView()
    {
        ((TextView) findViewById(R.id.tvTopTitle)).setText("书籍详情");
        findViewById(R.id.ivTopBack).setOnClickListener(this);

        svMain = (ScrollViewExt) findViewById(R.id.svMain);
        svMain.setVisibility(View.INVISIBLE);
        llReplyList = (LinearLayout) findViewById(R.id.llReplyList);
        tvMore = (TextView) findViewById(R.id.tvMore);
        tvMore.setOnClickListener(this);
        findViewById(R.id.tvRead).setOnClickListener(this);
        findViewById(R.id.tvRead1).setOnClickListener(this);
        findViewById(R.id.tvBuy).setOnClickListener(this);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        llOnline = (LinearLayout) findViewById(R.id.llOnline);
        tvScoreCount = (TextView) findViewById(R.id.tvScoreCount);
        tvScore = (TextView) findViewById(R.id.tvScore);
        tvKind = (TextView) findViewById(R.id.tvKind);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvCharCount = (TextView) findViewById(R.id.tvCharCount);
        tvLastChapter = (TextView) findViewById(R.id.tvLastChapter);
        tvLastChaptertime = (TextView) findViewById(R.id.tvLastChaptertime);
        ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
        ivScore = (ImageView) findViewById(R.id.ivScore);
        tvCont = (TextView) findViewById(R.id.tvCont);
        llLastChapter = (LinearLayout) findViewById(R.id.llLastChapter);
        tvCollect = (TextView) findViewById(R.id.tvCollect);
        llLastChapter.setOnClickListener(this);

        llSell = (LinearLayout) findViewById(R.id.llSell);
        llNoSell = (LinearLayout) findViewById(R.id.llNoSell);

        findViewById(R.id.rlShoucang).setOnClickListener(this);
        findViewById(R.id.rlPingfen).setOnClickListener(this);
        findViewById(R.id.rlChapterList).setOnClickListener(this);
        findViewById(R.id.rlDashang).setOnClickListener(this);
        findViewById(R.id.rlFenxiang).setOnClickListener(this);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reloading on every resume refreshes the page after returning from the rating, reply or
        // purchase screens opened from here.
        getData();
    }

    /**
     * Writes every field into the views and rebuilds the comment rows. It is called after a full
     * load and again after a like, where it redraws from the locally updated arrComment.
     */
    private void setData()
    {

        // endState "1" shows the llOnline badge and gives the title a 90dp right margin so its
        // text stops before the badge; any other value removes the badge and the margin.
        if ("1".equals(endState))
        {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tvTitle.getLayoutParams();
            params.rightMargin = Utils.convertDipToPixels(mContext, 90);
            tvTitle.setLayoutParams(params);
            llOnline.setVisibility(View.VISIBLE);
        }
        else
        {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tvTitle.getLayoutParams();
            params.rightMargin = 0;
            tvTitle.setLayoutParams(params);
            llOnline.setVisibility(View.GONE);
        }

        showImageByLoader(headImgUrl, ivPhoto, optionsBook, 4);
        tvTitle.setText(name);
        // The mark string is parsed and rounded to pick a star image, e.g. avgMark "3.6" → 3.6 →
        // index 4 of BookInfo.sores.
        ivScore.setImageResource(BookInfo.sores[Math.round(Utils.getFloatFromString(avgMark))]);
        tvScore.setText(avgMark);
        tvScoreCount.setText("(" + commentCount + "人评分)");
        // The kind line is the type name, with "|" and the author appended only when an author
        // name is present, e.g. type plus "|" plus author.
        String tmp = prodTypeName;
        if (Utils.isValid(authorName))
        {
            tmp += "|" + authorName;
        }
        tvKind.setText(tmp);
        // wordNumRange codes "0" to "4" each pick a fixed word-count band label; any other value
        // leaves the text view as it was.
        if ("0".equals(wordNumRange))
        {
            tvCharCount.setText("30万以下");
        }
        else if ("1".equals(wordNumRange))
        {
            tvCharCount.setText("30-50万");
        }
        else if ("2".equals(wordNumRange))
        {
            tvCharCount.setText("50-100万");
        }
        else if ("3".equals(wordNumRange))
        {
            tvCharCount.setText("100-200万");
        }
        else if ("4".equals(wordNumRange))
        {
            tvCharCount.setText("200万以上");
        }
        // By default the price is shown per thousand characters; catId "3" shows a flat price and
        // hides the word-count band, and catId "4" hides the price line entirely.
        tvPrice.setText(price + "魅豆/千字");
        if ("3".equals(catId))
        {
            tvPrice.setText(price + "魅豆");
            tvCharCount.setVisibility(View.GONE);
        }
        tvCont.setText(depict);
        // Refreshes the subscribe label from collectStatus along with the rest of the page.
        setDingye();

        if ("4".equals(catId))
        {
            tvPrice.setVisibility(View.GONE);
        }
        else
        {
            tvPrice.setVisibility(View.VISIBLE);
        }
        // The latest-chapter row shows name and update time only when lastChapter carries a valid
        // id; otherwise the row is hidden.
        if (Utils.isValid(lastChapter.id))
        {
            tvLastChapter.setText(lastChapter.name);
            tvLastChaptertime.setText(Utils.getUpdateDateTime(lastChapter.updateTime) + "更新");
        }
        else
        {
            llLastChapter.setVisibility(View.GONE);
        }

        // A goodsId means the book is sold as a product, so the buy layout replaces the no-sell
        // layout.
        if (!Utils.isValid(goodsId))
        {
            llNoSell.setVisibility(View.VISIBLE);
            llSell.setVisibility(View.GONE);
        }
        else
        {
            llNoSell.setVisibility(View.GONE);
            llSell.setVisibility(View.VISIBLE);
        }

        // Rows are removed before re-inflating so that repeated setData calls replace the list
        // instead of appending duplicates.
        llReplyList.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < arrComment.size(); i++)
        {
            ReplyInfo info = arrComment.get(i);
            View vi = inflater.inflate(R.layout.layout_reply_item, null);
            showImageByLoader(info.headImgUrl, (ImageView) vi.findViewById(R.id.ivPhoto), optionsUser, 3);
            ((TextView) vi.findViewById(R.id.tvName)).setText(info.userName);
            ((TextView) vi.findViewById(R.id.tvTime)).setText(Utils.getChatDateTime(info.addTime));
            ((TextView) vi.findViewById(R.id.tvContent)).setText(info.content);
            ((TextView) vi.findViewById(R.id.tvZan)).setText(info.goodNum);
            ((TextView) vi.findViewById(R.id.tvReply)).setText(info.replayCount);

            // The author's userId rides on the avatar tag so that the shared click listener can
            // open that user's page.
            vi.findViewById(R.id.ivPhoto).setTag(arrComment.get(i).userId);
            vi.findViewById(R.id.ivPhoto).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!isLogin())
                    {
                        goLoginPage();
                    }
                    else
                    {
                        Intent it = new Intent(mContext, WodeDongtaiActivity.class);
                        it.putExtra("userId", v.getTag().toString());
                        startActivity(it);
                    }

                }
            });

            // Row index stored as a string; the click copies it into selPos, which
            // onActivityResult uses to find the parent comment once ReplyActivity returns text.
            vi.findViewById(R.id.llPinglun).setTag("" + i);
            vi.findViewById(R.id.llPinglun).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!isLogin())
                    {
                        goLoginPage();
                    }
                    else
                    {
                        selPos = v.getTag().toString();
                        Intent it = new Intent(mContext, ReplyActivity.class);
                        startActivityForResult(it, GET_REPLY_CONT);
                    }

                }
            });
            vi.findViewById(R.id.llZan).setTag("" + i);
            // The like icon is selected when isZan is "1"; setReplyZan sends the opposite mark.
            vi.findViewById(R.id.ivZan).setSelected("1".equals(info.isZan));
            vi.findViewById(R.id.llZan).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    setReplyZan(v.getTag().toString());

                }
            });
            vi.findViewById(R.id.llReply).setTag("" + i);
            vi.findViewById(R.id.llReply).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the sub-reply thread for this row, passing the book, the parent
                    // comment object and its id, author and like state, all looked up by the row
                    // index in the tag.
                    Intent it = new Intent(mContext, RereplyListActivity.class);
                    it.putExtra("PAGE_TITLE", name);
                    it.putExtra("BOOK_IDX", id);
                    it.putExtra("PARENT_IDX", arrComment.get(Utils.getIntFromString(v.getTag().toString())).id);
                    it.putExtra("PARENT_INFO", arrComment.get(Utils.getIntFromString(v.getTag().toString())));
                    it.putExtra("USER_IDX", arrComment.get(Utils.getIntFromString(v.getTag().toString())).userId);
                    it.putExtra("IS_ZAN", arrComment.get(Utils.getIntFromString(v.getTag().toString())).isZan);
                    startActivity(it);
                }
            });
            llReplyList.addView(vi);
        }
        if (arrComment.size() > 0)
        {
            tvMore.setVisibility(View.VISIBLE);
        }
        else
        {
            tvMore.setVisibility(View.VISIBLE);
        }
        // Revealed only now, after every view has been filled.
        svMain.setVisibility(View.VISIBLE);
    }

    /**
     * collectStatus "1" shows the subscribed label in gray; any other value, null included, shows
     * the subscribe label in pink.
     */
    private void setDingye()
    {
        if ("1".equals(collectStatus))
        {
            tvCollect.setText("已订阅");
            tvCollect.setTextColor(getResources().getColor(R.color.aliwx_text_color_gray));
        }
        else
        {
            tvCollect.setText("订阅");
            tvCollect.setTextColor(getResources().getColor(R.color.text_color_pink));
        }
    }

    /**
     * Handles only RESULT_OK. GET_PINGLUN_CONT posts a top-level comment with pid "0";
     * GET_REPLY_CONT posts under the comment at selPos and then clears selPos. Both read the text
     * from "RESULT_TEXT".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            if (requestCode == GET_PINGLUN_CONT)
            {
                String replyCont = data.getStringExtra("RESULT_TEXT");
                setReply(id, replyCont, "0");
            }
            else if (requestCode == GET_REPLY_CONT)
            {
                // selPos is empty if no row click set it, in which case the returned text is
                // dropped.
                if (Utils.isValid(selPos))
                {
                    String replyCont = data.getStringExtra("RESULT_TEXT");
                    setReply(id, replyCont, arrComment.get(Utils.getIntFromString(selPos)).id);
                    selPos = "";
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.rlShoucang:
            shouCangData();
            break;
        case R.id.rlChapterList:
            // The chapter list needs a login and at least one chapter from the last load.
            if (!isLogin())
            {
                goLoginPage();
                return;
            }
            if (arrChapter.size() < 1)
            {
                shortToast("抱歉该书暂无目录");
                return;
            }
            Intent it = new Intent(mContext, ChapterListActivity.class);
            it.putExtra("IDX", id);
            it.putExtra("NAME", name);
            startActivity(it);
            break;
        // Reward screen gets the book id and category.
        case R.id.rlDashang:
            Intent it4 = new Intent(mContext, DashangActivity.class);
            it4.putExtra("IDX", id);
            it4.putExtra("CAT_ID", catId);
            startActivity(it4);
            break;
        // Rating screen receives the book's display fields so it can render its own header, plus
        // the user's current mark.
        case R.id.rlPingfen:
            Intent it2 = new Intent(mContext, SetPingfenActivity.class);
            it2.putExtra("authorName", authorName);
            it2.putExtra("headImgUrl", headImgUrl);
            it2.putExtra("name", name);
            it2.putExtra("price", price);
            it2.putExtra("prodTypeName", prodTypeName);
            it2.putExtra("size", size);
            it2.putExtra("endState", endState);
            it2.putExtra("avgMark", avgMark);
            it2.putExtra("id", id);
            it2.putExtra("wordNumRange", wordNumRange);
            it2.putExtra("commentCount", commentCount);
            it2.putExtra("catId", catId);
            it2.putExtra("userMark", userMark);
            startActivity(it2);
            break;
        case R.id.rlFenxiang:
            Intent it3 = new Intent(mContext, GridShareActivity.class);
            it3.putExtra("title", getString(R.string.app_name));
            it3.putExtra("content", name);
            it3.putExtra("imageURL", headImgUrl);
            // Share link is built from the book id; the title is the app name and the text is the
            // book name.
            it3.putExtra("linkURL", "http://server.example:8080/mlwh-app/share/fenxiang.do?func=book&id=" + id);
            it3.putExtra("call_type", GridShareActivity.SHARE_NORMAL);
            startActivity(it3);
            break;
        case R.id.llLastChapter:
            if (!isLogin())
            {
                goLoginPage();
                return;
            }
            // Empties the cache directory and sets isLastChapter before fetching the chapter list,
            // so the handler that picks the start position jumps to lastChapter.
            Utils.DeleteRecursive(new File(MyGlobal.cache_path), true);
            isLastChapter = true;
            allzhangjieData(id, myglobal.user.id);
            break;
        case R.id.tvMore:
            Intent it1 = new Intent(mContext, BookReplyListActivity.class);
            it1.putExtra("authorName", authorName);
            it1.putExtra("headImgUrl", headImgUrl);
            it1.putExtra("name", name);
            it1.putExtra("price", price);
            it1.putExtra("prodTypeName", prodTypeName);
            it1.putExtra("size", size);
            it1.putExtra("endState", endState);
            it1.putExtra("avgMark", avgMark);
            it1.putExtra("id", id);
            it1.putExtra("IDX", id);
            it1.putExtra("wordNumRange", wordNumRange);
            it1.putExtra("commentCount", commentCount);
            it1.putExtra("catId", catId);
            it1.putExtra("collectStatus", collectStatus);
            it1.putExtra("userMark", userMark);
            it1.putExtra("chapterList", arrChapter);
            startActivity(it1);
            break;
        // Both read buttons take the same path without isLastChapter, so reading resumes from the
        // saved position or starts at chapter 0.
        case R.id.tvRead:
        case R.id.tvRead1:
            if (!isLogin())
            {
                goLoginPage();
                return;
            }
            allzhangjieData(id, myglobal.user.id);
            break;
        case R.id.tvBuy:
            // Buying needs a goodsId; without one a toast is shown and no screen opens.
            if (!Utils.isValid(goodsId))
            {
                shortToast("无效的产品");
                return;
            }
            Intent it0 = new Intent(mContext, shangChengInfo.class);
            it0.putExtra("id", goodsId);
            startActivity(it0);
            break;
        case R.id.ivTopBack:
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * Answers productInfo. what 0 carries the parsed response map and any other what is treated as
     * a network failure. The waiting view is hidden first in every case.
     */
    private Handler getDataHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            hideWaitingView();
            switch (msg.what)
            {
            case 0:

                @SuppressWarnings("unchecked")
                HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                try
                {
                    String status = "" + result.get("resultCode");
                    if ("1".equals(status))
                    {
                        Gson gson = new Gson();
                        // "data" is serialized back to JSON with Gson and parsed with fastjson so
                        // that the nested objects and arrays can be read with
                        // getJSONObject/getJSONArray; a missing key or a bad cast throws into the
                        // catch below.
                        JSONObject data = JSON.parseObject(gson.toJson(result.get("data")));

                        JSONObject prodInfo = data.getJSONObject("prodInfo");
                        JSONArray comment = data.getJSONArray("comment");
                        JSONArray chapterList = data.getJSONArray("chapterList");
                        // If "lastChapter" is absent, the constructor receives null; any resulting
                        // exception lands in the catch and the page stays hidden.
                        lastChapter = new ChapterInfo(data.getJSONObject("lastChapter"));

                        addTime = prodInfo.getString("addTime");
                        authorId = prodInfo.getString("authorId");
                        authorName = prodInfo.getString("authorName");
                        content = prodInfo.getString("content");
                        depict = prodInfo.getString("depict");
                        endState = prodInfo.getString("endState");
                        headImgUrl = prodInfo.getString("headImgUrl");
                        name = prodInfo.getString("name");
                        price = prodInfo.getString("price");
                        prodTypeName = prodInfo.getString("prodTypeName");
                        wordNumRange = prodInfo.getString("wordNumRange");
                        size = prodInfo.getString("size");
                        commentCount = prodInfo.getString("commentCount");
                        collectStatus = prodInfo.getString("collectStatus");
                        avgMark = prodInfo.getString("avgMark");
                        catId = prodInfo.getString("catId");
                        goodsId = prodInfo.getString("goodsId");
                        goodsPrice = prodInfo.getString("goodsPrice");
                        userMark = prodInfo.getString("userMark");

                        // Both lists are cleared before refilling, so a reload replaces the old
                        // comments and chapters instead of appending to them.
                        arrComment.clear();
                        for (int i = 0; i < comment.size(); i++)
                        {
                            arrComment.add(new ReplyInfo((JSONObject) comment.get(i)));
                        }
                        arrChapter.clear();
                        for (int i = 0; i < chapterList.size(); i++)
                        {
                            arrChapter.add(new ChapterInfo((JSONObject) chapterList.get(i)));
                        }

                        // Views are filled only after every field and list has been updated.
                        setData();
                    }
                    else
                    {
                        if (mContext != null)
                        {
                            String message = "" + result.get("resultMsg");
                            shortToast(message);
                        }
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    shortToast("抱歉数据异常");
                }

                break;
            default:
                if (mContext != null)
                {
                    shortToast("网路不给力!");
                }
            }
        }
    };

    /**
     * Answers praiseToComment. setReplyZan shows no waiting view, so none is hidden here.
     */
    private Handler setReplyZanHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 0:

                @SuppressWarnings("unchecked")
                HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                try
                {
                    String status = "" + result.get("resultCode");
                    if ("1".equals(status))
                    {
                        Gson gson = new Gson();
                        JSONObject data = JSON.parseObject(gson.toJson(result.get("data")));
                        // On success the like state of the row at selPos is flipped locally, e.g.
                        // isZan "1" becomes "0", and the count is taken from "praiseCount";
                        // setData then redraws without a full reload.
                        arrComment.get(Utils.getIntFromString(selPos)).isZan = "1".equals(arrComment.get(Utils
                                .getIntFromString(selPos)).isZan) ? "0" : "1";
                        arrComment.get(Utils.getIntFromString(selPos)).goodNum = data.getString("praiseCount");
                        setData();

                        shortToast("操作成功！");
                    }
                    else
                    {
                        if (mContext != null)
                        {
                            String message = "" + result.get("resultMsg");
                            shortToast(message);
                        }
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    shortToast("抱歉数据异常");
                }

                break;
            default:
                if (mContext != null)
                {
                    shortToast("网路不给力!");
                }
            }
            // Runs after every branch, including errors, so that selPos is cleared and the busy
            // flag is released and the next like can start.
            selPos = "";
            setThread_flag(false);
        }
    };

    /**
     * Answers prodComment; on success it reloads the whole page through getData so the new comment
     * or reply appears with server values.
     */
    private Handler setReplyHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            hideWaitingView();
            switch (msg.what)
            {
            case 0:

                @SuppressWarnings("unchecked")
                HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                try
                {
                    String status = "" + result.get("resultCode");
                    if ("1".equals(status))
                    {
                        getData();
                    }
                    else
                    {
                        if (mContext != null)
                        {
                            String message = "" + result.get("resultMsg");
                            shortToast(message);
                        }
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    shortToast("抱歉数据异常");
                }

                break;
            default:
                if (mContext != null)
                {
                    shortToast("网路不给力!");
                }
            }
        }
    };

    /**
     * Fetches product info; the userId is "0" when no one is logged in, so the server can still
     * answer for a guest. The waiting view shown here is hidden in getDataHandler.
     */
    private void getData()
    {
        if (ServerUrl.isNetworkConnected(mContext))
        {
            try
            {
                showWaitingView();
                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("id", id);
                fields.put("userId", isLogin() ? myglobal.user.id : "0");

                postMap("http://server.example:8080/mlwh-app/library/productInfo.do", fields, getDataHandler);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (mContext != null)
            {
                shortToast("网络连接不可用");
            }
        }
    }

    /**
     * Likes or unlikes the comment at index pos. The thread flag drops taps while a like request
     * is in flight, and selPos tells setReplyZanHandler which row to update.
     */
    private void setReplyZan(String pos)
    {
        if (!isLogin())
        {
            goLoginPage();
            return;
        }
        if (getThread_flag())
        {
            return;
        }
        setThread_flag(true);
        selPos = pos;

        if (ServerUrl.isNetworkConnected(mContext))
        {
            try
            {
                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("commentId", arrComment.get(Utils.getIntFromString(pos)).id);
                fields.put("userId", myglobal.user.id);
                // Sends the opposite of the current state: isZan "1" sends mark "0", and anything
                // else sends "1".
                fields.put("mark", "1".equals(arrComment.get(Utils.getIntFromString(pos)).isZan) ? "0" : "1");

                postMap("http://server.example:8080/mlwh-app/library/praiseToComment.do", fields, setReplyZanHandler);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (mContext != null)
            {
                shortToast("网络连接不可用");
            }
            // With no network no handler will run, so the flag and selPos are reset here.
            selPos = "";
            setThread_flag(false);
        }
    }

    /**
     * Posts a comment on book proId; pid is "0" for a top-level comment or a parent comment id for
     * a reply.
     */
    private void setReply(String proId, String strCont, String pid)
    {
        if (ServerUrl.isNetworkConnected(mContext))
        {
            try
            {
                showWaitingView();
                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("prodId", proId);
                fields.put("userId", myglobal.user.id);
                fields.put("pid", pid);
                fields.put("content", strCont);

                postMap("http://server.example:8080/mlwh-app/library/prodComment.do", fields, setReplyHandler);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (mContext != null)
            {
                shortToast("网络连接不可用");
            }
        }
    }

    // 收藏接口
    private Handler schandler = new Handler()
    {
        // Toggles collectStatus relative to its value when the request was sent, matching the
        // endpoint shouCangData chose, then refreshes the label with setDingye.
        public void handleMessage(Message msg)
        {
            hideWaitingView();
            switch (msg.what)
            {
            case 0:

                @SuppressWarnings("unchecked")
                HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                try
                {
                    String status = "" + result.get("resultCode");
                    if ("1".equals(status))
                    {
                        if ("1".equals(collectStatus))
                        {
                            shortToast("您已取消订阅！");
                            collectStatus = "0";
                        }
                        else
                        {
                            shortToast("您已成功订阅！");
                            collectStatus = "1";
                        }
                        setDingye();
                    }
                    else
                    {
                        if (mContext != null)
                        {
                            String message = "" + result.get("resultMsg");
                            shortToast(message);
                        }
                    }

                }
                catch (Exception e)
                {
                    shortToast("抱歉数据异常");
                }

                break;
            default:
                if (mContext != null)
                {
                    shortToast("网路不给力!");
                }
            }
        }
    };

    /**
     * Subscription toggle: collectStatus "1" calls the delete endpoint and anything else calls the
     * collect endpoint, both answered by schandler.
     */
    private void shouCangData()
    {

        if (!isLogin())
        {
            goLoginPage();
            return;
        }

        if (ServerUrl.isNetworkConnected(mContext))
        {
            try
            {
                showWaitingView();
                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("prodId", id);
                fields.put("userId", myglobal.user.id);
                if ("1".equals(collectStatus))
                {
                    postMap("http://server.example:8080/mlwh-app/library/deleteCollectProd.do", fields, schandler);
                }
                else
                {
                    postMap("http://server.example:8080/mlwh-app/library/collectProd.do", fields, schandler);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (mContext != null)
            {
                shortToast("网络连接不可用");
            }
        }
    }

    /**
     * 所有章节列表
     * 
     * @param id
     * @param userId
     */
    private void allzhangjieData(String id, String userId)
    {
        if (ServerUrl.isNetworkConnected(mContext))
        {
            try
            {
                showWaitingView();
                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("id", id);
                fields.put("userId", userId);
                postMap("http://server.example:8080/mlwh-app/library/newLibraryChapterList.do", fields, allzhangjiehandler);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (mContext != null)
            {
                shortToast("网络连接不可用");
            }
        }
    }

    /**
     * 所有章节列表接口
     */
    private Handler allzhangjiehandler = new Handler()
    {
        // Decides how to open the book. A missing local folder means a first read from chapter 0,
        // which may need a fee dialog, a download or the comic viewer. An existing folder means
        // resuming at the chapter saved in sort.txt, or at lastChapter when isLastChapter is set.
        public void handleMessage(Message msg)
        {
            hideWaitingView();
            switch (msg.what)
            {
            case 0:
                @SuppressWarnings("unchecked")
                HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                try
                {
                    String status = "" + result.get("resultCode");
                    if ("1".equals(status))
                    {
                        Gson gson = new Gson();
                        // The "data" list is re-serialized and converted into
                        // libraryChapterListDTO objects through a TypeToken for the generic list
                        // type.
                        zhangjieDtos = gson.fromJson(gson.toJson(result.get("data")),
                                new TypeToken<List<libraryChapterListDTO>>()
                                {
                                }.getType());

                        if (zhangjieDtos.size() > 0)
                        {
                            int posstion = 0;
                            // Downloaded chapters live in a folder named after the book under
                            // external storage; isInsideFolder rejects a name that resolves
                            // outside the app folder, such as one containing "..".
                            String dirName2 = Environment.getExternalStorageDirectory() + "/meiliwenhua/" + name;
                            File f2 = new File(dirName2);
                            if (!isInsideFolder(new File(Environment.getExternalStorageDirectory(), "meiliwenhua"), f2))
                            {
                                shortToast("抱歉数据异常");
                                return;
                            }
                            // No local folder yet: chapter 0 decides the path. State "1" means it
                            // has not been uploaded, and feeState "1" means it must be paid for
                            // first.
                            if (!f2.exists())
                            {
                                if ("1".equals(zhangjieDtos.get(posstion).getState()))
                                {
                                    shortToast("抱歉书籍暂未上传,请等待");
                                    return;
                                }
                                if ("1".equals(zhangjieDtos.get(posstion).getFeeState()))
                                {
                                    // The chapter to pay for is remembered in fields because the
                                    // payment reply arrives later in fufeihandler.
                                    zhangjieid = zhangjieDtos.get(posstion).getId();
                                    contentEpubFile = zhangjieDtos.get(posstion).getContentEpubFile();
                                    sort = zhangjieDtos.get(posstion).getSort();
                                    // The dialog must be shown before its window takes the custom
                                    // layout and size; height and width are 30% and 80% of the
                                    // screen values in myglobal.
                                    final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
                                    dlg.show();
                                    Window window = dlg.getWindow();
                                    window.setContentView(R.layout.alertdialoginfo);
                                    WindowManager.LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
                                    p.height = (int) (myglobal.SCR_HEIGHT * 0.3); // 高度设置为屏幕的0.3
                                    p.width = (int) (myglobal.SCR_WIDTH * 0.8); // 宽度设置为屏幕的0.8
                                    window.setAttributes(p); // 设置生效
                                    TextView info = (TextView) window.findViewById(R.id.info);
                                    info.setText("当前章节需要扣费" + zhangjieDtos.get(posstion).getNeedScore() + "魅豆");
                                    TextView ok = (TextView) window.findViewById(R.id.ok);
                                    ok.setText("确认");
                                    ok.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            getfufeidata(); // 调用付费接口
                                            dlg.cancel(); // 点击确认时关闭对话框
                                        }
                                    });
                                    TextView cancel = (TextView) window.findViewById(R.id.cancel);
                                    cancel.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            dlg.cancel(); // 关闭对话框即可，Activity此时还是存在的
                                        }
                                    });
                                }
                                else
                                {
                                    if ("3".equals(catId))
                                    {
                                        openBook(posstion);
                                        return;
                                    }
                                    // Free first chapter: the download goes to handler, which
                                    // opens FBReader with the saved file path.
                                    DownloadUtil.sava(zhangjieDtos.get(posstion).getContentEpubFile(), name,
                                            zhangjieDtos.get(posstion).getSort(), handler);
                                }
                            }
                            else
                            {
                                try
                                {
                                    // Reads the whole of sort.txt in one go, sized by available(),
                                    // and parses it as an int; any failure leaves the position at
                                    // 0.
                                    File file = new File(dirName2, "sort.txt");
                                    FileInputStream in = new FileInputStream(file);
                                    int lenght = in.available();
                                    byte[] buffer = new byte[lenght];
                                    in.read(buffer);
                                    String pos = EncodingUtils.getString(buffer, "UTF-8");
                                    if (pos != null)
                                    {
                                        posstion = Integer.valueOf(pos);
                                    }
                                    in.close();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                // The saved number is one higher than the list index, e.g. "5"
                                // becomes index 4, while 0 stays 0.
                                if (posstion != 0)
                                {
                                    posstion--;
                                }

                                // Opening the latest chapter overrides the saved position with the
                                // index whose id matches lastChapter; if none matches, the saved
                                // position is kept.
                                if (isLastChapter)
                                {
                                    for (int i = 0; i < zhangjieDtos.size(); i++)
                                    {
                                        if (lastChapter.id.equals(zhangjieDtos.get(i).getId()))
                                        {
                                            posstion = i;
                                            break;
                                        }
                                    }
                                }
                                isLastChapter = false;
                                hideWaitingView();
                                if ("3".equals(catId))
                                {
                                    openBook(posstion);
                                    return;
                                }
                                // Opens the local file named after the chapter's sort value inside
                                // the book folder, passing the whole chapter list and the chosen
                                // index.
                                FBReader.openBook(
                                        mContext,
                                        Environment.getExternalStorageDirectory() + "/meiliwenhua/" + name + "/"
                                                + zhangjieDtos.get(posstion).getSort() + ".epub", -2, id, name,
                                        myglobal.user.id, zhangjieDtos, posstion);
                            }

                        }
                        else
                        {
                            shortToast("抱歉暂无可读章节");
                        }
                    }
                    else
                    {
                        if (mContext != null)
                        {
                            String message = "" + result.get("resultMsg");
                            shortToast(message);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Errors are reported with a toast only, without a stack trace.
                    shortToast("抱歉数据异常");
                }

                break;
            default:
                if (mContext != null)
                {
                    shortToast("网路不给力!");
                }
            }
        }
    };

    private Handler handler = new Handler()
    {
        // Receives DownloadUtil results: what 10 carries the downloaded file path, and anything
        // else is shown as a network failure.
        public void handleMessage(Message msg)
        {
            hideWaitingView();
            switch (msg.what)
            {
            case 10:
                String paths = (String) msg.obj;
                int posstion = 0;
                
                // A fresh download starts at index 0 unless the latest chapter was requested.
                if (isLastChapter)
                {
                    for (int i = 0; i < zhangjieDtos.size(); i++)
                    {
                        if (lastChapter.id.equals(zhangjieDtos.get(i).getId()))
                        {
                            posstion = i;
                            break;
                        }
                    }
                }
                isLastChapter = false;

                FBReader.openBook(mContext, paths, -2, id, name, myglobal.user.id, zhangjieDtos, posstion);
                break;
            default:
                if (mContext != null)
                {
                    shortToast("网路不给力!");
                }
            }
        }
    };

    /**
     * Pays for the chapter saved in zhangjieid by the fee dialog; the reply goes to fufeihandler.
     */
    private void getfufeidata()
    {
        if (ServerUrl.isNetworkConnected(mContext))
        {
            try
            {
                showWaitingView();
                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("id", zhangjieid);
                fields.put("userId", myglobal.user.id);
                postMap("http://server.example:8080/mlwh-app/library/newPayRead.do", fields, fufeihandler);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (mContext != null)
            {
                shortToast("网络连接不可用");
            }
        }
    }

    /**
     * 付费接口
     */
    private Handler fufeihandler = new Handler()
    {
        // Answers newPayRead, and its case 10 follows the same open path as handler.
        public void handleMessage(Message msg)
        {
            hideWaitingView();
            switch (msg.what)
            {
            case 0:
                @SuppressWarnings("unchecked")
                HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                try
                {
                    String status = "" + result.get("resultCode");
                    if ("1".equals(status))
                    {
                        shortToast("付费成功");
                        // Chapter 0 is marked as costing nothing locally, so the list passed to
                        // FBReader reflects the payment.
                        zhangjieDtos.get(0).setNeedScore("0");
                        if ("3".equals(catId))
                        {
                            openBook(0);
                            return;
                        }
                        // Downloads the paid chapter from the saved file and sort values;
                        // completion is delivered to handler, not to this handler.
                        DownloadUtil.sava(contentEpubFile, name, sort, handler);
                    }
                    else
                    {
                        if (mContext != null)
                        {
                            String message = "" + result.get("resultMsg");
                            shortToast(message);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    shortToast("抱歉数据异常");
                }
                break;
            case 10:
                // Same start-position rule as handler: index 0, or the lastChapter match when
                // isLastChapter is set.
                String paths = (String) msg.obj;
                
                int posstion = 0;
                if (isLastChapter)
                {
                    for (int i = 0; i < zhangjieDtos.size(); i++)
                    {
                        if (lastChapter.id.equals(zhangjieDtos.get(i).getId()))
                        {
                            posstion = i;
                            break;
                        }
                    }
                }
                isLastChapter = false;
                
                FBReader.openBook(mContext, paths, -2, id, name, myglobal.user.id, zhangjieDtos, posstion);
                break;
            default:
                if (mContext != null)
                {
                    shortToast("网路不给力!");
                }
            }
        }
    };

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * stops a sibling such as "meiliwenhua2" from matching the prefix "meiliwenhua". If resolution
     * fails, the target is treated as outside.
     */
    private static boolean isInsideFolder(File base, File target)
    {
        try
        {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Opens the image viewer for chapter pos of arrChapter; an index outside 0..size-1 does
     * nothing. When isLastChapter is set, the last entry is used instead and the flag is cleared.
     */
    private void openBook(int pos)
    {
        if (pos < 0)
        {
            return;
        }
        if (pos > arrChapter.size() - 1)
        {
            return;
        }
        if (isLastChapter)
        {
            pos = arrChapter.size() - 1;
            isLastChapter = false;
        }
        Intent it = new Intent(mContext, ComicsImgListActivity.class);
        it.putExtra("CIDX", arrChapter.get(pos).id);
        it.putExtra("CPOS", pos);
        it.putExtra("IDX", id);
        it.putExtra("TITLE", name);
        it.putExtra("IMAGE_ARR", arrChapter.get(pos).contentImage);
        startActivity(it);
    }

    /**
     * Matches the three actions registered in onCreate; an intent or action that is null is
     * ignored.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && intent.getAction() != null)
            {
                if (intent.getAction().equals("com.dalvatra.meiliwenhua.logincomplete"))
                {

                }
                else if (intent.getAction().equals("com.dalvatra.meiliwenhua.replycomplete"))
                {

                }
                else if (intent.getAction().equals("com.dalvatra.meiliwenhua.pingfencomplete"))
                {

                }
            }
        }
    }

}
