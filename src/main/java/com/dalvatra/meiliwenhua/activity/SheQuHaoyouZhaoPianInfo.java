/*
 * Shows the photos of one album in a swipeable pager for either the current user or a friend, with
 * a like toggle, comment entry, sharing and a menu for viewing comments or reporting a photo.
 * onCreate binds the views, initViews reads the intent extras and calls getData, and onResume
 * calls getData again, so the album is fetched at startup and on each resume. The fetch reply
 * rebuilds the pager and its page-change listener keeps the shared photoInfo, isZan and counters
 * pointing at the visible photo. The like, comment, share and menu actions all read that photoInfo
 * and the userInfo loaded from the local database, and each network reply comes back on its own
 * Handler, where msg.what 0 means a reply arrived.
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

public class SheQuHaoyouZhaoPianInfo extends BaseActivity{

	private ImageView title_return;
	private ImageView title_more;//更多按钮
	private LinearLayout ding;//顶
	private ImageView ding_img;//顶
	private TextView ding_num;//顶的数量
	private LinearLayout pinglun;//评论
	private TextView pinglun_num;//评论数量
	private LinearLayout fenxiang;//分享
	private ViewPager viewPager;//相册
	private TextView xcxp_num;//相册名称和张数数量
	private ArrayList<PhotoInfo> photoInfos=new ArrayList<PhotoInfo>();//相册图片集合
	private AlbumInfo albumInfo;
	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private UserInfo userInfo;
	private DynamicUtils dynamicUtils;
	private MyPagerAdapter adapter;
	/**
	 * Page index restored by setCurrentItem after each reload; it starts at 0 and is refreshed
	 * from the pager on like and comment taps, so commenting on index 2 brings the pager back to
	 * index 2 after the reload.
	 */
	private int position=0;//记录当前第几个
	private PingLunKuangActivity kuangActivity;//评论框
	private DialogTools dialogTools;
	private Dialog moreDialog;
	/**
	 * Photo the bottom bar acts on; it stays null until the first successful load, and the like
	 * and comment branches stop early while it is null.
	 */
	private PhotoInfo photoInfo;//当前图片对象
	private RelativeLayout shanchuzhaopian;
	private RelativeLayout chakanpinglun;
	private RelativeLayout jubao;
	private Button cancel;
	/**
	 * Derived only from the photo's like count: any count other than "" or "0" sets it true. It
	 * picks whether the next tap sends type 0 or type 1.
	 */
	private boolean isZan;//判断当前是否点过赞
	/**
	 * Read from the intent in initViews; getData calls equals on it, so the extra has to be
	 * present.
	 */
	private String type="";//为"1"时使用当前用户id，否则使用好友id
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shequ_wdzp_info);
		findViews();
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getData();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_return:// 返回
			finish();
			break;
		case R.id.title_more:
			// A new dialog is built on every tap with a transparent background, and the layout is
			// set on its window after show(). The delete row is hidden, so only view comments,
			// report and cancel are reachable.
			moreDialog = new Dialog(this);
			moreDialog.show();
			Window window = moreDialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(0));
			window.setContentView(R.layout.dialog_normal_soldout);
			chakanpinglun = (RelativeLayout) window.findViewById(R.id.chakanpinglun);
			chakanpinglun.setOnClickListener(new DialogOnclick());
			shanchuzhaopian=(RelativeLayout)window.findViewById(R.id.shanchuzhaopian);
			shanchuzhaopian.setVisibility(View.GONE);
			shanchuzhaopian.setOnClickListener(new DialogOnclick());
			jubao=(RelativeLayout)window.findViewById(R.id.jubao);
			jubao.setOnClickListener(new DialogOnclick());
			cancel = (Button) window.findViewById(R.id.cancel);
			cancel.setOnClickListener(new DialogOnclick());
			break;
		case R.id.ding:
			// This local shadows the type field: 0 is sent when isZan is true and 1 otherwise.
			int type=0;
			if(isZan){
				type=0;
			}else{
				type=1;
			}
			position=viewPager.getCurrentItem();
			if(photoInfo == null){
				break;
			}
			if(NetworkUtil.isNetworkConnected(SheQuHaoyouZhaoPianInfo.this)){
				System.out.println("http://www.photo-site.example/profile/api/add_ecs_home_zan.php?infoid="+photoInfo.getPicid()+"&field=picid&icon=ecs_home_pic&type="+type+"&username="+photoInfo.getUsername()+"&user_id="+photoInfo.getUser_id());
				// The request carries the current user's login name and id; the reply goes to
				// zanHandler, which updates the counter locally without reloading.
				finalHttp.getMap("http://www.photo-site.example/profile/api/add_ecs_home_zan.php?infoid="+photoInfo.getPicid()+"&field=picid&icon=ecs_home_pic&type="+type+"&username="+userInfo.getLoginName()+"&user_id="+userInfo.getUserId(), zanHandler);
			}
			break;
		case R.id.pinglun:
			position=viewPager.getCurrentItem();
			if(photoInfo == null){
				break;
			}
			// Opens the comment box for the current picid with the fixed argument "1"; the submit
			// listener reads the shared pinglun_content field of PingLunKuangActivity.
			kuangActivity = new PingLunKuangActivity(SheQuHaoyouZhaoPianInfo.this, photoInfo.getPicid(), "1",R.style.Dialog_Full);
			kuangActivity.show();
			kuangActivity.setListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(NetworkUtil.isNetworkConnected(SheQuHaoyouZhaoPianInfo.this)){
						System.out.println("http://www.photo-site.example/profile/api/add_ecs_home_comment.php?id="+photoInfo.getPicid()+"&idtype=picid&icon=ecs_home_pic&message="+PingLunKuangActivity.pinglun_content.getText().toString()+"&username="+userInfo.getLoginName()+"&user_id="+userInfo.getUserId());
						final HashMap<String, String> fields = new HashMap<String, String>();
						fields.put("id", photoInfo.getPicid());
						fields.put("idtype", "picid");
						fields.put("icon", "ecs_home_pic");
						// Face markup is converted by replaceFace before posting, so the printed
						// URL above shows the raw text while the server gets the converted text.
						fields.put("message", dynamicUtils.replaceFace(PingLunKuangActivity.pinglun_content.getText().toString()));
						fields.put("username", userInfo.getLoginName());
						fields.put("user_id", userInfo.getUserId());
						// Sent as a POST form rather than a query string; dynamicnhandler handles
						// the reply.
						finalHttp.postMap("http://www.photo-site.example/profile/api/add_ecs_home_comment.php", fields, dynamicnhandler);
					}
				}
			});
			break;
		case R.id.fenxiang://分享
			Intent intent=new Intent(SheQuHaoyouZhaoPianInfo.this, FenXiangActivity.class);
			// Passes the current photo and catid 3 to the share screen.
			intent.putExtra("photoInfo", photoInfo);
			intent.putExtra("catid", 3);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void findViews() {
		title_return = (ImageView) findViewById(R.id.title_return);
		title_more = (ImageView) findViewById(R.id.title_more);
		ding_img=(ImageView)findViewById(R.id.ding_img);
		ding_num=(TextView)findViewById(R.id.ding_num);
		pinglun_num=(TextView)findViewById(R.id.pinglun_num);
		ding = (LinearLayout) findViewById(R.id.ding);
		pinglun=(LinearLayout)findViewById(R.id.pinglun);
		fenxiang=(LinearLayout)findViewById(R.id.fenxiang);
		viewPager=(ViewPager)findViewById(R.id.flipper);
		xcxp_num=(TextView)findViewById(R.id.xcxp_num);
	}

	@Override
	protected void initViews() {
		// FinalHttp and FinalDb below come from the application singleton, so requests and the
		// user table are shared with other screens.
		this.type=getIntent().getStringExtra("type");
		finalHttp = AppApplication.instance.getFinalHttp();
		finalDb = AppApplication.instance.getFinalDb();
		dynamicUtils=new DynamicUtils(SheQuHaoyouZhaoPianInfo.this);
		dialogTools=new DialogTools(SheQuHaoyouZhaoPianInfo.this);
		title_return.setOnClickListener(this);
		title_more.setOnClickListener(this);
		ding.setOnClickListener(this);
		pinglun.setOnClickListener(this);
		fenxiang.setOnClickListener(this);
		// getData does nothing while this extra is absent.
		albumInfo=(AlbumInfo) getIntent().getSerializableExtra("albuminfo");
		getData();
	}
	
	/**
	 * Runs only when an album is set, at least one UserInfo row is stored (the first row is used)
	 * and the device is online; otherwise it returns silently without showing the loading dialog.
	 * With type "1" the photos are requested for the current user's id, else for fuser_id from the
	 * friendsInfo extra. Page 1 with pageSize 10000 asks for the whole album in one reply.
	 */
	private void getData(){
		if(albumInfo != null && finalDb.findAll(UserInfo.class).size() > 0){
			userInfo = finalDb.findAll(UserInfo.class).get(0);
			if(userInfo != null&&NetworkUtil.isNetworkConnected(SheQuHaoyouZhaoPianInfo.this)){
				LoadingDialog.newInstance().show(SheQuHaoyouZhaoPianInfo.this, "");
				String uid="";
				if(type.equals("1")){
					uid=userInfo.getUserId();
				}else{
					FriendsInfo friendsInfo=(FriendsInfo) getIntent().getSerializableExtra("friendsInfo");
					uid=friendsInfo.getFuser_id();
					System.out.println(uid);
				}
				System.out.println("http://www.photo-site.example/profile/api/get_ecs_home_pic.php?albumid="+albumInfo.getAlbumid()+"&user_id="+uid+"&currentPage=1&pageSize=10000");
				finalHttp.getMap("http://www.photo-site.example/profile/api/get_ecs_home_pic.php?albumid="+albumInfo.getAlbumid()+"&user_id="+uid+"&currentPage=1&pageSize=10000", handler);
			}
			
		}
	}
	
	private View getImageView(int id){
		// Wraps a drawable resource in a new plain ImageView.
		ImageView imgView = new ImageView(this);
		imgView.setImageResource(id);
		return imgView;
	}
	
	/**
	 * 从服务器获取此相册的所有图片
	 */
	private Handler handler = new Handler(){
		// Handles the album fetch; the loading dialog is dismissed first, whatever the outcome.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(android.os.Message msg) {
			LoadingDialog.newInstance().dismiss();
			if(msg.what == 0){
				System.out.println(msg);
				if(msg.obj != null){
					HashMap<String, Object> resMap = (HashMap<String, Object>) msg.obj;
					// Appending "" turns the result into a string, so a non-string value or a
					// missing one compares as text.
					if("success".equals(resMap.get("result")+"")){
						Gson gson = new Gson();
						if(!"".equals(resMap.get("data")+"")){
							// The data value arrives as generic maps; serializing it back to JSON
							// and parsing with a TypeToken turns it into PhotoInfo objects.
							final ArrayList<PhotoInfo> data=(ArrayList<PhotoInfo>) gson.fromJson(gson.toJson(resMap.get("data")), new TypeToken<ArrayList<PhotoInfo>>() {}.getType());
							// An empty list leaves the previous photos, pager and counters as they
							// were.
							if(data.size()>0){
								photoInfos.clear();
								photoInfos.addAll(data);
								
								photoInfo=photoInfos.get(0);
								// A count of "0" or "" shows 0 with the plain icon; any other
								// count shows the highlighted icon and marks isZan.
								if("0".equals(photoInfo.getZannum()) || "".equals(photoInfo.getZannum())){
									isZan=false;
									ding_num.setText("0");
									ding_img.setBackgroundResource(R.drawable.ding);
								}else{
									isZan=true;
									ding_num.setText(photoInfo.getZannum()+"");
									ding_img.setBackgroundResource(R.drawable.ding_click);
								}
								pinglun_num.setText(photoInfo.getPinglunnum()+"");
								// A new adapter over the shared photoInfos list is installed on
								// every reload, and setCurrentItem then restores the saved
								// position.
								adapter=new MyPagerAdapter(SheQuHaoyouZhaoPianInfo.this, photoInfos);
								viewPager.setAdapter(adapter);
								viewPager.setCurrentItem(position);
								viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
									
									@Override
									public void onPageSelected(int arg0) {
										System.out.println("position--------------"+arg0+"---------------"+photoInfos.get(arg0).getZannum());
										// The label reads album name plus (index+1/total); page
										// index 2 of 5 photos gives "（3/5）".
										xcxp_num.setText(albumInfo.getAlbumname()+"（"+(arg0+1)+"/"+data.size()+"）");
										photoInfo=photoInfos.get(arg0);
										// The background is reset to the plain icon first, then
										// the branch below chooses the final icon from the new
										// photo's count.
										ding_img.setBackgroundResource(R.drawable.ding);
										if("0".equals(photoInfo.getZannum()) || "".equals(photoInfo.getZannum())){
											isZan=false;
											ding_num.setText("0");
											ding_img.setBackgroundResource(R.drawable.ding);
										}else{
											isZan=true;
											ding_num.setText(photoInfo.getZannum()+"");
											ding_img.setBackgroundResource(R.drawable.ding_click);
										}
										pinglun_num.setText(photoInfo.getPinglunnum()+"");
									}
									
									@Override
									public void onPageScrolled(int arg0, float arg1, int arg2) {
									}
									
									@Override
									public void onPageScrollStateChanged(int arg0) {
										
									}
								});
								
								// Sets the label for the restored page, because setting the
								// current item may not fire onPageSelected.
								xcxp_num.setText(albumInfo.getAlbumname()+"（"+(position+1)+"/"+data.size()+"）");
							}
						}
					}
				}
			}
		};
	};
	
	
	/**
	 * Builds one zoomable view per photo up front and starts each image load at once, so every
	 * page view exists before the pager asks for it.
	 */
	class MyPagerAdapter extends PagerAdapter{
		private ArrayList<PhotoInfo> dataList=new ArrayList<PhotoInfo>();
		private ArrayList<View> views=new ArrayList<View>();
		private Context context;
		private FinalBitmap finalBitmap;
		public MyPagerAdapter(Context context,ArrayList<PhotoInfo> dataList){
			this.context=context;
			this.dataList=dataList;
			finalBitmap=AppApplication.instance.getFinalBitmap();
			int lenth=dataList.size();
			for (int i = 0; i < lenth; i++) {
				GestureImageView iv=new GestureImageView(context);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
				iv.setLayoutParams(layoutParams);
				// Zoom is limited to the range from 1x to 10x.
				iv.setMinScale(1.0f);
				iv.setMaxScale(10.0f);
				iv.setLayoutParams(layoutParams);
				System.out.println("http://www.photo-site.example/profile/"+dataList.get(i).getFilepath());
				// The same placeholder is shown while loading, for an empty URI and on failure;
				// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.load_icon)
				.showImageForEmptyUri(R.drawable.load_icon)
				.showImageOnFail(R.drawable.load_icon)
				.cacheInMemory()
				.cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
				// The image URL is the site's profile base followed by the photo's relative
				// filepath.
				ImageLoader.getInstance().displayImage("http://www.photo-site.example/profile/"+dataList.get(i).getFilepath(), iv,options);
				views.add(iv);
			}
		}
		
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(views.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {
			
		}

		@Override
		public int getCount() {
			// One page per prebuilt view, which matches the photo count given to the constructor.
			return views!=null?views.size():0;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
			
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself as the page key, so identity comparison is
			// enough.
			return arg0==arg1;
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			// Because getCount equals views.size(), position % size is just position. Any
			// exception from addView, such as the view already having a parent, is ignored, and
			// the same view is still returned.
			try {
				((ViewPager) container).addView(views.get(position % views.size()), 0);
			} catch (Exception e) {
			}
			return views.get(position % views.size());
		}
	}
	
	/**
	 * 评论
	 */
	private Handler dynamicnhandler=new Handler(){
		public void handleMessage(Message msg) {
			// For what 0 the loading dialog is closed and the result checked; any other what shows
			// a timeout toast.
			if(msg.what==0){
				LoadingDialog.newInstance().dismiss();
				System.out.println(msg);
				if(msg.obj!=null){
					@SuppressWarnings("unchecked")
					HashMap<String, Object> resMap=(HashMap<String, Object>) msg.obj;
					// The result is compared as it is, without turning it into a string. On
					// success getData reloads the album so the new comment count shows, and then
					// the comment box is closed.
					if("success".equals(resMap.get("result"))){
						Toast.makeText(SheQuHaoyouZhaoPianInfo.this, "评论成功", 1000).show();
						getData();
						kuangActivity.dismiss();
					}else{
						Toast.makeText(SheQuHaoyouZhaoPianInfo.this, "评论失败", 1000).show();
					}
				}
			}else{
				Toast.makeText(SheQuHaoyouZhaoPianInfo.this, "链接超时", 1000).show();
				LoadingDialog.newInstance().dismiss();
			}
		};
	};
	
	/**
	 * 删除照片后
	 */
	public Handler delPhotoHandler = new Handler(){
		// Handles the delete reply. Success is read from "status" being "1", not from "result".
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(android.os.Message msg) {
			if(msg.what == 0){
				LoadingDialog.newInstance().dismiss();
				System.out.println(msg);
				if(msg.obj != null){
					HashMap<String, Object> resMap = (HashMap<String, Object>) msg.obj;
					if("1".equals(resMap.get("status")+"")){
						Toast.makeText(SheQuHaoyouZhaoPianInfo.this, "删除成功", 1000).show();
					}else{
						Toast.makeText(SheQuHaoyouZhaoPianInfo.this, "删除失败", 1000).show();
					}
				}
			}else{
				Toast.makeText(SheQuHaoyouZhaoPianInfo.this, "请求失败", 1000).show();
			}
		};
	};
	
	
	/**
	 * Routes the menu rows. Cancel and view comments dismiss the menu; delete and report leave it
	 * open.
	 */
	class DialogOnclick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				moreDialog.dismiss();
				break;
			case R.id.chakanpinglun:
				moreDialog.dismiss();
				Intent intent=new Intent(SheQuHaoyouZhaoPianInfo.this, PhotoCommentActivity.class);
				intent.putExtra("photoinfo", photoInfo);
				startActivity(intent);
				break;
			case R.id.shanchuzhaopian:
				if(NetworkUtil.isNetworkConnected(SheQuHaoyouZhaoPianInfo.this)){
					LoadingDialog.newInstance().show(SheQuHaoyouZhaoPianInfo.this, "");
					System.out.println(photoInfo.getPicid());
					// Deletes the currently shown photo, identified by picid together with the
					// current user's id.
					finalHttp.getMap("http://www.photo-site.example/profile/api/api.php?c=do_img&m=del&picid="+photoInfo.getPicid()+"&user_id="+userInfo.getUserId(), delPhotoHandler);
				}
				break;
			case R.id.jubao://点击举报功能
				Intent intent1=new Intent(SheQuHaoyouZhaoPianInfo.this, JuBaoFabuActivity.class);
				intent1.putExtra("photoInfo", photoInfo);
				startActivity(intent1);
				break;
			default:
				break;
			}
		}

	}
	
	
	/**
	 * 顶
	 */
	private Handler zanHandler=new Handler(){
		// Updates the count on screen from the stored count instead of reloading.
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			if(msg.what==0){
				System.out.println(msg);
				if(msg.obj!=null){
					HashMap<String, Object> resMap=(HashMap<String, Object>) msg.obj;
					if("success".equals(resMap.get("result"))){
						if(isZan){
							// Undoing a like lowers the count by one with a floor of 0, so "5"
							// becomes 4, while "" or "0" stays 0.
							if(!photoInfo.getZannum().equals("")&&!photoInfo.getZannum().equals("0")){
								ding_num.setText((Integer.parseInt(photoInfo.getZannum())-1)+"");
							}else{
								ding_num.setText("0");
							}
							ding_img.setBackgroundResource(R.drawable.ding);
							isZan=false;
						}else{
							// 点赞数为空时按0计
							ding_num.setText(("".equals(photoInfo.getZannum())?1:Integer.parseInt(photoInfo.getZannum())+1)+"");
							// Liking raises the count by one, so "5" becomes 6 and "" becomes 1.
							ding_img.setBackgroundResource(R.drawable.ding_click);
							isZan=true;
						}
						// Writing the displayed count back into photoInfo keeps it when the user
						// pages away and back, and the next tap starts from it.
						photoInfo.setZannum(ding_num.getText()+"");
					}
				}
			}
		};
	};
}
