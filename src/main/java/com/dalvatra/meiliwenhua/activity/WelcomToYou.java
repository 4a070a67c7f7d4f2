/*
 * Shows a one-time three-page intro pager before MainActivity. The "isLocation" preference
 * decides: when already true, onCreate forwards the launching intent's extras to MainActivity and
 * finishes; otherwise it stores true at once, builds the pager, and adds one dot per image. The
 * adapter renders the last image from an inflated layout whose start view opens MainActivity, and
 * the others as plain RelativeLayouts. CirclePagerChangerListener receives the dot row and pager
 * to track page changes.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.BaseActivity;
import com.dalvatra.meiliwenhua.MainActivity;
import com.dalvatra.meiliwenhua.MyApplication;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.util.CirclePagerChangerListener;

/**
 * 程序初始引导页面
 */

public class WelcomToYou extends BaseActivity {

	private ViewPager vp_pages;
	private LinearLayout ll_circle;

	// 存放引导图片id
	private int[] images = { R.drawable.yd1, R.drawable.yd2, R.drawable.yd3 };
	private FinalDb finalDb;
	private FinalHttp finalHttp;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(MyApplication.getInstance().mPreferences.getBoolean("isLocation", false)){
			Intent intent = new Intent(this,
					MainActivity.class);
			// Copies the extras of the intent that launched this screen, so data meant for
			// MainActivity is passed through.
			intent.putExtras(getIntent());
			startActivity(intent);
			WelcomToYou.this.finish();
		}else{
			setContentView(R.layout.welcomtotou);
			// The flag is saved before the user finishes the tour, so leaving midway still skips
			// the intro next launch.
			MyApplication.getInstance().save("isLocation", true);  // 引导页面只显示一次
			initView();
			// Three images give three dots, indexed 0 to 2 to match page positions.
			for (int i = 0; i < images.length; i++) // 有几张图片就添加几个圆点
			{
				addCircle(i, ll_circle);
			}
		}
		

	};

	private void initView() {
		vp_pages = (ViewPager) findViewById(R.id.vp_pages);
		ll_circle = (LinearLayout) findViewById(R.id.ll_circle);
		// 设置ViewPager的缓存界面数
		vp_pages.setOffscreenPageLimit(4); 

		vp_pages.setAdapter(new MyViewPagerAdapter(this)); // 设置适配器
		vp_pages.setOnPageChangeListener(new CirclePagerChangerListener(this,
				ll_circle, vp_pages)); // 设置viewpager滑动监听器
		// 让viewpager的父控件不拦截子view的事件
		vp_pages.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 请求父控件不要拦截子view的事件
				v.getParent().requestDisallowInterceptTouchEvent(true);
				// Returning false leaves the event to the ViewPager's own swipe handling.
				return false;
			}
		});
	}

	/**
	 * 添加一个圆点
	 */
	private void addCircle(int id, ViewGroup group) {
		// 设置每个圆点的参数（像素单位）
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
		// Sizes are raw pixels, so a 20 by 20 dot with 3-pixel side margins looks smaller on
		// denser screens.
		params.setMargins(3, 0, 3, 0);
		ImageView child = new ImageView(this); // 创建小圆点
		child.setScaleType(ImageView.ScaleType.CENTER_CROP);
		child.setLayoutParams(params); // 设置小圆点的布局参数

		Drawable drawable = getResources().getDrawable(
				R.drawable.circle_selected);
		child.setImageDrawable(drawable);
		// Every dot uses the same drawable; only the selected state marks the current page, and
		// dot 0 starts selected to match page 0.
		if (id == 0) {
			child.setSelected(true);
		}
		group.addView(child);
	}

	/**
	 * 给viewpager设置adpter
	 * 
	 */
	class MyViewPagerAdapter extends PagerAdapter implements View.OnClickListener {
		private Context context;

		public MyViewPagerAdapter(Context context) {
			super();
			this.context = context;
		}

		// 多少张图片
		@Override
		public int getCount() {
			return images.length;
		}

		// 判断一个view是否可以用object来关联
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity works because instantiateItem returns the page view itself as the key.
			return arg0 == arg1;
		}

		// 删除一个条目
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			System.out.println(container);
			container.removeViewAt(position);
		}

		// 创建一个view对象
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// 判断加载布局还是加载图片
			View view = null;
			// Position 2 of 3 is the last page, the only one with a start view.
			if (position == images.length - 1) {
				// 使用布局文件实例化最后一个条目
				view = View.inflate(WelcomToYou.this, R.layout.start, null);
				ImageView start = (ImageView) view.findViewById(R.id.start);

				start.setOnClickListener(this); // 设置按钮点击监听
				view.setBackgroundResource(images[position]);
				// 将view加入到container中
				container.addView(view);
			} else {
				// 不是最后一个條目
				// 动态创建一个RelativeLayout
				RelativeLayout relativeLayout = new RelativeLayout(context);
				// 设置整个relativeLayout的宽高
				android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(
						android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				relativeLayout.setLayoutParams(params);
				relativeLayout.setBackgroundResource(images[position]);
				container.addView(relativeLayout);
				// Plain pages return here; the shared return below is reached only for the last
				// page.
				return relativeLayout;

			}
			return view;
		}

		@Override
		public void onClick(View v) {
			// Same forwarding as the already-seen path in onCreate, then this screen is closed.
			Intent intent = new Intent(context,
					MainActivity.class);
			intent.putExtras(getIntent());
			context.startActivity(intent);
			WelcomToYou.this.finish();
		}
	}

	/**
	 * Left empty; this screen builds its views in onCreate and initView instead.
	 */
	@Override
	protected void findViews() {
		

	}

	@Override
	protected void initViews() {
		

	}

	@Override
	public void onClick(View v) {
		

	}
}
