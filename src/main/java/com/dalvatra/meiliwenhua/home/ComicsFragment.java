/*
 * Shows a comics home tab with three parts: a banner pager that advances on a timer, a horizontal
 * strip and a popup grid of book kinds, and a stack of book grids, one per subject. RefreshData
 * runs on pull-to-refresh, and on onResume while no banners are loaded; it clears the shared lists
 * and sends three POST requests. Each reply comes back on its own Handler, which rebuilds its list
 * and then the views that read it. The book area needs both kinds and book groups, so it is
 * rebuilt after either reply. Taps open other activities: a kind opens BookListActivity, a book
 * opens BookReplyListActivity, and a banner opens Web with its link.
 */
package com.dalvatra.meiliwenhua.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragment;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.AdvertInfo;
import com.dalvatra.meiliwenhua.data.BookInfo;
import com.dalvatra.meiliwenhua.data.BookKind2Info;
import com.dalvatra.meiliwenhua.shangcheng.ShangchengActivity;
import com.dalvatra.meiliwenhua.ui.CustormHorizontalListView;
import com.dalvatra.meiliwenhua.ui.LoopViewPager;
import com.dalvatra.meiliwenhua.wode.Web;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Relies on members it does not declare, such as mContext, myglobal, postMap, shortToast and
 * showImageByLoader, so they must come from BaseFragment; the fragment itself is the click
 * listener that onClick serves.
 */
public class ComicsFragment extends BaseFragment {

    PullToRefreshScrollView svMain;
    GridView gvGrid;

    private CustormHorizontalListView hzList;
    /**
     * Banners from the latest successful reply; flyBanner and the banner click handler read this
     * live list, while BannerAdapter renders its own copy.
     */
    public ArrayList<AdvertInfo> arrBanners = new ArrayList<>();
    /**
     * Kinds shared by HzAdapter, GridAdapter, setBookArea and setKind; positions in all of them
     * are indices into this list.
     */
    public ArrayList<BookKind2Info> arrKinds = new ArrayList<>();
    RelativeLayout llGallery;
    private LoopViewPager vpGallery;
    private CirclePageIndicator mIndicator;
    private BannerAdapter adpVpGallery;
    /**
     * Written by setKind and not read anywhere in this class.
     */
    private int curKindPos = 0;
    LinearLayout llBookArea;
    /**
     * Replaced with a new GridAdapter each time the kind popup opens.
     */
    GridAdapter adapter = null;
    /**
     * Kept index-aligned with arrSubjects: the book-list handler appends one entry to each per
     * item of the reply.
     */
    ArrayList<ArrayList<BookInfo>> arrBookGroups = new ArrayList<>();
    ArrayList<String> arrSubjects = new ArrayList<>();

