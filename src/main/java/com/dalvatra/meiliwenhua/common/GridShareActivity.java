/*
 * A bottom share sheet that takes its share fields from intent extras. It positions the panel on
 * the first window focus, and on a button press animates the panel, then hands the chosen platform
 * index through button_handler. The handler either finishes the activity or starts a silent
 * ShareSDK OnekeyShare for that platform. Platform button constants double as indexes into
 * platforms, while BUTTON_CANCEL (200) lies outside that range and only finishes. shareLst reports
 * the share outcome, and force_close makes onResume finish the sheet shortly after the user
 * returns.
 */
package com.dalvatra.meiliwenhua.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.ui.ExpandAnimation;

import java.util.HashMap;

public class GridShareActivity extends BaseActivity implements View.OnClickListener
{
	public static int SHARE_NORMAL = 0;
	public static int SHARE_WEBVIEW = 1;				// 接入WEB页
	public static int BUTTON_CANCEL = 200;				// 取消按钮
	// 共享调用操作类型（即platforms的下标）
	public static int BUTTON_WEIXIN = 0;  				// 微信按钮
	/**
	 * Index 1 selects WechatMoments in platforms.
	 */
	public static int BUTTON_WEIXINTUAN = 1;
	public static int BUTTON_QQ = 2;    				// QQ按钮
	public static int BUTTON_QZONE = 3;					// 空间按钮
	public static int BUTTON_SINA = 4;					// 微博按钮

	//声明布局控件.
	LinearLayout pushLayout = null;

	int shareType = 0;					// 共享调用操作类型
	/**
	 * Ensures the panel setup in onWindowFocusChanged runs once; later focus changes, such as
	 * coming back from a share, skip it.
	 */
	boolean bFlag = false;
	String  title = "";
	String  content = "";
	String  content1 = "";
	String  imageURL = "";
	String  imageURL1 = "";
	String  shareIdx = "";
	String  linkURL = "";
	String  fileIdx = "";
	String  localImgPath = "";
	int call_type = SHARE_NORMAL;
	
	String param[] = new String[]{ "weixin", "weixintuandui", "sina", "qq", "renren", "qzone", "project", "video", "story", "school", "checkin"};

