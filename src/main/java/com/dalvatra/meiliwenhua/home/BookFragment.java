/*
 * Builds the book home screen: a self-advancing banner pager, a horizontal strip of book
 * categories, and three book grids, all filled from server replies. RefreshData empties the shared
 * lists and starts three requests. Each request has its own Handler that parses the reply, refills
 * one list and then binds that list's views, so the adapters only read what a handler has filled.
 * Taps on banners, categories, grid items and the "more" links open other activities with Intent
 * extras built from these lists. One Runnable posted on handler drives the banner timer, and it
 * has to be removed whenever the view is destroyed or the data is reloaded.
 */
package com.dalvatra.meiliwenhua.home;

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
 * The data sits in fragment fields that are shared by the network handlers, the adapters, the
 * click listeners and the grid sizing. The Handlers are created without a Looper argument, so
 * their messages run on the thread that constructed the fragment.
 */
public class BookFragment extends BaseFragment {
	
	/**
	 * Pulling this container down calls RefreshData through initListener.
	 */
	PullToRefreshScrollView svMain;
	RelativeLayout llGallery;
	LinearLayout llPriceArea;
	private LoopViewPager vpGallery;
	private CirclePageIndicator mIndicator;
	GridView gvGrid;
	GridView gvGrid1,gvGrid2,gvGrid3;
	TextView tvTitle1,tvTitle2,tvTitle3;
	/**
	 * Category strip that setHzAdapter binds to arrKinds.
	 */
	private CustormHorizontalListView hzList;
	/**
	 * These three adapters are created again on every setBookList call.
	 */
	GridAdapter1 adapter1;
	GridAdapter2 adapter2;
	GridAdapter3 adapter3;
	private BannerAdapter adpVpGallery;
	public static BookFragment newInstance(int position) {
		BookFragment f = new BookFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated layout is wrapped in a full-size FrameLayout, and that frame is the root
		// view the fragment returns.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout fl = new FrameLayout(getActivity());
        fl.setLayoutParams(params);
        
        View view = inflater.inflate(R.layout.fragment_book, container, false);
        svMain = (PullToRefreshScrollView)view.findViewById(R.id.svMain);
        
        view.findViewById(R.id.llMore).setOnClickListener(this);
        hzList = (CustormHorizontalListView)view.findViewById(R.id.hzList);
        
        llGallery = (RelativeLayout)view.findViewById(R.id.llGallery);
        vpGallery = (LoopViewPager)view.findViewById(R.id.vpGallery);
        
        mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
    	// This cast needs llGallery's parent in fragment_book to be a LinearLayout; any other
    	// parent throws ClassCastException.
    	LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) llGallery
				.getLayoutParams();
		param.width = myglobal.SCR_WIDTH;
		// The banner height is a quarter of the screen width, so a 1080 px screen gives a 270 px
		// banner.
		param.height = (int) (0.25f * param.width);
		llGallery.setLayoutParams(param);
    	
		llPriceArea = (LinearLayout)view.findViewById(R.id.llPriceArea);
		tvTitle1 = (TextView)view.findViewById(R.id.tvTitle1);
		tvTitle2 = (TextView)view.findViewById(R.id.tvTitle2);
		tvTitle3 = (TextView)view.findViewById(R.id.tvTitle3);
		gvGrid1 = (GridView)view.findViewById(R.id.gvGrid1);
		gvGrid2 = (GridView)view.findViewById(R.id.gvGrid2);
		gvGrid3 = (GridView)view.findViewById(R.id.gvGrid3);
		
