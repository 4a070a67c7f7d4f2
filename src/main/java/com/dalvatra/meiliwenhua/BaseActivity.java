/*
 * Base screen that fixes the setup order and shared title bar for its subclasses. onCreate records
 * the screen size in two static fields, then calls findViews before initViews, so a subclass sets
 * its layout and finds views in the first and wires them in the second. onResume and onPause
 * report page start and end to Umeng analytics. The title helpers fill in a title text and bind a
 * left button that closes the activity through the inner Onclick listener.
 */
package com.dalvatra.meiliwenhua;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalvatra.meiliwenhua.util.LogUtil;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener
{
    /**
     * Display width and height in pixels, rewritten in every subclass's onCreate, so they hold the
     * values from the most recently created screen.
     */
    public static int SCREEN_W;
    public static int SCREEN_Y;
    
    private Context mContext;
    
    /**
     * 在使用Activity时，修改为自己的页面name,便于在统计中查看
     */
    private final String mPageName = "AnalyticsHome";
    
    /**
     * Returning false suppresses the options panel, so the item added in onCreateOptionsMenu is
     * never shown.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
    		return false;
    }
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    		menu.add("menu");
    		return super.onCreateOptionsMenu(menu);
    }
    
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        SCREEN_W = getResources().getDisplayMetrics().widthPixels;
        SCREEN_Y = getResources().getDisplayMetrics().heightPixels;
        
        mContext = this;
        // Subclasses call setContentView inside findViews, so initViews must run second or the
        // views it uses would not exist yet.
        this.findViews();
        this.initViews();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        LogUtil.e("友盟BaseActivity onResume");
        // The same fixed page name is reported for every subclass, so Umeng counts all of them as
        // one page.
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(mContext);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        LogUtil.e("友盟BaseActivity onPause");
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(mContext);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    protected abstract void findViews();
    
    protected abstract void initViews();

    
    /*
     * 无右按钮的Title设置
     * 
     * */
    public void titleEvent(String name) {
    	TextView tv = (TextView) findViewById(R.id.title_two_text);
    	tv.setText(name);
    	
    	LinearLayout lLayout = (LinearLayout) findViewById(R.id.title_left_button);
    	// The listener closes this activity only when the clicked view's id is title_left_button.
    	lLayout.setOnClickListener(new Onclick(BaseActivity.this));
    }
    
    /*
     * 左右按钮使用自定义图片的Title设置
     * 
     * */
    public void titleTowImageEvent(String name,int ileftimage, int irightimage) {
    	TextView tv = (TextView) findViewById(R.id.title_text);
    	tv.setText(name);
    	
    	LinearLayout lLayout = (LinearLayout) findViewById(R.id.title_left_button);
    	lLayout.setOnClickListener(new Onclick(BaseActivity.this));
    	
    	LinearLayout llRight = (LinearLayout)findViewById(R.id.title_right_btn);
    	// Clicks on the right button reach Onclick but fall to the default case, so nothing
    	// happens unless a subclass sets its own listener afterwards.
    	llRight.setOnClickListener(new Onclick(BaseActivity.this));
    	
    	ImageView leftimage = (ImageView) findViewById(R.id.leftimage);
    	ImageView rightimage = (ImageView) findViewById(R.id.rightimage);
    	// The two resource ids are applied as backgrounds, not as image sources.
    	leftimage.setBackgroundResource(ileftimage);
    	rightimage.setBackgroundResource(irightimage);
    	
    }
    
    /*
     * 
     * 汉字右按钮
     * 
     * 
     * */
    public void titleTowText(String name,String textRightName) {
    	TextView tv = (TextView) findViewById(R.id.title_text);
    	tv.setText(name);
    	TextView rightName = (TextView) findViewById(R.id.righttext);
    	rightName.setText(textRightName);
    	
    	LinearLayout lLayout = (LinearLayout) findViewById(R.id.title_left_button);
    	lLayout.setOnClickListener(new Onclick(BaseActivity.this));
    }
    
    class Onclick implements View.OnClickListener {
    	
    	private Context context;
    	public Onclick(Context context) {
    		this.context = context;
		}
    	
		@Override
		public void onClick(View v) {
			// Switches on the id of the clicked view; the stored context is cast to Activity, so
			// it must be one.
			switch (v.getId()) {
				case R.id.title_left_button:
					
					((Activity)context).finish();
					break;

				default:
					break;
			}
		}
    }
}