	/**
	 * The order must match the BUTTON_* values: 0 Wechat, 1 WechatMoments, 2 QQ, 3 QZone, 4
	 * SinaWeibo.
	 */
	String[] platforms = { Wechat.NAME,WechatMoments.NAME, QQ.NAME, QZone.NAME, SinaWeibo.NAME };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_share_layout);

		// 显示画面参数
		Intent it = getIntent();
		title    = it.getStringExtra("title");
			// Null extras are normalised to "" so the later concatenations and imageURL1.equals
			// never meet null.
			title = title == null ? "" : title;
		content  = it.getStringExtra("content");
			content = content == null ? "" : content;
		content1  = it.getStringExtra("content1");
			content1 = content1 == null ? "" : content1;
		imageURL = it.getStringExtra("imageURL");
			imageURL = imageURL == null ? "" : imageURL;
		imageURL1 = it.getStringExtra("imageURL1");
			imageURL1 = imageURL1 == null ? "" : imageURL1;
		localImgPath = it.getStringExtra("localImgPath");
			localImgPath = localImgPath == null ? "" : localImgPath;
			
		shareIdx = it.getStringExtra("shareIdx");
		fileIdx = it.getStringExtra("fileIdx");
		linkURL = it.getStringExtra("linkURL");
			linkURL = linkURL == null ? "" : linkURL;
		call_type = it.getIntExtra("call_type", SHARE_NORMAL);

		// 取消按钮
		Button btn = (Button) findViewById(R.id.btnCancel);
		   btn.setOnClickListener(this);
		// 微信按钮
		btn = (Button) findViewById(R.id.btnWeixin);
			btn.setOnClickListener(this);
		// 微信朋友圈按钮
		btn = (Button) findViewById(R.id.btnWeixintuan);
			btn.setOnClickListener(this);
		// QQ按钮
		btn = (Button) findViewById(R.id.btnQQ);
			btn.setOnClickListener(this);
		// 空间按钮
		btn = (Button) findViewById(R.id.btnKongjian);
			btn.setOnClickListener(this);
		// 微博按钮
		btn = (Button) findViewById(R.id.btnSina);
			btn.setOnClickListener(this);

		// 布局对象
		pushLayout = (LinearLayout) findViewById(R.id.pushLayout);
			// INVISIBLE rather than GONE keeps the panel in layout, so its height can be measured
			// when focus first arrives.
			pushLayout.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
	    super.onWindowFocusChanged(hasFocus);
	    if (!bFlag)
		{
			bFlag = true;
			RelativeLayout.LayoutParams layoutParams =
				(RelativeLayout.LayoutParams)pushLayout.getLayoutParams();
			// A bottom margin of minus the panel height (for example -400 for a 400 px panel)
			// places the panel just below its parent's bottom edge before the animation starts.
			layoutParams.bottomMargin = pushLayout.getHeight() * -1;
			pushLayout.setVisibility(View.GONE);
			ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
			pushLayout.startAnimation(expandAni);
		}
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
	{
		super.onApplyThemeResource(theme, resid, first);
		// Applies a translucent, title-less style on top of any theme, so the calling screen stays
		// visible behind the sheet.
		theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			// 取消按钮
			case R.id.btnCancel:
			{
				hidePane(BUTTON_CANCEL);
				break;
			}
			// 微信按钮
			case R.id.btnWeixin:
			{
				hidePane(BUTTON_WEIXIN);
				break;
			}
			// 微信朋友圈按钮
			case R.id.btnWeixintuan:
			{
				// Disabling the button stops a second tap from wrapping the title again. For
				// example, title "A" and content "B" become "【A】B".
				v.setEnabled(false);
				title = "【" + title + "】" + content;
				hidePane(BUTTON_WEIXINTUAN);
				break;
			}
			// QQ按钮
			case R.id.btnQQ:
			{
				hidePane(BUTTON_QQ);
				break;
			}
			// 微博按钮
			case R.id.btnSina:
			{
				// For example, content "B", content1 "C" and link "L" give "《B》CL". imageURL1
				// replaces imageURL only when it is non-empty.
				content = "《" + content + "》" + content1 + linkURL;
				imageURL = imageURL1.equals("") ? imageURL : imageURL1;
				hidePane(BUTTON_SINA);
				break;
			}
			// 空间按钮
			case R.id.btnKongjian:
			{
				hidePane(BUTTON_QZONE);
				break;
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * shareType is always a valid platforms index here, because button_handler routes
	 * BUTTON_CANCEL to finish instead.
	 */
	private void doShare() {
		// 微信/微信朋友圈/QQ/QQ空间/新浪微博
		showShare(mContext, true, platforms[shareType], title, content, linkURL,
				imageURL, call_type, httpHandler);
	}

	// PlatformActionListener
	PlatformActionListener shareLst = new PlatformActionListener() {
		@Override
		public void onError(Platform platform, int i, Throwable throwable) {
			// The error code from the share platform is logged under tag "shareSDk" before the
			// toast.
			Log.d("shareSDk",String.valueOf(i));
			Utils.moveToFront(mContext);
			shortToast("分享失败！");
		}

		@Override
		public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
			Utils.moveToFront(mContext);
			shortToast("分享成功！");
		}

		@Override
		public void onCancel(Platform platform, int i) {
			Utils.moveToFront(mContext);
			shortToast("分享取消！");
		}
	};

	private void showShare(Context context, boolean silent, String platform, String title,
			String text, String url, String image_url, int imgType, Handler handler) {

		OnekeyShare oks = new OnekeyShare();
		oks.setSilent(silent);

		// doShare always passes an element of platforms, so the platform is always set on that
		// path.
		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.setDialogMode();

		// 关闭SSO授权
		oks.disableSSOWhenAuthorize();

		// title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
		oks.setTitle(title);
		// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		oks.setTitleUrl(url);

		// text是分享文本，所有平台都需要这个字段
		oks.setText(text);

		// imageUrl是图片的网络路径；url仅在微信（包括好友和朋友圈）中使用
		oks.setImageUrl(image_url);
		// The same link is used as titleUrl, url and siteUrl.
		oks.setUrl(url);
		// comment是我对这条分享的评论，仅在人人网和QQ空间使用
		oks.setComment(title);
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(context.getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(url);
		// venueName是分享社区名称，仅在Foursquare使用
		oks.setVenueName("ShareSDK");
		// venueDescription是分享社区描述，仅在Foursquare使用
		oks.setVenueDescription("This is a beautiful place!");


		// 分享结果回调
		oks.setCallback(shareLst);

		Bitmap enableLogo = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher);
		String label = "ShareSDK";
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
			}
		};
		// Adds a custom entry with the launcher icon whose click listener does nothing.
		oks.setCustomerLogo(enableLogo, label, listener);

		oks.show(context);
	}


	// 跳转画面处理
	private void gotoHandler(int type)
	{
		// Posting a message rather than calling directly lets the share or finish start in a later
		// main-loop turn, after onAnimationEnd has returned.
		Message msg = button_handler.obtainMessage();
		Bundle b = new Bundle();
		// 存放操作类型
		b.putInt("type",  type);
		msg.setData(b);
		button_handler.sendMessage(msg);
	}

	// 隐藏画面
	protected void hidePane(final int type)
	{
		// The chosen action waits for this animation to end; only then does gotoHandler dispatch
		// the type.
		ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
		expandAni.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				gotoHandler(type);
			}
		});
		pushLayout.startAnimation(expandAni);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// -1 equals Activity.RESULT_OK, so any other result code finishes the sheet.
		if(resultCode != -1)
		{
			finish();
		}
	}

	// 处理线程
	private Handler button_handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// 取得画面操作处理类型
			int type = msg.getData().getInt("type");
			shareType = type;

			// Set before either branch. The next onResume, typically on returning from the share
			// app, then schedules finish.
			force_close = true;
			// 取消按钮
			if (type == BUTTON_CANCEL)
			{
				finish();
			}
			else
			{
				shareType = type;
				doShare();
			}
		}
	};

	View.OnClickListener huichangquanLst = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			

		}
	};

	boolean force_close = false;
	@Override
	protected void onResume() {
		if (force_close) {
			// After a 500 ms delay the sheet finishes, but only if force_close is still set. The
			// flag is cleared first so the finish happens only once. The flag starts false, so the
			// first resume after creation does nothing.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mContext != null && force_close) {
						force_close = false;
						finish();
					}
				}
			}, 500);
		}
		super.onResume();
	}
}
