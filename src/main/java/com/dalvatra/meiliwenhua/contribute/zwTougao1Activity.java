/*
 * Runs the first step of submitting an entry: it collects a title, a summary and a cover image,
 * then hands them to zwTougao2Activity. Picking an image is a chain of activity results: an action
 * sheet (421) leads to the camera (34) or the gallery (33), both feed the cropper (35), and the
 * cropped file is recompressed and uploaded. The upload reply replaces filePath with the server's
 * image address, and that address is what step two receives. mSrcFile holds the camera capture and
 * mDestFile the cropped image that gets uploaded.
 */
package com.dalvatra.meiliwenhua.contribute;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.MyGlobal;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.crop.CropImage;
import com.dalvatra.meiliwenhua.crop.ImageUtil;
import com.dalvatra.meiliwenhua.crop.InternalStorageContentProvider;
import com.dalvatra.meiliwenhua.data.ActionItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class zwTougao1Activity extends BaseActivity{
	
	private static final int REQ_PERMISSION = 2001;
    /**
     * Set by requestPermission; true only when the check finds both the storage and camera
     * permissions already held.
     */
    private boolean m_bPermissionGrant = false;
    
	boolean isLogoSelector = false;
	private EditText etTitle;
	private EditText etSummary;
	private ImageView ivImage;
	
	private String catId = "";
	/**
	 * The value "2" puts the screen in read-only mode in initView.
	 */
	private String tgId = "";
	private String tgTitle = "";
	private String tgSummary = "";
	private String tgContent = "";

	/**
	 * Starts as the image address passed in as tgImage and is replaced by the address the server
	 * returns after an upload; an empty value blocks the next step.
	 */
	private String filePath;

	public static final String TEMP_FILE_NAME = "zuopin_image";
	public static final String TEMP_FILE_EXT = ".jpg";
	/**
	 * Camera output file, created once in onCreate; mDestFile is rebuilt for each pick and is the
	 * file that gets cropped and uploaded.
	 */
	private File mSrcFile = null;
	private File mDestFile = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ct_zwtougao1);
        
        catId = getIntent().getStringExtra("catId");
		tgId = getIntent().getStringExtra("tgId");
		tgTitle = getIntent().getStringExtra("tgTitle");
		tgSummary = getIntent().getStringExtra("tgSummary");
		tgContent = getIntent().getStringExtra("tgContent");
		// Normalised to empty when the extra is missing, so display and validation only need to
		// test for emptiness.
		filePath = getIntent().getStringExtra("tgImage");
		if(filePath == null) filePath = "";
        
        initView();
        // Must run before the camera can be opened, since takePicture writes the capture into
        // mSrcFile.
        createNewSrcFile();
    }

	private void initView() {
		((TextView)findViewById(R.id.tvTopTitle)).setText("投稿");
		
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.tvTopRight).setVisibility(View.GONE);
		((TextView)findViewById(R.id.tvTopRight)).setText("预览");
		findViewById(R.id.tvTopRight).setOnClickListener(this);
		findViewById(R.id.ivTopRight).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.ivTopRight)).setImageResource(R.drawable.icon_preview_three);
		
		findViewById(R.id.btnNext).setOnClickListener(this);
		
		ivImage = (ImageView)findViewById(R.id.ivImage);
		ivImage.setOnClickListener(this);
		
		etTitle = (EditText)findViewById(R.id.etTitle);
		etSummary = (EditText)findViewById(R.id.etSummary);
		
		if(tgTitle != null && !tgTitle.equals("")){
			etTitle.setText(tgTitle);
			int charactorNum = etTitle.length();
			// Places the cursor after the restored text.
			etTitle.setSelection(charactorNum);
		}
		if(tgSummary != null && !tgSummary.equals("")){
			etSummary.setText(tgSummary);
			int charactorNum = etSummary.length();
			etSummary.setSelection(charactorNum);
		}
		
		if(filePath != null && !filePath.equals("")){
			imageLoader.displayImage(filePath, ivImage, options);
		}
		
		// tgId "2" hides the bottom area and disables both fields, so an existing entry can only
		// be viewed.
		if(tgId.equals("2")){
			findViewById(R.id.lobottom).setVisibility(View.GONE);
			etTitle.setEnabled(false);
			etSummary.setEnabled(false);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			this.finish();
			break;
		case R.id.btnNext:
			nextSentenceProd();
			break;
		case R.id.ivImage://获取相片
			// If both permissions are already held, the sheet opens at once; otherwise the system
			// dialog appears and onRequestPermissionsResult continues the flow.
			requestPermission();
			if(m_bPermissionGrant){
				getPhotoFromCameraOrAlbum(false);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Asks for one permission at a time, storage before camera. Each request leaves the flag
	 * false. After a grant, onRequestPermissionsResult calls this again, so the camera permission
	 * is asked next, and only the pass that finds both held sets the flag true.
	 */
	private void requestPermission() {
		try {
			if(ContextCompat.checkSelfPermission(zwTougao1Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				String[] tmp = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, tmp, REQ_PERMISSION);
				m_bPermissionGrant = false;
			}
			else
			{
				if(ContextCompat.checkSelfPermission(zwTougao1Activity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					String[] tmp = {Manifest.permission.CAMERA};
					ActivityCompat.requestPermissions(this, tmp, REQ_PERMISSION);
					m_bPermissionGrant = false;
				}
				else
				{
					m_bPermissionGrant = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			m_bPermissionGrant = false;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQ_PERMISSION: {
				// A denial ends the flow silently; tapping the image starts it again.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					requestPermission();
					if(m_bPermissionGrant){
						getPhotoFromCameraOrAlbum(false);
					}
				}
			}
			break;
		}
	}

	/**
	 * Validates title, summary, uploaded image and category in that order, showing a toast for the
	 * first one missing. Nothing happens unless isLogin returns true.
	 */
	public void nextSentenceProd() {
		if (isLogin()){
			if (etTitle.getText().toString().equals("")) {
				shortToast("请输入标题！");
			} else if (etSummary.getText().toString().equals("")){
				shortToast("请输入简介！");
			} else if (filePath == null || filePath.equals("")) {
				shortToast("请上传图片！");
			} else if (catId == null || catId.equals("")) {
				shortToast("请选择征文！");
			} else {
				Intent it = new Intent(mContext, zwTougao2Activity.class);
				it.putExtra("call_type", 1);
				it.putExtra("catId", catId);
				// Step two always starts with an empty tgId, whatever was passed in here.
				it.putExtra("tgId", "");
				it.putExtra("tgTitle", etTitle.getText().toString());
				it.putExtra("tgSummary", etSummary.getText().toString());
				it.putExtra("tgContent", tgContent);
				it.putExtra("filePath", filePath);
				// Request 300: if step two returns RESULT_OK after saving, onActivityResult closes
				// this screen too.
				startActivityForResult(it,300);
			}
		}
	}
	
	

	/**
	 * Both callers pass false, so the sheet gets the two actions built below; their ids 1000 and
	 * 1001 are the values matched in the 421 branch of onActivityResult.
	 */
	public void getPhotoFromCameraOrAlbum(boolean isLogoSelector) {
		Intent it = new Intent(this, ActionSheetActivity.class);
		if (isLogoSelector) {
			it.putExtra("isLogoSelector", true);
		} else {
			ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
			actionList.add(new ActionItem(1000, "拍  照", 0));
			actionList.add(new ActionItem(1001, "选择本地图片", 1));
			it.putParcelableArrayListExtra("actionList", actionList);
			it.putExtra("actionList", actionList);
		}
		startActivityForResult(it, 421);
	}
	
	public void createNewSrcFile() {
		// Created only once per activity; uses external storage when it is mounted, otherwise the
		// app's private files directory.
		if (mSrcFile == null) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mSrcFile = new File(Environment.getExternalStorageDirectory(), "sz_temp" + TEMP_FILE_EXT);
			} else {
				mSrcFile = new File(getFilesDir(), "sz_temp" + TEMP_FILE_EXT);
			}
		}
	}

	public void createNewDstFile() {
		String cache_path = MyGlobal.cache_path;
		
		// Fixed name under the cache path, so each new pick overwrites the previous image.
		mDestFile = new File(cache_path, TEMP_FILE_NAME + TEMP_FILE_EXT);
	}
	
	private void startCropImage(String srcFile, String destFile) {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", srcFile);
		intent.putExtra("dest-path", destFile);
		intent.putExtra("scale", true);
		intent.putExtra("originalEnabled", false);
		// Set aspect ratio to 200:260
		intent.putExtra("aspectX", 200);
		intent.putExtra("aspectY", 260);
		
		// The cropper's result comes back as request 35.
		startActivityForResult(intent, 35);
	}
	
	private void takePicture() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		
		try {
			Uri mImageCaptureUri = null;
			String state = Environment.getExternalStorageState();
			// Same storage test as createNewSrcFile; when storage is not mounted, the camera
			// writes through the internal content provider URI instead of mSrcFile.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mImageCaptureUri = Uri.fromFile(mSrcFile);
			} else {
				mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("return-data", true);
			// If no camera app exists, the exception below is swallowed and nothing happens.
			startActivityForResult(intent, 34);
		} catch (ActivityNotFoundException e) {
			
		}
	}
	
	private void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, 33);
	}
	
	private boolean compressImage(File imgFile) {
		if (imgFile == null)
			return false;

		// Size in whole kilobytes; integer division, so a 1500-byte file counts as 1.
		int file_size = Integer.parseInt(String.valueOf(imgFile.length() / 1024));

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;

		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(imgFile.getPath(), options);
		} catch (OutOfMemoryError err) {
			return false;
		}

		// JPEG quality scaled down for files larger than 300 KB
		int zoom = 300;
		// Quality is 30000 divided by the size in KB. A file of 300 KB or less keeps quality 100,
		// 600 KB gives 50 and 1500 KB gives 20. Anything over 30000 KB would give 0 and is clamped
		// to 1.
		if (zoom >= file_size) {
			zoom = 100;
		} else if (30000 / file_size == 0) {
			zoom = 1;
		} else {
			zoom = 30000 / file_size;
		}

		// Only files above 300 KB are rewritten; the decoded bitmap overwrites the cropped file in
		// place as JPEG.
		if (zoom < 100) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(imgFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, zoom, out);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// -1 is RESULT_OK; cancelled results from every step are ignored.
		if (resultCode == -1) {
			switch (requestCode) {
			case 33: {// 本地图片
				try {
					createNewDstFile();
					// The picked image is copied from its content URI into mDestFile because the
					// cropper works on file paths.
					InputStream inputStream = getContentResolver().openInputStream(data.getData());
					FileOutputStream fileOutputStream = new FileOutputStream(mDestFile);
					ImageUtil.copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();
					// Source and destination are the same file, so the crop overwrites the copy.
					startCropImage(mDestFile.getPath(), mDestFile.getPath());
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("图片上传失败！");
				}
			}
			break;

			case 34: {// 拍照
				try {
					createNewDstFile();
					if (mSrcFile == null)
						createNewSrcFile();

					// Crops the camera capture from mSrcFile into mDestFile, so the capture file
					// itself is not overwritten.
					startCropImage(mSrcFile.getPath(), mDestFile.getPath());
				} catch (Exception e) {				}
			}
			break;

			case 35: {// 裁剪
				final String path = data.getStringExtra("image-path");

				// Returning here also skips the trailing base-class check below.
				if (path == null) {
					return;
				}
				File imgFile = new File(path);
				if(compressImage(imgFile)){
					// uploadPhoto sends mDestFile, the file the crop was written to.
					uploadPhoto();
				} else {
					shortToast("图片上传失败！");
				}
			}
			break;
			case 421:
			{
				// Defaults to 0 when the sheet returns no selection, which matches neither action
				// id.
				int selected = data.getIntExtra("selected", 0);
				if (isLogoSelector) {
					if (selected == ActionSheetActivity.RETURN_TYPE_LOGO_LARGE) {

					} else if (selected == ActionSheetActivity.RETURN_TYPE_LOGO_GALLERY) {
						openGallery();
					} else if (selected == ActionSheetActivity.RETURN_TYPE_LOGO_CAMERA) {
						takePicture();
					}
				} else {
					if (selected == 1000) {
						takePicture();
					} else if (selected == 1001) {
						openGallery();
					}
				}

			}
				break;
			case 300:
				// Step two reported a successful save, so this step closes as well.
				finish();
				break;
			default:
				break;
			}
			if (data != null) {
				String selId = data.getStringExtra("selId");
				String content = data.getStringExtra("content");
				// The base class only sees results carrying both a selId and non-empty content.
				if (selId != null && content != null && !content.equals("")) {
					super.onActivityResult(requestCode, resultCode, data);
				}		
			}
		}
	}
	
	/**
	 * Sends mDestFile under the key file with type 2; the reply arrives in uploadHandler.
	 */
	private void uploadPhoto() {
		if (ServerUrl.isNetworkConnected(this.mContext)) {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("type", "2");
	
				HashMap<String, File> files = new HashMap<String, File>();
				files.put("file", mDestFile);
	
				uploadMap("http://app.example:8080/mlwh-app/library/fileUpload.do", params, files, uploadHandler, 50000);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null)
				shortToast("网络连接不可用");
		}
	}
	
	private Handler uploadHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				HashMap<String, Object> resultMap = (HashMap<String, Object>) msg.obj;
				try {
					// Concatenating with an empty string turns a missing key into the text "null"
					// instead of throwing.
					String resultCode = "" + resultMap.get("resultCode");
					String resultMsg = "" + resultMap.get("resultMsg");
					
					if ("1".equals(resultCode)) {
						
						// The server's data value becomes the image address that step two will
						// send as the cover.
						filePath = "" + resultMap.get("data");
						
						showWaitingView();
						// Preloads the image behind a waiting view and only on success shows it in
						// ivImage; on failure, filePath still holds the new address.
						imageLoader.loadImage(filePath, options, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								super.onLoadingFailed(imageUri, view, failReason);
								hideWaitingView();
							}
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view, loadedImage);
								hideWaitingView();
								imageLoader.displayImage(filePath, ivImage, options);
							}
						}); 
					}
					
				} catch (Exception ex) {
					ex.printStackTrace();
					shortToast("抱歉数据异常");
				}

				break;
			default:
				// Any non-zero message code is treated as a network failure.
				if (mContext != null)
					shortToast("网路不给力!");
			}
		}
	};
	
	private Handler procHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				HashMap<String, Object> resultMap = (HashMap<String, Object>) msg.obj;
				try {
					String resultCode = "" + resultMap.get("resultCode");
					String resultMsg = "" + resultMap.get("resultMsg");
					
					if ("1".equals(resultCode)) {
						
						String data = "" + resultMap.get("data");
						shortToast("保存成功！");
						finish();
					} else {
						shortToast(resultMsg);
					}
					
				} catch (Exception ex) {
					ex.printStackTrace();
					shortToast("抱歉数据异常");
				}

				break;
			default:
				if (mContext != null)
					shortToast("网路不给力!");
			}
		}
	};

}
