/*
 * Shows a book's chapter list and opens the chapter the user picks. Each resume clears the list
 * and sends two POST requests: getDataHandler fills chapterlist, the rows shown, and
 * getChapterHandler fills catId, name and arrChapter, which is read by the same position as
 * chapterlist. A tap goes through viewRead, which opens the comic image screen, opens a local
 * epub, or starts a download whose result arrives in handler. For paid chapters it first asks for
 * confirmation and posts a payment, and fufeihandler then continues along those same paths. Fields
 * set by viewRead carry the chosen chapter across these asynchronous steps.
 */
package com.dalvatra.meiliwenhua.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.ChapterInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import com.dalvatra.meiliwenhua.util.DownloadUtil;
import org.geometerplus.android.fbreader.meiliwenhua.libraryChapterListDTO;

/*
* 图书对应的章节列表
*/
public class ChapterListActivity extends BaseActivity {
    PullToRefreshListView lvList;
    ListView actualListView;
    /**
     * Rows shown by ListAdapter; the adapter reads this field on every call, so replacing the list
     * object changes what it shows at the next notify.
     */
    List<libraryChapterListDTO> chapterlist = new ArrayList<libraryChapterListDTO>();
    ListAdapter adapter = null;
    String id;//对应的图书目录
    String bookName,contentEpubFile,sort;
    /**
     * catId and name come from the product-info reply; zhangjieid is the chosen chapter's id, set
     * in viewRead and sent by getfufeidata.
     */
    String catId,name,zhangjieid;
    /**
     * Position chosen in viewRead, reused when an asynchronous payment or download finishes,
     * because by then the tap event is gone.
     */
    int selPos;
    /**
     * Chapter records from the product-info reply, read by openBook at the same index as
     * chapterlist.
     */
    ArrayList<ChapterInfo> arrChapter = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_list);

        // The book id sent as "id" in every request and passed on to the reader and the image
        // list.
        id = getIntent().getStringExtra("IDX");
        if(Utils.isEmpty(id)){
            finish();
        }
        bookName = getIntent().getStringExtra("NAME");
        initView();
        initListViewListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replacing the list and then notifying empties the shown rows until getDataHandler stores
        // the fresh reply.
        chapterlist =new ArrayList<libraryChapterListDTO>();
        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
        // Both requests run on every resume, and their replies may arrive in either order;
        // viewRead needs catId from getChapter as well as the rows from getData.
        getData();
        getChapter();
    }

    private void initView() {
        ((TextView) findViewById(R.id.tvTopTitle)).setText("目录");
        findViewById(R.id.ivTopBack).setOnClickListener(this);
        lvList = (PullToRefreshListView)findViewById(R.id.lvList);
        actualListView = lvList.getRefreshableView();
        lvList.setScrollingWhileRefreshingEnabled(false);
    }

    void initListViewListener() {
        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                //查看对应的章节内容
                int i = pos-1;
                // The list position is shifted by one to skip the row ahead of the data rows, so
                // tapping position 1 opens chapterlist index 0; the bounds check ignores taps
                // outside the data rows.
                if(i>=0&&i<chapterlist.size()){
                    viewRead(i);
                }
            }
        });
    }

    private void setAdapter() {
        // The adapter is created once and bound to the list; later replies only notify it, because
        // it reads the current chapterlist field.
        if(adapter==null) {
            adapter = new ListAdapter();
            actualListView.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }
        // Runs whether the adapter was just created or only refreshed, so the pull-to-refresh
        // state is reset after each successful load.
        Utils.postRefreshComplete(lvList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivTopBack:
                finish();
                break;

            default:
                break;
        }
    }

    private void getChapter() {
        if (ServerUrl.isNetworkConnected(mContext)) {
            try {
                showWaitingView();
                HashMap<String, String> params = new HashMap<>();
                params.put("id", id);
                // Users who are not logged in are sent as "0".
                params.put("userId", isLogin() ? myglobal.user.id : "0");
                postMap("http://server.example:8080/mlwh-app/library/productInfo.do", params, getChapterHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mContext != null) {
                shortToast("网络连接不可用");
            }
        }
    }

    private Handler getChapterHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            hideWaitingView();
            switch (msg.what) {
                case 0:
                    HashMap<String, Object> returnMap = (HashMap<String, Object>) msg.obj;
                    try {
                        // Concatenating with "" turns a missing resultCode into the text "null",
                        // which fails the "1" check and leads to the resultMsg toast.
                        String resultCode = "" + returnMap.get("resultCode");
                        if ("1".equals(resultCode)) {
                            Gson gson = new Gson();
                            // The data map is written out with Gson and parsed again with fastjson
                            // so that the nested objects can be read as JSONObject and JSONArray.
                            JSONObject obj = JSON.parseObject(gson.toJson(returnMap.get("data")));
                            JSONObject prodInfo = obj.getJSONObject("prodInfo");
                            JSONArray chapterList = obj.getJSONArray("chapterList");
                            catId = prodInfo.getString("catId");
                            name = prodInfo.getString("name");

                            // Cleared before filling, so each resume replaces the records rather
                            // than appending to them.
                            arrChapter.clear();
                            for (int i = 0; i < chapterList.size(); i++) {
                                // Each array element must be a JSON object; any other element
                                // makes the cast throw, which is caught below and shown as the
                                // data-error toast.
                                ChapterInfo chapterInfo = new ChapterInfo((JSONObject) chapterList.get(i));
                                arrChapter.add(chapterInfo);
                            }
                        } else {
                            if (mContext != null) {
                                String resultMsg = "" + returnMap.get("resultMsg");
                                shortToast(resultMsg);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        shortToast("抱歉数据异常");
                    }
                    break;
                // Any msg.what other than 0 is treated as a network failure.
                default:
                    if (mContext != null) {
                        shortToast("网路不给力!");
                    }
                    break;
            }
        }
    };


    private void getData() {
        if (ServerUrl.isNetworkConnected(mContext)) {
            try {
                showWaitingView();
                HashMap<String, String> params = new HashMap<>();
                params.put("id", id);
                params.put("userId", isLogin() ? myglobal.user.id : "0");
                postMap("http://server.example:8080/mlwh-app/library/newLibraryChapterList.do", params, getDataHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mContext != null) {
                shortToast("网络连接不可用");
            }
        }
    }

    private Handler getDataHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            hideWaitingView();
            switch (msg.what) {
                case 0:
                    HashMap<String, Object> returnMap = (HashMap<String, Object>) msg.obj;
                    try {
                        String resultCode = "" + returnMap.get("resultCode");
                        if ("1".equals(resultCode)) {
                            Gson gson = new Gson();
                            // The data value is turned back into JSON and read as a typed list of
                            // chapter DTOs; a JSON null gives a null list, which is replaced by an
                            // empty one below.
                            chapterlist = gson.fromJson(gson.toJson(returnMap.get("data")), new TypeToken<List<libraryChapterListDTO>>() {}.getType());
                            if(chapterlist==null){
                                chapterlist = new ArrayList<libraryChapterListDTO>();
                            }
                            // An empty list leaves the adapter untouched and shows the no-chapters
                            // toast instead.
                            if(chapterlist!=null&&chapterlist.size()>0){
                                setAdapter();
                            }else{
                                shortToast("抱歉暂无章节,敬请期待");
                            }

                        } else {
                            if (mContext != null) {
                                String resultMsg = "" + returnMap.get("resultMsg");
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
     * Cached in each row's tag so that a recycled row reuses its TextView without searching for it
     * again.
     */
    class ViewHolder {
        TextView tvName;
    }

    private class ListAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        public ListAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return chapterlist.size();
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
            ViewHolder holder = null;
            // A new row is inflated only when the list has no recycled view to pass in.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_chapter_item, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Position here is the data index, so it addresses chapterlist without the one-row
            // shift used by the click listener.
            libraryChapterListDTO info = chapterlist.get(position);
            holder.tvName.setText(info.getName());
            return convertView;
        }
    }

    //查看对应的章节内容
    private void viewRead(int pos) {
        libraryChapterListDTO sitems = chapterlist.get(pos);
        zhangjieid = sitems.getId();
        sort = sitems.getSort();
        contentEpubFile = sitems.getContentEpubFile();
        String state = sitems.getState();
        String feeState = sitems.getFeeState();
        // Saved so that the payment and download handlers open the reader at the same chapter
        // after their replies arrive.
        selPos = pos;
        // A chapter opens only when state is "0"; for any other state only the not-yet-uploaded
        // toast is shown.
        if("0".equals(state)){
            if("0".equals(feeState)){
                // When catId is "3" the chapter opens as a list of images; otherwise it is read as
                // an epub file stored under the book's folder.
                if("3".equals(catId))
                {
                    openBook(pos);
                }else {
                    // The path is built from bookName and sort; if it resolves outside the storage
                    // folder, nothing is opened or downloaded.
                    if(!isInBookFolder(bookName,sort)){
                        shortToast("抱歉数据异常");
                    }else if(DownloadUtil.fileIsExists(bookName,sort)){
                        // The epub path is external storage + /meiliwenhua/ + bookName + / + sort
                        // + .epub; for bookName "A" and sort "2" that is .../meiliwenhua/A/2.epub.
                        FBReader.openBook(mContext, Environment.getExternalStorageDirectory() + "/meiliwenhua/" + bookName + "/" + sort + ".epub", -2, id, bookName, myglobal.user.id, chapterlist, pos);
                    }else{
                        // The file is missing locally, so it is fetched from contentEpubFile; the
                        // result arrives in handler, which opens the downloaded path.
                        DownloadUtil.sava(contentEpubFile,bookName,sort,handler);
                    }
                }
            }else if("1".equals(feeState)){
                final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
                // The window gets its custom layout after show(), and the views below are then
                // looked up on that window.
                dlg.show();
                Window window = dlg.getWindow();
                window.setContentView(R.layout.alertdialoginfo);
                WindowManager.LayoutParams p = window.getAttributes();
                // The dialog is sized from the stored screen size: 30% of the height and 80% of
                // the width, so a 1920 by 1080 screen gives 576 by 864 pixels.
                p.height = (int) (myglobal.SCR_HEIGHT*0.3);
                p.width = (int) (myglobal.SCR_WIDTH * 0.8);
                window.setAttributes(p);
                TextView info = (TextView) window.findViewById(R.id.info);
                TextView ok = (TextView) window.findViewById(R.id.ok);
                info.setText("当前章节需要扣费"+sitems.getNeedScore()+"魅豆");
                ok.setText("确认");

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The payment request uses the chapter fields set above; the dialog closes
                        // at once, and the reply is handled in fufeihandler.
                        getfufeidata();
                        dlg.cancel();
                    }
                });
                TextView cancel = (TextView) window.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.cancel();

                    }
                });
            }
        }else{
            shortToast("更新内容暂未上传,请等待");
        }
    }

    /**
     * Must run after viewRead, since it sends zhangjieid and relies on selPos, sort and
     * contentEpubFile saved there.
     */
    private void getfufeidata() {
        if (ServerUrl.isNetworkConnected(mContext)) {
            try {
                showWaitingView();
                HashMap<String, String> params = new HashMap<>();
                params.put("id", zhangjieid);
                params.put("userId", myglobal.user.id);
                postMap("http://server.example:8080/mlwh-app/library/newPayRead.do", params, fufeihandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mContext != null) {
                shortToast("网络连接不可用");
            }
        }
    }

    private Handler fufeihandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            hideWaitingView();
            switch (msg.what) {
                case 0:
                    HashMap<String, Object> returnMap = (HashMap<String, Object>) msg.obj;
                    try {
                        String resultCode = "" + returnMap.get("resultCode");
                        if ("1".equals(resultCode)) {
                            shortToast("付费成功");
                            // After payment the same choice as in viewRead is made: images when
                            // catId is "3", otherwise the epub is downloaded without checking for
                            // a local copy.
                            if("3".equals(catId)) {
                                openBook(selPos);
                            }else if(isInBookFolder(bookName,sort)) {
                                DownloadUtil.sava(contentEpubFile,bookName,sort,handler);
                            }else {
                                shortToast("抱歉数据异常");
                            }

                        } else {
                            if (mContext != null) {
                                String resultMsg = "" + returnMap.get("resultMsg");
                                shortToast(resultMsg);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        shortToast("抱歉数据异常");
                    }
                    break;
                // A message of 10 carries a file path in msg.obj and opens the reader at selPos,
                // in the same way as handler.
                case 10:
                    String book = (String) msg.obj;
                    FBReader.openBook(mContext, book, -2, id, bookName, myglobal.user.id, chapterlist, selPos);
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
     * Receives the result of DownloadUtil.sava: a message of 10 carries the saved epub path, and
     * any other value shows the network toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Hides the waiting view here too, whichever message arrives.
            hideWaitingView();
            switch (msg.what) {
                case 10:
                    String book = (String) msg.obj;
                    FBReader.openBook(mContext, book, -2, id, bookName, myglobal.user.id, chapterlist, selPos);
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
     * Both paths are made canonical so that segments such as ".." in bookName or sort are resolved
     * first; for bookName "../x" the target lands beside the meiliwenhua folder, the prefix check
     * fails, and the result is false.
     */
    private boolean isInBookFolder(String bookName, String sort) {
        try {
            File base = new File(Environment.getExternalStorageDirectory(), "meiliwenhua").getCanonicalFile();
            File target = new File(base, bookName + "/" + sort + ".epub").getCanonicalFile();
            // The separator is added so that a sibling folder whose name only begins with
            // "meiliwenhua" does not pass the prefix check.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    //打开章节对应的漫画图片章节列表
    private void openBook(int pos) {
        // The position comes from chapterlist, so if arrChapter has fewer entries, because the
        // product-info reply is missing or shorter, the tap does nothing.
        if (pos >= 0 && pos <= arrChapter.size() - 1) {
            Intent intent = new Intent(mContext, ComicsImgListActivity.class);
            intent.putExtra("CIDX", arrChapter.get(pos).id);
            intent.putExtra("CPOS", pos);
            intent.putExtra("IDX", id);
            intent.putExtra("TITLE", name);
            // The chapter's image data is passed with its id, its position, the book id and the
            // product name taken from the product-info reply.
            intent.putExtra("IMAGE_ARR", arrChapter.get(pos).contentImage);
            startActivity(intent);
        }
    }
}
