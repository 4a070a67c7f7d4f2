/*
 * Shows the photos of one album in a swipeable pager and lets the user act on the photo on screen.
 * The album comes from the intent, and the "type" extra decides whose photos are fetched: the
 * logged-in user's or a friend's. Each page change swaps photoInfo and refreshes the count bar,
 * and the zan, comment, share, view-comments and delete actions all read that shared field. Each
 * request reports back through a Handler field that updates the views, and most success paths call
 * getData again to rebuild the pager. findViews must run before initViews, which reads the intent
 * extras before its first getData call.
 */
package com.dalvatra.meiliwenhua.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.AlbumInfo;
import com.dalvatra.meiliwenhua.entity.FriendsInfo;
import com.dalvatra.meiliwenhua.entity.PhotoInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.manhua.GestureImageView;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.DialogTools;
import com.dalvatra.meiliwenhua.util.DynamicUtils;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SheQuWoDeZhaoPianInfo extends BaseActivity {

	private ImageView title_return,title_more,ding_img;
	private LinearLayout ding,pinglun,fenxiang;
	private TextView ding_num,pinglun_num;
	private ViewPager viewPager;
	private TextView xcxp_num;
    private Dialog moreDialog;
    private RelativeLayout shanchuzhaopian,chakanpinglun,jubao;
    private Button cancel;
    /**
     * Read from the intent in initViews; getData compares it with "1" to use the logged-in user's
     * id, and any other value makes it read the friendsInfo extra.
     */
    private String type="";
    /**
     * True when the current photo's zannum is neither "0" nor "". It picks the type flag sent by
     * the ding case (true sends 0, false sends 1) and the direction zanHandler moves the count.
     */
    private boolean isZan;
	private ArrayList<PhotoInfo> photoInfos = new ArrayList<PhotoInfo>();
	private MyPagerAdapter adapter;
	/**
	 * Page index saved on ding and pinglun taps and passed to setCurrentItem after a reload, so a
	 * rebuilt pager opens on that page again.
	 */
	private int position = 0;
	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private UserInfo userInfo;
	private DynamicUtils dynamicUtils;
	private DialogTools dialogTools;
	private PingLunKuangActivity kuangActivity;
	/**
	 * The photo on the current page; it stays null until the first successful load, which is why
	 * the ding and pinglun cases break early on null.
	 */
	private PhotoInfo photoInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shequ_wdzp_info);
		// Views must be found first because initViews attaches listeners to them.
		findViews();
		initViews();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Reloads every time the screen returns to the foreground, such as after the comment,
		// share or view-comments screens close.
		getData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_return:
			finish();
			break;
		case R.id.ding: //点赞
			// This local hides the String field of the same name inside this case; it only holds
			// the 0/1 flag sent to the server.
			int type = 0;
			if(isZan){
				type =0;
			}else{
				type = 1;
			}
			position = viewPager.getCurrentItem();
			if (photoInfo == null) {
				break;
			}
			if (NetworkUtil.isNetworkConnected(this)) {
				System.out.println("http://www.photo-share.example/profile/api/add_ecs_home_zan.php?infoid="+photoInfo.getPicid()+
						"&field=picid&icon=ecs_home_pic&type="+type+"&username="+photoInfo.getUsername()+"&user_id="+photoInfo.getUser_id());
				// Sends the picid and the photo owner's username and user_id (taken from
				// photoInfo, not userInfo); zanHandler applies the result locally.
				finalHttp.getMap("http://www.photo-share.example/profile/api/add_ecs_home_zan.php?infoid="+photoInfo.getPicid()+
						"&field=picid&icon=ecs_home_pic&type="+type+"&username="+photoInfo.getUsername()+"&user_id="+photoInfo.getUser_id(), zanHandler);
			}
			break;
		case R.id.pinglun: //评论
			position = viewPager.getCurrentItem();
			if (photoInfo == null) {
				break;
			}
			// The dialog gets the picid and "1"; its send button runs the listener below, which
			// reads the text through PingLunKuangActivity's static pinglun_content field.
			kuangActivity = new PingLunKuangActivity(this, photoInfo.getPicid(), "1",R.style.Dialog_Full);
			kuangActivity.show();
			kuangActivity.setListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (NetworkUtil.isNetworkConnected(SheQuWoDeZhaoPianInfo.this)) {
						System.out.println("http://www.photo-share.example/profile/api/add_ecs_home_comment.php?id="+photoInfo.getPicid()+
								"&idtype=picid&icon=ecs_home_pic&message="+PingLunKuangActivity.pinglun_content.getText().toString()+
								"&username="+userInfo.getLoginName()+"&user_id="+userInfo.getUserId());
						HashMap<String, String> fields = new HashMap<String, String>();
						fields.put("id", photoInfo.getPicid());
						fields.put("idtype", "picid");
						fields.put("icon", "ecs_home_pic");
						// The message is run through replaceFace before it is posted, so the text
						// sent can differ from the raw text printed above; the result goes to
						// dynamicnhandler.
						fields.put("message", dynamicUtils.replaceFace(PingLunKuangActivity.pinglun_content.getText().toString()));
						fields.put("username", userInfo.getLoginName());
						fields.put("user_id", userInfo.getUserId());
						SheQuWoDeZhaoPianInfo.this.finalHttp.postMap("http://www.photo-share.example/profile/api/add_ecs_home_comment.php",fields, dynamicnhandler);
					}
				}
			});
			break;
		case R.id.fenxiang:	//分享
			Intent intent = new Intent(SheQuWoDeZhaoPianInfo.this, FenXiangActivity.class);
			intent.putExtra("photoInfo", photoInfo);
			// The share screen receives the current photo and a fixed catid of 3.
			intent.putExtra("catid",3);
			startActivity(intent);
			break;
		case R.id.title_more:
			// A new dialog is built on every tap, and moreDialog always points to the newest one.
			// The window background is made transparent with ColorDrawable(0), and jubao is
			// hidden, so only view comments, delete and cancel can be reached.
			moreDialog = new Dialog(SheQuWoDeZhaoPianInfo.this);
	        moreDialog.show();
	        Window window = moreDialog.getWindow();
	        window.setBackgroundDrawable(new ColorDrawable(0));
	        window.setContentView(R.layout.dialog_normal_soldout);
	        chakanpinglun = (RelativeLayout) window.findViewById(R.id.chakanpinglun);
	        chakanpinglun.setOnClickListener(new DialogOnclick());
	        shanchuzhaopian = (RelativeLayout) window.findViewById(R.id.shanchuzhaopian);
	        shanchuzhaopian.setOnClickListener(new DialogOnclick());
	        jubao = (RelativeLayout) window.findViewById(R.id.jubao);
	        jubao.setOnClickListener(new DialogOnclick());
	        jubao.setVisibility(View.GONE);
	        cancel = (Button) window.findViewById(R.id.cancel);
	        cancel.setOnClickListener(new DialogOnclick());
	        break;
		}
	}

	@Override
	protected void findViews() {
		title_return = (ImageView) findViewById(R.id.title_return);
		title_more = (ImageView) findViewById(R.id.title_more);
		ding_img = (ImageView) findViewById(R.id.ding_img);
		ding_num = (TextView) findViewById(R.id.ding_num);
		pinglun_num = (TextView) findViewById(R.id.pinglun_num);
		ding = (LinearLayout) findViewById(R.id.ding);
		pinglun = (LinearLayout) findViewById(R.id.pinglun);
		fenxiang = (LinearLayout) findViewById(R.id.fenxiang);
		viewPager = (ViewPager) findViewById(R.id.flipper);
		xcxp_num = (TextView) findViewById(R.id.xcxp_num);
	}

	@Override
	protected void initViews() {
		type = getIntent().getStringExtra("type");
		finalHttp = AppApplication.instance.getFinalHttp();
		finalDb = AppApplication.instance.getFinalDb();
		dynamicUtils = new DynamicUtils(this);
		dialogTools = new DialogTools(this);
		title_return.setOnClickListener(this);
		title_more.setOnClickListener(this);
		ding.setOnClickListener(this);
		pinglun.setOnClickListener(this);
		fenxiang.setOnClickListener(this);
		// Must be read before getData, which returns without doing anything while albuminfo is
		// null.
		albuminfo = (AlbumInfo) getIntent().getSerializableExtra("albuminfo");
		getData();
	}

	private AlbumInfo albuminfo;
	/**
	 * Returns silently when there is no album, no stored UserInfo row or no network. Otherwise it
	 * uses the first stored user, shows the loading dialog that handler dismisses, and asks for
	 * page 1 with pageSize 10000 so the whole album comes back in one response.
	 */
	private void getData(){
		if(albuminfo==null){
			return;
		}
		if(finalDb.findAll(UserInfo.class).size()>0){
			userInfo = finalDb.findAll(UserInfo.class)
					.get(0);
		}else{
			return;
		}
		if (userInfo != null) {
			if (NetworkUtil.isNetworkConnected(SheQuWoDeZhaoPianInfo.this)) {
				LoadingDialog.newInstance().show(SheQuWoDeZhaoPianInfo.this, "");
				String uid = "";
				// With type "1" the logged-in user's own id is sent; otherwise the friend's
				// fuser_id from the intent is sent.
				if(type.equals("1")){
					uid = userInfo.getUserId();
				}else{
					FriendsInfo friendsInfo = (FriendsInfo) getIntent().getSerializableExtra("friendsInfo");
					uid = friendsInfo.getFuser_id();
					System.out.println(uid);
				}
				System.out.println("http://www.photo-share.example/profile/api/get_ecs_home_pic.php?albumid="+albuminfo.getAlbumid()+"&user_id="+uid+"&currentPage=1&pageSize=10000");
				finalHttp.getMap("http://www.photo-share.example/profile/api/get_ecs_home_pic.php?albumid="+albuminfo.getAlbumid()+"&user_id="+uid+"&currentPage=1&pageSize=10000", handler);
			}
		}
	}

	/**
	 * Dismisses the loading dialog on any message, but only acts on what == 0 with result
	 * "success". Values are compared after + "", so a missing key becomes the text "null" rather
	 * than throwing.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			LoadingDialog.newInstance().dismiss();
			if (msg.what == 0) {
				System.out.println(msg);
				if (msg.obj != null) {

					HashMap<String, Object> resMap = (HashMap<String, Object>) msg.obj;
					if ("success".equals(resMap.get("result") + "")) {
						// An empty or "[]" data value finishes the activity. For example, deleting
						// the last photo makes the reload return "[]": the screen closes, and
						// since the list parses to size 0, nothing below runs.
						if ("".equals(resMap.get("data") + "") || "[]".equals(resMap.get("data") + "")) finish();
						Gson gson = new Gson();
						if (!"".equals(resMap.get("data") + "")) {
							// The map value is turned back into JSON and parsed again with a
							// TypeToken to get typed PhotoInfo objects.
							ArrayList<PhotoInfo> data = (ArrayList<PhotoInfo>) gson
									.fromJson(gson.toJson(resMap.get("data")),
											new TypeToken<ArrayList<PhotoInfo>>() {
											}.getType());
							if(data.size()>0){
								// The list is cleared and refilled in place, because the page
								// listener and the new adapter both read this same list.
								photoInfos.clear();
								photoInfos.addAll(data);
								// The count bar starts from the first photo, whichever page
								// setCurrentItem selects below.
								photoInfo = photoInfos.get(0);
								// A zannum of "0" or "" counts as none. For example, "3" shows 3
								// with ding_click and sets isZan true, while "" shows 0 with ding
								// and sets isZan false.
								if ("0".equals(photoInfo.getZannum())||"".equals(photoInfo.getZannum())) {
									isZan = false;
									ding_num.setText("0");
									ding_img.setBackgroundResource(R.drawable.ding);
								} else {
									isZan = true;
									ding_num.setText(photoInfo.getZannum()+"");
									ding_img.setBackgroundResource(R.drawable.ding_click);
								}
								pinglun_num.setText(photoInfo.getPinglunnum()+"");
								adapter = new MyPagerAdapter(
										SheQuWoDeZhaoPianInfo.this, photoInfos);
								viewPager.setAdapter(adapter);
								// Restores the saved index; this runs before the listener is
								// attached.
								viewPager.setCurrentItem(position);
								viewPager
								.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

									@Override
									public void onPageSelected(int arg0) {
										System.out.println("position--------------"+arg0+"---------------"+photoInfos.get(arg0).getZannum());
										xcxp_num.setText(albuminfo.getAlbumname()
												+ "（" + (arg0 + 1) + "/"
												+ data.size() + "）");
										photoInfo = photoInfos.get(arg0);
										ding_img.setBackgroundResource(R.drawable.ding);
										if ("0".equals(photoInfo.getZannum())||"".equals(photoInfo.getZannum())) {
											isZan=false;
											ding_num.setText(0+"");
											ding_img.setBackgroundResource(R.drawable.ding);
										} else {
											isZan=true;
											ding_num.setText(photoInfo.getZannum()+"");
											ding_img.setBackgroundResource(R.drawable.ding_click);
										}
										pinglun_num.setText(photoInfo.getPinglunnum()+"");
									}

									@Override
									public void onPageScrolled(int arg0,
											float arg1, int arg2) {

									}

									@Override
									public void onPageScrollStateChanged(int arg0) {
									}
								});
								// Sets the title for the page that is current once the adapter is
								// attached, such as "Trip（1/5）" on a first load.
								xcxp_num.setText(albuminfo.getAlbumname() + "（"
										+ (viewPager.getCurrentItem() + 1) + "/" + data.size()
										+ "）");
							}
						}
					} 
				}
			}
		}
	};

	/**
	 * Builds one zoomable image view per photo at construction time and keeps them in views; pages
	 * are only added to and removed from the pager, never rebuilt.
	 */
	class MyPagerAdapter extends PagerAdapter {

		private Context context;
		private ArrayList<PhotoInfo> dataList = new ArrayList<PhotoInfo>();
		private ArrayList<View> views = new ArrayList<View>();
		private FinalBitmap finalBitmap;

		public MyPagerAdapter(Context context, ArrayList<PhotoInfo> dataList) {
			this.context = context;
			this.dataList = dataList;
			finalBitmap = AppApplication.instance.getFinalBitmap();
			int lenth = dataList.size();
			for (int i = 0; i < lenth; i++) {
				GestureImageView iv = new GestureImageView(context);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				iv.setLayoutParams(layoutParams);
				// Pinch zoom ranges from the fitted size (1) up to ten times.
				iv.setMinScale(1);
				iv.setMaxScale(10f);
				iv.setLayoutParams(layoutParams);
				System.out.println("http://www.photo-share.example/profile/"+dataList.get(i).getFilepath());
				// load_icon is shown while loading, for an empty URI and on failure. Images are
				// cached in memory and on disk, and RGB_565 uses 2 bytes per pixel instead of 4.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.load_icon)
				.showImageForEmptyUri(R.drawable.load_icon)
				.showImageOnFail(R.drawable.load_icon)
				.cacheInMemory().cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		  	// The image URL is the fixed server prefix followed by the photo's filepath.
		  	ImageLoader.getInstance().displayImage("http://www.photo-share.example/profile/"+dataList.get(i).getFilepath(), iv, options);	
				views.add(iv);
			}
		}

		@Override
		public int getCount() {
			return views != null ? views.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself as the page key, so identity comparison is
			// enough here.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(views.get(arg1));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			 // The view is inserted at child index 0, and the modulo keeps the index inside the
			 // list. Any exception from addView is swallowed, for example when the view still has
			 // a parent, and the same view is returned either way.
			 try {
		      ((ViewPager) container).addView(views.get(position % views.size()), 0);
		     } catch (Exception e) {
		     }
		     return views.get(position % views.size());
			
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so the page shown comes from position after each reload.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

	/**
	 * Wraps a drawable resource id in a plain ImageView.
	 */
	private View getImageView(int id) {
		ImageView imgView = new ImageView(this);
		imgView.setImageResource(id);
		return imgView;
	}
	/**
	 * On success it shows a toast, reloads the album to refresh pinglun_num, and closes the
	 * comment dialog that the pinglun case opened. result is compared without + "", so only a
	 * String "success" counts. Any what other than 0 shows the timeout toast.
	 */
	private Handler dynamicnhandler = new Handler() {
		@SuppressWarnings({ "unchecked" })
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				System.out.println(msg);
				if (msg.obj != null) {
					HashMap<String, Object> resMap = (HashMap<String, Object>) msg.obj;
					if("success".equals(resMap.get("result"))){
						Toast.makeText(SheQuWoDeZhaoPianInfo.this, "评论成功", 1000).show();
						getData();
						kuangActivity.dismiss();
					}else{
						Toast.makeText(SheQuWoDeZhaoPianInfo.this, "评论失败", 1000).show();
					}
				}
			} else {
				Toast.makeText(SheQuWoDeZhaoPianInfo.this, "链接超时", 1000).show();
				LoadingDialog.newInstance().dismiss();
			}
		}
	};
	//为底部弹框加上监听事件
	class DialogOnclick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:	//取消
				moreDialog.dismiss();
				break;
			case R.id.chakanpinglun:	//查看评论
				moreDialog.dismiss();
				Intent intent = new Intent(SheQuWoDeZhaoPianInfo.this, PhotoCommentActivity.class);
				intent.putExtra("photoinfo", photoInfo);
				startActivity(intent);
				break;
			case R.id.shanchuzhaopian:	//删除照片
				// Sends the current picid with the logged-in user's id. The menu stays open until
				// delPhotoHandler reports success, and nothing is sent when offline.
				if(NetworkUtil.isNetworkConnected(SheQuWoDeZhaoPianInfo.this)){
					LoadingDialog.newInstance().show(SheQuWoDeZhaoPianInfo.this, "");
					System.out.println(photoInfo.getPicid());
					System.out.println("http://www.photo-share.example/profile/api/api.php?c=do_img&m=del&picid="+photoInfo.getPicid()+"&user_id="+userInfo.getUserId());
					finalHttp.getMap("http://www.photo-share.example/profile/api/api.php?c=do_img&m=del&picid="+photoInfo.getPicid()+"&user_id="+userInfo.getUserId(), delPhotoHandler);
				}
				
				break;
			case R.id.jubao:	//举报
				Intent jubaointent = new Intent(SheQuWoDeZhaoPianInfo.this, JuBaoFabuActivity.class);
				jubaointent.putExtra("photoInfo",photoInfo);
				startActivity(jubaointent);
				break;

			default:
				break;
			}
		}
	}
	/**
	 * Status "1" means success: the toast shows, finalHttp's cache is cleared, the album reloads
	 * and the menu closes. If the reload returns an empty album, the list handler finishes the
	 * activity.
	 */
	public Handler delPhotoHandler = new Handler(){
		@SuppressWarnings({ "unchecked", "static-access" })
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				System.out.println(msg);
				if (msg.obj != null) {
					HashMap<String, Object> resMap = (HashMap<String, Object>) msg.obj;
					if ("1".equals(resMap.get("status")+"")) {
						Toast.makeText(SheQuWoDeZhaoPianInfo.this, "删除成功", 1000).show();
						finalHttp.clearCache();
						//重新加载该页面数据
						getData();
						moreDialog.dismiss();
					}else{
						Toast.makeText(SheQuWoDeZhaoPianInfo.this, "删除失败", 1000).show();
					}
				}
			}else{
				LoadingDialog.newInstance().dismiss();
				Toast.makeText(SheQuWoDeZhaoPianInfo.this, "请求失败", 1000).show();
			}
		}
	};
	
	/**
	 * Applies a successful zan toggle locally without fetching again, and ignores failures. For
	 * example, with zannum "4" and isZan true the count shows 3 with ding; with "" and isZan false
	 * it shows 1 with ding_click.
	 */
	private Handler zanHandler = new Handler() {
		@SuppressWarnings({ "unchecked" })
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				System.out.println(msg);
				if (msg.obj != null) {
					HashMap<String, Object> resMap = (HashMap<String, Object>) msg.obj;
					if("success".equals(resMap.get("result"))){
						if(isZan){
							if(photoInfo.getZannum().equals("")||photoInfo.getZannum().equals("0")){
								ding_num.setText("0");
							}else{
								ding_num.setText((Integer.parseInt(photoInfo.getZannum())-1)+"");
							}
							ding_img.setBackgroundResource(R.drawable.ding);
							isZan = false;
						}else{
							// an empty count is shown as 0 elsewhere
							int zanCount = photoInfo.getZannum().equals("") ? 0 : Integer.parseInt(photoInfo.getZannum());
							ding_num.setText((zanCount+1)+"");
							ding_img.setBackgroundResource(R.drawable.ding_click);
							isZan = true;
						}
						// The shown count is written back to the photo, so switching away and back
						// shows the new value and recomputes isZan from it.
						photoInfo.setZannum(ding_num.getText()+"");
					}
				}
			}
		}
	};
}
