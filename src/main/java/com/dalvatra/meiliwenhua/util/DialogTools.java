/*
 * Builds and shows modal dialogs with no title and a white background: a confirm/cancel prompt,
 * and two pickers with a camera and a gallery choice. Every show method creates a new Dialog and
 * stores it in the shared field, so dismiss() always closes the most recently shown one. Picker
 * clicks come back through onClick, which forwards them to the CallBack set by setListener. Call
 * setListener before the user can tap a picker row.
 */
package com.dalvatra.meiliwenhua.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.BaseActivity;
import com.dalvatra.meiliwenhua.R;

public class DialogTools implements View.OnClickListener{
	/**
	 * Used both to create each Dialog and to inflate its layout.
	 */
	private Context context;
	/**
	 * Replaced on every show call, so a dialog shown earlier can no longer be reached through
	 * dismiss().
	 */
	private Dialog dialog;
	/**
	 * Null until setListener is called; while null, picker row taps do nothing.
	 */
	private CallBack callBack;

	public DialogTools(Context context) {
		super();
		this.context = context;
	}

	public void showDialogConfirm(String remindText,String btnText,OnClickListener btn_okListener) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back key and outside taps cannot close the dialog, so only a button listener or
		// dismiss() closes it.
		dialog.setCancelable(false);

		// 为确认框设置背景
		dialog.getWindow().setBackgroundDrawableResource(
				R.color.white);

		View dialogView = View.inflate(context,
				R.layout.dialog_confirm, null);
		TextView tv_remind = (TextView) dialogView
				.findViewById(R.id.tv_remind);
		Button btn_ok = (Button) dialogView
				.findViewById(R.id.btn_ok);
		Button btn_cancle = (Button) dialogView
				.findViewById(R.id.btn_cancle);
		
		// A null or empty btnText keeps the OK label from the dialog_confirm layout.
		if(btnText != null && !btnText.equals("")){
			btn_ok.setText(btnText);
		}
		tv_remind.setText(remindText);


		// The OK listener is not wrapped with a dismiss, so it must call dismiss() itself if the
		// dialog should close.
		btn_ok.setOnClickListener(btn_okListener);
		btn_cancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();		
			}
		});

	
		dialog.setContentView(dialogView);
		dialog.show();
	}

	/**
	 * Same dialog as the three-argument showDialogConfirm.
	 */
	public void showDialogBack(String remindText,String btnText,OnClickListener btn_okListener) {
		showDialogConfirm(remindText, btnText, btn_okListener);
	}
	public void showDialogConfirm(String remindText,String btnText,OnClickListener btn_okListener,OnClickListener btn_cancleListener) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);

		// 为确认框设置背景
		dialog.getWindow().setBackgroundDrawableResource(
				R.color.white);

		View dialogView = View.inflate(context,
				R.layout.dialog_confirm, null);
		TextView tv_remind = (TextView) dialogView
				.findViewById(R.id.tv_remind);
		Button btn_ok = (Button) dialogView
				.findViewById(R.id.btn_ok);
		Button btn_cancle = (Button) dialogView
				.findViewById(R.id.btn_cancle);
		
		if(btnText != null && !btnText.equals("")){
			btn_ok.setText(btnText);
		}
		tv_remind.setText(remindText);


		btn_ok.setOnClickListener(btn_okListener);
		// Unlike the three-argument version, cancel no longer closes the dialog on its own, so
		// btn_cancleListener has to call dismiss().
		btn_cancle.setOnClickListener(btn_cancleListener);

	
		dialog.setContentView(dialogView);
		dialog.show();
	}
	public void showDialogCamera() {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);

		// 为确认框设置背景
		dialog.getWindow().setBackgroundDrawableResource(
				R.color.white);
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		// Truncated to int; for example SCREEN_Y 1920 gives 576 and SCREEN_W 1080 gives 864.
		p.height = (int) (BaseActivity.SCREEN_Y * 0.3);// 高度设置为屏幕的0.3
		p.width = (int) (BaseActivity.SCREEN_W * 0.8);
		dialog.getWindow().setAttributes(p);
		

		View dialogView = View.inflate(context,
				R.layout.dialog_camera, null);
		LinearLayout ll_camera = (LinearLayout) dialogView
				.findViewById(R.id.ll_camera);
		LinearLayout ll_gallery = (LinearLayout) dialogView
				.findViewById(R.id.ll_gallery);
		Button btn_cancle = (Button) dialogView
				.findViewById(R.id.btn_cancle);
		

		
		// Both rows go to this class's onClick, which tells them apart by view id.
		ll_camera.setOnClickListener(this);
		ll_gallery.setOnClickListener(this);
		btn_cancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();		
			}
		});

	
		dialog.setContentView(dialogView);
		dialog.show();
	}
	public void showDialogMDou() {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);

		// 为确认框设置背景
		dialog.getWindow().setBackgroundDrawableResource(
				R.color.white);
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		// For example SCREEN_Y 1920 gives 768 and SCREEN_W 1080 gives 972.
		p.height = (int) (BaseActivity.SCREEN_Y * 0.4);// 高度设置为屏幕的0.4
		p.width = (int) (BaseActivity.SCREEN_W * 0.9);
		dialog.getWindow().setAttributes(p);
		

		View dialogView = View.inflate(context,
				R.layout.dialog_md, null);
		// dialog_md uses the same ll_camera and ll_gallery ids as dialog_camera, so onClick
		// handles both dialogs with the same switch.
		LinearLayout ll_camera = (LinearLayout) dialogView
				.findViewById(R.id.ll_camera);
		LinearLayout ll_gallery = (LinearLayout) dialogView
				.findViewById(R.id.ll_gallery);
		Button btn_cancle = (Button) dialogView
				.findViewById(R.id.btn_cancle);
		

		
		ll_camera.setOnClickListener(this);
		ll_gallery.setOnClickListener(this);
		btn_cancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();		
			}
		});

	
		dialog.setContentView(dialogView);
		dialog.show();
	}
	public void dismiss(){
		if(dialog!=null){
			dialog.dismiss();		
		}
	}
	/**
	 * leftBtn is called for the ll_camera row and rightBtn for the ll_gallery row.
	 */
	public interface CallBack{
		public void leftBtn();
		public void rightBtn();
	}
	public void setListener(CallBack callBack){
		this.callBack = callBack;
	}
	@Override
	public void onClick(View v) {
		if(callBack!=null){
			switch (v.getId()) {
			case R.id.ll_camera:
				
				callBack.leftBtn();
				break;
			case R.id.ll_gallery:
				
				callBack.rightBtn();
				break;

			default:
				break;
			}
		}
	}

}
