/*
 * Shows one comic chapter's images in a scrolling list and lets the reader step to the previous or
 * next chapter. onCreate reads the book id, title, chapter position and image list from the
 * Intent, then initView wires the back button, chapter buttons and auto-hiding bottom bar before
 * setAdapter binds the images. A chapter step stores the target index in newpos and fetches the
 * book's chapter list. getChapterHandler then opens a free chapter with openBook, or asks the user
 * to confirm a paid one. Confirming sends a payment request, and fufeihandler opens the chapter
 * once the payment succeeds. Because newpos is read only when these asynchronous replies arrive,
 * it carries the requested chapter across both requests.
 */
package com.dalvatra.meiliwenhua.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.gson.Gson;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.data.ChapterInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Function: 漫画图片列表
 *
 */
public class ComicsImgListActivity extends BaseActivity {

	public static final int IMAGE_COMMON=0;

	/**
	 * Images of the chapter on screen; the adapter reads this list on every getCount and getView,
	 * and openBook replaces it wholesale.
	 */
	ArrayList<ChapterInfo.ContentImage> arrayImage=new ArrayList<ChapterInfo.ContentImage>();;
	ListAdapter adapter=null;
	ListView lvList=null;

	String cid;
	String name;
	/**
	 * Index in the server's chapter order of the chapter being shown; the up and down buttons step
	 * from it.
	 */
	int cpos;
	String id;
	String title;
	BottomNavigationBar bottom_navigation_bar_container=null;
	String catId;

	/**
	 * Chapter list from the last successful chapter request, cleared and refilled on each
	 * response, and indexed by newpos and openBook.
	 */
	ArrayList<ChapterInfo> arrChapter=new ArrayList<ChapterInfo>();

	//收费数据
	String zhangjieid;
	/**
	 * Target chapter index, set before any request and read again in both response handlers.
	 */
	int newpos;
	String contentEpubFile;
	String sort;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//无title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comics_img_list);

