/*
 * Shows the signed-in user's profile from the first cached UserInfo row and lets the user replace
 * the profile photo. The fields are rebuilt from the local database on create and on every resume,
 * so changes made to the database while another screen was on top show up on return. Tapping the
 * photo opens a DialogTools chooser: the left button starts the camera and the right one the
 * gallery, and a gallery pick passes through the system crop screen. The camera branch and the
 * crop branch end in ChangeTouxiang, which uploads the image file with the user id and, on a
 * success status, saves the returned image path and redraws the screen.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.BitmapTools;
import com.dalvatra.meiliwenhua.util.DialogTools;
import com.dalvatra.meiliwenhua.util.UserUtils;

import java.io.File;
import java.util.HashMap;

/***
 * 个人资料界面
 * 
 * 
 */
public class GerenziliaoActivity extends SubActivity implements
		View.OnClickListener, DialogTools.CallBack {
	private TextView tvaddress, tvname, tvlv, tvTime, tvxuexiao,
			tvdianhuaInfo, tvqqinfo;
	private RelativeLayout jbxx, xxxx, lxfs, back;
	private DialogTools dialogTools;
	private ImageView touxinag;
	private FinalBitmap finalBitmap;
	private FinalDb finalDb;
	private FinalHttp finalHttp;
	/**
	 * Set only by setTextView when a cached row exists; the upload and the crop error path both
	 * read it.
	 */
	private UserInfo userInfo;
	private static final int REQUESTTOLOCATION = 0x3E8;
	private static final int IMAGE_CHOOSER = 1001;
	private File headFile;
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult; they must
	 * stay distinct from each other.
	 */
	private static int IMAGE_CAMERA = 1;
	private static int IMAGE_PICK = 2;
	private static int IMAGE_CROP = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gerenziliao_activity);
		findView();
		initView();
	}

	private void findView() {
		jbxx = (RelativeLayout) findViewById(R.id.jbxx);
		xxxx = (RelativeLayout) findViewById(R.id.xxxx);
		lxfs = (RelativeLayout) findViewById(R.id.lxfs);
		back = (RelativeLayout) findViewById(R.id.back);
		tvname = (TextView) findViewById(R.id.tvname);
		tvlv = (TextView) findViewById(R.id.tvlv);
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvaddress = (TextView) findViewById(R.id.tvaddress);
		tvxuexiao = (TextView) findViewById(R.id.tvxuexiao);
		tvdianhuaInfo = (TextView) findViewById(R.id.tvdianhuaInfo);
		tvqqinfo = (TextView) findViewById(R.id.tvqqinfo);
		touxinag = (ImageView) findViewById(R.id.touxinag);
	}

	private void initView() {
		finalBitmap = AppApplication.instance.getFinalBitmap();
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		dialogTools = new DialogTools(this);
		back.setOnClickListener(this);
		jbxx.setOnClickListener(this);
		xxxx.setOnClickListener(this);
		lxfs.setOnClickListener(this);
		touxinag.setOnClickListener(this);
		setTextView();
	}

	/***
	 * 显示数据
	 */
	private void setTextView() {

		// With no cached user the views keep their layout text and userInfo stays null, which
		// makes ChangeTouxiang skip the upload.
		if (finalDb.findAll(UserInfo.class).size() > 0) {

			userInfo = finalDb.findAll(UserInfo.class).get(0);

			tvname.setText(userInfo.getName());
			int rankpoint = 0;
			try {
				// A missing or non-numeric rank_points string is caught, so the level is computed
				// from 0.
				rankpoint = Integer.parseInt(userInfo.getRank_points());
			} catch (Exception e) {
				e.printStackTrace();
			}
			tvlv.setText("LV" + UserUtils.getLevel(rankpoint));
			tvTime.setText(userInfo.getBirthday());
			tvaddress.setText(userInfo.getHometown());
			tvdianhuaInfo.setText(userInfo.getPhone());
			tvqqinfo.setText(userInfo.getQq());
			tvxuexiao.setText(userInfo.getSchool());
			// The stored image is a server-relative path joined to the site root before
			// FinalBitmap loads it into the avatar.
			String picUrl = "http://www.demo-site.example/" + userInfo.getImage();
			finalBitmap.display(touxinag, picUrl);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.touxinag:

			// A new DialogTools with this activity as listener is built on each tap, so rightBtn
			// and leftBtn dismiss the dialog shown last.
			dialogTools = new DialogTools(this);
			dialogTools.setListener(this);
			dialogTools.showDialogCamera();

			break;
		case R.id.jbxx:
			Intent intentjbxx = new Intent(this, JibenxinxiActivity.class);
			startActivity(intentjbxx);
			break;
		case R.id.xxxx:
			Intent intentxxxx = new Intent(this, XuexiaoxinxiActivity.class);
			startActivity(intentxxxx);
			break;
		case R.id.lxfs:
			Intent intentlxfs = new Intent(this, LianxifangshiActivity.class);
			startActivity(intentlxfs);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rereading the database here picks up any change to the cached user made while this
		// screen was hidden.
		setTextView();
	}

	/*************** 拍照 选择本地图库 *******************/
	@Override
	public void rightBtn() {
		// The gallery returns the chosen image's content Uri in the result intent, which
		// onActivityResult hands to crop.
		Intent i = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, IMAGE_PICK);
		dialogTools.dismiss();
	}

	@Override
	public void leftBtn() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ContentResolver contentResolver = getContentResolver();
		ContentValues cv = new ContentValues();
		// An empty MediaStore row is inserted first so the camera writes its full-size photo to
		// that Uri rather than returning a thumbnail.
		Uri imageFileUri = contentResolver.insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
		// The Uri is kept through AppApplication.save and read back from mPreferences in
		// onActivityResult, so it need not live in a field of this activity while the camera runs.
		AppApplication.instance.save("imagePath", imageFileUri.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
		startActivityForResult(intent, IMAGE_CAMERA);
		dialogTools.dismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are dropped before any request code is checked.
		if (resultCode != RESULT_OK) return;
		// 拍照上传
		if (requestCode == IMAGE_CAMERA) {
			String filePath = AppApplication.instance.mPreferences.getString(
					"imagePath", "");
			ContentResolver contentResolver = getContentResolver();
			// Resolves the saved content Uri to a file path through the DATA column; with no
			// cursor the path stays empty.
			Cursor cursor = contentResolver.query(Uri.parse(filePath),
					new String[] { MediaStore.Images.ImageColumns.DATA }, null,
					null, null);
			String uriPath = "";
			if (cursor != null) {
				cursor.moveToNext();
				uriPath = cursor.getString(0);
				cursor.close();
			}
			System.out.println("---------------" + uriPath);
			// Decodes a preview that BitmapTools sizes against 200 by 200, while headFile points
			// at the full original file, which is what gets uploaded.
			Bitmap icon = BitmapTools
					.decodeSampledBitmapFromResource(uriPath, 200, 200);
			headFile = new File(uriPath);

			touxinag.setImageBitmap(icon);
			ChangeTouxiang();
		}
		// 本地相册图片后获取uri 上传
		else if (requestCode == IMAGE_PICK) {
			if (data != null) {
				Uri uri = data.getData();
				crop(uri);// 裁剪照片 获取图片
			}
		}
		// 裁剪头像
		else if (requestCode == IMAGE_CROP) {
			if (data != null) {
				// Because crop sets return-data, the cropped image arrives as a Bitmap in the
				// "data" extra rather than as a file.
				Bitmap bitmap = data.getParcelableExtra("data");
				Bitmap icon = BitmapTools.decodeSampledBitmapFromResource(
						bitmap, touxinag.getWidth(), touxinag.getHeight());
				if (bitmap != null) {
					touxinag.setImageBitmap(icon);
					try {
						// The cropped bitmap is written to a file so it can use the same upload as
						// the camera branch; if that fails headFile is cleared, nothing is
						// uploaded and the avatar reloads from the server image.
						headFile = BitmapTools.convertToFile(icon, "head",
								".jpg");
						System.out.println(headFile.getPath());
					} catch (Exception e) {
						e.printStackTrace();
						headFile = null;
						finalBitmap.display(touxinag,
								"http://www.demo-site.example/"
										+ userInfo.getImage());
					}

				}
				touxinag.setImageBitmap(icon);
				ChangeTouxiang();

			}
		}
	}

	/**
	 * 提交头像切面到后台
	 */
	private void ChangeTouxiang() {
		// Both a file and a user are needed; the request sends uid as a form field and the image
		// as the "file" part, with a 60 * 1000 = 60000 ms timeout.
		if (headFile != null && userInfo != null) {
			HashMap<String, String> field = new HashMap<String, String>();
			field.put("uid", userInfo.getUserId());
			HashMap<String, File> files = new HashMap<String, File>();
			files.put("file", headFile);
			System.out.println(headFile.getPath());
			finalHttp.uploadMap("http://www.demo-site.example/r/ajax/upthead.php",
					field, files, new Handler() {
						@SuppressWarnings("unchecked")
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == 0) {
								System.out.println(msg);
								if (msg.obj != null) {
									HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
									System.out.println(result);
									// status is turned into text before comparing with "2", so a
									// String or Integer 2 matches; msg then holds the new
									// server-relative image path, which is saved to the database
									// before setTextView reads it again.
									if ("2".equals(result.get("status") + "")) {
										userInfo.setImage(result.get("msg")
												+ "");
										finalDb.update(userInfo);
										setTextView();
									}

								}
							}
						}
					}, 60 * 1000);
		}
	}

	// 剪切照片
	// 调用系统的裁剪功能
	private void crop(Uri uri) {
		// com.android.camera.action.CROP这个action是用来裁剪图片用的
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");

		// Asks for a 5:4 crop whose output size equals the avatar view's current pixel size.
		intent.putExtra("aspectX", 5);
		intent.putExtra("aspectY", 4);
		intent.putExtra("outputX", touxinag.getWidth());
		intent.putExtra("outputY", touxinag.getHeight());
		intent.putExtra("outputFormat", "JPEG");// 图片格式
		intent.putExtra("noFaceDetection", true);// 取消人脸识别
		// This flag is what makes the IMAGE_CROP branch find the result in the "data" extra.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, IMAGE_CROP);
	}
}