		// These clickable views, and llMore above, are all handled by the switch in onClick.
		view.findViewById(R.id.tvMore1).setOnClickListener(this);
		view.findViewById(R.id.tvMore2).setOnClickListener(this);
		view.findViewById(R.id.tvMore3).setOnClickListener(this);
		view.findViewById(R.id.llVIP).setOnClickListener(this);
		view.findViewById(R.id.llMeili).setOnClickListener(this);
		view.findViewById(R.id.tvMoreChanel).setOnClickListener(this);
        // This call must come after every findViewById above, because initListener dereferences
        // svMain, hzList and the three grids.
        initListener();
        fl.addView(view);
		return fl;
	}
	/**
	 * An empty arrBanners is also the signal onResume uses to decide whether to reload.
	 */
	public ArrayList<AdvertInfo> arrBanners = new ArrayList<AdvertInfo>();
	public ArrayList<BookKind2Info> arrKinds = new ArrayList<BookKind2Info>();
	private int curKindPos = 0;
	GridAdapter adapter = null;
	public ArrayList<BookInfo> arrBooks1 = new ArrayList<BookInfo>();
	public ArrayList<BookInfo> arrBooks2 = new ArrayList<BookInfo>();
	public ArrayList<BookInfo> arrBooks3 = new ArrayList<BookInfo>();
	/**
	 * These are placeholder section titles. getBookListHandler replaces each one with that
	 * section's "subject", and tvMore1 and tvMore3 pass them on as list titles.
	 */
	public String strTitle1 = "今日打榜",strTitle2 = "热门推荐",strTitle3 = "特价专区|1分钱";
	private void initListener(){
		svMain.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				RefreshData();

			}
		});
		hzList
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView,
					View view, int pos, long l) {
				// The bounds check covers a tap that arrives after RefreshData has cleared
				// arrKinds but before the reply has refilled it.
				if (pos >= 0 && pos < arrKinds.size()) {
					setKind(pos);
				}
			}
		});
		gvGrid1
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView,
					View view, int pos, long l) {
				// The same range guard is used here, because arrBooks1 can be empty while a
				// refresh is in flight.
				if (pos >= 0 && pos < arrBooks1.size()) {
					//直接跳转到书评
					Intent it = new Intent(mContext, BookReplyListActivity.class);
					it.putExtra("IDX", arrBooks1.get(pos).id);
					startActivity(it);
				}
			}
		});
		gvGrid2
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView,
					View view, int pos, long l) {
				if (pos >= 0 && pos < arrBooks2.size()) {
					//直接跳转到书评
					Intent it = new Intent(mContext, BookReplyListActivity.class);
					it.putExtra("IDX", arrBooks2.get(pos).id);
					startActivity(it);
				}
			}
		});
		gvGrid3
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView,
					View view, int pos, long l) {
				if (pos >= 0 && pos < arrBooks3.size()) {
					//直接跳转到书评
					Intent it = new Intent(mContext, BookReplyListActivity.class);
					it.putExtra("IDX", arrBooks3.get(pos).id);
					startActivity(it);
				}
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Data reloads only when no banners are held, either on the first resume or after a banner
		// request added nothing. Coming back from another screen with banners loaded keeps the
		// current data.
		if (arrBanners == null || arrBanners.size() < 1) {
			arrBanners = new ArrayList<AdvertInfo>();
			RefreshData();
		}
	}
	@Override
	public void onDestroyView() {
		try {
			// Stopping the timer keeps the runnable from reposting itself and paging a view that
			// no longer exists.
			handler.removeCallbacks(runnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroyView();
	}
	@Override
	public void onClick(View v) {
		Intent it;
			switch (v.getId()) {
			case R.id.llVIP:
				 it = new Intent(mContext,
							VIPBookListActivity.class);
				 it.putExtra("SEL_TAB", 0);
				 startActivity(it);
				break;
			case R.id.llMore:
				popupKindGrid();
				break;
			// tvMore1 and tvMore3 both use GET_TYPE 2 with CAT_ID "1"; they differ only in TYPE_ID
			// ("1" or "3") and in the server-supplied title.
			case R.id.tvMore1:
				it = new Intent(mContext, BookListActivity.class);
				it.putExtra("TITLE", strTitle1);
				it.putExtra("GET_TYPE", 2);
				it.putExtra("CAT_ID", "1");
				it.putExtra("TYPE_ID", "1");
				startActivity(it);
				break;
			case R.id.tvMore2:
				it = new Intent(mContext, BookListActivity.class);
				// tvMore2 passes GET_TYPE 4 and a fixed title instead of strTitle2.
				it.putExtra("GET_TYPE", 4);
				it.putExtra("TITLE", "新书免费");
				startActivity(it);
				break;
			case R.id.tvMore3:
				it = new Intent(mContext, BookListActivity.class);
				it.putExtra("TITLE", strTitle3);
				it.putExtra("GET_TYPE", 2);
				it.putExtra("CAT_ID", "1");
				it.putExtra("TYPE_ID", "3");
				startActivity(it);
				break;
			case R.id.llMeili://商城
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
	private void RefreshData() {
		// The timer is removed first so the pager does not advance while arrBanners is empty and
		// its adapter is about to be replaced.
		handler.removeCallbacks(runnable);
		// The lists are cleared in place, and the handlers append into the same objects the
		// adapters read. Without this clear, every refresh would add duplicates.
		arrBanners.clear();
		arrKinds.clear();
		arrBooks1.clear();
		arrBooks2.clear();
		arrBooks3.clear();
		// The three requests are independent, and their replies can arrive in any order; each
		// handler binds only its own views.
		getArrBanners();
		getBookKind();
		getBookList();
		// The pull-to-refresh indicator is ended right after the requests are issued, without
		// waiting for any reply.
		Utils.postRefreshComplete(svMain);
	}
	private void setBookList(){
		// Grid heights are set from the current list sizes before the adapters are attached.
		setGridHeight();
		adapter1 = new GridAdapter1();
		adapter2 = new GridAdapter2();
		adapter3 = new GridAdapter3();
		gvGrid1.setAdapter(adapter1);
		gvGrid2.setAdapter(adapter2);
		gvGrid3.setAdapter(adapter3);
		tvTitle1.setText(strTitle1);
		tvTitle2.setText(strTitle2);
		tvTitle3.setText(strTitle3);
		// The third section is hidden when its list is empty, for example when the reply holds
		// fewer than three sections.
		if(arrBooks3.size() < 1){
			llPriceArea.setVisibility(View.GONE);
		}else {
			llPriceArea.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * pos must be a valid index into arrKinds; both callers check this. The chosen category's id
	 * goes out as TYPE_ID with GET_TYPE 1.
	 */
	private void setKind(int pos){
		curKindPos = pos;
		Intent it = new Intent(mContext, BookListActivity.class);
		it.putExtra("TITLE", arrKinds.get(pos).name);
		it.putExtra("GET_TYPE", 1);
		it.putExtra("CAT_ID", "1");
		it.putExtra("TYPE_ID", arrKinds.get(pos).id);
		startActivity(it);
	}
	private void setHzAdapter() {
		// The adapter is created once and afterwards only notified, because arrKinds is the same
		// list refilled in place.
		if (adapterHz == null) {
			adapterHz = new HzAdapter();
			hzList.setAdapter(adapterHz);
		} else {
			adapterHz.notifyDataSetChanged();
		}
	}
	private HzAdapter adapterHz;
	public class HzAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		public HzAdapter() {
			inflater = (LayoutInflater) mContext
					.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * getItem returns the position rather than a data object.
		 */
		public int getCount() {
			return arrKinds.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			if (convertView == null) {
				vi = inflater.inflate(R.layout.layout_book_kind, null);
				holder = new ViewHolder();
				holder.ivImage=(ImageView)vi.findViewById(R.id.ivImage);
				holder.tvTitle = (TextView) vi.findViewById(R.id.tvTitle);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			BookKind2Info info = arrKinds.get(position);
			holder.tvTitle.setText(info.name);
			showImageByLoader(info.headImgUrl, holder.ivImage,
					optionsLogo, 2);
			return vi;
		}

		class ViewHolder {
			ImageView ivImage;
			TextView tvTitle;
		}
	}
	/**
	 * Renders arrKinds exactly as HzAdapter does; it backs the grid inside the drop-down popup.
	 */
	private class GridAdapter extends BaseAdapter {
	    LayoutInflater mInflater;
	    public GridAdapter() {
	        mInflater = (LayoutInflater)mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
	    }
	    public int getCount() {
	        return arrKinds.size();
	    }
	    public Object getItem(int position) {
	        return null;
	    }
	    public long getItemId(int position) {
	        return position;
	    }
	    public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_book_kind, null);
				holder = new ViewHolder();
				holder.ivImage=(ImageView)convertView.findViewById(R.id.ivImage);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
	        BookKind2Info info = arrKinds.get(position);
	        holder.tvTitle.setText(info.name);
			showImageByLoader(info.headImgUrl, holder.ivImage,
					optionsLogo, 2);
	        return convertView;
	    }
	    class ViewHolder{
			ImageView ivImage;
			TextView tvTitle;
	    }
	}
	/**
	 * Renders arrBooks1 as book cells; GridAdapter2 and GridAdapter3 differ only in the list they
	 * read.
	 */
	private class GridAdapter1 extends BaseAdapter {
	    LayoutInflater mInflater;
	    public GridAdapter1() {
	        mInflater = (LayoutInflater)mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
	    }
	    public int getCount() {
	        return arrBooks1.size();
	    }
	    public Object getItem(int position) {
	        return null;
	    }
	    public long getItemId(int position) {
	        return position;
	    }
	    public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_book, null);
				holder = new ViewHolder();
				holder.ivImage = (ImageView) convertView
						.findViewById(R.id.ivImage);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.tvIntro = (TextView) convertView
						.findViewById(R.id.tvIntro);
				holder.ivVIP = (ImageView) convertView
						.findViewById(R.id.ivVIP);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The cover width is (SCR_WIDTH - 50) / 3 and the height keeps a 96:128 ratio. A 1080
			// px screen gives 1030 / 3 = 343 px wide and 343 × 128 / 96 = 457 px tall, the same
			// figures setGridHeight uses.
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.ivImage.getLayoutParams();
			param.width = (int) ((myglobal.SCR_WIDTH-50) / 3f);
			param.height = (int) (param.width * 128f / 96f);
			holder.ivImage.setLayoutParams(param);
			BookInfo info = arrBooks1.get(position);
			holder.tvTitle.setText(info.name);
			// The price is shown followed by a fixed unit suffix.
			holder.tvIntro.setText(info.price + "魅豆/千字");
			showImageByLoader(info.headImgUrl, holder.ivImage,
					optionsBook, 4);
			// The VIP badge shows only when isVip is the string "1". The GONE branch is required
			// because a recycled cell may still show the badge from its earlier item.
			if ("1".equals(info.isVip)) {
				holder.ivVIP.setVisibility(View.VISIBLE);
			} else {
				holder.ivVIP.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView ivImage;
			ImageView ivVIP;
			TextView tvTitle;
			TextView tvIntro;
		}
	}
	/**
	 * This is the same cell rendering as GridAdapter1, reading arrBooks2.
	 */
	private class GridAdapter2 extends BaseAdapter {
	    LayoutInflater mInflater;
	    public GridAdapter2() {
	        mInflater = (LayoutInflater)mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
	    }
	    public int getCount() {
	        return arrBooks2.size();
	    }
	    public Object getItem(int position) {
	        return null;
	    }
	    public long getItemId(int position) {
	        return position;
	    }
	    public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_book, null);
				holder = new ViewHolder();
				holder.ivImage = (ImageView) convertView
						.findViewById(R.id.ivImage);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.tvIntro = (TextView) convertView
						.findViewById(R.id.tvIntro);
				holder.ivVIP = (ImageView) convertView
						.findViewById(R.id.ivVIP);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.ivImage.getLayoutParams();
			param.width = (int) ((myglobal.SCR_WIDTH-50) / 3f);
			param.height = (int) (param.width * 128f / 96f);
			holder.ivImage.setLayoutParams(param);
			BookInfo info = arrBooks2.get(position);
			holder.tvTitle.setText(info.name);
			holder.tvIntro.setText(info.price + "魅豆/千字");
			showImageByLoader(info.headImgUrl, holder.ivImage,
					optionsBook, 4);
			if ("1".equals(info.isVip)) {
				holder.ivVIP.setVisibility(View.VISIBLE);
			} else {
				holder.ivVIP.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView ivImage;
			ImageView ivVIP;
			TextView tvTitle;
			TextView tvIntro;
		}
	}
	/**
	 * This is the same cell rendering as GridAdapter1, reading arrBooks3.
	 */
	private class GridAdapter3 extends BaseAdapter {
	    LayoutInflater mInflater;
	    public GridAdapter3() {
	        mInflater = (LayoutInflater)mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
	    }
	    public int getCount() {
	        return arrBooks3.size();
	    }
	    public Object getItem(int position) {
	        return null;
	    }
	    public long getItemId(int position) {
	        return position;
	    }
	    public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_book, null);
				holder = new ViewHolder();
				holder.ivImage = (ImageView) convertView
						.findViewById(R.id.ivImage);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.tvIntro = (TextView) convertView
						.findViewById(R.id.tvIntro);
				holder.ivVIP = (ImageView) convertView
						.findViewById(R.id.ivVIP);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.ivImage.getLayoutParams();
			param.width = (int) ((myglobal.SCR_WIDTH-50) / 3f);
			param.height = (int) (param.width * 128f / 96f);
			holder.ivImage.setLayoutParams(param);
			BookInfo info = arrBooks3.get(position);
			holder.tvTitle.setText(info.name);
			holder.tvIntro.setText(info.price + "魅豆/千字");
			showImageByLoader(info.headImgUrl, holder.ivImage,
					optionsBook, 4);
			if ("1".equals(info.isVip)) {
				holder.ivVIP.setVisibility(View.VISIBLE);
			} else {
				holder.ivVIP.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView ivImage;
			ImageView ivVIP;
			TextView tvTitle;
			TextView tvIntro;
		}
	}
	private Handler handler = new Handler();
	/**
	 * Each run advances the banner and then reposts itself, giving a 5-second cycle until
	 * removeCallbacks stops it.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			flyBanner();
			handler.postDelayed(this, 5000);
		}
	};
	private void flyBanner() {
		// Skips the advance when there are no banners, such as between a refresh and its reply.
		if (arrBanners.size() >= 1 && vpGallery != null) {
			// Moves forward one page with smooth scrolling. What happens past the last page is up
			// to LoopViewPager.
			vpGallery.setCurrentItem(vpGallery.getCurrentItem()+1, true);
		}
	}
	private void setBannerAdapter() {
		// With an empty list nothing is bound, and the timer stays stopped because RefreshData has
		// already removed it.
		if (arrBanners.size() > 0) {
			adpVpGallery = new BannerAdapter();
			vpGallery.setAdapter(adpVpGallery);
			mIndicator.setViewPager(vpGallery);
			// Removing before posting keeps only one timer chain alive, even if this method runs
			// again.
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 5000);
		}
	}

	/**
	 * Builds each banner page from arrBanners on demand. The page view itself serves as the key
	 * object for the pager.
	 */
	public class BannerAdapter extends PagerAdapter implements IconPagerAdapter {
		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		private int m_nSelPos = 0;

		@Override
		public int getCount() {
			return arrBanners.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View childView = mInflater.inflate(R.layout.layout_banner_item,
					null);
			((TextView) childView.findViewById(R.id.tvTitle)).setText("");
			// Banners are image-only, so the title text is emptied and hidden.
			childView.findViewById(R.id.tvTitle).setVisibility(View.GONE);
			String strImgUrl = arrBanners.get(position).imgUrl;
			showImageByLoader(strImgUrl,
					(ImageView) childView.findViewById(R.id.ivImg),
					optionsEmpty, 2);
			// The page stores its position as a string tag, and the click listener parses it back.
			// The listener body depends only on that tag, never on the loop variable.
			childView.setTag("" + position);
			childView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						int nPos = Integer.parseInt(((String) v.getTag()));
						// The range check covers a list cleared by a refresh after this page was
						// created. A bad tag throws NumberFormatException, which the catch below
						// handles.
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

			// The page is inserted at child index 0 of the pager.
			container.addView(childView, 0);
			return childView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// This works because instantiateItem returns the page view itself as the key.
			return view.equals(obj);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView((View) obj);
		}

		@Override
		public int getIconResId(int index) {
			// Returns 0 for every index, so the indicator gets no icon resources.
			return 0;
		}
	}
    private void popupKindGrid() {
        // A fresh popup and adapter are built on each tap of llMore; only gvGrid and adapter keep
        // the latest ones.
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.grid_book_kind, null);
        gvGrid = (GridView) contentView.findViewById(R.id.gvGrid);
        // The popup is full width, 250 dp tall, and focusable (the last argument).
        final PopupWindow popupWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.MATCH_PARENT,Utils.convertDipToPixels(mContext, 250), true);
        popupWindow.setTouchable(true);
        // A background together with outside-touchable lets a touch outside the popup dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.transparent)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("BookFragment", "onTouch : ");

                // Returning false passes every touch on to normal handling, so the interceptor
                // only logs.
                return false;
            }
        });
        adapter = new GridAdapter();
        gvGrid.setAdapter(adapter);
        gvGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos,
					long l) {
				if (pos >= 0 && pos < arrKinds.size()) {
					setKind(pos);
					// The popup closes after the category list activity has been started.
					popupWindow.dismiss();
				}
			}
		});
        // The popup drops down directly below the banner area.
        popupWindow.showAsDropDown(llGallery);
    }
    /**
     * A GridView inside a ScrollView does not measure its full content height by itself, so each
     * grid gets rows × (50 dp + cover height). The row count is ceil(n / 3): 7 books give 3 rows,
     * and 0 books give height 0. If 50 dp converts to 150 px and the cover is 457 px tall, 3 rows
     * give (150 + 457) × 3 = 1821 px.
     */
    private void setGridHeight(){
    	int bookW = (int)((myglobal.SCR_WIDTH-50) / 3f);
    	int bookH = (int) (bookW * 128f / 96f);
    	LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) gvGrid1.getLayoutParams();
    	param1.height = (int)((Utils.convertDipToPixels(mContext, 50) + bookH) * Math.ceil(arrBooks1.size() / 3f));
    	gvGrid1.setLayoutParams(param1);
    	LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) gvGrid2.getLayoutParams();
    	param2.height = (int)((Utils.convertDipToPixels(mContext, 50) + bookH) * Math.ceil(arrBooks2.size() / 3f));
    	gvGrid2.setLayoutParams(param2);
    	LinearLayout.LayoutParams param3 = (LinearLayout.LayoutParams) gvGrid3.getLayoutParams();
    	param3.height = (int)((Utils.convertDipToPixels(mContext, 50) + bookH) * Math.ceil(arrBooks3.size() / 3f));
    	gvGrid3.setLayoutParams(param3);
    }
    // 获取轮播广告列表 (pid=110, size=3)
	public void getArrBanners() {
		// When offline, no request is sent and this handler never runs, so arrBanners stays empty
		// and the next onResume tries again.
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("pid", "110");
				fields.put("size", "3");
				postMap("http://app.example:8080/mlwh-app/sysad/sysAdList.do", fields, getArrBannersHandler);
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
	 * Success arrives as what 0 with a HashMap in obj; any other what value is reported as a
	 * network failure.
	 */
	private Handler getArrBannersHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					// String concatenation turns a missing code into "null". Only a code that
					// prints as "1" counts as success; anything else shows resultMsg.
					String status = ""+result.get("resultCode");
					if ("1".equals(status)) {
						Gson gson = new Gson();
						// The data value is serialized with Gson and parsed again with fastjson to
						// get the JSONObject items the AdvertInfo constructor takes.
						String listStr = gson.toJson(result.get("data"));
						JSONArray list = JSON.parseArray(listStr);
						for (int i = 0; i < list.size(); i++) {
							// Items are appended, which relies on RefreshData having cleared the
							// list beforehand.
							arrBanners.add(new AdvertInfo((JSONObject) list.get(i)));
						}
						setBannerAdapter();
					}else{
						if(mContext != null){
							String message = "" + result.get("resultMsg");
							shortToast(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;

			default:
				if(mContext != null){
					shortToast("网路不给力!");
				}
				break;
			}
		}
	};
    // 获取图书分类标签
	public void getBookKind() {
		// Follows the same offline rule as getArrBanners: a toast is shown and no request is made.
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("id", "1");
				postMap("http://app.example:8080/mlwh-app/library/libraryProdTypeList.do", fields, getBookKindHandler);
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
	 * Parses the reply the same way as getArrBannersHandler, filling arrKinds and then refreshing
	 * the category strip.
	 */
	private Handler getBookKindHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = ""+result.get("resultCode");
					if ("1".equals(status)) {
						Gson gson = new Gson();
						String listStr = gson.toJson(result.get("data"));
						JSONArray list = JSON.parseArray(listStr);
						for (int i = 0; i < list.size(); i++) {
							arrKinds.add(new BookKind2Info((JSONObject) list.get(i)));
						}
						setHzAdapter();
					}else{
						if(mContext != null){
							String message = "" + result.get("resultMsg");
							shortToast(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;

			default:
				if(mContext != null){
					shortToast("网路不给力!");
				}
				break;
			}
		}
	};
   // 获取图书各频道展示的作品
	public void getBookList() {
		// The request carries no fields.
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				postMap("http://app.example:8080/mlwh-app/library/productionList.do", fields, getBookListHandler);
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
	 * Expects data to be an object whose "list" array holds sections, each with a "subject" and a
	 * "booklist".
	 */
	private Handler getBookListHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = ""+result.get("resultCode");
					if ("1".equals(status)) {
						Gson gson = new Gson();
						String listStr = gson.toJson(result.get("data"));
						JSONObject mainObj = JSON.parseObject(listStr);
						JSONArray list = mainObj.getJSONArray("list");
						for (int i = 0; i < list.size(); i++) {
							// Sections 0, 1 and 2 fill the three grids; later entries are looped
							// over but add nothing. A missing "subject" makes that title null.
							if(i==0)
								strTitle1 = ((JSONObject)list.get(i)).getString("subject");
							else if(i==1)
								strTitle2 = ((JSONObject)list.get(i)).getString("subject");
							else if(i==2)
								strTitle3 = ((JSONObject)list.get(i)).getString("subject");
							// A section without a "booklist" throws a NullPointerException here,
							// which is caught below; sections already filled are kept, but
							// setBookList does not run.
							JSONArray books = ((JSONObject)list.get(i)).getJSONArray("booklist");
							for (int j = 0; j < books.size(); j++) {
								if(i==0)
									arrBooks1.add(new BookInfo((JSONObject)books.get(j)));
								else if(i==1)
									arrBooks2.add(new BookInfo((JSONObject)books.get(j)));
								else if(i==2)
									arrBooks3.add(new BookInfo((JSONObject)books.get(j)));
							}
						}
						// Binding happens only after all sections are parsed, so the grid heights
						// use the final counts.
						setBookList();
					}else{
						if(mContext != null){
							String message = "" + result.get("resultMsg");
							shortToast(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;

			default:
				if(mContext != null){
					shortToast("网路不给力!");
				}
				break;
			}
		}
	};
	
}
