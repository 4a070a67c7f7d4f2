/*
 * Shows the user's saved favourites in tabs and pulls them ten per page from a collection API.
 * Four book tabs send a category id with type 0, and the goods tab sends an empty id with type 1.
 * A tab click or the first load sets cat_id and type, then loadData resets paging and sends a
 * request whose reply arrives in handler. The handler appends BookInfo rows to bookInfos, the same
 * list the adapter draws. Row clicks toggle a selection kept both in selected and in the adapter's
 * position map, and the delete button passes the selected rec ids to BookUtil or GoodsUtils
 * depending on type.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.BookInfo;
import com.dalvatra.meiliwenhua.entity.GoodsItemInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.libraries.TsgTuShuLieBiaoInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.BookUtil;
import com.dalvatra.meiliwenhua.util.GoodsUtils;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 在线商城 我的收藏界面
 */
public class WodeshoucangActivity extends SubActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	TextView tv_tushu, tv_manhua, tv_zazhi, tv_yuanchuang, tv_goods;
	RelativeLayout tushu, manhua, zazhi, yuanchuang, goods;
	View view_tushu, view_manhua, view_zazhi, view_yuanchuang, view_goods;
	ImageView exit, delBtn;
	ListView listView;
	ShouCangAdapter adapter;
	/**
	 * Shared by reference with the adapter, so adding to or clearing this list changes what the
	 * list view shows once notifyDataSetChanged runs.
	 */
	ArrayList<BookInfo> bookInfos = new ArrayList<BookInfo>();
	/**
	 * Pages start at 1; loadData sends a request only while page <= totalPage, and handler
	 * recomputes totalPage from each reply.
	 */
	private int page = 1;
	private int totalPage = 1;
	private FinalDb finalDb;
	private String cat_id = "";// 分类ID
	private int type = 0;// 分类类型：0代表图书，1代表产品
	private UserInfo userInfo;
	/**
	 * True makes loadData restart at page 1 with empty lists; false asks for the next page.
	 */
	private boolean isRefresh;
	private FinalHttp finalHttp;
	private FinalBitmap finalBitmap;
	/**
	 * Selected rows held as objects; getView reads this list through the activity to redraw
	 * checkboxes, and the delete click maps it to rec ids.
	 */
	private ArrayList<BookInfo> selected=new ArrayList<BookInfo>();
	private ArrayList<String> delGoodId=new ArrayList<String>();
	/**
	 * Refilled from selected on each delete click.
	 */
	private ArrayList<String> delRecId=new ArrayList<String>();
	private BookUtil bookUtil;
	private GoodsUtils goodsUtils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wdshoucang_activity);
		init();
	}

	void init() {
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		finalBitmap = AppApplication.instance.getFinalBitmap();
		// userInfo stays null when no user row is stored, which makes the delete click do nothing;
		// loadData reads the row again on its own.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		bookUtil=new BookUtil(this);
		goodsUtils=new GoodsUtils(this);
		exit = (ImageView) findViewById(R.id.imageButton1);
		exit.setOnClickListener(this);

		tushu = (RelativeLayout) findViewById(R.id.tushu);
		manhua = (RelativeLayout) findViewById(R.id.manhua);
		zazhi = (RelativeLayout) findViewById(R.id.zazhi);
		yuanchuang = (RelativeLayout) findViewById(R.id.yuanchuang);
		yuanchuang = (RelativeLayout) findViewById(R.id.yuanchuang);
		goods = (RelativeLayout) findViewById(R.id.goods);
		tushu.setOnClickListener(this);
		manhua.setOnClickListener(this);
		zazhi.setOnClickListener(this);
		yuanchuang.setOnClickListener(this);
		goods.setOnClickListener(this);

		tv_tushu = (TextView) findViewById(R.id.text1);
		tv_manhua = (TextView) findViewById(R.id.text2);
		tv_zazhi = (TextView) findViewById(R.id.text3);
		tv_yuanchuang = (TextView) findViewById(R.id.text4);
		tv_goods = (TextView) findViewById(R.id.text5);

		view_tushu = findViewById(R.id.view1);
		view_manhua = findViewById(R.id.view2);
		view_zazhi = findViewById(R.id.view3);
		view_yuanchuang = findViewById(R.id.view4);
		view_goods = findViewById(R.id.view5);

		listView = (ListView) findViewById(R.id.id_gwcListview);
		delBtn=(ImageView) findViewById(R.id.id_laji);
		delBtn.setOnClickListener(this);
		// The adapter is built over the still empty bookInfos, so its selection map starts empty.
		adapter = new ShouCangAdapter(this, bookInfos,finalBitmap);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setSelector(new ColorDrawable(0)); // 设置item点击后背景为透明
		getData();
	}
	
	private void getData() {
		int icons[] = { R.drawable.book1,
				R.drawable.book1, R.drawable.book1, R.drawable.book1,
				R.drawable.book1};
		// The first load uses category 15 with type still 0, the same as a click on the tushu tab.
		cat_id = "15";
		isRefresh = true;
		loadData();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.imageButton1:
			finish();
			break;
			//删除收藏数据
		case R.id.id_laji:
			// Needs both a network and a stored user; otherwise the click does nothing.
			if(NetworkUtil.isNetworkConnected(this)&&userInfo!=null){
				delRecId.clear();
				for(int i=0;i<selected.size();i++){
					delRecId.add(selected.get(i).getRec_id());
				}
				// The ids, list, selection, adapter and button go to the helper for the current
				// tab type; a type other than 0 or 1 sends nothing.
				if(type==0){//代表图书
					bookUtil.removeCollection(userInfo.getUserId(),delRecId, adapter,bookInfos,selected,delBtn);
				}else if(type==1){//商品
					goodsUtils.removeCollection(userInfo.getUserId(),delRecId, adapter,bookInfos,selected,delBtn);
				}
			}
			break;
		case R.id.tushu_img:// 跳转到详情页面
			// getView stored the row position on the image under this id, so it indexes bookInfos
			// as it was when the row was drawn.
			int pos = (Integer) v.getTag(R.id.tushu_img);
			if (type == 0) {// 图书、杂志
				Intent intent = new Intent(WodeshoucangActivity.this,
						TsgTuShuLieBiaoInfo.class);
				intent.putExtra("bookinfo", (Serializable) bookInfos.get(pos));
				startActivity(intent);
			} else {// 产品
				Intent intent = new Intent(WodeshoucangActivity.this,
						ChanpingxiangqiangActivity.class);
				// The goods detail screen gets only the id copied from the row, wrapped in a new
				// GoodsItemInfo.
				GoodsItemInfo goodsInfo = new GoodsItemInfo();
				AppApplication.instance
						.addActivity(WodeshoucangActivity.this);
				goodsInfo.setId(bookInfos.get(pos).getId());
				intent.putExtra("goodsinfo", goodsInfo);
				intent.putExtra("zan", "1");
				startActivity(intent);
			}
			break;
		// Each tab sets its category and type, forces a refresh, then moves the highlight; the
		// goods tab sends an empty category with type 1.
		case R.id.tushu:
			cat_id = "15";
			type = 0;
			isRefresh = true;
			loadData();
			showTitleBar(tv_tushu, view_tushu);
			break;
		case R.id.manhua:
			cat_id = "17";
			type = 0;
			isRefresh = true;
			loadData();
			showTitleBar(tv_manhua, view_manhua);
			break;
		case R.id.zazhi:
			cat_id = "18";
			type = 0;
			isRefresh = true;
			loadData();
			showTitleBar(tv_zazhi, view_zazhi);
			break;
		case R.id.yuanchuang:
			cat_id = "16";
			type = 0;
			isRefresh = true;
			loadData();
			showTitleBar(tv_yuanchuang, view_yuanchuang);
			break;
		case R.id.goods:
			cat_id = "";
			type = 1;
			isRefresh = true;
			loadData();
			showTitleBar(tv_goods, view_goods);
			break;
		}
	}

	/**
	 * Greys every tab label and resets every underline, then colours the given pair the same pink;
	 * 0xf8f8f8 has a zero alpha byte, so the reset underlines draw transparent.
	 */
	private void showTitleBar(TextView textView, View v) {

		tv_tushu.setTextColor(0xff666666);
		tv_manhua.setTextColor(0xff666666);
		tv_zazhi.setTextColor(0xff666666);
		tv_yuanchuang.setTextColor(0xff666666);
		tv_goods.setTextColor(0xff666666);

		view_tushu.setBackgroundColor(0xf8f8f8);
		view_manhua.setBackgroundColor(0xf8f8f8);
		view_zazhi.setBackgroundColor(0xf8f8f8);
		view_yuanchuang.setBackgroundColor(0xf8f8f8);
		view_goods.setBackgroundColor(0xf8f8f8);

		textView.setTextColor(0xfffe6599);
		v.setBackgroundColor(0xfffe6599);
	}
	/**
	 * 选中需要删除的收藏项
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// The row view's tag is the Entity set in getView, so this is the checkbox drawn for this
		// position.
		ShouCangAdapter.Entity et = (ShouCangAdapter.Entity) view.getTag();
		et.imgbtn.toggle();// 取反
		// The position map drives checkSelected, while selected holds the objects used for
		// deleting and redrawing.
		adapter.getIsSelected().put(position, et.imgbtn.isChecked());
		if(et.imgbtn.isChecked()){
			selected.add(bookInfos.get(position));
		}else{
			selected.remove(bookInfos.get(position));
		}
		if(adapter.checkSelected()){//当有选中时才显示删除按钮
			delBtn.setVisibility(View.VISIBLE);
		}else{
			delBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动到底部时加载下一页
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1
				&& view != null) {
			isRefresh = false;
			loadData();
		}
	}

	@SuppressWarnings("unchecked")
	private void loadData() {
		// A refresh resets paging, both lists and the position map, and hides the delete button
		// before any reply arrives.
		if (isRefresh) {
			page = 1;
			totalPage = 1;
			bookInfos.clear();
			selected.clear();
			adapter.clear();
			delBtn.setVisibility(View.GONE);
		} else {
			// page grows even when no request follows. For example, with totalPage 2 and page 2,
			// another scroll makes page 3 and sends nothing, and later scrolls keep counting up.
			page++;
		}
		if (page <= totalPage
				&& NetworkUtil.isNetworkConnected(WodeshoucangActivity.this)) {// 如果当前页数小于等于总页数
			// Without a stored user no request is made and no dialog appears.
			if (finalDb.findAll(UserInfo.class).size() > 0) {
				UserInfo userInfo = finalDb.findAll(UserInfo.class).get(0);
				// handler dismisses this dialog on both the answer branch and the timeout branch.
				LoadingDialog.newInstance().show(this, "");
				System.out.println("http://www.bookstore.example/profile/api/get_ecs_collect_article.php?"
						+ "user_id=" + userInfo.getUserId() + "&parent_id="
						+ cat_id + "&type=" + type + "&currentPage=" + page
						+ "&pageSize=10");
				// handler treats a message whose what is 0 as an answer and any other value as a
				// timeout.
				finalHttp.getMap("http://www.bookstore.example/profile/api/get_ecs_collect_article.php?"
						+ "user_id=" + userInfo.getUserId() + "&parent_id="
						+ cat_id + "&type=" + type + "&currentPage=" + page
						+ "&pageSize=10", handler);
			}
		}
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			System.out.println(msg);
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				System.out.println(result.toString());
				// Only an error value whose text is "0" counts as success.
				if ("0".equals(result.get("error") + "")) {
					if (isRefresh) {
						bookInfos.clear();
					}
					// The field named totalPage is read as an item count and rounded up to pages
					// of 10. For example, 23 gives 2 with remainder 3, so 3 pages, while 20 gives
					// exactly 2. An empty value sets 0 pages and leads to the no-data toast.
					if (!"".equals(result.get("totalPage") + "")) {
						int totalCount = Integer.parseInt(result
								.get("totalPage") + "");
						totalPage = (totalCount % 10 == 0) ? (totalCount / 10)
								: ((totalCount / 10) + 1);
						System.err.println("totalPage--" + totalPage);
					} else {
						totalPage = 0;
					}
					System.out.println(result);
					if (totalPage > 0) {
						Gson gson = new Gson();
						// Serialising the raw data value back to JSON and parsing it with a
						// TypeToken turns the generic map structure into BookInfo objects.
						ArrayList<BookInfo> data = gson.fromJson(gson.toJson(result.get("data")),
								new TypeToken<ArrayList<BookInfo>>() {
								}.getType());
						System.out.println("data=" + data.toString());
						System.out.println("before=" + bookInfos);
						if (data != null && data.size() > 0) {
							bookInfos.addAll(data);
						}
						System.out.println(bookInfos);
					} else {
						Toast.makeText(WodeshoucangActivity.this, "暂无数据", 1000)
								.show();
					}
					// Runs for any successful reply, including an empty one, so a refresh with no
					// data redraws an empty list.
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(WodeshoucangActivity.this, "请求失败", 1000)
							.show();
				}
			} else {
				LoadingDialog.newInstance().dismiss();
				Toast.makeText(WodeshoucangActivity.this, "连接超时", 1000).show();
			}
		};
	};

	/**
	 * Binds each BookInfo to a row showing cover, name, author and publish time, and tracks a
	 * checked flag per position in isSelected. It needs a WodeshoucangActivity as its context,
	 * because getView reads that activity's selected list.
	 */
	public static class ShouCangAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private FinalBitmap finalBitmap;
		/**
		 * Keyed by row position rather than by item; clear resets it.
		 */
		private HashMap<Integer,Boolean> isSelected=new HashMap<Integer, Boolean>();
		private ArrayList<BookInfo> dataList = new ArrayList<BookInfo>();

		public ShouCangAdapter(Context context, ArrayList<BookInfo> dataList,FinalBitmap finalBitmap) {
			this.context = context;
			this.dataList = dataList;
			this.finalBitmap = finalBitmap;
			inflater = LayoutInflater.from(context);
			initDate();
		}
		private void initDate() {
			for(int i=0;i<dataList.size();i++){
				getIsSelected().put(i, false);
			}
		}
		public HashMap<Integer,Boolean> getIsSelected(){
			return isSelected;
		}
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		//编辑或完成时清空选中项
		public void clear(){
			// Rebuilds a false entry for each current row; when called after bookInfos was
			// emptied, it leaves the map empty.
			isSelected.clear();
			for(int i=0;i<dataList.size();i++){
				getIsSelected().put(i, false);
			}
		}
        //当没有任何选中项时，隐藏删除按钮
		public boolean checkSelected(){
			// Returns true as soon as any flag is set; an empty map gives false.
			Collection<Boolean> col=isSelected.values();
			Iterator<Boolean> iterator=col.iterator();
			while(iterator.hasNext()){
				Boolean value=iterator.next();
				if(value){
					return true;
				}
			}
			return false;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh Entity is made on each call but is replaced by the stored one when a row is
			// reused.
			Entity entity = new Entity();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.shoucang_item, null);
				entity.image = (ImageView) convertView.findViewById(R.id.tushu_img);
				entity.title = (TextView) convertView.findViewById(R.id.title);
				entity.name = (TextView) convertView.findViewById(R.id.textView1);
				entity.time = (TextView) convertView.findViewById(R.id.count);
				entity.imgbtn = (CheckBox) convertView.findViewById(R.id.checkbox);
				convertView.setTag(entity);
			} else {
				entity = (Entity) convertView.getTag();
			}
			// 复用的item按记录的选中状态显示
			entity.imgbtn.setChecked(((WodeshoucangActivity) context).selected.contains(dataList.get(position)));
			
			// The image path from the item is appended to the site root to form the cover address.
			finalBitmap.display(entity.image, "http://www.bookstore.example/"+ dataList.get(position).getImage());
			entity.title.setText(dataList.get(position).getName());
			entity.name.setText(dataList.get(position).getAuthor());
			entity.time.setText(dataList.get(position).getPublishTime());
			// Stores the position under the image's id and routes its clicks to the activity's
			// onClick, which reads this tag.
			entity.image.setTag(R.id.tushu_img, position);
			if (context instanceof View.OnClickListener) {
				entity.image.setOnClickListener((View.OnClickListener) context);
			}
			// The checkbox only shows state; toggling happens in the activity's onItemClick.
			entity.imgbtn.setEnabled(false);//显示为不可用
			return convertView;
		}

		class Entity {
			ImageView image;
			TextView title;
			TextView name;
			TextView time;
			CheckBox imgbtn;
		}

	}
}
