/*
 * Builds a magazine home screen with four parts: an auto-advancing banner pager, a horizontal
 * strip of categories, a popup grid of the same categories, and one book grid per subject.
 * RefreshData clears the shared lists and sends three POST requests, on first resume or on
 * pull-to-refresh. Each reply arrives on its own Handler, which refills its lists and rebuilds the
 * views that read them. arrBanners feeds BannerAdapter and the 5-second timer. arrKinds feeds both
 * category adapters and setKind. arrSubjects and arrBookGroups feed setBookArea together with the
 * size of arrKinds, so the book area fills in only once both the category reply and the magazine
 * reply have been handled, in either order.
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
 * This class uses inherited members such as mContext, myglobal, postMap, shortToast and
 * showImageByLoader. It passes itself to setOnClickListener, so onClick below overrides the
 * listener method the base class provides.
 */
public class MagazineFragment extends BaseFragment {

	/**
	 * Horizontal category strip, bound through HzAdapter to arrKinds.
	 */
	private CustormHorizontalListView hzList;
	private HzAdapter adapterHz;

	PullToRefreshScrollView svMain;

	RelativeLayout llGallery;
	/**
	 * Banner pager, moved one page forward every 5 seconds by runnable while banners exist.
	 */
	private LoopViewPager vpGallery;
	private BannerAdapter adpVpGallery;
	private CirclePageIndicator mIndicator;

	LinearLayout llBookArea;// 具体的书排版本区域

	/**
	 * position is ignored, so every call returns a new fragment with no arguments.
	 */
	public static MagazineFragment newInstance(int position) {
		MagazineFragment f = new MagazineFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(params);
		View view = inflater.inflate(R.layout.fragment_magazine, container, false);

		svMain = (PullToRefreshScrollView) view.findViewById(R.id.svMain);
		view.findViewById(R.id.llMore).setOnClickListener(this);

		hzList = (CustormHorizontalListView) view.findViewById(R.id.hzList);

		llGallery = (RelativeLayout) view.findViewById(R.id.llGallery);
		vpGallery = (LoopViewPager) view.findViewById(R.id.vpGallery);
		mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

		// The cast requires llGallery's parent in fragment_magazine to be a LinearLayout. The
		// height is a quarter of the width, so a 1080-pixel-wide screen gives 1080 * 240 / 960 =
		// 270 pixels.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) llGallery.getLayoutParams();
		param.width = myglobal.SCR_WIDTH;
		param.height = (int) (param.width * 240 / 960f);
		llGallery.setLayoutParams(param);

		llBookArea = (LinearLayout) view.findViewById(R.id.llBookArea);

		view.findViewById(R.id.llVIP).setOnClickListener(this);
		view.findViewById(R.id.llMeili).setOnClickListener(this);
		view.findViewById(R.id.tvMoreChanel).setOnClickListener(this);

		// Must run after svMain and hzList are looked up, because initListener uses both straight
		// away.
		initListener();

		fl.addView(view);
		return fl;
	}

