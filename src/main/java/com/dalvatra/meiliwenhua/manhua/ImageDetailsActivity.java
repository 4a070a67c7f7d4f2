/*
 * Shows the chapters of one comic as swipeable, zoomable image pages, reading them from the local
 * section store by the id of the book in the "bookinfo" extra. onPageScrolled records the swipe
 * direction while the user drags, and onPageScrollStateChanged acts on it when the pager starts
 * settling. After a swipe to the left it looks up the following section; if that section needs
 * points, it sends the pager back to the current page and asks the user to confirm spending them.
 * Confirming calls the server with the article and user ids, and for certain results the handler
 * marks the section locally. A ChangeViewCallback, if set, receives the direction at each settle.
 */
package com.dalvatra.meiliwenhua.manhua;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.entity.BookInfo;
import com.dalvatra.meiliwenhua.entity.ReadSectionInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.BookSectionDBHelper;
import com.dalvatra.meiliwenhua.util.DialogTools;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 漫画章节阅读
 */
public class ImageDetailsActivity extends Activity implements ViewPager.OnPageChangeListener {

	private BTViewPager viewPager;
	private TextView pageText;

	@SuppressWarnings("unused")
	private int SCREEN_WIDTH;

	@SuppressWarnings("unused")
	private int SCREEN_HEIGHT;

	/**
	 * Chapter list backing the adapter; initViews replaces it with the rows stored for this book.
	 */
	private ArrayList<ReadSectionInfo> sectionInfos = new ArrayList<ReadSectionInfo>();

	/**
	 * Index of the first page shown, starting at 0, so at least one section must exist.
	 */
	private int imagePosition = 0;

	private BookInfo bookInfo;

	private FinalDb finalDb;
	private UserInfo userInfo;
	private DialogTools dialogTools;
	private BookSectionDBHelper dbHelper;
	private FinalBitmap finalBitmap;

	
	/**
	 * Direction flags set while dragging and cleared after each settle; left means the pixel
	 * offset grew.
	 */
	private boolean left = false;
	
	private boolean right = false;
	
	/**
	 * True only while the user drags (state 1), so offsets from an automatic settle do not change
	 * the flags.
	 */
	private boolean isScrolling = false;
	
	/**
	 * Pixel offset from the previous onPageScrolled call, used to tell the drag direction.
	 */
	private int lastValue = -1;
	
