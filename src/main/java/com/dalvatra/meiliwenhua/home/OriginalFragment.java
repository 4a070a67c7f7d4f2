/*
 * Shows a home tab with an auto-scrolling banner pager, a horizontal strip of book kinds, and a
 * vertical list of book groups, each with a three-column cover grid. RefreshData clears the shared
 * lists arrBanners, arrKinds, arrSubjects and arrBookGroups, then fires three asynchronous posts
 * whose Handler callbacks refill those lists and rebuild the matching views. The book area is
 * drawn by setBookArea from both the kind response and the book-list response, so whichever
 * arrives second completes it. Tapping a banner, kind or book starts another activity, and a
 * 5-second Runnable loop advances the banner pager until it is removed.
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
 * Fragment whose adapters are inner classes that read the outer lists directly, so every list
 * change must be followed by a notify or a rebuild.
 */
public class OriginalFragment extends BaseFragment{
	
	PullToRefreshScrollView svMain;
    private CustormHorizontalListView hzList;
    
    RelativeLayout llGallery;
    private LoopViewPager vpGallery;
    private CirclePageIndicator mIndicator;
    
    LinearLayout llBookArea;
        
    public ArrayList<AdvertInfo> arrBanners = new ArrayList<AdvertInfo>();
    public  ArrayList<BookKind2Info> arrKinds = new ArrayList<BookKind2Info>();
    /**
     * Set by setKind and not read again inside this class.
     */
    private int curKindPos = 0;
	
	/**
	 * The position argument is ignored, so every call returns an identical, argument-less
	 * fragment.
	 */
	public static OriginalFragment newInstance(int position) {
		OriginalFragment f = new OriginalFragment();
        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	   
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout is wrapped in a full-size FrameLayout, and that wrapper is what the
		// fragment returns as its root view.
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout fl=new FrameLayout(getActivity());
		fl.setLayoutParams(params);
		View view = inflater.inflate(R.layout.fragment_original, container, false);
		
		svMain = (PullToRefreshScrollView)view.findViewById(R.id.svMain);
		
		
		view.findViewById(R.id.llMore).setOnClickListener(this);
		hzList = (CustormHorizontalListView)view.findViewById(R.id.hzList);
		
		llGallery = (RelativeLayout)view.findViewById(R.id.llGallery);
		vpGallery = (LoopViewPager)view.findViewById(R.id.vpGallery);
	    mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
	    
		// The banner area is sized from the screen width at a 4:1 ratio. For example, SCR_WIDTH
		// 1080 gives a height of (int)(1080*0.25f) = 270 pixels.
		LinearLayout.LayoutParams param=(LinearLayout.LayoutParams)llGallery.getLayoutParams();
		param.width=myglobal.SCR_WIDTH;
		param.height= (int) (param.width*0.25f);
		llGallery.setLayoutParams(param);

		llBookArea = (LinearLayout)view.findViewById(R.id.llBookArea);
		
		view.findViewById(R.id.llVIP).setOnClickListener(this);
		view.findViewById(R.id.llMeili).setOnClickListener(this);
		view.findViewById(R.id.tvMoreChanel).setOnClickListener(this);
		
		// Needs svMain and hzList to be assigned already, which the lookups above do.
		initListener();
		
		fl.addView(view);
		return fl;
	}
	