		Intent it = getIntent();
		id = it.getStringExtra("IDX");
		title = it.getStringExtra("TITLE");
		cid = it.getStringExtra("CIDX");
		// Falls back to 0, the first chapter, when the extra is absent.
		cpos = it.getIntExtra("CPOS",0);
		arrayImage=(ArrayList<ChapterInfo.ContentImage>)it.getSerializableExtra("IMAGE_ARR");
		lvList=(ListView) findViewById(R.id.lvList);
		bottom_navigation_bar_container=(BottomNavigationBar) findViewById(R.id.bottom_navigation_bar_container);
		initView();
		setAdapter();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.ivTopBack:
				finish();
				break;
			case R.id.tvUp:
				// For example, cpos 3 gives newpos 2; only the lower bound is checked before the
				// request.
				newpos=cpos-1;
				newChapter();
				break;
			case R.id.tvDown:
				newpos=cpos+1;
				newChapter();
				break;
			default:
				break;
		}
	}

	//画面初期化
	private void initView()
	{
		((TextView)findViewById(R.id.tvTopTitle)).setText(title);
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showBottombar();
			}
		});
		//底部bar
		findViewById(R.id.tvUp).setOnClickListener(this);
		findViewById(R.id.tvDown).setOnClickListener(this);
		//底部标签栏
		bottom_navigation_bar_container.setAutoHideEnabled(true);
		bottom_navigation_bar_container.setMode(2);
		bottom_navigation_bar_container.setBackgroundStyle(1);
		bottom_navigation_bar_container.setBarBackgroundColor(R.color.white);
		bottom_navigation_bar_container.setInActiveColor(R.color.colorPrimaryDark);
		bottom_navigation_bar_container.setActiveColor(R.color.colorPrimaryDark);


		// Hides the bar 300 ms after setup so the reader starts with a clear view.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				bottom_navigation_bar_container.hide();
			}
		}, 300);

	}

	//显示底部bar
	private void showBottombar()
	{
		// A tap on any image toggles the bar, and each show schedules its own hide 3 seconds
		// later.
		if (bottom_navigation_bar_container.isHidden())
		{
			bottom_navigation_bar_container.show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					bottom_navigation_bar_container.hide();
				}
			}, 3000);
		}
		else
		{
			bottom_navigation_bar_container.hide();
		}
	}

	private void setAdapter()
	{
		adapter=new ListAdapter();
		lvList.setAdapter(adapter);
	}

	class ViewHolder {
		ImageView imImage;
	}

	private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return arrayImage.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches the ImageView only for a fresh row, and recycled rows reuse the
			// holder from their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_comics_item, null);
				holder = new ViewHolder();
				holder.imImage=(ImageView) convertView.findViewById(R.id.imImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ChapterInfo.ContentImage info=arrayImage.get(position);
			showImageByLoader(info.filePath, holder.imImage, optionsBook,4);
			return convertView;
		}
	}

	//章节数据
	private void newChapter() {
		// The upper bound is unknown until the chapter list arrives, so getChapterHandler checks
		// it.
		if (newpos < 0) {
			shortToast("亲,这已经是第一章了");
			return;
		}  else {
			getChapter();
		}
	}

	//打开漫画
	private void openBook(int pos) {
		// An out-of-range index is ignored, and cpos changes only when a chapter actually opens.
		if ((pos < 0) || (pos > arrChapter.size() - 1)) return;
		arrayImage=new ArrayList<ChapterInfo.ContentImage>();
		arrayImage.addAll(arrChapter.get(pos).contentImage);
		setAdapter();
		cpos=pos;
	}

	//收费数据请求
	private void getfufeidata() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				showWaitingView();
				HashMap<String, String> fields = new HashMap<String, String>();
				//userId, id(章节id)
				fields.put("id", zhangjieid);
				fields.put("userId", myglobal.user.id);
				String url = "http://server.example:8080/mlwh-app/library/newPayRead.do";
				postMap(url, fields, fufeihandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
		}
	}
	//请求书籍数据
	private void getChapter() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				showWaitingView();
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("id", id);
				// Guests are sent the id "0".
				fields.put("userId", isLogin()?myglobal.user.id:"0");
				String url = "http://server.example:8080/mlwh-app/library/productInfo.do";
				postMap(url, fields, getChapterHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
		}
	}

	//收费请求回调
	private Handler fufeihandler = new Handler() {
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
				case 0: {
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					try {
						// Appending "" makes an Integer 1 and a String "1" both match the check
						// below.
						String resultCode = result.get("resultCode") + "";
						if ("1".equals(resultCode)) {
							shortToast("付费成功");
							//进入阅读界面
							openBook(newpos);
						} else {
							if (mContext != null) {
								String resultMsg = result.get("resultMsg") + "";
								shortToast(resultMsg);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						shortToast("抱歉数据异常");
					}
					break;
				}
				// A what of 10 opens the chapter without reading the body.
				case 10: {
					String json = (String) msg.obj;
					//进入阅读界面
					openBook(newpos);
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

	//章节请求回调
	private Handler getChapterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
				case 0: {
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					try {
						String resultCode = result.get("resultCode") + "";
						if ("1".equals(resultCode)) {
							Gson gs=new Gson();
							// Serialises the map-based data with Gson and re-parses it with
							// fastjson to get JSONObject access.
							JSONObject jsonObj = JSON.parseObject(gs.toJson(result.get("data")));
							//主体部分
							JSONObject prodInfo=jsonObj.getJSONObject("prodInfo");
							//章节数据
							JSONArray chapterList=jsonObj.getJSONArray("chapterList");

							catId=prodInfo.getString("catId");
							name=prodInfo.getString("name");

							arrChapter.clear();
							for(int i=0;i<chapterList.size();i++){
								arrChapter.add(new ChapterInfo((JSONObject)chapterList.get(i)));
							}
							if(arrChapter.size()>0){
								// For example, with 5 chapters and cpos 4, tapping down gives
								// newpos 5, which is at least 5, so no chapter opens.
								if (newpos >= arrChapter.size()) {
									shortToast("亲,没有新的章节了");
								} else if("1".equals(arrChapter.get(newpos).state)){
									shortToast("抱歉书籍暂未上传,请等待");
								}else {
									// A feeState of "1" marks a paid chapter; its id is kept for
									// the payment request, and the chapter opens only after
									// payment succeeds.
									if ("1".equals(arrChapter.get(newpos).feeState)) {
										zhangjieid = arrChapter.get(newpos).id;
										contentEpubFile = arrChapter.get(newpos).contentEpubFile;
										sort = arrChapter.get(newpos).sort;
										//弹出对话框  提示消费
										final AlertDialog dlg=new AlertDialog.Builder(mContext).create();
										dlg.show();
										Window window = dlg.getWindow();
										window.setContentView(R.layout.alertdialoginfo);
										WindowManager.LayoutParams p=window.getAttributes();
										// Sizes the dialog from the stored screen size, for
										// example a height of 1920 gives 576 px and a width of
										// 1080 gives 864 px.
										p.height=(int) (myglobal.SCR_HEIGHT*0.3);
										p.width=(int)(myglobal.SCR_WIDTH*0.8);
										window.setAttributes(p);
										TextView info=(TextView) window.findViewById(R.id.info);
										info.setText("当前章节需要扣费"+arrChapter.get(newpos).needScore+"魅豆");
										TextView ok=(TextView) window.findViewById(R.id.ok);
										ok.setText("确认");
										ok.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												//请求
												getfufeidata();
												dlg.cancel();
											}
										});
										TextView cancel=(TextView) window.findViewById(R.id.cancel);
										cancel.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dlg.cancel();
											}
										});
									}else{
										// Free chapters open right away with no payment step.
										openBook(newpos);
									}
								}
							}else{
								shortToast("抱歉暂无可读章节");
							}
						} else {
							if (mContext != null) {
								String resultMsg = result.get("resultMsg") + "";
								shortToast(resultMsg);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						shortToast("抱歉数据异常");
					}
					break;
				}
				default:
					if (mContext != null) {
						shortToast("网路不给力!");
					}
					break;
			}
		}
	};
}