    private Handler handler = new Handler();
    /**
     * Reposts itself after each run, so a single postDelayed starts a loop that runs until
     * removeCallbacks is called with this same Runnable.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            flyBanner();
            // Handler 的定时器，每5秒一次
            handler.postDelayed(this, 5000);
        }
    };


    public static ComicsFragment newInstance(int position) {
        ComicsFragment f = new ComicsFragment();

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout is wrapped in a full-size FrameLayout built in code, and that frame,
        // not the inflated view, becomes the fragment's root.
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        );
        FrameLayout sFrame = new FrameLayout(getActivity());
        sFrame.setLayoutParams(slp);

        View v = inflater.inflate(R.layout.fragment_comics, container, false);
        svMain = (PullToRefreshScrollView) v.findViewById(R.id.svMain);
        v.findViewById(R.id.llMore).setOnClickListener(this);
        hzList = (CustormHorizontalListView) v.findViewById(R.id.hzList);
        llGallery = (RelativeLayout) v.findViewById(R.id.llGallery);
        vpGallery = (LoopViewPager) v.findViewById(R.id.vpGallery);
        mIndicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
        // The banner area is sized to the screen width with a quarter of that as height, e.g. 1080
        // px wide gives 270 px high; the cast assumes the parent of llGallery is a LinearLayout.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) llGallery.getLayoutParams();
        param.width = myglobal.SCR_WIDTH;
        param.height = (int) (0.25f * param.width);
        llGallery.setLayoutParams(param);

        llBookArea = (LinearLayout) v.findViewById(R.id.llBookArea);
        v.findViewById(R.id.llVIP).setOnClickListener(this);
        v.findViewById(R.id.llMeili).setOnClickListener(this);
        v.findViewById(R.id.tvMoreChanel).setOnClickListener(this);

        // Must run after svMain and hzList are looked up above, because it attaches listeners to
        // both.
        initListener();
        sFrame.addView(v);
        return sFrame;
    }


    private void initListener() {
        svMain.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                RefreshData();
            }
        });


        hzList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The bounds check covers a tap that lands after RefreshData has cleared arrKinds
                // but before the strip has been redrawn.
                if (pos >= 0 && pos < arrKinds.size()) {
                    setKind(pos);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data is reloaded only while no banners are held, so after a good banner reply, coming
        // back to the tab keeps the old data; after a failed or offline load, each resume tries
        // again.
        if (arrBanners == null || arrBanners.size() < 1) {
            arrBanners = new ArrayList<>();
            RefreshData();
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Stops the 5-second banner loop so it does not keep posting against views that are
            // being destroyed.
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llVIP:
                Intent it = new Intent(mContext, VIPBookListActivity.class);
                // Opens the VIP list with SEL_TAB set to 2.
                it.putExtra("SEL_TAB", 2);
                startActivity(it);
                break;
            case R.id.llMore:
                popupKindGrid();
                break;
            case R.id.llMeili:
                Intent itM = new Intent(mContext, ShangchengActivity.class);
                startActivity(itM);
                break;
            case R.id.tvMoreChanel:
                // This button only shows a toast.
                shortToast("查看更多频道");
                break;
        }
    }

    /**
     * The lists are cleared first, and each response handler clears its own lists again before
     * appending to them. The three
     * requests answer asynchronously through separate handlers, so their arrival order is not
     * fixed. The refresh indicator is completed right away rather than after the responses arrive.
     */
    private void RefreshData() {
        // The banner loop stays stopped until a banner reply with at least one item restarts it in
        // setBannerAdapter; if that reply fails or is empty, the pager stays still.
        handler.removeCallbacks(runnable);
        arrBanners.clear();
        arrKinds.clear();
        arrSubjects.clear();
        arrBookGroups.clear();
        getArrBanners();
        getBookKind();
        getBookList();
        Utils.postRefreshComplete(svMain);
    }

    /**
     * Opens the book list for the kind at pos, using that kind's name as the title and its id as
     * TYPE_ID, with fixed GET_TYPE 1 and CAT_ID "3"; getBookKind also sends "3" as its id.
     */
    private void setKind(int pos) {
        curKindPos = pos;
        Intent it = new Intent(mContext, BookListActivity.class);
        it.putExtra("TITLE", arrKinds.get(pos).name);
        it.putExtra("GET_TYPE", 1);
        it.putExtra("CAT_ID", "3");
        it.putExtra("TYPE_ID", arrKinds.get(pos).id);
        startActivity(it);
    }


    private HzAdapter adapterHz;

    /**
     * Only the first call creates and attaches the adapter; HzAdapter reads arrKinds directly, so
     * later calls only need notifyDataSetChanged to show a rebuilt list.
     */
    private void setHzAdapter() {
        if (adapterHz == null) {
            adapterHz = new HzAdapter();
            hzList.setAdapter(adapterHz);
        } else {
            adapterHz.notifyDataSetChanged();
        }
    }

    /**
     * Moves the pager one page forward with smooth scrolling; it does nothing while no banners are
     * loaded or before the pager is looked up.
     */
    private void flyBanner() {
        if (arrBanners.size() < 1) return;
        if (vpGallery == null) return;
        vpGallery.setCurrentItem(vpGallery.getCurrentItem() + 1, true);
    }

