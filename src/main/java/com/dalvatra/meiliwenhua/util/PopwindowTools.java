/*
 * Builds an emoji picker popup: a grid filled from the application's FaceConversionUtil, shown
 * below a given view, with item clicks passed to a listener the caller supplies. The popup is
 * created once in the constructor and reused by every show and dismiss.
 */
package com.dalvatra.meiliwenhua.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.adapter.FaceAdapter;
import com.dalvatra.meiliwenhua.faceutils.ChatEmoji;
import com.dalvatra.meiliwenhua.faceutils.FaceConversionUtil;

import java.util.List;

public class PopwindowTools {
	public static List<ChatEmoji> emojis;
	private PopupWindow popupWindow;
	private Activity context;
	private int SCREEN_W, SCREEN_Y;
	private GridView gridView;
	private FinalHttp finalHttp;
	private FaceConversionUtil faceConversionUtil;
	public PopwindowTools(Context context) {
		// The cast requires an Activity context; the size is 90% of the screen width by 30% of its
		// height, e.g. 1080×1920 gives 972×576 pixels.
		this.context = (Activity) context;
		this.SCREEN_W = (int) (this.context.getResources().getDisplayMetrics().widthPixels*0.9);
		this.SCREEN_Y= (int) (this.context.getResources().getDisplayMetrics().heightPixels*0.3);
		initPopupWindow();
	}

	private void initPopupWindow() {
		// popupWindow is still null during construction, so this always takes the branch that
		// builds the popup.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			getPop();
		}
	}

	private FaceAdapter adapter;
	private void getPop() {
		View contentView = View.inflate(context, R.layout.popwindow_dialog, null);
		initView(contentView);
		popupWindow = new PopupWindow(contentView, SCREEN_W, SCREEN_Y, true);
		// A background drawable is set so the focusable popup can be closed by touches outside it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

			}
		});
	}

	private void initView(View contentView) {
		gridView=(GridView) contentView.findViewById(R.id.faceGradView);
		// The static emojis list is replaced with the application's list each time a picker is
		// built.
		emojis = AppApplication.instance.faceConversionUtil.getEmojis();
		adapter=new FaceAdapter(context, emojis);
		gridView.setAdapter(adapter);
	}
	/**
	 * gridView exists from construction on, so this can be called before the popup is first shown.
	 */
	public void setListener(AdapterView.OnItemClickListener listener){
		gridView.setOnItemClickListener(listener);
	}

	/**
	 * 在 parent 下方弹出表情面板
	 * 
	 * @param parent
	 */
	public void showAtLocation(View parent) {
		// Drops down 10 pixels below parent, aligned with its left edge.
		popupWindow.showAsDropDown(parent, 0, 10);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
	private Handler setHandler;
}