	/**
	 * Index of the selected page, updated in onPageSelected.
	 */
	private int currentPosition;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_details);
		findViews();
		initViews();
	}

	private void findViews() {
		pageText = (TextView) findViewById(R.id.page_text);
		viewPager = (BTViewPager) findViewById(R.id.view_pager);
	}

	private void initViews() {
		SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
		SCREEN_HEIGHT = getResources().getDisplayMetrics().heightPixels;

		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		// Uses the first stored user, if any; with none, userInfo stays null and confirming a paid
		// chapter sends nothing.
		if(finalDb.findAll(UserInfo.class).size()>0){
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		
		dialogTools = new DialogTools(this);
		finalBitmap = AppApplication.instance.getFinalBitmap();

		// The extra must be present, because its id is used at once to load the sections.
		bookInfo = (BookInfo) getIntent().getSerializableExtra("bookinfo");

		dbHelper = new BookSectionDBHelper(ImageDetailsActivity.this);

		System.out.println(bookInfo);
		
		sectionInfos = dbHelper.findAllSectionInfos(bookInfo.getId());

		System.out.println("sectionInfos" + sectionInfos.size());
		MyPagerAdapter adapter = new MyPagerAdapter(ImageDetailsActivity.this, sectionInfos);
		
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(imagePosition);
		
		viewPager.setOnPageChangeListener(this);
		viewPager.setEnabled(false);
		// Needs at least one section; otherwise get throws.
		pageText.setText("第" + sectionInfos.get(imagePosition).getZhangjie() + "话");
	}
	
	
	private String getImagePath(String path){
		int index = path.lastIndexOf("/");
		String name = path.substring(index+1);
		String directoryPath = "";
		directoryPath = Environment.getExternalStorageDirectory().getPath()+"/mlwh/comic";
		File file = new File(directoryPath);
		if(!file.exists()){     //不存在就先创建目录
			file.mkdirs();
		}
		String imagePath = directoryPath+"/"+name;
		return imagePath;
		
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
		// 0未滑动状态 1点击状态，或者滑动还未结束 2自动滑动中
		System.out.println("---------------arg0--------------"+state);
		if(state == 1){
			isScrolling = true;
		}else{
			isScrolling = false;
		}
		
		// Acts only when the pager starts settling, after the drag has set the direction flags;
		// the section count is queried from the store again each time.
		if (state == 2) {
			if(currentPosition<dbHelper.findAllSectionInfos(bookInfo.getId()).size()){
				if(left){
					// Looks up the section keyed by currentPosition + 2 as text, for example "3"
					// while on page 1; get(0) needs at least one match.
					ReadSectionInfo readSectionInfo = dbHelper.findSectionInfos(""+(currentPosition+2), bookInfo.getId()).get(0);
					// Only sections flagged "true" are gated; for all others the swipe completes.
					if("true".equals(readSectionInfo.getNeed_score())){
						final int page = currentPosition;   // the pager starts its settle after this call: turn back once it has
						viewPager.post(new Runnable() {
							@Override
							public void run() {
								viewPager.setCurrentItem(page);
							}
						});
						// The prompt appears while the pager returns to the current page.
						readSection(readSectionInfo);
					}
					
				}
			}
			
			
			if (changeViewCallback != null) {
				changeViewCallback.changeView(left,right);
			}
			// Flags are cleared after the callback so the next drag starts fresh.
			left = false;
			right = false;
		}
		
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		// Example: offsets of 100 then 140 during a drag set left, and 140 then 90 set right.
		if(isScrolling){
			// 当前切换view
			if (lastValue > positionOffsetPixels) {
				// 向右滑动
				right = true;
				left = false;
			} else if (lastValue < positionOffsetPixels) {
				// 向左滑动
				right = false;
				left = true;

			} else if (lastValue == positionOffsetPixels) {
				// 不动
				left = false;
				right = false;
			}
		}
		// Updated on every call, including while settling, so the next drag compares against the
		// last reported offset.
		lastValue = positionOffsetPixels;
	}

	@Override
	public void onPageSelected(int currentPage) {
		currentPosition = currentPage;
		// The title shows the chapter number of the selected section.
		pageText.setText("第" + sectionInfos.get(currentPage).getZhangjie() + "话");
	}

	/**
	 * Creates one GestureImageView per page on demand; the view itself is the page key, matched by
	 * identity in isViewFromObject.
	 */
	class MyPagerAdapter extends PagerAdapter implements View.OnLongClickListener{

		private Context context;
		private ArrayList<ReadSectionInfo> allImages;

		public MyPagerAdapter(Context context, ArrayList<ReadSectionInfo> allImages) {
			this.context = context;
			this.allImages = allImages;
		}

		@Override
		public int getCount() {
			return allImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			GestureImageView view = (GestureImageView) object;
			container.removeView(view);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			GestureImageView view = new GestureImageView(context);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			view.setLayoutParams(layoutParams);
			/**
			 * 设置最小缩放比
			 */
			view.setMinScale(0.75f);
			/**
			 * 设置最大放大比
			 */
			view.setMaxScale(10f);

			// Shows the placeholder while loading, for an empty URI and on failure, caches in
			// memory and on disk, and decodes as RGB_565 at two bytes per pixel instead of four.
			DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.load_icon).showImageForEmptyUri(R.drawable.load_icon)
					.showImageOnFail(R.drawable.load_icon).cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
			
			System.out.println("----------" + allImages.get(position).getContent() + "-----------------");
			
			// Content holds a path appended to the host; an empty path requests the host root
			// alone.
			if(allImages.get(position).getContent().length()>0){   //在不管什么情况下  去显示真实的图片
				ImageLoader.getInstance().displayImage("http://www.readerapp.example" + allImages.get(position).getContent(), view, options);
			}else{
				ImageLoader.getInstance().displayImage("http://www.readerapp.example", view, options);
			}
			
			container.addView(view);
			return view;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}

		@Override
		public boolean onLongClick(View v) {
			return true;
		}
	}
	
	private FinalHttp finalHttp;
	
	/**
	 * Asks for confirmation before spending points on a gated section and does nothing for
	 * sections not flagged "true".
	 */
	public void readSection(final ReadSectionInfo info){
		if("true".equals(info.getNeed_score())){
			dialogTools.showDialogConfirm("要阅读下章需要扣除积分", "确定", new View.OnClickListener() {
				
				// Bound to the looper of the thread that creates the listener; what 0 carries the
				// server map.
				private Handler buyhandler = new Handler(){
					
					@SuppressWarnings("unchecked")
					public void handleMessage(Message msg) {
						if(msg.what==0){
							HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
							// Results 1 and 2 only show the server message, while 3 and 4 also
							// update the stored section; any other value leaves the dialog open.
							if("1".equals(""+map.get("error"))){
								Toast.makeText(ImageDetailsActivity.this, ""+map.get("msg"), 0).show();
								dialogTools.dismiss();
							}else if("2".equals(""+map.get("error"))){
								Toast.makeText(ImageDetailsActivity.this, ""+map.get("msg"), 0).show();
								dialogTools.dismiss();
							}else if("3".equals(""+map.get("error"))){
								Toast.makeText(ImageDetailsActivity.this, ""+map.get("msg"), 0).show();
								dbHelper.UpdateSectionInfo(info, bookInfo.getId());
								dialogTools.dismiss();
							}else if("4".equals(""+map.get("error"))){
								Toast.makeText(ImageDetailsActivity.this, ""+map.get("msg"), 0).show();
								dbHelper.UpdateSectionInfo(info, bookInfo.getId());
								dialogTools.dismiss();
							}
							
						}
					};
					
				};
				
				@Override
				public void onClick(View v) {
					// Without a stored user or a network connection, confirming does nothing and
					// the dialog stays open.
					if(userInfo != null && NetworkUtil.isNetworkConnected(ImageDetailsActivity.this)){
						System.out.println("http://www.readerapp.example/r/handle_readpoint.php?aid="+info.getArticle_id()+"&uid="+userInfo.getUserId());
						
						finalHttp.getMap("http://www.readerapp.example/r/handle_readpoint.php?aid="+info.getArticle_id()+"&uid="+userInfo.getUserId(), buyhandler);
					}
					
				}
			}); 
		}
	}

	/**
	 * Expose the current direction flags, which are only set between a drag and the next settle.
	 */
	public boolean getMoveRight() {
		return right;
	}

	public boolean getMoveLeft() {
		return left;
	}
	

	/**
	 * Optional listener; while it is null, settles are not reported.
	 */
	private ChangeViewCallback changeViewCallback = null;

	public void setChangeViewCallback(ChangeViewCallback changeViewCallback) {
		this.changeViewCallback = changeViewCallback;
	}

	public interface ChangeViewCallback {
		public void changeView(boolean isLeft,boolean isRight);  
		public void getCurrentPageIndex(int currentIndex);
	}
	

}
