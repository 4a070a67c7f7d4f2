/*
 * Shows a paged, single-column pull-to-refresh list of books loaded from a server, and opens a
 * reply-list screen for a tapped book. newInstance stores position, request kind, category id and
 * type id as arguments, which onCreate copies into fields. getArrItems builds one of four requests
 * from getType and sends curPage=pageNum with getArrItemsHandler as the receiver. The handler
 * appends parsed BookInfo rows to arrBooks, updates isMore, and creates or refreshes GridAdapter.
 * RefreshData restarts at page 1, scrolling near the end calls GetMoreData to advance pageNum, and
 * failures step pageNum back so the same page is asked for again.
 */
package com.dalvatra.meiliwenhua.home;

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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragment;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class BookListSingleLineFragment extends BaseFragment {

    public static final String ARG_POSITION = "position";
    public static final String GET_TYPE = "gettype";
    public static final String CAT_ID = "catid";
    public static final String TYPE_ID = "typeid";

    /**
     * Tab position from the arguments; it is read only for getType 3, where it selects the
     * prodCatId sent.
     */
    public int page_index;
    /**
     * Values 1 to 4 each select an endpoint and its fields in getArrItems; any other value sends
     * no request.
     */
    public int getType;
    public String catId;
    public String typeId;
	
	PullToRefreshGridView gvGrid;
	GridView actualGridView;
    /**
     * One-based page counter: raised before a "more" request and lowered again on failure, but
     * never below 1.
     */
    int pageNum = 1;
    /**
     * True while the last page returned at least 10 rows; it gates further loading on scroll.
     */
    boolean isMore = true;
    GridAdapter adapter = null;
    ArrayList<BookInfo> arrBooks = new ArrayList<BookInfo>();

    public static BookListSingleLineFragment newInstance(int position, int gettype, String catid, String typeid) {
    	BookListSingleLineFragment f = new BookListSingleLineFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        b.putInt(GET_TYPE, gettype);
        b.putString(CAT_ID, catid);
        b.putString(TYPE_ID, typeid);
        f.setArguments(b);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page_index = getArguments().getInt(ARG_POSITION);
        getType = getArguments().getInt(GET_TYPE);
        catId = getArguments().getString(CAT_ID);
        typeId = getArguments().getString(TYPE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated grid layout is placed inside a FrameLayout that fills its parent, and that
        // FrameLayout is the fragment's root view.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout fl = new FrameLayout(getActivity());
        fl.setLayoutParams(params);
		
		View view = inflater.inflate(R.layout.layout_grid, container, false);
    	gvGrid = (PullToRefreshGridView) view.findViewById(R.id.gvGrid);
		actualGridView = gvGrid.getRefreshableView();
		// A single column makes the grid lay out like a list.
		actualGridView.setNumColumns(1);
		gvGrid.setScrollingWhileRefreshingEnabled(true);
		initListViewListener();
		fl.addView( view );
		return fl;
    }

	void initListViewListener(){
		gvGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                // While getThread_flag() reports true, the pull only ends its indicator, so a
                // second load does not start on top of the current one.
                if (getThread_flag()) {
                    Utils.postRefreshComplete(gvGrid);
                } else {
                    RefreshData();
                }
			}
		});
		gvGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page once the last visible row is within three rows of the end.
				// Example: 20 items, first visible 10, 8 visible gives 10+8+3=21 > 20, so
				// GetMoreData runs.
				if (totalItemCount >0 
						&& (firstVisibleItem+visibleItemCount+3) > totalItemCount 
						&& isMore && !getThread_flag()) {
					GetMoreData();
				}
			}
		});
		actualGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
				// Checks the position against arrBooks before reading it, since the adapter's
				// getItem does not return the book.
				if (pos >= 0 && pos < arrBooks.size()) {
			        Intent it = new Intent(mContext, BookReplyListActivity.class);
			        it.putExtra("IDX", arrBooks.get(pos).id);
			        startActivity(it);
				}
			}
		});
	}

    @Override
    public void onResume() {
        super.onResume();
        // Only an empty list triggers a load, so pages already loaded survive a pause and resume.
        if (arrBooks == null || arrBooks.size() < 1) {
        	arrBooks = new ArrayList<BookInfo>();
        	RefreshData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    //刷新数据/获得更多数据;
    private void RefreshData() {
        pageNum = 1;
        // The list is cleared first so results for page 1 are not appended after old rows, and the
        // adapter is notified so the grid stops showing removed indices.
        arrBooks.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        getArrItems();
        // Ends the pull indicator right away rather than after the response; setAdapter ends it
        // again when data arrives.
        Utils.postRefreshComplete(gvGrid);
    }

    private void GetMoreData() {
        if (isMore) {
            pageNum++;
            getArrItems();
        }
    }

    //更新Adapter;
    private void setAdapter() {
        // The adapter is created on the first successful response, after actualGridView exists;
        // later responses only notify it.
        if (adapter == null) {
            adapter = new GridAdapter();
            actualGridView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        Utils.postRefreshComplete(gvGrid);
    }

    //取得网络数据;
    public void getArrItems() {
    	// With no network, the increment made by GetMoreData is undone so the next scroll asks for
    	// the same page.
    	if (ServerUrl.isNetworkConnected(mContext)) {
    		try {
    	    	if (getType == 1) {
                    HashMap< String, String> fields = new HashMap<String, String>();
                    fields.put( "curPage", ""+pageNum );
                    fields.put( "prodCatId", catId );
                    fields.put( "prodTypeId", typeId );
                    postMap("http://server.example:8080/mlwh-app/library/productionListByCatProd.do", fields, getArrItemsHandler);
    	    	} else if (getType == 2) {
    	    		HashMap< String, String> fields = new HashMap<String, String>();
                    fields.put( "curPage", ""+pageNum );
                    fields.put( "type", typeId );
                    postMap("http://server.example:8080/mlwh-app/library/productionListForMore.do", fields, getArrItemsHandler);
    	    	} else if (getType == 3) {
                    HashMap< String, String> fields = new HashMap<String, String>();
                    fields.put( "curPage", ""+pageNum );
                    // A page_index outside 0 to 2 sends the request without prodCatId.
                    if (page_index == 0)
                    	fields.put( "prodCatId", "1" );
                    else if (page_index == 1)
                    	fields.put( "prodCatId", "2" );
                    else if (page_index == 2)
                    	fields.put( "prodCatId", "3" );
                    postMap("http://server.example:8080/mlwh-app/library/prodVipListByCat.do", fields, getArrItemsHandler);
    	    	} else if (getType == 4) {
    	    		HashMap< String, String> fields = new HashMap<String, String>();
                    fields.put( "curPage", ""+pageNum );
                    postMap("http://server.example:8080/mlwh-app/library/prodListByPrice.do", fields, getArrItemsHandler);
    	    	}
    		} catch (Exception e) {
    			// Exceptions while building the request are only printed; pageNum is not rolled
    			// back here.
    			e.printStackTrace();
    		}
        } else {
            if (pageNum > 1) pageNum--;
            if (mContext != null) shortToast("网络连接不可用");
        }
    }

    private Handler getArrItemsHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                	// Message code 0 is read as a response map holding resultCode, resultMsg and
                	// data; any other code goes to the default branch.
                	HashMap<String, Object> result = (HashMap<String, Object>)msg.obj;
                    try {
                        String status = ""+result.get( "resultCode" );
                        if ("1".equals( status )) {
                        	Gson gson = new Gson();
                        	// data is serialised to JSON text with Gson and parsed again with
                        	// fastjson to reach its "list" array of book objects.
                        	JSONArray list = JSON.parseObject(gson.toJson(result.get("data"))).getJSONArray("list");
                        	for (int i=0;i<list.size();i++) {
                            	arrBooks.add(new BookInfo( (JSONObject)list.get(i)) );
                        	}
                        	// Fewer than 10 rows is taken as the last page, which stops the scroll
                        	// listener from requesting more.
                        	if (list.size() >= 10)
                        		isMore = true;
                        	else
                        		isMore = false;
                        	setAdapter();
                    	} else {
                    		// A resultCode other than "1" rolls back the page increment and shows
                    		// the server's resultMsg.
                    		if (pageNum > 1) pageNum--;
                    		if (mContext != null) {
    		           		    String message = ""+result.get( "resultMsg" );
    		      				shortToast(message);
                    		}
                    	}
                    } catch(Exception e) {
                        e.printStackTrace();
                        shortToast("抱歉数据异常");
                    }
                    break;
                default:
                	// Any non-zero message code rolls back the page and shows a fixed toast.
                	if (pageNum > 1) pageNum--;
                	if (mContext != null) shortToast("网路不给力!");
                	break;
            }
        }
    };
    
    /**
     * Binds arrBooks rows into the single-column grid, reusing each row view through a ViewHolder
     * stored in its tag.
     */
    private class GridAdapter extends BaseAdapter {
    	LayoutInflater mInflater;

    	public GridAdapter() {
    		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	} 
    	@Override
    	public int getCount() {
    		return arrBooks.size();
    	}
    	@Override
    	public Object getItem(int position) {
    		// Returns null for every position; callers read arrBooks directly by position.
    		return null;
    	}
    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		ViewHolder holder = null;
            if (convertView == null) {
            	convertView = mInflater.inflate( R.layout.layout_list_book, null );
            	holder = new ViewHolder();
            	holder.ivImage = (ImageView)convertView.findViewById( R.id.ivImage );
                holder.tvTitle = (TextView)convertView.findViewById( R.id.tvTitle );
            	holder.tvIntro = (TextView)convertView.findViewById( R.id.tvIntro );
            	holder.ivVIP = (ImageView)convertView.findViewById( R.id.ivVIP );
            	holder.tvMaker = (TextView)convertView.findViewById( R.id.tvMaker );
            	convertView.setTag( holder );
            } else {
            	holder = (ViewHolder) convertView.getTag();
            }
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.ivImage.getLayoutParams();
            // Cover width is a third of the screen width minus 50, and the height keeps a 96:128
            // ratio. Example: 1080 gives (1030/3)=343 wide and 343*128/96=457 high after
            // truncation.
            param.width = (int)((myglobal.SCR_WIDTH - 50)/3.0f);
            param.height = (int) (param.width * 128f / 96f);
            holder.ivImage.setLayoutParams(param);
            BookInfo info = arrBooks.get(position);
            holder.tvTitle.setText(info.name);
            holder.tvIntro.setText(info.depict);
            holder.tvMaker.setText(info.authorName);
            showImageByLoader(info.headImgUrl, holder.ivImage, optionsEmpty, 2);
            // Visibility is set in both branches because recycled rows keep the previous book's
            // VIP badge state.
            if ("1".equals(info.isVip))
            	holder.ivVIP.setVisibility( View.VISIBLE );
            else
            	holder.ivVIP.setVisibility( View.GONE );
    		return convertView;
    	}
    	class ViewHolder {
            ImageView ivImage, ivVIP;
            TextView tvTitle, tvIntro, tvMaker;
    	}
    }
}
