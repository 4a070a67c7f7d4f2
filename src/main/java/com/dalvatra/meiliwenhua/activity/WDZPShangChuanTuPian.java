/*
 * Lets the user pick images, choose a target album in a dialog, and upload the images one at a
 * time as JPEG files. Picked images are read back from the ImageItem table in finalDb after
 * ImageChooser or PhotosDetailActivity returns, and displayImage rebuilds the thumbnail row from
 * that list. On upload, a background thread compresses every image into files and sends only the
 * first one. uploadImgHandler sends each next file after a success reply, advancing the shared
 * position index until every file is done. The album id comes from the dialog adapter's selected
 * position, or from the first album if the dialog was never opened.
 */
package com.dalvatra.meiliwenhua.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.adapter.GallaryAdapter;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.AlbumInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.imagechoose.ImageChooser;
import com.dalvatra.meiliwenhua.imagechoose.ImageItem;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.BitmapTools;
import com.dalvatra.meiliwenhua.util.ImageViewFactory;
import com.dalvatra.meiliwenhua.util.StringUtil;
import com.dalvatra.meiliwenhua.util.ViewManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WDZPShangChuanTuPian extends BaseActivity {
	private ImageView title_return, btn_touxiang, btn_biaoqing;
	private Dialog albumDialog;
	private Button cancel;
	private TextView tv_gallaryName, tv_count, tv_upload;
	private ListView lv_gallary;
	private ArrayList<AlbumInfo> albumInfos;
	/**
	 * IMAGE_PICK and IMAGE_LOOK are the request codes matched in onActivityResult; SCREEN_W sizes
	 * each thumbnail, e.g. a width of 1080 gives (1080-50)/3 = 343 px squares.
	 */
	private int SCREEN_W, SCREEN_Y, IMAGE_PICK = 1000, IMAGE_LOOK = 999;
	private LinearLayout chuantupiananniu;
	private RelativeLayout rl_shangchuantouxiang;
	private List<ImageItem> uris;
	/**
	 * Records whether the dialog has already appended its "new album" entry, so later openings
	 * remove the old entry before adding it again.
	 */
	private boolean isFirst = true;
	private EditText et_zhaopianmiaoshu;
	private FinalDb finalDb;
	private GallaryAdapter gallaryAdapter;
	private UserInfo info;
	/**
	 * Compressed JPEGs built on the upload thread; position indexes the file currently being sent
	 * and is advanced by uploadImgHandler.
	 */
	private File[] files;
	private int position;
	private FinalHttp finalHttp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wodexiangce_shangchuanzhaopian);
		init();
		findViews();
		initViews();

	}

	private void init() {
		albumInfos = (ArrayList<AlbumInfo>) getIntent().getSerializableExtra("albumInfo");
		SCREEN_W = getResources().getDisplayMetrics().widthPixels;
		SCREEN_Y = getResources().getDisplayMetrics().heightPixels;
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		// The first stored UserInfo row supplies the user_id for every upload request; get(0)
		// throws if the table is empty.
		info = finalDb.findAll(UserInfo.class).get(0);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_return:
				finish();
				break;
			case R.id.btn_touxiang:// 选择图片
				// The chooser is only launched when external storage is mounted; its result comes
				// back under IMAGE_PICK.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					StringUtil.toast(getApplicationContext(), "请插入SD卡!");
				}else{
					Intent intent = new Intent(this, ImageChooser.class);
					startActivityForResult(intent, IMAGE_PICK);
				}
				break;
			case R.id.rl_shangchuantouxiang:// 选择相册
				albumDialog = new Dialog(this);
				albumDialog.show();
				Window window = albumDialog.getWindow();
				window.setBackgroundDrawable(new ColorDrawable(0));
				window.setContentView(R.layout.dialog_normal_shangchuantupian);
				lv_gallary = (ListView) window.findViewById(R.id.lv_gallary);
				// 第一次在相册界面加“新建相册”，第二次相册界面已经有增加的相册，需要将添加项移除
				if (albumInfos != null && albumInfos.size() > 0) {
					if (!isFirst) {
						// The last element is the placeholder added on the previous opening, so
						// removing it keeps exactly one placeholder at the end, e.g. [A,B,new]
						// becomes [A,B] and then [A,B,new] again.
						albumInfos.remove(albumInfos.size() - 1);
					}
					isFirst = false;
				} else {
					albumInfos = new ArrayList<AlbumInfo>();
					isFirst = false;

				}
				AlbumInfo albumInfo = new AlbumInfo();
				albumInfo.setAlbumname("相册新建");
				// The placeholder sits after the real albums, which lets onActivityResult insert a
				// created album just before it.
				albumInfo.setAlbumid("0");
				albumInfos.add(albumInfos.size(), albumInfo);

				gallaryAdapter = new GallaryAdapter(this, albumInfos, albumDialog, lv_gallary);
				lv_gallary.setAdapter(gallaryAdapter);

				cancel = (Button) window.findViewById(R.id.cancel);
				cancel.setOnClickListener(new DialogItemClick());
				break;
			case R.id.btn_biaoqing:
				Toast.makeText(this, "选择表情", Toast.LENGTH_SHORT).show();
				break;
			case R.id.tv_upload:
				// Once the dialog has been opened, this count includes the placeholder entry.
				if (albumInfos.size() > 0) {
					if (uris != null && uris.size() > 0) {
						LoadingDialog.newInstance().show(this, "");
						new Thread(new Runnable() {

							@Override
							public void run() {
								Bitmap bitmap;
								files = null;
								if (uris != null && uris.size() > 0) {
									// Each image is decoded with factor 2, compressed, and written
									// as a .jpg named after the original file, keeping the same
									// index as uris.
									files = new File[uris.size()];
									for (int i = 0; i < files.length; i++) {
										File file = new File(uris.get(i).getImagePath());
										try {
											bitmap = BitmapTools.compressImage(BitmapTools.getBitmapImage(uris.get(i)
													.getImagePath(), 2));
											files[i] = BitmapTools.convertToFile(bitmap, file.getName(), ".jpg");
										} catch (Exception e) {
											e.printStackTrace();
											runOnUiThread(new Runnable() {
												public void run() {
													LoadingDialog.newInstance().dismiss();
													StringUtil.toast(getApplicationContext(), "系统繁忙，请稍候重试！");
												}
											});
											// Any failure aborts before a request is sent, so no
											// upload of a partial set starts.
											return;
										}

									}
								}
								// Resets the chain to the first file; the handler reads this same
								// field for each following request.
								position = 0;
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("user_id", info.getUserId());
								params.put("catid", "0");
								// gallaryAdapter exists only after the dialog has been opened;
								// otherwise the first album is used, matching the name findViews
								// shows.
								if(gallaryAdapter!=null){
									params.put("albumid", albumInfos.get(gallaryAdapter.getSelectedPosition())
											.getAlbumid());
								}else{
									params.put("albumid", albumInfos.get(0).getAlbumid());
								}
								
								System.out.println(params);
								HashMap<String, File> file = new HashMap<String, File>();
								// Only the first file is sent here; each later file is sent by
								// uploadImgHandler after the previous one succeeds.
								file.put("userfile", files[position]);
								finalHttp.uploadMap("http://www.photoapp.example/profile/api/add_swfuploadpicweb.php",
										params, file, uploadImgHandler, 60000);
							}
						}).start();

					} else {
						StringUtil.toast(getApplicationContext(), "你没有选择图片!");
					}
				} else {
					StringUtil.toast(getApplicationContext(), "请新建相册");
				}

				break;

			default:
				break;
		}
	}

	@Override
	protected void findViews() {
		title_return = (ImageView) findViewById(R.id.title_return);
		btn_touxiang = (ImageView) findViewById(R.id.btn_touxiang);
		rl_shangchuantouxiang = (RelativeLayout) findViewById(R.id.rl_shangchuantouxiang);
		chuantupiananniu = (LinearLayout) findViewById(R.id.chuantupiananniu);
		et_zhaopianmiaoshu = (EditText) findViewById(R.id.et_zhaopianmiaoshu);
		tv_gallaryName = (TextView) findViewById(R.id.tv_gallaryName);
		tv_count = (TextView) findViewById(R.id.tv_count);
		btn_biaoqing = (ImageView) findViewById(R.id.btn_biaoqing);
		btn_biaoqing.setOnClickListener(this);
		title_return.setOnClickListener(this);
		tv_upload = (TextView) findViewById(R.id.tv_upload);
		tv_upload.setOnClickListener(this);
		btn_touxiang.setOnClickListener(this);
		rl_shangchuantouxiang.setOnClickListener(this);
		et_zhaopianmiaoshu.addTextChangedListener(new TextWatcher() {
			int num = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The counter caps at 200, e.g. 250 characters show "200/200" and 37 show
				// "37/200"; the watcher only updates the label and does not trim the text.
				if (s.length() >= 200) {
					num = 200;
					tv_count.setText(num + "/" + 200);
				} else {
					tv_count.setText(s.length() + "/" + 200);
				}
			}
		});
		ViewManager.setLayoutParams(btn_touxiang, (SCREEN_W - 50) / 3, (SCREEN_W - 50) / 3);

		btn_touxiang.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (albumInfos.size() > 0) {
			// The album shown before any dialog choice is the first one, the same album used for
			// upload when no adapter exists.
			tv_gallaryName.setText(albumInfos.get(0).getAlbumname());
		}

	}

	@Override
	protected void initViews() {
	}

	class ObSClickListener implements View.OnClickListener {
		public ObSClickListener() {
			super();
		}

		@Override
		public void onClick(View arg0) {

		}
	}

	// 取消按钮点击监听器
	class DialogItemClick implements View.OnClickListener {
		private Intent intent;

		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
				case R.id.cancel:
					albumDialog.dismiss();
					break;
				default:
					break;
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This result carries a newly created AlbumInfo under "album". It is inserted before the
		// trailing placeholder and then selected, e.g. [A,new] becomes [A,X,new] and index 3-2 = 1
		// selects X.
		if (requestCode == 1001 && resultCode == 100) {
			AlbumInfo albumInfo = (AlbumInfo) data.getSerializableExtra("album");
			albumInfos.add(albumInfos.size() - 1, albumInfo);
			tv_gallaryName.setText(albumInfo.getAlbumname());
			gallaryAdapter.setSelectedPosition((albumInfos.size()-2));
			
		} else if (requestCode == IMAGE_PICK) {
			// The chosen images come from the finalDb table, not from the Intent; an empty table
			// just clears the thumbnail row.
			uris = finalDb.findAll(ImageItem.class);
			if (uris == null || uris.size() < 1) {
				chuantupiananniu.removeAllViews();
				return;
			}
			displayImage();
		} else if (requestCode == IMAGE_LOOK) {
			// After the detail screen returns, the list is reloaded from the table and the row is
			// redrawn.
			uris = finalDb.findAll(ImageItem.class);
			displayImage();
		}

	}

	private void displayImage() {
		chuantupiananniu.removeAllViews();
		for (int i = 0; i < uris.size(); i++) {
			ImageItem imageItem = uris.get(i);
			// The stored thumbnail is tried first, with a fallback to the full image when decoding
			// returns null; both are sampled toward 220x200.
			Bitmap newBitmap = BitmapTools.decodeSampledBitmapFromResource(imageItem
					.getThumbnailPath(), 220, 200);
			if (newBitmap == null) {
				newBitmap = BitmapTools.decodeSampledBitmapFromResource(imageItem.getImagePath(), 220, 200);
			}

			final ImageView child = ImageViewFactory.createImageView(this, (SCREEN_W - 50) / 3,
					(SCREEN_W - 50) / 3, 10, 0);
			child.setImageBitmap(newBitmap);
			// The view id equals the list index, so the click handler can pass it as "selected"
			// along with the whole list.
			child.setId(i);
			child.setBackgroundColor(Color.WHITE);
			child.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(WDZPShangChuanTuPian.this, PhotosDetailActivity.class);
					intent.putExtra("selected", child.getId());
					intent.putExtra("allImages", (ArrayList<ImageItem>) uris);
					startActivityForResult(intent, IMAGE_LOOK);

				}
			});
			chuantupiananniu.addView(child);
		}
	}

	private Handler uploadImgHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// A reply map needs what == 0 and a non-null obj; anything else is reported as a
			// network failure.
			if (msg.what == 0 && msg.obj != null) {
				HashMap<String, String> map = (HashMap<String, String>) msg.obj;
				boolean fileSuccess = "success".equals(map.get("result"));
				if (fileSuccess) {
					position++;
					System.out.println(files.length);
					// With 3 files, successive replies move position to 1, 2 and 3, and the third
					// reply finishes by clearing the ImageItem table, the list and the thumbnails.
					if (position >= files.length) {
						uris.clear();
						LoadingDialog.newInstance().dismiss();
						finalDb.deleteAll(ImageItem.class);
						uris.clear();
						chuantupiananniu.removeAllViews();
						StringUtil.toast(getApplicationContext(), "上传成功");
						finalHttp.clearCache();
					} else {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("user_id", info.getUserId());
						params.put("catid", "0");
						if(gallaryAdapter!=null){
							params.put("albumid", albumInfos.get(gallaryAdapter.getSelectedPosition())
									.getAlbumid());
						}else{
							params.put("albumid", albumInfos.get(0).getAlbumid());
						}
						
						System.out.println("params=" + params);
						HashMap<String, File> file = new HashMap<String, File>();
						file.put("userfile", files[position]);
						finalHttp.uploadMap("http://www.photoapp.example/profile/api/add_swfuploadpicweb.php",
								params, file, uploadImgHandler, 60000);
					}
				} else {
					// A failed reply stops the chain; position + 1 is the 1-based number of the
					// image that failed.
					LoadingDialog.newInstance().dismiss();
					try {
						StringUtil.toast(getApplicationContext(), "第" + (position + 1) + "张图片上传失败，请您稍候重试");
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} else {
				LoadingDialog.newInstance().dismiss();
				StringUtil.toast(getApplicationContext(), "网络不给力!");
			}
		}
	};

	/**
	 * Parses a JSON string reply into a map and checks its "result" entry; the loading dialog is
	 * dismissed before either outcome is handled.
	 */
	private Handler uploadHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			LoadingDialog.newInstance().dismiss();
			switch (msg.what) {
				case 0:
					String result = (String) msg.obj;
					System.out.println("uploadHandler=" + result);
					Gson gson = new Gson();
					HashMap<String, String> data = gson.fromJson(result,
							new TypeToken<HashMap<String, String>>() {
							}.getType());
					System.out.println("uploadHandler==data=" + data);
					if ("success".equals(data.get("result"))) {
						StringUtil.toast(getApplicationContext(), "上传成功!");
						chuantupiananniu.removeAllViews();
						finalDb.deleteAll(ImageItem.class);
					} else {
						StringUtil.toast(getApplicationContext(), "上传失败!");
					}
					break;

				default:
					StringUtil.toast(getApplicationContext(), "网络不给力!");
					break;
			}

		};
	};

}