	private void initListener() {
		svMain.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// 下拉刷新
				RefreshData();
			}
		});

		hzList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
				// The bounds check skips clicks that arrive while RefreshData has emptied arrKinds
				// and before the new reply has been handled.
				if (pos >= 0 && pos < arrKinds.size()) {
					setKind(pos);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		{
			// Loading runs only while no banners are held. A resume after banners have loaded does
			// not refetch, but a failed or empty banner reply means every later resume reloads all
			// three requests.
			if (arrBanners == null || arrBanners.size() < 1) {
				arrBanners = new ArrayList<>();
				RefreshData();
			}

		}
	}

	@Override
	public void onDestroyView() {
		try {
			// Stops the self-rescheduling timer so flyBanner is not called after the view
			// hierarchy is gone.
			handler.removeCallbacks(runnable);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.llVIP: {
				Intent it = new Intent(mContext, VIPBookListActivity.class);
				it.putExtra("SEL_TAB", 1);
				startActivity(it);
				break;
			}

			case R.id.llMore: {
				popupKindGrid();
				break;
			}

			case R.id.llMeili: {
				Intent it = new Intent(mContext, ShangchengActivity.class);
				startActivity(it);
				break;
			}

			case R.id.tvMoreChanel: {
				shortToast("查看更多频道");
				break;
			}

			default:
				break;
		}
	}

	private void RefreshData() {
		// Cancels the pending banner timer before banners are cleared. Only setBannerAdapter
		// restarts it, and only when a non-empty banner list arrives.
		handler.removeCallbacks(runnable);

		// All four lists are cleared here, and each response handler clears its lists again
		// before appending. Overlapping responses therefore replace the data instead of
		// duplicating it.
		arrBanners.clear();
		// Lets the pager see the count drop to zero before the banner reply comes back.
		if (adpVpGallery != null)
			adpVpGallery.notifyDataSetChanged();
		arrKinds.clear();
		arrSubjects.clear();
		arrBookGroups.clear();

		getArrBanners();
		getBookKind();
		getBookList();

		// Called as soon as the three requests are issued, without waiting for any handler, so the
		// pull indicator does not depend on the replies.
		Utils.postRefreshComplete(svMain);
	}

	/**
	 * -----------------------------------------选择某一种类-------------------------------------------------
	 */

	private int curKindPos = 0;

	/**
	 * Remembers the chosen position and opens BookListActivity for that category. GET_TYPE and
	 * CAT_ID are fixed, and CAT_ID is the same "2" that getBookKind sends as its id.
	 */
	private void setKind(int pos) {
		curKindPos = pos;
		Intent it = new Intent(mContext, BookListActivity.class);
		it.putExtra("TITLE", arrKinds.get(pos).name);
		it.putExtra("GET_TYPE", 1);
		it.putExtra("CAT_ID", "2");
		it.putExtra("TYPE_ID", arrKinds.get(pos).id);
		startActivity(it);
	}

	/**
	 * -----------------------------------------漂动图片-------------------------------------------------
	 */

	private Handler handler = new Handler();
	/**
	 * Each run posts itself again. One post therefore starts a loop that lasts until
	 * removeCallbacks, and setBannerAdapter removes the loop before posting so that only one loop
	 * exists.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			flyBanner();
			handler.postDelayed(this, 5000);// 间隔5秒
		}
	};

	/**
	 * -----------------------------------------horizontalistview-------------------------------------------------
	 */
	private void setHzAdapter() {
		// The adapter reads arrKinds directly. So it is attached once, and later replies only need
		// notifyDataSetChanged.
		if (adapterHz == null) {
			adapterHz = new HzAdapter();
			hzList.setAdapter(adapterHz);
		} else {
			adapterHz.notifyDataSetChanged();
		}
	}

	/**
	 * -----------------------------------------BannerAdapter-------------------------------------------------
	 */
	private void flyBanner() {
		// Moves one page forward with animation. Does nothing while the banner list is empty or
		// the pager is null.
		if (arrBanners.size() >= 1 && vpGallery != null)
			vpGallery.setCurrentItem(vpGallery.getCurrentItem() + 1, true);
	}

	private void setBannerAdapter() {
		if (arrBanners.size() > 0) {
			// Each non-empty reply builds a new adapter and rebinds the indicator to it. An empty
			// reply keeps the old adapter, whose count is now zero, and does not restart the
			// timer.
			adpVpGallery = new BannerAdapter();
			vpGallery.setAdapter(adpVpGallery);
			mIndicator.setViewPager(vpGallery);
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 5000);
		}
	}

	/**
	 * Reads arrBanners live, so the page count always equals the current list size.
	 */
	public class BannerAdapter extends PagerAdapter implements IconPagerAdapter {

		@Override
		public int getCount() {
			return arrBanners.size();
		}

		private int m_nSelPos = 0;

		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View childView = mInflater.inflate(R.layout.layout_banner_item, null);

			((TextView) childView.findViewById(R.id.tvTitle)).setText("");
			childView.findViewById(R.id.tvTitle).setVisibility(View.GONE);
			String strImgUrl = arrBanners.get(position).imgUrl;

			// 显示图片
			showImageByLoader(strImgUrl, (ImageView) childView.findViewById(R.id.ivImg), optionsEmpty, 2);

			// The page index is stored as a String tag and parsed on click. The click then looks
			// up the current list, with a bounds check, so a tap after a refresh cannot index past
			// the end.
			childView.setTag("" + position);
			childView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int nPos = Integer.parseInt((String) v.getTag());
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

			// Add the newly created View to the ViewPager
			container.addView(childView, 0);
			// Return the View
			return childView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so equality with the view
			// identifies its page.
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}

		@Override
		public int getIconResId(int index) {
			return 0;
		}
	}

	/**
	 * Binds each category in arrKinds to a layout_book_kind row showing its name and head image.
	 * It reuses rows through ViewHolder tags.
	 */
	public class HzAdapter extends BaseAdapter {
		class ViewHolder {
			ImageView ivImage;
			TextView tvTitle;
		}

		private LayoutInflater inflater = null;

		public HzAdapter() {
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arrKinds.size();
		}

		@Override
		public Object getItem(int i) {
			// Returns the boxed position, not the category. Callers index arrKinds themselves.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View vi = view;
			ViewHolder holder;

			if (view == null) {
				vi = inflater.inflate(R.layout.layout_book_kind, null);
				holder = new ViewHolder();

				holder.ivImage = (ImageView) vi.findViewById(R.id.ivImage);
				holder.tvTitle = (TextView) vi.findViewById(R.id.tvTitle);

				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			BookKind2Info info = arrKinds.get(i);
			holder.tvTitle.setText(info.name);
			showImageByLoader(info.headImgUrl, holder.ivImage, optionsLogo, 2);
			return vi;
		}

	}

	/**
	 * Uses the same row layout and binding as HzAdapter, but for the popup grid. getItem returns
	 * null, so click handlers look up arrKinds by position.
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
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_book_kind, null);
				holder = new ViewHolder();

				holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);

				convertView.setTag(holder);
			} else {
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

	GridView gvGrid;
	GridAdapter adapter = null;
	public ArrayList<AdvertInfo> arrBanners = new ArrayList<AdvertInfo>();// 广告图片
	public ArrayList<BookKind2Info> arrKinds = new ArrayList<BookKind2Info>(); // 分类

	private void popupKindGrid() {
		// Builds a new popup on every tap: full width, 250 dp tall and focusable. The transparent
		// background together with outside touch lets a tap outside dismiss it.
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.grid_book_kind, null);
		gvGrid = (GridView) contentView.findViewById(R.id.gvGrid);

		final PopupWindow popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.FILL_PARENT,
				Utils.convertDipToPixels(mContext, 250), true);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.transparent)));
		popupWindow.setOutsideTouchable(true);

		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("mengdd", "onTouch : ");

				return false;
				// 这里如果返回true的话，touch事件将被拦截
				// 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
			}
		});

		// Overwrites the adapter field with a fresh adapter for this popup's grid.
		adapter = new GridAdapter();
		gvGrid.setAdapter(adapter);
		gvGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
				if (pos >= 0 && pos < arrKinds.size()) {
					setKind(pos);
					popupWindow.dismiss();
				}
			}
		});

		// Shown directly below the banner area.
		popupWindow.showAsDropDown(llGallery);
	}

	// 放置具体的产品列表
	ArrayList<ArrayList<BookInfo>> arrBookGroups = new ArrayList<ArrayList<BookInfo>>();
	ArrayList<String> arrSubjects = new ArrayList<String>();

	/**
	 * Rebuilds every group view from scratch. The group count is the smaller of the category and
	 * group counts, so 5 categories and 3 groups give 3 groups, and no categories yet gives none.
	 * Group i's title is set only if subject i exists.
	 */
	private void setBookArea() {
		llBookArea.removeAllViews();

		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < Math.min(arrKinds.size(), arrBookGroups.size()); i++) {
			View v = mInflater.inflate(R.layout.layout_book_group, null);

			if (i < arrSubjects.size())
				((TextView) v.findViewById(R.id.tvGroupTitle)).setText(arrSubjects.get(i));

			GridView gvBookGroup = (GridView) v.findViewById(R.id.gvGrid);
			// The grid's height is fixed from its book count before the adapter is attached,
			// because setGridHeight sizes it to show every row.
			setGridHeight(gvBookGroup, arrBookGroups.get(i).size());
			// This local adapter shadows the popup's adapter field.
			GridBookGroupAdapter adapter = new GridBookGroupAdapter(arrBookGroups.get(i), i);
			gvBookGroup.setAdapter(adapter);
			gvBookGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View v, int pos, long l) {
					// The group index is read back from the clicked row's TAG_KEY2 tag. The bounds
					// checks are against the current group list and that group's current list.
					if (pos >= 0 && Utils.getIntFromString(v.getTag(R.id.TAG_KEY2).toString()) < arrBookGroups.size()
							&& pos < arrBookGroups.get(Utils.getIntFromString(v.getTag(R.id.TAG_KEY2).toString())).size()) {
						Intent it = new Intent(mContext, BookReplyListActivity.class);
						it.putExtra("IDX", arrBookGroups.get(Utils.getIntFromString(v.getTag(R.id.TAG_KEY2).toString())).get(pos).id);
						startActivity(it);
					}
				}
			});

			// 设置更多
			v.findViewById(R.id.tvMore).setTag(i);
			// The tag holds the group index i, and the click uses it as a category index. Group i
			// therefore opens category i, pairing the two lists by position.
			v.findViewById(R.id.tvMore).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int kindPos = Utils.getIntFromString(v.getTag().toString());
					if (kindPos >= 0 && kindPos < arrKinds.size())
						setKind(kindPos);
				}
			});

			llBookArea.addView(v);
		}
	}

	/**
	 * 根据填充的书数量,设置Gridview的高度
	 * 
	 * @param gvGrid
	 * @param count
	 */
	private void setGridHeight(GridView gvGrid, int count) {
		// Assumes three columns. For a 1080-pixel screen, bookW = (1080 - 50) / 3 = 343 and bookH
		// = 343 * 128 / 96 = 457. Seven books give ceil(7 / 3) = 3 rows, so the height is (50 dp
		// in pixels + 457) * 3. Zero books give height 0.
		int bookW = (int) ((float) (myglobal.SCR_WIDTH - 50) / 3f);
		int bookH = (int) (bookW * 128f / 96f);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) gvGrid.getLayoutParams();
		param.height = (int) ((Utils.convertDipToPixels(mContext, 50) + bookH) * Math.ceil((float) count / 3f));
		gvGrid.setLayoutParams(param);
	}

	/**
	 * Holds the list reference it was given, plus the group index that it stamps on every row it
	 * binds.
	 */
	private class GridBookGroupAdapter extends BaseAdapter {
		ArrayList<BookInfo> arrItems;
		LayoutInflater mInflater;
		int groupPos = 0;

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
				convertView = mInflater.inflate(R.layout.layout_book, null);
				holder = new vHolder();

				holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.tvIntro = (TextView) convertView.findViewById(R.id.tvIntro);
				holder.ivVIP = (ImageView) convertView.findViewById(R.id.ivVIP);

				// The holder goes under TAG_KEY1 so that TAG_KEY2 stays free for the group index
				// that the click listener reads.
				convertView.setTag(R.id.TAG_KEY1, holder);
			} else {
				holder = (vHolder) convertView.getTag(R.id.TAG_KEY1);
			}

			// The cover size uses the same formula as setGridHeight, so each row matches the row
			// height assumed there.
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.ivImage.getLayoutParams();
			param.width = (int) ((float) (myglobal.SCR_WIDTH - 50) / 3f);
			param.height = (int) (param.width * 128f / 96f);
			holder.ivImage.setLayoutParams(param);

			BookInfo info = arrItems.get(position);
			holder.tvTitle.setText(info.name);
			holder.tvIntro.setText(info.price + "魅豆/千字");
			showImageByLoader(info.headImgUrl, holder.ivImage, optionsBook, 4);

			// The VIP badge shows only when isVip is exactly "1". A null or any other value hides
			// it, and this also resets recycled rows.
			if ("1".equals(info.isVip)) {
				holder.ivVIP.setVisibility(View.VISIBLE);
			} else {
				holder.ivVIP.setVisibility(View.GONE);
			}

			// Set on every bind, including recycled views, so the tag always names this adapter's
			// group.
			convertView.setTag(R.id.TAG_KEY2, groupPos);

			return convertView;
		}

		class vHolder {
			ImageView ivImage;
			TextView tvTitle, tvIntro;
			ImageView ivVIP;
		}
	}

	/**
	 * ----------------------------------------------获取网络数据--------------------------------------------------------------------------------
	 */

	// 广告
	public void getArrBanners() {
		// 首先判断当前网络状况,若没有可用网络,则直接返回
		if (ServerUrl.isNetworkConnected(mContext)) {
			// Asks for banners with fixed pid and size fields, and the reply goes to
			// getArrBannersHandler. Offline, only a toast is shown, so arrBanners stays empty
			// after RefreshData.
			try {
				HashMap<String, String> fields = new HashMap<String, String>();

				fields.put("pid", "130");
				fields.put("size", "3");

				postMap("http://api.example:8080/app/sysad/sysAdList.do", fields, getArrBannersHandler);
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
	 * A message with what 0 carries the reply map. Any other value gets the network toast.
	 * Concatenating with "" turns any resultCode, including null, into a string, so only a value
	 * that prints as 1 counts as success.
	 */
	private Handler getArrBannersHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {// success
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;

					try {
						String status = "" + result.get("resultCode");
						if ("1".equals(status)) {
							Gson gson = new Gson();
							// The data value is serialized with Gson and parsed back with fastjson
							// into a JSONArray. An element that is not an object throws, and the
							// catch below reports it with a toast.
							JSONArray list = JSON.parseArray(gson.toJson(result.get("data")));

							// Clearing again here means that overlapping replies replace the
							// banners instead of adding to them.
							arrBanners.clear();
							for (int i = 0; i < list.size(); i++) {
								arrBanners.add(new AdvertInfo((JSONObject) list.get(i)));
							}

							setBannerAdapter();
						} else {// 失败处理
							if (mContext != null) {
								String message = result.get("resultMsg") + "";
								shortToast(message);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						shortToast("抱歉数据异常");
					}
					break;
				}

				default:
					if (mContext != null)
						shortToast("网路不给力!");
					break;
			}
		}
	};

	// 分类信息
	public void getBookKind() {
		// 首先判断当前网络状况,若没有可用网络,则直接返回
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();

				fields.put("id", "2");

				postMap("http://api.example:8080/app/library/libraryProdTypeList.do", fields, getBookKindHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
		}
	}

	private Handler getBookKindHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {// success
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

							// The book area is rebuilt here too, because its group count depends
							// on arrKinds and the magazine reply may already have been handled.
							setHzAdapter();
							setBookArea();
						} else {// 失败处理
							if (mContext != null) {
								String message = result.get("resultMsg") + "";
								shortToast(message);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						shortToast("抱歉数据异常");
					}

					break;
				}

				default:
					if (mContext != null)
						shortToast("网路不给力!");
					break;
			}
		}
	};

	// 杂志列表
	public void getBookList() {
		// 首先判断当前网络状况,若没有可用网络,则直接返回
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				// This request sends no fields.
				postMap("http://api.example:8080/app/library/magazinList.do", fields, getBookListHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
		}
	}

	private Handler getBookListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {// success
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;

					try {
						String status = "" + result.get("resultCode");
						if ("1".equals(status)) {
							Gson gson = new Gson();
							// data must be an object with a "list" array whose entries carry
							// "subject" and "booklist". Each entry appends to both lists, so
							// arrSubjects and arrBookGroups stay index-aligned.
							JSONObject info = JSON.parseObject(gson.toJson(result.get("data")));
							JSONArray list = info.getJSONArray("list");

							arrSubjects.clear();
							arrBookGroups.clear();
							for (int i = 0; i < list.size(); i++) {
								// subject
								arrSubjects.add(((JSONObject) list.get(i)).getString("subject"));
								ArrayList<BookInfo> tmp = new ArrayList<BookInfo>();
								JSONArray books = ((JSONObject) list.get(i)).getJSONArray("booklist");
								for (int j = 0; j < books.size(); j++) {
									tmp.add(new BookInfo((JSONObject) books.get(j)));
								}

								arrBookGroups.add(tmp);
							}

							// Rebuilds the groups. If the category reply has not been handled yet,
							// the minimum with arrKinds keeps the area empty until it is.
							setBookArea();
						} else {// 失败处理
							if (mContext != null) {
								String message = result.get("resultMsg") + "";
								shortToast(message);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						shortToast("抱歉数据异常");
					}
					break;
				}

				default:
					if (mContext != null)
						shortToast("网路不给力!");
					break;
			}
		}
	};

}