	 /**
	  * Pull-to-refresh reloads everything. A tap on a kind in the horizontal strip opens that
	  * kind's book list once its position passes a range check.
	  */
	 private void initListener(){
		 svMain.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>(){
	        	@Override
	        	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
	        		RefreshData();
	        	}      
	        });
		 
        hzList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
				// Guards against taps that arrive after RefreshData has emptied arrKinds but
				// before the strip is redrawn.
				if ( pos <0 || pos >=arrKinds.size() ) {
					return;
				}
				setKind(pos);
			}
        });   
	 }
	
	@Override
	public void onResume() {
		super.onResume();
		// Fetches only while the banner list is empty. That covers the first display and any
		// resume after a banner load produced nothing, and it stops every tab switch from
		// reloading.
		if ( arrBanners == null || arrBanners.size()<1 ) {
			arrBanners = new ArrayList<AdvertInfo>();
			RefreshData();
		}
	}
	
	@Override
	public void onDestroyView() {
		try{
			// Stops the self-reposting banner Runnable so it does not keep advancing a pager whose
			// view hierarchy is gone.
			handler.removeCallbacks(runnable);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View v) {
	   // Dispatches taps on the views registered in onCreateView. llVIP passes SEL_TAB 2, llMore
	   // opens the kind grid popup, and tvMoreChanel only shows a toast.
	   switch (v.getId()) {
	   case R.id.llVIP:
		   Intent it = new Intent(mContext, VIPBookListActivity.class);
		   it.putExtra("SEL_TAB", 2);
		   startActivity(it);
		   break;
	   case R.id.llMore:
		   popupKindGrid();
		   break;
	   case R.id.llMeili:// shangcheng
		   it = new Intent(mContext, ShangchengActivity.class);
		   startActivity(it);
		   break;
	   case R.id.tvMoreChanel:
		   shortToast("查看更多频道");
		   break;
		   
	   default:
		   break;
	   }
	}

	/**
	 * Order matters here. The auto-scroll is stopped and the adapters are notified after the lists
	 * are cleared, so no pager or list asks for an index that no longer exists. The three requests
	 * then run in parallel and refill the lists in whatever order they return.
	 */
	private void RefreshData(){
		handler.removeCallbacks(runnable); 
		arrBanners.clear();
		arrKinds.clear();
		arrSubjects.clear();
		// Only the outer list is cleared. Book grids already on screen keep their own inner lists
		// until setBookArea redraws them, but their click handler checks group indices against the
		// now-empty outer list and returns early.
		arrBookGroups.clear();
		if ( adpVpGallery != null ) {
			adpVpGallery.notifyDataSetChanged();
		}
		if ( adapterHz != null ) {
			adapterHz.notifyDataSetChanged();
		}
		getArrBanners();
		getBookKind();
		getBookList();
		// Ends the pull-to-refresh indicator right away, without waiting for any of the three
		// responses.
		Utils.postRefreshComplete(svMain);
	}
	
	/**
	 * Opens the book list for the kind at pos with a fixed GET_TYPE of 1 and CAT_ID "4". The
	 * caller must have checked that pos is inside arrKinds.
	 */
	private void setKind(int pos){
		   curKindPos = pos;
		   Intent it = new Intent(mContext, BookListActivity.class);
		   it.putExtra("TITLE", arrKinds.get(pos).name);
		   it.putExtra("GET_TYPE", 1);
		   it.putExtra("CAT_ID", "4");
		   it.putExtra("TYPE_ID", arrKinds.get(pos).id);
		   startActivity(it);
	}

    /**
     * Adapter for the horizontal kind strip. It reads arrKinds live, so its count follows the list
     * after each notifyDataSetChanged.
     */
    public  class HzAdapter extends BaseAdapter{
        private LayoutInflater inflater = null;
        public HzAdapter() {
        	inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arrKinds.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the BookKind2Info. Callers here use only pos, so
            // nothing reads this value.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi=convertView;
            ViewHolder holder;
            // Standard holder recycling: a new row is inflated and its child views cached in the
            // tag, and a recycled row reuses its cached views.
            if ( convertView == null ) {
                vi = inflater.inflate(R.layout.layout_book_kind, null);
                holder = new ViewHolder();
                holder.ivImage = (ImageView)vi.findViewById(R.id.ivImage); 
                holder.tvTitle = (TextView)vi.findViewById(R.id.tvTitle);
                vi.setTag(holder);
            }else {
               holder = (ViewHolder) vi.getTag();
            }
            
            BookKind2Info info = arrKinds.get(position);
            holder.tvTitle.setText(info.name);
            
            showImageByLoader(info.headImgUrl, holder.ivImage, optionsLogo, 2);
            
            return vi;
        }
        
        class ViewHolder {
        	ImageView ivImage;
        	TextView tvTitle;      
        }
    }
    private Handler handler = new Handler();
    /**
     * Advances the banner and then re-posts itself 5000 ms later. The loop runs until
     * handler.removeCallbacks(runnable) is called in RefreshData, setBannerAdapter or
     * onDestroyView.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            flyBanner();
            handler.postDelayed(this, 5000);
        }
    };
    
    private void flyBanner(){
        // Returns early when there are no banners or the pager has not been looked up. Whether
        // moving past the last page wraps around depends on LoopViewPager.
        if (arrBanners.size() < 1 || vpGallery==null ) {
            return;
        }
        vpGallery.setCurrentItem(vpGallery.getCurrentItem() + 1, true);
    }
    /**
     * Creates the strip adapter once and only notifies it on later loads, because the adapter
     * already reads arrKinds by reference.
     */
    private void setHzAdapter(){
        if ( adapterHz == null ) {
        	adapterHz = new HzAdapter();
            hzList.setAdapter(adapterHz);
        }else {
        	adapterHz.notifyDataSetChanged();
        }
    }
    /**
     * A fresh pager adapter is set on each non-empty load, and the indicator is rebound to it.
     * Callbacks are removed before the new post so only one timer loop is ever pending. An empty
     * result leaves the auto-scroll stopped.
     */
    private void setBannerAdapter(){
        if ( arrBanners.size() > 0 ){
        	adpVpGallery = new BannerAdapter();
            vpGallery.setAdapter(adpVpGallery);
            mIndicator.setViewPager(vpGallery);
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 5000);
        }
    }
    
    private BannerAdapter adpVpGallery;
    private HzAdapter adapterHz;

    /**
     * Pager adapter whose page objects are the inflated views themselves, which is why
     * isViewFromObject compares the view with the object.
     */
    public class BannerAdapter extends PagerAdapter implements IconPagerAdapter {
        private  int m_nSelPos = 0;
        LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public int getCount() {
            return arrBanners.size();
        }

        public Object instantiateItem(ViewGroup container, int position) {
            View childView = mInflater.inflate(R.layout.layout_banner_item, null);

            ((TextView) childView.findViewById(R.id.tvTitle)).setText( "" );
            // The banner layout's title text is cleared and hidden, so each page shows only its
            // image.
            childView.findViewById(R.id.tvTitle).setVisibility(View.GONE);
            String strImgUrl = arrBanners.get(position).imgUrl;
            showImageByLoader(strImgUrl, (ImageView)childView.findViewById(R.id.ivImg), optionsEmpty, 2);
                
            // The page position is kept as a String tag and parsed back in the click handler, so
            // the handler does not capture the position directly.
            childView.setTag("" + position);
            childView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        int nPos = Integer.parseInt((String) v.getTag());
                        // Checked against the current list because a refresh may have cleared or
                        // shrunk arrBanners after this page was created.
                        if ( nPos < 0 || nPos >= arrBanners.size() ) {
                            return;
                        }
                        // Opens the banner's link in the Web activity, marked with the "banner"
                        // value under the "xieyi" key.
                        Intent it = new Intent( mContext,Web.class);
						it.putExtra("URL", arrBanners.get(nPos).link);
						it.putExtra("xieyi", "banner");
						startActivity(it);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Inserted at child index 0 of the container. The pager matches pages through
            // isViewFromObject, not through child order.
            container.addView(childView, 0);
            return childView;
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Removes the exact view returned by instantiateItem for that position.
         */
        public void destroyItem(ViewGroup container, int position, Object view ) {
            container.removeView((View)view);
        }
        
        @Override
        public int getIconResId(int index) {
            // Returning 0 tells the IconPagerAdapter contract there is no icon for any page.
            return 0;
        }
    } 
    

    GridView gvGrid;
    GridAdapter adapter =null; 
    /**
     * Adapter for the popup kind grid, built the same way as HzAdapter and also reading arrKinds
     * live.
     */
    private class GridAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        
        public GridAdapter() {
        	mInflater =(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            if ( convertView == null ) {
                convertView = mInflater.inflate(R.layout.layout_book_kind, null);
                holder = new ViewHolder();
                holder.ivImage = (ImageView)convertView.findViewById(R.id.ivImage); 
                holder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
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
     * Each call inflates a new popup and a new GridAdapter. The popup is full-width and 250 dp
     * tall and is anchored below the banner area.
     */
    private void popupKindGrid() {
    	View contentView = LayoutInflater.from(mContext).inflate(R.layout.grid_book_kind, null);
    	gvGrid = (GridView)contentView.findViewById(R.id.gvGrid);
    	// The final true makes the popup focusable, so it takes key and touch focus while it is
    	// shown.
    	final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDipToPixels(mContext, 250), true);
    	popupWindow.setTouchable(true);
    	// The transparent background drawable is set together with setOutsideTouchable so that a
    	// touch outside the popup dismisses it.
    	popupWindow.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.transparent)));
    	popupWindow.setOutsideTouchable(true);
    	popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            // Only logs. Returning false lets every touch pass on to the popup's normal handling.
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("mengdd", "onTouch : ");
                return false;
            }
        });
    	adapter = new GridAdapter();
		gvGrid.setAdapter(adapter);
    	gvGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos,
					long l) {
				if ( pos <0 || pos >=arrKinds.size() ) {
					return;
				}
				// The kind activity is started first and the popup is then dismissed so it does
				// not stay over the fragment.
				setKind(pos); 
				popupWindow.dismiss();
			}
        });   
    	popupWindow.showAsDropDown(llGallery);
	}

    ArrayList<ArrayList<BookInfo>> arrBookGroups = new ArrayList<ArrayList<BookInfo>>();
    ArrayList<String> arrSubjects = new ArrayList<String>();
    
    /**
     * Rebuilds the whole book area from scratch. It is called after both the kind response and the
     * book-list response, and it draws only as many groups as both lists allow. For example, 5
     * kinds and 3 groups give 3 group views, and 0 of either gives none.
     */
    private void setBookArea(){
    	llBookArea.removeAllViews();
    	
    	LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	for ( int i=0; i<Math.min(arrKinds.size(), arrBookGroups.size()); i++ ) {
			View v = mInflater.inflate(R.layout.layout_book_group, null);
			
			// Subjects come from the same response as the groups, but the check keeps a short
			// subject list from throwing.
			if ( i < arrSubjects.size() ) {
				((TextView)v.findViewById(R.id.tvGroupTitle)).setText(arrSubjects.get(i));
			}
			
			GridView gvBookGroup = (GridView)v.findViewById(R.id.gvGrid);
			setGridHeight( gvBookGroup, arrBookGroups.get(i).size() );
			
			// The group index goes into the adapter, which stores it on each cell. The click
			// listener then reads it back from the tapped cell instead of capturing i.
			GridBookGroupAdapter adapter = new GridBookGroupAdapter(arrBookGroups.get(i), i);
			gvBookGroup.setAdapter(adapter);
			gvBookGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View v, int pos,
						long l) {
					// v is the tapped cell here, so TAG_KEY2 holds that cell's group index. Both
					// that index and pos are range-checked against the current lists before
					// anything is looked up.
					if ( pos <0 || Utils.getIntFromString(v.getTag(R.id.TAG_KEY2).toString()) >= arrBookGroups.size()
							|| pos >=arrBookGroups.get(Utils.getIntFromString(v.getTag(R.id.TAG_KEY2).toString())).size() ) {
						return;
					}
					Intent it = new Intent( mContext, BookReplyListActivity.class );
					it.putExtra("IDX", arrBookGroups.get(Utils.getIntFromString(v.getTag(R.id.TAG_KEY2).toString())).get(pos).id);
					startActivity(it);
				}
			});
			
			v.findViewById(R.id.tvMore).setVisibility(View.GONE);
			
			// tvCount is tagged with the group index and opens the kind at that same index, so the
			// code relies on group i and kind i coming in the same order.
			v.findViewById(R.id.tvCount).setVisibility(View.VISIBLE);
			v.findViewById(R.id.tvCount).setTag(i);
			v.findViewById(R.id.tvCount).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int kindPos = Utils.getIntFromString( v.getTag().toString() );
					if ( kindPos >= 0 && kindPos < arrKinds.size() ) {
						setKind( kindPos );
					}
				}
			});
			llBookArea.addView(v);
		}
    }
    
    /**
     * Sets an explicit grid height so every row is laid out at full size inside the outer scroll
     * view. It uses the same cover width formula as GridBookGroupAdapter. For example, SCR_WIDTH
     * 1080 gives bookW (int)(1030/3f) = 343 and bookH (int)(343*128/96f) = 457. Four books give
     * ceil(4/3f) = 2 rows, so if 50 dp converts to 150 pixels the height is 2*(150+457) = 1214. A
     * count of 0 gives a height of 0.
     */
    private void setGridHeight(GridView gvGrid, int count){
    	int bookW = (int)((myglobal.SCR_WIDTH-50)/3f);
		int bookH = (int)(bookW * 128f / 96f);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)gvGrid.getLayoutParams();
	    param.height = (int) ( (Utils.convertDipToPixels(mContext, 50)+bookH) * Math.ceil(count/3f) );
	    gvGrid.setLayoutParams(param); 
    }
    
	/****************************** Gridview Adapter ******************************/
    private class GridBookGroupAdapter extends BaseAdapter {
        ArrayList<BookInfo> arrItems;
        LayoutInflater mInflater;
        int groupPos;
        
        public GridBookGroupAdapter(ArrayList<BookInfo> arrItems, int groupPos) {
        	this.arrItems = arrItems;
        	this.groupPos = groupPos;
        	mInflater =(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            if ( convertView == null ) {
                convertView = mInflater.inflate(R.layout.layout_book_simple, null);
                holder = new vHolder();
                holder.ivImage = (ImageView)convertView.findViewById(R.id.ivImage); 
                holder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
                holder.ivVIP = (ImageView)convertView.findViewById(R.id.ivVIP);
                // Keyed tags are used so the holder under TAG_KEY1 and the group index under
                // TAG_KEY2 can sit on the same view.
                convertView.setTag(R.id.TAG_KEY1, holder);
            }else {
                holder = (vHolder) convertView.getTag(R.id.TAG_KEY1);
            }
            RelativeLayout.LayoutParams param =(RelativeLayout.LayoutParams)holder.ivImage.getLayoutParams();
			// Gives each cover a 96:128 (width to height) size that matches what setGridHeight
			// assumes for a row.
			param.width = (int)((myglobal.SCR_WIDTH-50)/3f);
			param.height = (int)(param.width * 128f / 96f);
			holder.ivImage.setLayoutParams(param);
            
            BookInfo info = arrItems.get(position);
            holder.tvTitle.setText(info.name);
            showImageByLoader(info.headImgUrl, holder.ivImage, optionsBook, 4);
            // Shows the VIP badge only when isVip is exactly the string "1", and hides it for any
            // other value, including null.
            if ( "1".equals(info.isVip) ) {
            	holder.ivVIP.setVisibility(View.VISIBLE);
            }else{
            	holder.ivVIP.setVisibility(View.GONE);
            }
            // Written on every bind, so a recycled view always carries its current group index.
            convertView.setTag(R.id.TAG_KEY2, groupPos);
            
            return convertView;
        }
        
        class vHolder {
        	ImageView ivImage;
        	TextView tvTitle;      
        	ImageView ivVIP;
        }
    }
    
    /**
     * Response handler for the banner request. what 0 means a response arrived, and any other
     * value is treated as a network failure. A resultCode of "1" means success. The data is turned
     * into JSON with Gson and then parsed with fastjson into AdvertInfo objects. Any exception
     * from casting or parsing ends in an error toast and leaves the list as it was cleared.
     */
    private Handler getArrBannersHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                try{
                	String status = "" + result.get("resultCode");
                    if ( "1".equals(status) ){
                        Gson gson = new Gson();
                        JSONArray list = com.alibaba.fastjson.JSON.parseArray(gson.toJson(result.get("data")));
                		// The list is cleared again so a late or repeated response replaces the
                		// banners instead of adding to them.
                		arrBanners.clear();
                		for ( int i=0; i<list.size(); i++ ){
                            arrBanners.add(new AdvertInfo((JSONObject)list.get(i)));
                        }
                        setBannerAdapter();

                    }else{
                    	if ( mContext != null ){
                            String message = "" + result.get("resultMsg");
                            shortToast(message);
                        }
                    }
                }catch (Exception e){
                	e.printStackTrace();
                	shortToast("抱歉数据异常");
                }
                break;
            default:
            	if ( mContext != null ){
            		shortToast("网路不给力!");
                }
                break;
            }
        }
    };
    /**
     * Same response pattern as the banner handler. On success it replaces arrKinds and then
     * updates both the kind strip and the book area, because the book area's group count depends
     * on the kind count.
     */
    private Handler getBookKindHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                try{
                	String status = "" + result.get("resultCode");
                    if ( "1".equals(status) ){
                        Gson gson = new Gson();
                        JSONArray list = com.alibaba.fastjson.JSON.parseArray(gson.toJson(result.get("data")));
                		arrKinds.clear();
                		for ( int i=0; i<list.size(); i++ ){
                            arrKinds.add(new BookKind2Info((JSONObject)list.get(i)));
                        }
                        setHzAdapter();
                        setBookArea();

                    }else{
                    	if ( mContext != null ){
                            String message = "" + result.get("resultMsg");
                            shortToast(message);
                        }
                    }
                }catch (Exception e){
                	e.printStackTrace();
                	shortToast("抱歉数据异常");
                }
                break;
            default:
            	if ( mContext != null ){
            		shortToast("网路不给力!");
                }
                break;
            }
        }
    };
    
    /**
     * Here data is an object whose "list" array holds one entry per group, each with a "subject"
     * and a "booklist". arrSubjects and arrBookGroups are filled in step, so index i in one
     * matches index i in the other.
     */
    private Handler getBookListHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                try{
                	String status = "" + result.get("resultCode");
                    if ( "1".equals(status) ){
                        Gson gson = new Gson();
                        // Throws, and so reaches the error toast, if data has no "list" array.
                        JSONArray list = com.alibaba.fastjson.JSON.parseObject(gson.toJson(result.get("data"))).getJSONArray("list");  
                		arrSubjects.clear();
                		arrBookGroups.clear();
                		for ( int i=0; i<list.size(); i++ ){
                            arrSubjects.add(((JSONObject)list.get(i)).getString("subject"));
                            
                            ArrayList<BookInfo> tmp = new ArrayList<BookInfo>();
                            JSONArray books = ((JSONObject)list.get(i)).getJSONArray("booklist");
                            for ( int j=0; j<books.size(); j++ ) {
                            	tmp.add( new BookInfo( (JSONObject)books.get(j) ) );
                            }
                            arrBookGroups.add(tmp);
                        }
                        setBookArea();

                    }else{
                    	if ( mContext != null ){
                            String message = "" + result.get("resultMsg");
                            shortToast(message);
                        }
                    }
                }catch (Exception e){
                	e.printStackTrace();
                	shortToast("抱歉数据异常");
                }
                break;
            default:
            	if ( mContext != null ){
            		shortToast("网路不给力!");
                }
                break;
            }
        }
    };

    /**
     * Posts the banner request with fixed pid and size values when a network is available, and
     * shows a toast otherwise. The reply arrives in getArrBannersHandler.
     */
    public void getArrBanners() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("pid","170");
				fields.put("size","3");
				postMap("http://app.example:8080/mlwh-app/sysad/sysAdList.do", fields, getArrBannersHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if ( mContext != null )
				shortToast( "网络连接不可用" );
		}
	}
    /**
     * Requests the kinds under id "4", the same value setKind sends as CAT_ID. The reply arrives
     * in getBookKindHandler.
     */
    public void getBookKind() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("id", "4");
				postMap("http://app.example:8080/mlwh-app/library/libraryProdTypeList.do", fields, getBookKindHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if ( mContext != null )
				shortToast( "网络连接不可用" );
		}
	}
    /**
     * Sends an empty field map, so the request carries no parameters. The reply arrives in
     * getBookListHandler.
     */
    public void getBookList() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				postMap("http://app.example:8080/mlwh-app/library/originalList.do", fields, getBookListHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if ( mContext != null )
				shortToast( "网络连接不可用" );
		}
	}
}
