/*
 * Builds a reading-menu popup with five TextView buttons and forwards each click to the
 * MyOnClickListener the caller sets. The popup spans the full screen width and a tenth of its
 * height, and is created once in the constructor. It is shown docked at the bottom of the screen.
 */
package com.dalvatra.meiliwenhua.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;

public class ReadUtils implements View.OnClickListener {
	private Activity context;
	private PopupWindow popupWindow;
	private int SCREEN_W, SCREEN_Y;
	private FinalHttp finalHttp;
	private DialogTools dialogTools;
	private TextView mulu, shuqian, fontsizejia, fontsizejian, back;

	public ReadUtils(Context context) {
		this.context = (Activity) context;
		this.SCREEN_W = this.context.getResources().getDisplayMetrics().widthPixels;
		// For example, a 1080×1920 screen gives a 1080×192 popup.
		this.SCREEN_Y = (int) (this.context.getResources().getDisplayMetrics().heightPixels * 0.1);
		initPopupWindow();
	}

	private void initPopupWindow() {
		// popupWindow is null during construction, so the popup is always built here.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			getPop();
		}
	}

	private void getPop() {
		View contentView = View.inflate(context, R.layout.bookmenu_dialog, null);
		initView(contentView);
		popupWindow = new PopupWindow(contentView, SCREEN_W, SCREEN_Y, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

			}
		});
	}

	private void initView(View contentView) {
		// Each of the five views routes its clicks to this class's onClick.
		dialogTools = new DialogTools(context);
		finalHttp = AppApplication.instance.getFinalHttp();
		mulu = (TextView) contentView.findViewById(R.id.mulu);
		shuqian = (TextView) contentView.findViewById(R.id.shuqian);
		fontsizejia = (TextView) contentView.findViewById(R.id.fontsizejia);
		fontsizejian = (TextView) contentView.findViewById(R.id.fontsizejian);
		back = (TextView) contentView.findViewById(R.id.back);
		mulu.setOnClickListener(this);
		shuqian.setOnClickListener(this);
		fontsizejia.setOnClickListener(this);
		fontsizejian.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	/**
	 * 在屏幕底部弹出阅读菜单
	 * 
	 * @param parent
	 */
	public void showAtLocation(View parent) {
		// Placed at the bottom of the window that parent belongs to, with no offset.
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	@Override
	public void onClick(View view) {
		// setListener must be called before any click, since each case calls listener without a
		// null check; ids not listed fall through to default and are ignored.
		switch (view.getId()) {
		case R.id.back:
			listener.back();
			break;
		case R.id.mulu:
			listener.intoMulu();
			break;
		case R.id.shuqian:
			listener.addMark();
			break;
		case R.id.fontsizejia:
			listener.jiaFont();
			break;
		case R.id.fontsizejian:
			listener.jianFont();
			break;
		default:
			break;
		}
	}

	private MyOnClickListener listener;

	public void setListener(MyOnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Callback set through setListener; each method matches one menu view's id in onClick.
	 */
	public interface MyOnClickListener {
		public void jianFont();

		public void jiaFont();

		public void addMark();

		public void intoMulu();

		public void back();
	}
}
