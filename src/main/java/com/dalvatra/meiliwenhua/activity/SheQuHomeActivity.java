/*
 * Hosts a community screen with a five-tab bottom bar, putting one fragment into a single
 * container per tab and highlighting the chosen tab. A click on any tab bar goes to onClick, which
 * stores the tab number in the static shepupage, swaps in that tab's fragment through
 * showFragmentContent and recolours the bar through changeBtnBg. onResume replays a click on the
 * tab that shepupage names, so other screens can set that field to choose which tab shows when
 * this activity comes back. findViews must run before initViews and before any click, because
 * every handler uses the views it looks up.
 */
package com.dalvatra.meiliwenhua.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.fragment.FaDongTaiFragment;
import com.dalvatra.meiliwenhua.fragment.GerenzhuyeFragment;
import com.dalvatra.meiliwenhua.fragment.SheQuFragment;
import com.dalvatra.meiliwenhua.fragment.SheQuWoDeXiangCe;
import com.dalvatra.meiliwenhua.fragment.WodehaoyouFragment;

public class SheQuHomeActivity extends BaseActivity   {

	private LinearLayout home, wodexiangce, gerenzhuye, fadongtai, wodehaoyou;
	private TextView txt1, txt2, txt3, txt4, txt5;
	private ImageView image1, image2, image3, image4, image5;
	
	/**
	 * Shared across instances and screens. At its default of 0 no onResume branch matches, so only
	 * the home fragment from initViews shows. The back key resets it to 1.
	 */
	public static int shepupage;//1首页2我的相册3发动态4我的好友5个人主页
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shequ_fragment);
		findViews();
		initViews();
	}

	@Override
	protected void findViews() {
		home = (LinearLayout) findViewById(R.id.home);
		wodexiangce = (LinearLayout) findViewById(R.id.wodexiangce);
		gerenzhuye = (LinearLayout) findViewById(R.id.gerenzhuye);
		fadongtai = (LinearLayout) findViewById(R.id.fabudongtai);
		wodehaoyou = (LinearLayout) findViewById(R.id.wodehaoyou);
		image1 = (ImageView) findViewById(R.id.image1);
		image2 = (ImageView) findViewById(R.id.image2);
		image3 = (ImageView) findViewById(R.id.image3);
		image4 = (ImageView) findViewById(R.id.image4);
		image5 = (ImageView) findViewById(R.id.image5);
		txt1 = (TextView) findViewById(R.id.text1);
		txt2 = (TextView) findViewById(R.id.text2);
		txt3 = (TextView) findViewById(R.id.text3);
		txt4 = (TextView) findViewById(R.id.text4);
		txt5 = (TextView) findViewById(R.id.text5);
		home.setOnClickListener(this);
		wodexiangce.setOnClickListener(this);
		wodehaoyou.setOnClickListener(this);
		fadongtai.setOnClickListener(this);
		gerenzhuye.setOnClickListener(this);
	}

	@Override
	protected void initViews() {
		// Shows the home fragment without setting shepupage or changing tab colours.
		showFragmentContent(SheQuFragment.getInstance());
	   
	}

	/**
	 * 切换Fragment的方法
	 * 
	 * @param mFragment
	 */
	public void showFragmentContent(Fragment mFragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Pops the top back-stack entry, if there is one, before the replace. This transaction is
		// not added to the back stack itself.
		fragmentManager.popBackStack();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.setTransition(8192);
		fragmentTransaction.replace(R.id.fragment_layot_shequ, mFragment);
		fragmentTransaction.commit();
	}

	@Override
	public void onClick(View v) {
		// Every tab case does the same three steps: record the tab number, swap the fragment, then
		// highlight the bar. For example, tapping wodehaoyou stores 4, so a later onResume replays
		// that same tab.
		switch (v.getId()) {
		case R.id.home:
			shepupage=1;
			showFragmentContent(SheQuFragment.getInstance());
			changeBtnBg(image1, R.drawable.shequ_home_click, txt1);
			break;
		case R.id.wodexiangce:
			shepupage=2;
			showFragmentContent(SheQuWoDeXiangCe.getInstance());
			changeBtnBg(image2, R.drawable.xiangce_click, txt2);
			break;
		case R.id.fabudongtai:
			shepupage=3;
			showFragmentContent(FaDongTaiFragment.getInstance());
			changeBtnBg(image3, R.drawable.fadongtai_click, txt3);
			break;
		case R.id.wodehaoyou:
			shepupage=4;
			showFragmentContent(WodehaoyouFragment.getInstance());
			changeBtnBg(image4, R.drawable.wohaoyou_click, txt4);
			break;
		case R.id.gerenzhuye:
			shepupage=5;
			showFragmentContent(GerenzhuyeFragment.getInstance());
			changeBtnBg(image5, R.drawable.wozhuye_click, txt5);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("mjq", "onresume"+shepupage);
		// performClick runs onClick, which stores the same number again and commits a new replace.
		// Each resume therefore rebuilds the current tab's fragment.
		if(shepupage == 1){
			System.out.println("2222222222222222222");
			home.performClick();
		}else if(shepupage == 2){
			wodexiangce.performClick();
		}else if(shepupage == 3){
			fadongtai.performClick();
		}else if(shepupage == 4){
			wodehaoyou.performClick();
		}else if(shepupage == 5){
			gerenzhuye.performClick();
		}
		
	}
	/**
	 * 改变按钮背景色的处理
	 */
	public void changeBtnBg(ImageView img, int imgId, TextView txt) {
		// Resets all five icons and labels to the unselected state first, then highlights the
		// given pair. Swapping the order would wipe out the highlight.
		image1.setBackgroundResource(R.drawable.shequ_home);
		image2.setBackgroundResource(R.drawable.xiangce);
		image3.setBackgroundResource(R.drawable.fadongtai);
		image4.setBackgroundResource(R.drawable.wohaoyou);
		image5.setBackgroundResource(R.drawable.wozhuye);
		txt1.setTextColor(Color.rgb(141, 142, 147));
		txt2.setTextColor(Color.rgb(141, 142, 147));
		txt3.setTextColor(Color.rgb(141, 142, 147));
		txt4.setTextColor(Color.rgb(141, 142, 147));
		txt5.setTextColor(Color.rgb(141, 142, 147));		
		img.setBackgroundResource(imgId);
		txt.setTextColor(Color.rgb(254, 101, 153));
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back sets the tab to home so that the next resume replays the home tab. The method
			// returns false whatever the key.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				shepupage=1;
				finish();
			}
			return false;
			
	}
	//1首页2我的相册3发动态4我的好友51个人主页
	public void showPage(int page){
		// Maps a number to a tab click. The value 51 opens the personal page tab, and any other
		// unlisted value does nothing.
		switch (page) {
		case 1:
			home.performClick();
			break;
		case 2:
			wodexiangce.performClick();
			break;
		case 3:
			fadongtai.performClick();
			break;
		case 4:
			wodehaoyou.performClick();
			break;
		case 51:
			gerenzhuye.performClick();
			break;
		default:
			break;
		}
	}
	}