    /**
     * A new adapter is created each time, because BannerAdapter copies arrBanners when it is built
     * and notifying an old one would not show new items. Any pending tick is removed before
     * posting so only one loop runs; two loops would advance the pager twice per period.
     */
    private void setBannerAdapter() {
        if (arrBanners.size() > 0) {
            adpVpGallery = new BannerAdapter();
            // Set Adapter
            vpGallery.setAdapter(adpVpGallery);
            mIndicator.setViewPager(vpGallery);
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 5000);
        }
    }

    /**
     * Builds a new popup on each tap of llMore, listing every kind in a grid; picking one opens
     * that kind and closes the popup.
     */
    private void popupKindGrid() {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.grid_book_kind, null);
        gvGrid = (GridView) contentView.findViewById(R.id.gvGrid);

        // Full width, 250 dp tall converted to pixels; the last argument makes the popup
        // focusable.
        final PopupWindow popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, Utils.convertDipToPixels(mContext, 250.f), true);
        popupWindow.setTouchable(true);
        // A transparent background drawable is set together with outside-touchable, so the popup
        // draws nothing extra behind its content.
        popupWindow.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.transparent)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("mengdd", "onTouch : ");

                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });

        adapter = new GridAdapter();
        gvGrid.setAdapter(adapter);

        gvGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Dismisses only after a valid pick; a tap outside the bounds leaves the popup
                // open.
                if (pos >= 0 && pos < arrKinds.size()) {
                    setKind(pos);
                    popupWindow.dismiss();
                }
            }
        });

        // Anchored directly below the banner area.
        popupWindow.showAsDropDown(llGallery);
    }


    /**
     * Lists arrKinds with one icon and one name per cell; it reads the shared list at draw time.
     */
    private class GridAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public GridAdapter() {
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arrKinds.size();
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
            // Inflates and caches child views only for a new cell; reused cells take their
            // ViewHolder back from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_book_kind, null);
                holder = new ViewHolder();
                holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                convertView.setTag(holder);//绑定ViewHolder对象
            } else {
                holder = (ViewHolder) convertView.getTag();//取出ViewHolder对象
            }

            BookKind2Info info = arrKinds.get(position);
            holder.tvTitle.setText(info.name);
            showImageByLoader(info.headImgUrl, holder.ivImage, optionsLogo, 2);

            return convertView;
        }

        class ViewHolder {
            ImageView ivImage;
            TextView tvTitle;
        }
    }

    /**
     * Pager adapter over a snapshot of arrBanners taken when it is created; each page shows one
     * banner image, and tapping it opens the banner's link.
     */
    public class BannerAdapter extends PagerAdapter implements IconPagerAdapter {
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private int m_nSelPos = 0;
        /**
         * The snapshot keeps the page count fixed even when arrBanners is cleared by a later
         * refresh.
         */
        private ArrayList<AdvertInfo> items = new ArrayList<>(arrBanners);

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View childView = mInflater.inflate(R.layout.layout_banner_item, null);

            ((TextView) childView.findViewById(R.id.tvTitle)).setText("");
            // The title view is cleared and hidden, so each page shows only the image.
            childView.findViewById(R.id.tvTitle).setVisibility(View.GONE);

            String strImgUrl = items.get(position).imgUrl;
            showImageByLoader(strImgUrl, (ImageView) childView.findViewById(R.id.ivImg), optionsEmpty, 2);

            // The page position is stored as a string tag and parsed back in the click listener.
            childView.setTag("" + position);
            childView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        int nPos = Integer.parseInt((String) v.getTag());
                        // The tapped position is checked against the live arrBanners list and the
                        // link is read from it, not from the snapshot in items.
                        if (nPos >= 0 && nPos < arrBanners.size()) {
                            Intent it = new Intent(mContext, Web.class);
                            it.putExtra("URL", arrBanners.get(nPos).link);
                            it.putExtra("xieyi", "banner");
                            startActivity(it);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The page view itself is returned as the key object, which is why isViewFromObject
            // compares the view with the key directly.
            container.addView(childView, 0);
            return childView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public int getIconResId(int index) {
            // Returns 0 for every index, so no banner has an icon.
            return 0;
        }
    }


    /**
     * Handles the banner reply; what 0 carries a result map in obj. resultCode is joined to an
     * empty string, so a missing code becomes "null" and falls into the error branch.
     */
    private Handler getArrBannersHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    try {
                        String status = "" + result.get("resultCode");
                        if ("1".equals(status)) {
                            Gson gson = new Gson();
                            // The data is written to JSON text with Gson and read back with
                            // fastjson as an array, so each item can be passed to AdvertInfo as a
                            // JSONObject.
                            JSONArray list = JSON.parseArray(gson.toJson(result.get("data")));
                            arrBanners.clear();
                            for (int i = 0; i < list.size(); i++) {
                                arrBanners.add(new AdvertInfo((JSONObject) list.get(i)));
                            }
                            // Even with zero items this branch still runs, but setBannerAdapter
                            // does nothing for an empty list.
                            setBannerAdapter();
                        } else {
                            if (mContext != null) {
                                String str = "" + result.get("resultMsg");
                                shortToast(str);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while reading the reply, such as a null map, a wrong cast or
                        // data that is not an array, ends here with a generic toast.
                        shortToast("抱歉数据异常");
                    }
                    break;
                // Any what other than 0 is treated as a network failure.
                default:
                    if (mContext != null) {
                        shortToast("网路不给力!");
                    }
                    break;
            }
        }
    };


    /**
     * Posts the banner request; its reply arrives later on getArrBannersHandler. When offline,
     * only a toast is shown and no reply comes, so arrBanners stays empty and the next onResume
     * tries again.
     */
    public void getArrBanners() {
        if (ServerUrl.isNetworkConnected(mContext)) {
            try {
                String pUrl = "http://server.example:8080/mlwh-app/sysad/sysAdList.do";
                HashMap<String, String> fields = new HashMap();
                fields.put("pid", "170");
                fields.put("size", "3");
                postMap(pUrl, fields, getArrBannersHandler);
            } catch (Exception e) {
                // Exceptions thrown while sending are only printed; the user sees no toast.
                e.printStackTrace();
            }
        } else {
            if (mContext != null) {
                shortToast("网络连接不可用");
            }
        }
    }


    /**
     * Feeds the horizontal kind strip from arrKinds with the same cell layout as the popup grid;
     * getItem returns the position, not the kind.
     */
    public class HzAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public HzAdapter() {
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arrKinds.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            if (convertView == null) {
                view = inflater.inflate(R.layout.layout_book_kind, null);
                holder = new ViewHolder();
                holder.ivImage = (ImageView) view.findViewById(R.id.ivImage);
                holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                view.setTag(holder);//绑定ViewHolder对象
            } else {
                holder = (ViewHolder) view.getTag();//取出ViewHolder对象
            }

            BookKind2Info info = arrKinds.get(position);
            holder.tvTitle.setText(info.name);
            showImageByLoader(info.headImgUrl, holder.ivImage, optionsLogo, 2);

            return view;
        }

        class ViewHolder {
            ImageView ivImage;
            TextView tvTitle;
        }
    }


    /**
     * Handles the kind reply in the same way as the banner handler: on code "1" it rebuilds
     * arrKinds from the data array; other codes show resultMsg.
     */
    private Handler getBookKindHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    try {
                        String status = "" + result.get("resultCode");
                        if ("1".equals(status)) {
                            Gson gson = new Gson();
                            JSONArray list = JSON.parseArray(gson.toJson(result.get("data")));
                            arrKinds.clear();
                            for (int i = 0; i < list.size(); i++) {
                                arrKinds.add(new BookKind2Info((JSONObject) list.get(i)));
                            }
                            // Both views read arrKinds, so both are refreshed; setBookArea may
                            // still build nothing if the book groups have not arrived yet.
                            setHzAdapter();
                            setBookArea();
                        } else {
                            if (mContext != null) {
                                String str = "" + result.get("resultMsg");
                                shortToast(str);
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
     * Posts the kind request with id "3"; the reply goes to getBookKindHandler.
     */
    public void getBookKind() {
        if (ServerUrl.isNetworkConnected(mContext)) {
            try {
                String pUrl = "http://server.example:8080/mlwh-app/library/libraryProdTypeList.do";
                HashMap<String, String> fields = new HashMap();
                fields.put("id", "3");
                postMap(pUrl, fields, getBookKindHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mContext != null) {
                shortToast("网络连接不可用");
            }
        }
    }

    /**
     * Handles the book-list reply, whose data is an object holding a list of subjects, each with
     * its own booklist array.
     */
    private Handler getBookListHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    try {
                        String status = "" + result.get("resultCode");
                        if ("1".equals(status)) {
                            Gson gson = new Gson();
                            JSONArray list = JSON.parseObject(gson.toJson(result.get("data"))).getJSONArray("list");
                            arrSubjects.clear();
                            arrBookGroups.clear();
                            for (int i = 0; i < list.size(); i++) {
                                // Each list entry adds one subject and one book group, so index i
                                // in arrSubjects names group i in arrBookGroups.
                                arrSubjects.add(((JSONObject) list.get(i)).getString("subject"));
                                ArrayList<BookInfo> tmp = new ArrayList<>();
                                JSONArray books = ((JSONObject) list.get(i)).getJSONArray("booklist");
                                for (int j = 0; j < books.size(); j++) {
                                    tmp.add(new BookInfo((JSONObject) books.get(j)));
                                }
                                arrBookGroups.add(tmp);
                            }
                            // Only the book area is rebuilt here; the kind strip does not depend
                            // on this reply.
                            setBookArea();
                        } else {
                            if (mContext != null) {
                                String str = "" + result.get("resultMsg");
                                shortToast(str);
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
     * Posts the comics list request with no fields; the reply goes to getBookListHandler.
     */
    public void getBookList() {
        if (ServerUrl.isNetworkConnected(mContext)) {
            try {
                String pUrl = "http://server.example:8080/mlwh-app/library/cartoonList.do";
                HashMap<String, String> fields = new HashMap();

                postMap(pUrl, fields, getBookListHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mContext != null) {
                shortToast("网络连接不可用");
            }
        }
    }

    private void setBookArea() {
        // Old sections are removed first, so calling this once per reply does not stack duplicate
        // sections.
        llBookArea.removeAllViews();
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One section is built per kind that has a book group, whichever of the two arrives last.
        // The subject title is set only when arrSubjects has an entry at that index.
        for (int i = 0; i < Math.min(arrKinds.size(), arrBookGroups.size()); i++) {
            View v = mInflater.inflate(R.layout.layout_book_group, null);
            if (i < arrSubjects.size()) {
                ((TextView) v.findViewById(R.id.tvGroupTitle)).setText(arrSubjects.get(i));
            }
            GridView gvBookGroup = (GridView) v.findViewById(R.id.gvGrid);
            // The grid is given a fixed height that fits all its rows, so it lays out fully inside
            // the outer scroll view.
            setGridHeight(gvBookGroup, arrBookGroups.get(i).size());
            GridBookGroupAdapter adapter = new GridBookGroupAdapter(arrBookGroups.get(i), i);
            gvBookGroup.setAdapter(adapter);
            gvBookGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
                    // The group index comes from the TAG_KEY2 tag that GridBookGroupAdapter puts
                    // on each cell, e.g. the third book in the second section reads group 1 and
                    // gives arrBookGroups.get(1).get(2).id.
                    if (pos >= 0 && Utils.getIntFromString(v.getTag(R.id.TAG_KEY2).toString()) < arrBookGroups.size()
                            && pos < arrBookGroups.get(Utils.getIntFromString(v.getTag(R.id.TAG_KEY2).toString())).size()) {
                        Intent it = new Intent(mContext, BookReplyListActivity.class);
                        it.putExtra("IDX", arrBookGroups.get(Utils.getIntFromString(v.getTag(R.id.TAG_KEY2).toString())).get(pos).id);
                        startActivity(it);
                    }
                }
            });
            // The tvCount label is shown and tagged with the section index i, and a tap on it
            // opens the kind at that same index; this ties section i to kind i by position.
            v.findViewById(R.id.tvMore).setVisibility(View.GONE);
            v.findViewById(R.id.tvCount).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tvCount).setTag(i);
            v.findViewById(R.id.tvCount).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int kindPos = Utils.getIntFromString(v.getTag().toString());
                    if (kindPos >= 0 && kindPos < arrKinds.size()) {
                        setKind(kindPos);
                    }
                }
            });

            llBookArea.addView(v);
        }
    }

    /**
     * Row height is the book image height plus 50 dp, times the number of rows of three. With 1080
     * px width: bookW = 1030/3 → 343, bookH = 343·128/96 → 457, and 4 books → ceil(1.33) = 2 rows;
     * 0 books gives height 0.
     */
    private void setGridHeight(GridView gvGrid, int count) {
        int bookW = (int) ((myglobal.SCR_WIDTH - 50) / 3.f);
        int bookH = (int) (bookW * 128f / 96f);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) gvGrid.getLayoutParams();
        param.height = (int) ((bookH + Utils.convertDipToPixels(mContext, 50.f)) * Math.ceil(count / 3.f));
        gvGrid.setLayoutParams(param);
    }

    /**
     * Renders one section's books as cover, title and VIP badge; groupPos records which section
     * the cells belong to, for the click handler in setBookArea.
     */
    private class GridBookGroupAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        ArrayList<BookInfo> arrItems;
        int groupPos;

        public GridBookGroupAdapter(ArrayList<BookInfo> arrItems, int groupPos) {
            this.arrItems = arrItems;
            this.groupPos = groupPos;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            vHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_book_simple, null);
                holder = new vHolder();
                holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.ivVIP = (ImageView) convertView.findViewById(R.id.ivVIP);
                // The holder is stored under TAG_KEY1 because TAG_KEY2 on the same view holds the
                // group index.
                convertView.setTag(R.id.TAG_KEY1, holder);//绑定ViewHolder对象
            } else {
                holder = (vHolder) convertView.getTag(R.id.TAG_KEY1);//取出ViewHolder对象
            }

            // The cover size is set on every bind with the same width and height formula as
            // setGridHeight, so the cells match the height given to the grid.
            android.widget.RelativeLayout.LayoutParams param = (android.widget.RelativeLayout.LayoutParams) holder.ivImage.getLayoutParams();
            param.width = (int) ((myglobal.SCR_WIDTH - 50) / 3.f);
            param.height = (int) (param.width * 128f / 96f);
            holder.ivImage.setLayoutParams(param);

            BookInfo info = arrItems.get(position);
            holder.tvTitle.setText(info.name);
            showImageByLoader(info.headImgUrl, holder.ivImage, optionsBook, 4);
            // The VIP badge shows only when isVip is exactly "1"; any other value, including null,
            // hides it, which also resets reused cells.
            if ("1".equals(info.isVip)) {
                holder.ivVIP.setVisibility(View.VISIBLE);
            } else {
                holder.ivVIP.setVisibility(View.GONE);
            }

            // Set on every bind, so a reused cell always reports this adapter's group.
            convertView.setTag(R.id.TAG_KEY2, groupPos);

            return convertView;
        }

        class vHolder {
            ImageView ivImage, ivVIP;
            TextView tvTitle;
        }
    }
}
