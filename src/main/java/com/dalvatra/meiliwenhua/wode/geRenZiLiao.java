/*
 * Shows the signed-in user's profile and lets the user edit it, change the avatar and pick a
 * birthday. Fields are filled from myglobal.user, and the edited values are posted to the server
 * when Save is tapped. On a "1" result code pathhandler writes the same values to local storage
 * with Utils.setUserInfo, reloads myglobal.user and sends a local USER_DATA_CHANGED broadcast. The
 * avatar goes through several steps: a permission check, an action sheet, the camera (request 34)
 * or gallery (33), cropping (35), compression, and then uploadPhoto. mSrcFile, mDestFile and the
 * nYear/nMonth/nDay fields carry state between these callbacks, so the order of the activity
 * results matters.
 */
package com.dalvatra.meiliwenhua.wode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.contribute.ActionSheetActivity;
import com.dalvatra.meiliwenhua.crop.CropImage;
import com.dalvatra.meiliwenhua.crop.ImageUtil;
import com.dalvatra.meiliwenhua.crop.InternalStorageContentProvider;
import com.dalvatra.meiliwenhua.data.ActionItem;
import com.dalvatra.meiliwenhua.data.UserInfo;
import com.dalvatra.meiliwenhua.ui.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class geRenZiLiao extends BaseActivity{
	private TextView name, xingbie, shengri, md, hydj, jf, save,nc, address;
	private RoundedImageView tx;
	private EditText nicheng;
	private EditText dianhua;
	private EditText youxiang;
	private EditText qq;
	/**
	 * Set in initView to the same object as myglobal.user; the address codes sent on save are read
	 * from this object, not from any view.
	 */
	public UserInfo userInfo;
	private RelativeLayout srlayout, xblayout,xxdz;
	private LinearLayout title_left_button, vip;
	
	/**
	 * Copied from the user in setView; being static, it is shared by every instance of this
	 * activity.
	 */
	private static String nicknameChange="";
	
	/**
	 * Chooses which ActionSheetActivity return codes are understood in the SELECT_IMAGE_MODE
	 * branch of onActivityResult.
	 */
	boolean isLogoSelector = false;// 是否是Logo选择器
	/**
	 * Used as ActionItem ids for the action sheet and compared with the "selected" extra it
	 * returns.
	 */
	private static final int TAKE_PICTURE_MODE = 1000;// 拍照上传
	private static final int CHOOSE_GALLERY_MODE = 1001;
	/**
	 * Matched in onRequestPermissionsResult so that results for other requests are ignored.
	 */
	private static final int REQ_PERMISSION = 2001;// 权限申请的返回码

	/** 临时文件名称 */
	public static final String TEMP_FILE_NAME = "zuopin_image";
	/** 临时文件扩展名 */
	public static final String TEMP_FILE_EXT = ".jpg";
	/**
	 * Request codes for the action sheet and the address editor; gallery, camera and crop use the
	 * literal codes 33, 34 and 35.
	 */
	private static final int SELECT_IMAGE_MODE = 421;
	private static final int EDIT_ADDRESS = 422;
	/**
	 * Camera output file, created once by createNewSrcFile and later used as the crop source for
	 * photos.
	 */
	private File mSrcFile = null;
	/**
	 * Cache file that the crop writes to and uploadPhoto sends; a new File object is made for each
	 * gallery or camera result.
	 */
	private File mDestFile = null;
	
	/**
	 * Server URL of the newly uploaded avatar, set by the upload handler and read again by the
	 * image-loading callback.
	 */
	String filepath = "";
	
	/**
	 * Birthday chosen in the picker, with nMonth 1-based (1..12); nYear of 0 or less means nothing
	 * has been picked yet, so the picker opens at today.
	 */
	int nYear = 0;
	int nMonth = 0;
	int nDay = 0;
	
	/**
	 * True only after requestPermission finds both storage and camera permission granted.
	 */
	private boolean m_bPermissionGrant = false;
	private int showYear;
	/**
	 * Inflates the layout, then initView binds the views, fills them from the global user and
	 * prepares the camera file.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gerenziliao);
		initView();
	}

	private void initView() {
		name = (TextView) findViewById(R.id.name);
		tx = (RoundedImageView) findViewById(R.id.touxiang);
		nicheng = (EditText) findViewById(R.id.nicheng);
		vip = (LinearLayout) findViewById(R.id.vip);
		xingbie = (TextView) findViewById(R.id.xingbie);
		shengri = (TextView) findViewById(R.id.shengri);
		md = (TextView) findViewById(R.id.md);
		dianhua = (EditText) findViewById(R.id.dianhua);
		youxiang = (EditText) findViewById(R.id.youxiang);
		nc = (TextView) findViewById(R.id.nc);
		address = (TextView) findViewById(R.id.address);
		qq = (EditText) findViewById(R.id.qq);
		xxdz = (RelativeLayout) findViewById(R.id.xxdz);
		xblayout = (RelativeLayout) findViewById(R.id.xblayout);
		srlayout = (RelativeLayout) findViewById(R.id.srlayout);
		hydj = (TextView) findViewById(R.id.hydj);
		jf = (TextView) findViewById(R.id.jf);
		save = (TextView) findViewById(R.id.save);
		title_left_button = (LinearLayout) findViewById(R.id.title_left_button);
		
		// nc is made focusable and takes focus here; setView later moves focus to nicheng.
		nc.setFocusable(true);
		nc.setFocusableInTouchMode(true);
		nc.requestFocus();
		nc.requestFocusFromTouch();
		
		xxdz.setOnClickListener(this);
		xblayout.setOnClickListener(this);
		srlayout.setOnClickListener(this);
		save.setOnClickListener(this);
		tx.setOnClickListener(this);
		title_left_button.setOnClickListener(this);
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		// These four listeners act only when a field gains focus while it holds the "未设置"
		// placeholder: the text is cleared and a hint shown, so the user types into an empty
		// field.
		nicheng.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean b) {
				if (b) {
					String temp  = nicheng.getText().toString().trim();
					if("未设置".equals(temp)){
						nicheng.setText("");
						nicheng.setHint("请输入昵称");
					}
				}
			}
		});
		dianhua.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean b) {
				if (b) {
					String temp  = dianhua.getText().toString().trim();
					if("未设置".equals(temp)){
						dianhua.setText("");
						dianhua.setHint("请输入电话");
					}
				}
			}
		});
		qq.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean b) {
				if (b) {
					String temp  = qq.getText().toString().trim();
					if("未设置".equals(temp)){
						qq.setText("");
						qq.setHint("请输入QQ");
					}
				}
			}
		});
		youxiang.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean b) {
				if (b) {
					String temp  = youxiang.getText().toString().trim();
					if("未设置".equals(temp)){
						youxiang.setText("");
						youxiang.setHint("请输入邮箱");
					}
				}
			}
		});
		// setView must run after every view is bound, because it writes to all of them.
		userInfo = this.myglobal.user;
		setView(userInfo);
		
		createNewSrcFile();
	}

	/**
	 * Fills the views from the user; empty optional fields show "未设置", the same placeholder that
	 * getPathdata and pathhandler skip.
	 */
	private void setView(UserInfo userInfo) {
		nicknameChange = userInfo.nicknameChange;
		if("0".equals(nicknameChange)){
			nicheng.setEnabled(true);
		}else if("1".equals(nicknameChange)){
			nicheng.setEnabled(true);
		}
		name.setText(userInfo.nickname);
		showImageByLoader(userInfo.headImgUrl, tx, optionsUser, 3);
		// equals is called on vipType itself, so vipType must be non-null here.
		if (userInfo.vipType.equals("1")) {
			vip.setVisibility(View.VISIBLE);
		} else {
			vip.setVisibility(View.GONE);
		}
		if (userInfo.nickname != null && !"".equals(userInfo.nickname)) {
			nicheng.setText(userInfo.nickname);
		}else{
			nicheng.setText("未设置");
		}
		// Sex codes map "-1" to 未设置, "1" to 男 and "2" to 女; any other value leaves xingbie's
		// layout text as it is.
		if ("-1".equals(userInfo.sex)) {
			xingbie.setText("未设置");
		} else if ("1".equals(userInfo.sex)) {
			xingbie.setText("男");
		} else if ("2".equals(userInfo.sex)) {
			xingbie.setText("女");
		}
		if (userInfo.birthday != null && !"".equals(userInfo.birthday)) {
			shengri.setText(userInfo.birthday);
		}else{
			shengri.setText("未设置");
		}
		if (userInfo.mobileNo != null && !"".equals(userInfo.mobileNo)) {
			dianhua.setText(userInfo.mobileNo);
		}else{
			dianhua.setText("未设置");
		}
		if (userInfo.email != null && !"".equals(userInfo.email)) {
			youxiang.setText(userInfo.email);
		}else{
			youxiang.setText("未设置");
		}
		if (userInfo.qqNo != null && !"".equals(userInfo.qqNo)) {
			qq.setText(userInfo.qqNo);
		}else{
			qq.setText("未设置");
		}
		// The address is shown only when provinceName is present; areaName joins the string only
		// when it is non-empty, and otherwise province, city and address are joined.
		if(userInfo.provinceName != null && !"".equals(userInfo.provinceName)){
			if(userInfo.areaName != null && !"".equals(userInfo.areaName)){
				address.setText(userInfo.provinceName + userInfo.cityName + userInfo.areaName + userInfo.address);
			}else{
				address.setText(userInfo.provinceName + userInfo.cityName + userInfo.address);
			}
			
		}
		// An empty coin count shows a loading text instead of a number.
		if (userInfo.meiCoin != null && !"".equals(userInfo.meiCoin)) {
			md.setText(userInfo.meiCoin);
		}else{
			md.setText("加载中...");
		}
		if ("-1".equals(userInfo.vipType)) {
			hydj.setText("会员等级:普通用户 ");
		} else if ("1".equals(userInfo.vipType)) {
			hydj.setText("会员等级:vip ");
		} else if ("2".equals(userInfo.vipType)) {
			hydj.setText("会员等级:超级vip ");
		}
		jf.setText(userInfo.rankScore);
		nicheng.requestFocus();
	}

	/**
	 * Every branch runs its action only when ButCommonUtils.isFastDoubleClick() returns false.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_button:
		case R.id.ivTopBack:
			if (!ButCommonUtils.isFastDoubleClick()) {
				finish();
			}
			break;
		case R.id.save:
			// Focus moves to nicheng before the field values are read for saving.
			nicheng.requestFocus();
			if (!ButCommonUtils.isFastDoubleClick()) {
				getPathdata();
			}
			break;
		case R.id.touxiang:
			if (!ButCommonUtils.isFastDoubleClick()) {
				// requestPermission decides synchronously; if it had to ask, the flag is false and
				// the picker is opened later from onRequestPermissionsResult instead.
				requestPermission();	// 调用权限管理
				if(m_bPermissionGrant) getPhotoFromCameraOrAlbum(false);
			}
			break;
		case R.id.xblayout:
			if (!ButCommonUtils.isFastDoubleClick()) {
				// The dialog is shown before its window content and width are set; the width is
				// 80% of the screen, so 1080 px gives 864.
				final AlertDialog dlg = new AlertDialog.Builder(geRenZiLiao.this)
						.create();
				dlg.show();
				Window window = dlg.getWindow();
				window.setContentView(R.layout.im_myd);
				WindowManager.LayoutParams p = window.getAttributes();
				p.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
				window.setAttributes(p);
				Button ok = (Button) window
						.findViewById(R.id.ok);// 获取button实例
				Button cancel = (Button) window
						.findViewById(R.id.cancel);// 获取button实例
				final RadioButton nan= (RadioButton) window
						.findViewById(R.id.nan);// 获取radiobutton实例
				final RadioButton nv=(RadioButton) window
						.findViewById(R.id.nv);// 获取radiobutton实例

				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
				ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// If neither radio button is checked, xingbie keeps its current text.
						if (nan.isChecked()){
							xingbie.setText("男");
						} else if (nv.isChecked()){
							xingbie.setText("女");
						}
						dlg.dismiss();
					}
				});
			}
			break;
		case R.id.srlayout:
			if (!ButCommonUtils.isFastDoubleClick()) {
				// Type 0 is the only type setDate handles, and it edits the birthday.
				setDate(0);
			}
			break;

		case R.id.xxdz:
			if (!ButCommonUtils.isFastDoubleClick()) {
				// The address editor returns under EDIT_ADDRESS; onActivityResult handles the
				// result.
				Intent intent = new Intent(this, xiangXiDiZhi.class);
				startActivityForResult(intent, EDIT_ADDRESS);
			}
			break;
		}

	}

	// 申请权限
	private void requestPermission() {
		// Checks storage first, then the camera, and asks for only one missing permission per
		// call. Getting both can take two rounds, because the result handler calls this method
		// again and it then asks for the camera. Any exception leaves the flag false.
		try {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				String[] tmp = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, tmp, REQ_PERMISSION);
				m_bPermissionGrant = false;
				return;
			}
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
				String[] tmp = { Manifest.permission.CAMERA };
				ActivityCompat.requestPermissions(this, tmp, REQ_PERMISSION);
				m_bPermissionGrant = false;
				return;
			}
			m_bPermissionGrant = true;
		} catch (Exception exc) {
			exc.printStackTrace();
			m_bPermissionGrant = false;
		}
	}

	/**
	 * Only the first grant result is checked, since each request asks for one permission. On a
	 * grant the check runs again, which may ask for the next permission or open the picker; a
	 * denial ends the chain without a message.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQ_PERMISSION) {
			return;
		}
		if (grantResults.length <= 0) return;
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			requestPermission();
			if(m_bPermissionGrant) {
				getPhotoFromCameraOrAlbum(false);
			}
		}
	}

	/**
	 * Builds the form fields for the update. userId is always sent, and the address codes come
	 * from userInfo when non-empty. Sex is derived from xingbie's text: 男 gives "1", 女 gives "2",
	 * and anything else, including 未设置, gives "-1". Nickname, birthday, phone, QQ and email are
	 * sent only when they are neither empty nor the placeholder; all but the birthday are trimmed.
	 */
	private void getPathdata() {
		if (ServerUrl.isNetworkConnected(this)) {
			try {
				showWaitingView();
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("userId", userInfo.id);
				if(userInfo.provinceCode != null && !"".equals(userInfo.provinceCode)){
					fields.put("provinceCode", userInfo.provinceCode);
				}
				if(userInfo.cityCode != null && !"".equals(userInfo.cityCode)){
					fields.put("cityCode", userInfo.cityCode);
				}
				if(userInfo.areaCode != null && !"".equals(userInfo.areaCode)){
					fields.put("areaCode", userInfo.areaCode);
				}
				if(userInfo.address != null && !"".equals(userInfo.address)){
					fields.put("address", userInfo.address);
				}
				if(xingbie.getText() != null && "男".equals(xingbie.getText().toString())){
					fields.put("sex", "1");
				}else if(xingbie.getText() != null && "女".equals(xingbie.getText().toString())){
					fields.put("sex", "2");
				}else{
					fields.put("sex", "-1");
				}
				if (nicheng.getText() != null && !"未设置".equals(nicheng.getText().toString()) && !"".equals(nicheng.getText().toString())) {
					fields.put("nickname", nicheng.getText().toString().trim());
				}
				if (shengri.getText() != null && !"未设置".equals(shengri.getText().toString()) && !"".equals(shengri.getText().toString())) {
					fields.put("birthday", shengri.getText().toString());
				}
				if (dianhua.getText() != null && !"未设置".equals(dianhua.getText().toString()) && !"".equals(dianhua.getText().toString())) {
					fields.put("mobileNo", dianhua.getText().toString().trim());
				}
				if (qq.getText() != null && !"未设置".equals(qq.getText().toString()) && !"".equals(qq.getText().toString())) {
					fields.put("qqNo", qq.getText().toString().trim());
				}
				if (youxiang.getText() != null && !"未设置".equals(youxiang.getText().toString()) && !"".equals(youxiang.getText().toString())) {
					fields.put("email", youxiang.getText().toString().trim());
				}

				// postMap delivers the server's reply to pathhandler, which hides the waiting
				// view.
				postMap("http://app-server.example:8080/mlwh-app/userInfo/updateUserInfo.do", fields, pathhandler);
				showWaitingView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// When there is no network no request is made; only a toast is shown.
			if (geRenZiLiao.this != null) {
				shortToast("网络连接不可用");
			}
		}
	}

	/**
	 * A msg.what of 0 carries the reply map, and any other value is shown as a network failure.
	 */
	private Handler pathhandler = new Handler() {
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
				case 0:

					@SuppressWarnings("unchecked")
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					try {

						// resultCode is turned into a string, so both "1" and the number 1 count
						// as success.
						String status = "" + result.get("resultCode");
						if("1".equals(status)){
							shortToast("保存成功");
							// Stores locally the same values, with the same rules, that
							// getPathdata sent, so the local copy matches the server update.
							if(userInfo.provinceCode != null && !"".equals(userInfo.provinceCode)){
								Utils.setUserInfo(mContext,"provinceCode", userInfo.provinceCode);
							}
							if(userInfo.cityCode != null && !"".equals(userInfo.cityCode)){
								Utils.setUserInfo(mContext,"cityCode", userInfo.cityCode);
							}
							if(userInfo.areaCode != null && !"".equals(userInfo.areaCode)){
								Utils.setUserInfo(mContext,"areaCode", userInfo.areaCode);
							}
							if(userInfo.address != null && !"".equals(userInfo.address)){
								Utils.setUserInfo(mContext,"address", userInfo.address);
							}
							if(xingbie.getText() != null && "男".equals(xingbie.getText().toString())){
								Utils.setUserInfo(mContext,"sex", "1");
							}else if(xingbie.getText() != null && "女".equals(xingbie.getText().toString())){
								Utils.setUserInfo(mContext,"sex", "2");
							}else{
								Utils.setUserInfo(mContext,"sex", "-1");
							}
							if (nicheng.getText() != null && !"未设置".equals(nicheng.getText().toString()) && !"".equals(nicheng.getText().toString())) {
								Utils.setUserInfo(mContext,"nickname", nicheng.getText().toString().trim());
							}
							if (shengri.getText() != null && !"未设置".equals(shengri.getText().toString()) && !"".equals(shengri.getText().toString())) {
								Utils.setUserInfo(mContext,"birthday", shengri.getText().toString());
							}
							if (dianhua.getText() != null && !"未设置".equals(dianhua.getText().toString()) && !"".equals(dianhua.getText().toString())) {
								Utils.setUserInfo(mContext,"mobileNo", dianhua.getText().toString().trim());
							}
							if (qq.getText() != null && !"未设置".equals(qq.getText().toString()) && !"".equals(qq.getText().toString())) {
								Utils.setUserInfo(mContext,"qqNo", qq.getText().toString().trim());
							}
							if (youxiang.getText() != null && !"未设置".equals(youxiang.getText().toString()) && !"".equals(youxiang.getText().toString())) {
								Utils.setUserInfo(mContext,"email", youxiang.getText().toString().trim());
							}
							// Reloads the global user from local storage; userInfo still points to
							// the object it was given in initView.
							myglobal.user = Utils.getUserInfo(mContext);

							name.setText(myglobal.user.nickname);

							// A local broadcast lets other screens of the app refresh their user
							// data.
							Intent theIntent = new Intent("com.dalvatra.meiliwenhua.wode.USER_DATA_CHANGED");
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
						}else{
							if (geRenZiLiao.this != null) {
								String message =  "" + result.get("resultMsg");
								shortToast(message);
							}
						}


					} catch (Exception e) {
						shortToast("抱歉数据异常");
					}

					break;
				default:
					if (geRenZiLiao.this != null) {
						shortToast("网路不给力!");
					}
					break;
			}
		}
	};

	/**
	 * In logo mode only a flag is passed to the action sheet. Otherwise it gets two items whose
	 * ids are TAKE_PICTURE_MODE and CHOOSE_GALLERY_MODE, and the chosen id comes back as the
	 * "selected" extra under SELECT_IMAGE_MODE.
	 */
	public void getPhotoFromCameraOrAlbum(boolean isLogoSelector) {

		Intent it = new Intent(this, ActionSheetActivity.class);
		if (isLogoSelector) {
			it.putExtra("isLogoSelector", true);
		} else {
			ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
			actionList.add(new ActionItem(TAKE_PICTURE_MODE, "拍  照", 0));
			actionList.add(new ActionItem(CHOOSE_GALLERY_MODE, "选择本地图片", 1));
			it.putParcelableArrayListExtra("actionList", actionList);
			it.putExtra("actionList", actionList);
		}
		startActivityForResult(it, SELECT_IMAGE_MODE);
	}

	/**
	 * Create a file to store the image
	 */
	public void createNewSrcFile() {
		// Runs only while mSrcFile is null, so one camera file path is reused. It is placed at the
		// external storage root when that is mounted, otherwise in the app's files directory.
		if (mSrcFile == null) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state))
				mSrcFile = new File(Environment.getExternalStorageDirectory(),
						"sz_temp" + TEMP_FILE_EXT);
			else
				mSrcFile = new File(getFilesDir(), "sz_temp" + TEMP_FILE_EXT);
		}
	}

	/**
	 * Every call points at the same cache path, so each new pick overwrites the previous temporary
	 * image.
	 */
	public void createNewDstFile() {
		String cache_path = myglobal.cache_path;

		mDestFile = new File(cache_path, TEMP_FILE_NAME + TEMP_FILE_EXT);
	}

	/**
	 * An aspect ratio of 200:200 asks for a square crop; the result comes back under request code
	 * 35.
	 */
	private void startCropImage(final String srcPath, String destPath) {
		final Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", srcPath);
		intent.putExtra("dest-path", destPath);
		intent.putExtra("scale", true);
		intent.putExtra("originalEnabled", false);
		intent.putExtra("aspectX", 200);// 裁剪宽高比
		intent.putExtra("aspectY", 200);
		startActivityForResult(intent, 35);// 处理按完成返回的图片
	}

	/**
	 * 拍摄照片
	 *
	 */
	private void takePicture() {
		// resolveActivity makes sure some camera app exists first. Below Android N a file Uri to
		// mSrcFile is passed, or the internal provider Uri when storage is not mounted. From N on,
		// file Uris cannot be shared with other apps, so a MediaStore row whose DATA points at
		// mSrcFile is inserted and its content Uri is passed instead.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(mContext.getPackageManager()) != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

				try {

					String state = Environment.getExternalStorageState();
					Uri mImageCaptureUri;
					if (Environment.MEDIA_MOUNTED.equals(state)) {
						mImageCaptureUri = Uri.fromFile(mSrcFile);
					} else {
						mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
					}
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
					intent.putExtra("return-data", true);

					startActivityForResult(intent, 34);
				} catch (ActivityNotFoundException e) {

				}
			} else {
				ContentValues contentValues = new ContentValues(1);
				contentValues.put(MediaStore.Images.Media.DATA, mSrcFile.getAbsolutePath());
				Uri uri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent, 34);
			}
		} else {
			Toast.makeText(mContext, R.string.mis_msg_no_camera, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 打开图库
	 */
	private void openGallery() {
		// The picked image's Uri comes back under request code 33.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, 33);
	}

	/**
	 * Re-encodes the file in place as JPEG when it is over 300 KB. The size is taken in whole KB,
	 * and the quality is 30000 divided by that size, at least 1. So 600 KB gives 50, 1500 KB gives
	 * 20, and 40000 KB gives 0, which becomes 1. A null file or an out-of-memory decode returns
	 * false.
	 */
	private boolean compressImage(File imgFile) {

		if (null != imgFile) {
			int file_size = Integer.parseInt(String.valueOf(imgFile.length() / 1024));
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = null;
			try {
				bitmap = BitmapFactory.decodeFile(imgFile.getPath(), options);
			} catch (OutOfMemoryError err) {
				return false;
			}
			int percentage = 100;
			if (300 < file_size) {
				if (30000 / file_size == 0)
					percentage = 1;
				else
					percentage = 30000 / file_size;
			}

			if (percentage < 100) {

				FileOutputStream out = null;
				try {
					out = new FileOutputStream(imgFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, percentage, out);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Results other than RESULT_OK return at once, so a cancelled pick, photo or crop changes
	 * nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (Activity.RESULT_OK != resultCode) {
			return;
		}

		switch (requestCode) {
			// The picked content is copied into mDestFile and then cropped in place, using the
			// same path as both source and destination.
			case 33:
				try {
					createNewDstFile();

					InputStream inputStream = getContentResolver().openInputStream(
							data.getData());
					FileOutputStream fileOutputStream = new FileOutputStream(mDestFile);
					ImageUtil.copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();
					startCropImage(mDestFile.getPath(), mDestFile.getPath());
				} catch (Exception e) {
				}

				break;
			case 34:// 拍照
				// mDestFile must exist before cropping, because startCropImage reads its path.
				try {
					createNewDstFile();
					if (mSrcFile == null)
						createNewSrcFile();
					startCropImage(mSrcFile.getPath(), mDestFile.getPath());
				} catch (Exception e) {
				}

				break;
			case 35:// 外部裁剪完后处理
				// CropImage returns the cropped file's path under "image-path"; the avatar is
				// shown and uploaded only if compression succeeds.
				String path = data.getStringExtra("image-path");
				if (null == path) {
					return;
				}
				boolean ret = compressImage(new File(path));
				if (ret) {
					showImageByLoader(mDestFile.getPath(), tx, optionsUser, 3);
					uploadPhoto();
				} else
					shortToast("图片上传失败！");

				break;
			case SELECT_IMAGE_MODE:
				// In logo mode the sheet's own RETURN_TYPE codes are used and
				// RETURN_TYPE_LOGO_LARGE does nothing; otherwise the ids set in
				// getPhotoFromCameraOrAlbum are used.
				int selected = data.getIntExtra("selected", 0);
				if (isLogoSelector) {
					if (selected != ActionSheetActivity.RETURN_TYPE_LOGO_LARGE) {
						if (selected == ActionSheetActivity.RETURN_TYPE_LOGO_GALLERY) {
							openGallery();

						} else if (selected == ActionSheetActivity.RETURN_TYPE_LOGO_CAMERA) {
							takePicture();
						}
					}

				} else {
					if (selected == TAKE_PICTURE_MODE) {
						takePicture();
					} else if (selected == CHOOSE_GALLERY_MODE) {
						openGallery();
					}

				}

				break;
			case EDIT_ADDRESS:
				// Only the displayed address text changes here; saving sends the address fields
				// held in userInfo.
				int result = data.getIntExtra("result", -1);
				if (result == 1) {
					address.setText(data.getStringExtra("address"));
				}
				break;
		}

		// The base class sees the result only when the data carries a selId and a non-empty
		// content.
		if (null != data) {
			String selId = data.getStringExtra("selId");
			String content = data.getStringExtra("content");
			if (selId != null && content != null && !content.equals("")) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

	}

	/**
	 * Sends userId as a field and mDestFile under the file key "head"; the last argument passed to
	 * uploadMap is 60 * 1000, which is 60000. On result code "1", "data" holds the new avatar URL.
	 * It is preloaded behind a waiting view and shown in tx once loading completes. The stored
	 * user and the broadcast are updated right away, without waiting for the load, and msg.what
	 * values other than 0 are ignored.
	 */
	private void uploadPhoto() {
		if (ServerUrl.isNetworkConnected(this)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("userId", userInfo.id);
				HashMap<String, File> files = new HashMap<String, File>();
				files.put("head", mDestFile);
				uploadMap("http://app-server.example:8080/mlwh-app/userInfo/updateUserHead.do", fields,
						files,
						new Handler() {
							public void handleMessage(Message msg) {
								if (msg.what == 0) {
									@SuppressWarnings("unchecked")
									HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
									try {
										String status = "" + result.get("resultCode");
										if("1".equals(status)){
											filepath = ""+result.get("data");
											showWaitingView();
											imageLoader.loadImage(filepath, options, new SimpleImageLoadingListener() {

												@Override
												public void onLoadingFailed(String imageUri, View view,
																			FailReason failReason) {
													super.onLoadingFailed(imageUri, view, failReason);
													hideWaitingView();
													shortToast("头像上传失败");
												}

												@Override
												public void onLoadingComplete(String imageUri, View view,
																			  Bitmap loadedImage) {
													super.onLoadingComplete(imageUri, view, loadedImage);
													hideWaitingView();
													shortToast("头像上传成功");
													showImageByLoader(filepath, tx, optionsUser, 3);
												}
											});
											userInfo.headImgUrl = filepath;
											Utils.setUserInfo(mContext,"headImgUrl", filepath);
											Intent theIntent = new Intent("com.dalvatra.meiliwenhua.wode.USER_DATA_CHANGED");
											LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);

										}else{
											if (geRenZiLiao.this != null) {
												String message =  "" + result.get("resultMsg");
												shortToast(message);
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
										shortToast("抱歉数据异常");
									}

								}
							}
						}, 60 * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (this != null) {
				shortToast("网络连接不可用");
			}
		}
	}

	/**
	 * The picker does not start from the birthday shown in shengri. Until a date is picked here it
	 * opens at today; after that it opens at the last pick, with nMonth turned back to 0-based, so
	 * 3 becomes 2.
	 */
	@SuppressLint("NewApi")
	private void setDate(int type) {

		if(type==0)
		{
			if(nYear<=0)
				setToday(type);
			else
			{
				// 显示对话框
				MyDatePicker  dialogFragment = new MyDatePicker(type, nYear, nMonth - 1, nDay );
				dialogFragment.show(getFragmentManager(),"date_picker");
			}
		}
	}
	@SuppressLint("NewApi")
	private void setToday(int type) {
		// Calendar.MONTH is already 0-based, as DatePickerDialog expects, so it is passed on
		// unchanged.
		Calendar mDate = Calendar.getInstance();
		int startYear = mDate.get(Calendar.YEAR);
		int startMonth = mDate.get(Calendar.MONTH);
		int startDay = mDate.get(Calendar.DAY_OF_MONTH);
		MyDatePicker dialogFragment = new MyDatePicker(type, startYear,  startMonth,  startDay );
		dialogFragment.show(getFragmentManager(),"date_picker");
	}

	/**
	 * An inner class, so onDateSet writes straight into the activity's nYear, nMonth, nDay and
	 * shengri.
	 */
	@SuppressLint({ "NewApi", "ValidFragment" })
	public class MyDatePicker extends DialogFragment implements
			DatePickerDialog.OnDateSetListener{
		private int type=0;
		private int year ;
		private int month ;
		private int day ;
		@SuppressLint("ValidFragment")
		public MyDatePicker(int nType, int nYear, int nMonth, int mDay) {
			type = nType;
			year = nYear;
			month = nMonth;
			day = mDay;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// The activity context and the Holo dialog theme are used, and this fragment receives
			// the chosen date.
			DatePickerDialog  dialog = new DatePickerDialog(mContext,
					android.R.style.Theme_Holo_Dialog,
					this, year, month, day);
			return dialog;
		}

		// Stores the date with the month made 1-based, then clamps any future date to today. A
		// later year, a later month in the current year, or a later day in the current month all
		// become today's year, month and day. The text uses a space-padded 4-wide year and
		// zero-padded month and day, so month 7 and day 3 become "07" and "03".
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {
			String m_strStartDate;
			if (type == 0) {
				nYear = year;
				nMonth = monthOfYear+1;
				nDay = dayOfMonth;
				Calendar mDate = Calendar.getInstance();
				int startYear = mDate.get(Calendar.YEAR);
				int startMonth = mDate.get(Calendar.MONTH);
				int startDay = mDate.get(Calendar.DAY_OF_MONTH);
				// 生日不能晚于今天
				if (nYear > startYear)
				{
					nYear = startYear;
					nMonth = startMonth+1;
					nDay = startDay;
				}
				else if (nYear == startYear && nMonth > startMonth+1)
				{
					nYear = startYear;
					nMonth = startMonth+1;
					nDay = startDay;
				}
				else if (nYear == startYear && nMonth == startMonth+1 && nDay > startDay)
				{
					nYear = startYear;
					nMonth = startMonth+1;
					nDay = startDay;
				}
				m_strStartDate = String.format("%4d-%02d-%02d",nYear,nMonth,nDay);
				shengri.setText(m_strStartDate);
			}
		}
	}
}
