/*
 * Builds the screen for publishing a text post with optional pictures, and runs the upload
 * sequence that publishes it. Pictures are picked through ImageChooser and PhotosDetailActivity,
 * and after each returns the selection is reread from FinalDb as ImageItem rows into uris. Tapping
 * the finish button schedules myHandler. It compresses every picture into files, then uploads them
 * one at a time through uploadImgHandler, which advances position and appends each returned name
 * to morepic. After the last picture it posts the dynamic with faBuHandler as the callback, which
 * resets the form on success. With no pictures, the text is posted directly.
 */
package com.dalvatra.meiliwenhua.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.PhotosDetailActivity;
import com.dalvatra.meiliwenhua.activity.SheQuHomeActivity;
import com.dalvatra.meiliwenhua.adapter.GallaryAdapter;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.AlbumInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.faceutils.ChatEmoji;
import com.dalvatra.meiliwenhua.imagechoose.ImageChooser;
import com.dalvatra.meiliwenhua.imagechoose.ImageItem;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.BitmapTools;
import com.dalvatra.meiliwenhua.util.DynamicUtils;
import com.dalvatra.meiliwenhua.util.ImageViewFactory;
import com.dalvatra.meiliwenhua.util.PopwindowTools;
import com.dalvatra.meiliwenhua.util.StringUtil;
import com.dalvatra.meiliwenhua.util.ViewManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FaDongTaiFragment extends BaseFragment implements
		OnClickListener, OnItemClickListener {

	private ImageView btn_touxiang;
	private ImageView biaoqing;
	private ImageView wancheng;
	private ImageView back;
	private LinearLayout chuantupiananniu;
	private EditText et_zhaopianmiaoshu;
	private TextView fontNum;
	private ListView lv_gallary;
	private GallaryAdapter gallaryAdapter;
	private ArrayList<AlbumInfo> albumInfos;
	private int SCREEN_W;
	private int SCREEN_Y;
	private Dialog dialog;
	private TextView tv_upload;
	private Button cancel;
	private ChatEmoji emoji;
	/**
	 * Request codes used to tell the picker result (1000) from the preview result (999) in
	 * onActivityResult.
	 */
	private int IMAGE_PICK = 1000;
	private int IMAGE_LOOK = 999;
	private PopwindowTools popwindowTools;
	/**
	 * Current picture selection, always reloaded from the ImageItem table rather than built here.
	 */
	private List<ImageItem> uris;
	private DynamicUtils dynamicUtils;
	private FinalDb finalDb;
	private UserInfo info;
	private FinalHttp finalHttp;
	private boolean isFirst = true;
	/**
	 * Server-side picture names accumulated across the upload chain, reset before each publish.
	 */
	private String morepic = "";
	private String content;
	private int picnum;
	private static FaDongTaiFragment instance;

	/**
	 * Double-checked lazy singleton, so callers share one fragment until it is destroyed.
	 */
	public static FaDongTaiFragment getInstance() {
		if (null == instance) {
			synchronized (FaDongTaiFragment.class) {
				if (null == instance) {
					instance = new FaDongTaiFragment();
				}
			}
		}
		return instance;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the registered instance clears the slot, so a later getInstance builds a fresh
		// fragment.
		if (instance == this) {
			instance = null;
		}
	}

	private void init() {
		SCREEN_W = getResources().getDisplayMetrics().widthPixels;
		SCREEN_Y = getResources().getDisplayMetrics().heightPixels;
		dynamicUtils = new DynamicUtils(getActivity());
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		// Expects at least one stored UserInfo row, since get(0) on an empty list throws; its id,
		// login name and school are sent with every request.
		info = finalDb.findAll(UserInfo.class).get(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.fabudongtai_fragment, null);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		init();
		findViews();
		initViews();
		return rootView;
	}

	@Override
	protected void findViews() {
		btn_touxiang = (ImageView) rootView.findViewById(R.id.btn_touxiang);
		biaoqing = (ImageView) rootView.findViewById(R.id.biaoqing);
		wancheng = (ImageView) rootView.findViewById(R.id.wancheng);
		back = (ImageView) rootView.findViewById(R.id.back);
		chuantupiananniu = (LinearLayout) rootView
				.findViewById(R.id.chuantupiananniu);

		et_zhaopianmiaoshu = (EditText) rootView
				.findViewById(R.id.et_zhaopianmiaoshu);
		fontNum = (TextView) rootView.findViewById(R.id.tv_count);
		biaoqing = (ImageView) rootView.findViewById(R.id.btn_biaoqing);
	}

	@Override
	protected void initViews() {
		popwindowTools = new PopwindowTools(getActivity());
		popwindowTools.setListener(this);
		btn_touxiang.setOnClickListener(this);
		biaoqing.setOnClickListener(this);
		wancheng.setOnClickListener(this);
		back.setOnClickListener(this);
		btn_touxiang.setOnClickListener(this);

		// Square picker tile sized to a third of the screen after reserving 50 px; for example,
		// 1080 px wide gives (1080 - 50) / 3 = 343 px.
		ViewManager.setLayoutParams(btn_touxiang, (SCREEN_W - 50) / 3,
				(SCREEN_W - 50) / 3);
		btn_touxiang.setScaleType(ScaleType.CENTER_CROP);
		et_zhaopianmiaoshu.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the current length against 200, for example 37 characters gives "37/200";
				// the counter itself does not cap input.
				fontNum.setText(et_zhaopianmiaoshu.getText().length() + "/200");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			SheQuHomeActivity.shepupage=1;
			getActivity().finish();
			break;
		case R.id.wancheng:
			// Only an exactly empty string is rejected, so text made only of spaces still gets
			// through.
			if ("".equals(et_zhaopianmiaoshu.getText().toString())) {
				StringUtil.toast(getActivity(), "请输入动态内容");
				return;
			}
			LoadingDialog.newInstance().show(getActivity(), "");
			// Work starts from myHandler after a one-second delay, while the loading dialog is
			// already showing.
			this.myHandler.sendEmptyMessageDelayed(0, 1000);
			break;
		case R.id.btn_touxiang:
			// The chooser is only opened when external storage is mounted; otherwise a toast is
			// shown.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Intent intent = new Intent(getActivity(), ImageChooser.class);
				startActivityForResult(intent, IMAGE_PICK);
			} else {
				StringUtil.toast(getActivity(), "请插入SD卡!");
			}
			break;
		case R.id.btn_biaoqing:
			popwindowTools.showAtLocation(biaoqing);
			break;
		default:
			break;
		}
	}

	private void displayImage() {
		// Clears the container first, so calling this again rebuilds the whole strip instead of
		// appending duplicates.
		chuantupiananniu.removeAllViews();
		for (int i = 0; i < uris.size(); i++) {
			ImageItem imageItem = uris.get(i);
			Bitmap newBitmap = BitmapTools.decodeSampledBitmapFromResource(
					imageItem.getThumbnailPath(), 220, 200);
			// Falls back to decoding the full image when the thumbnail path yields no bitmap.
			if (newBitmap == null) {
				newBitmap = BitmapTools.decodeSampledBitmapFromResource(
						imageItem.getImagePath(), 220, 200);
			}
			final ImageView child = ImageViewFactory.createImageView(
					getActivity(), (SCREEN_W - 50) / 3, (SCREEN_W - 50) / 3, 10,
					0);
			child.setImageBitmap(newBitmap);
			// The view id is the list index, which the click handler passes as "selected" along
			// with the whole list.
			child.setId(i);
			child.setBackgroundColor(Color.WHITE);
			child.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							PhotosDetailActivity.class);
					intent.putExtra("selected", child.getId());
					intent.putExtra("allImages", (ArrayList<ImageItem>) uris);
					startActivityForResult(intent, IMAGE_LOOK);
				}
			});
			chuantupiananniu.addView(child);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Inserts the returned album just before the last entry and selects it; for example, with
		// 3 entries it goes to index 2, size becomes 4, and 4 - 2 = 2 is selected.
		if (requestCode == 1001 && resultCode == 100) {
			AlbumInfo albumInfo = (AlbumInfo) data
					.getSerializableExtra("album");
			albumInfos.add(albumInfos.size() - 1, albumInfo);
			gallaryAdapter.setSelectedPosition(albumInfos.size() - 2);
		} else if (requestCode == IMAGE_PICK) {
			// Result codes are not checked here; the selection is read back from the database, and
			// an empty result just clears the strip.
			uris = finalDb.findAll(ImageItem.class);
			if (uris == null || uris.size() < 1) {
				chuantupiananniu.removeAllViews();
				return;
			}
			displayImage();
		} else if (requestCode == IMAGE_LOOK) {
			uris = finalDb.findAll(ImageItem.class);
			// No size check is needed here, because displayImage on an empty list only empties the
			// container.
			displayImage();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		emoji = PopwindowTools.emojis.get(position);
		// The emoji is appended at the end of the text, not at the cursor, and the popup then
		// closes.
		et_zhaopianmiaoshu.setText(et_zhaopianmiaoshu.getText()
				+ emoji.getCharacter());
		popwindowTools.dismiss();
	}

	private Handler faBuHandler = new Handler() {
		// Receives the publish response: what 0 carries the parsed result map, and any other value
		// is treated as a network failure.
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				System.out.println(result);
				if ("success".equals(result.get("result"))) {
					StringUtil.toast(getActivity(), "发布成功!");
					// On success the HTTP cache, accumulated picture names, in-memory selection,
					// stored ImageItem rows, strip and text are all cleared, so the next post
					// starts empty.
					finalHttp.clearCache();
					morepic = "";
					if (uris != null) {
						uris.clear();
					}
					finalDb.deleteAll(ImageItem.class);
					chuantupiananniu.removeAllViews();
					et_zhaopianmiaoshu.setText("");
				} else {
					StringUtil.toast(getActivity(), "发布失败!");
				}
			} else {
				// When the fragment is detached there is no activity to toast on, so only the
				// dialog is dismissed.
				if (getActivity() == null) {
					LoadingDialog.newInstance().dismiss();
				} else {
					StringUtil.toast(getActivity(), "网络不给力!");
					LoadingDialog.newInstance().dismiss();
				}
			}
		};
	};

	private Handler uploadHandler = new Handler() {
		// Handles a JSON string reply holding result and a "##"-separated src list; the picture
		// count is the number of pieces, so "a##b" gives picnum 2.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				String result = (String) msg.obj;
				System.out.println("uploadHandler=" + result);
				Gson gson = new Gson();
				HashMap<String, String> datas = gson.fromJson(result,
						new TypeToken<HashMap<String, String>>() {
						}.getType());
				System.out.println("uploadHandler==data=" + datas);
				String status = datas.get("result");
				if ("success".equals(status)) {
					StringUtil.toast(getActivity(), "上传成功!");
					HashMap<String, String> fields = new HashMap<String, String>();
					String[] pic = (datas.get("src") + "").split("##");
					fields.put("user_id", info.getUserId());
					fields.put("message", dynamicUtils
							.replaceFace(et_zhaopianmiaoshu.getText()
									.toString()));
					fields.put("morepicweb", datas.get("src") + "");
					fields.put("picnum", pic.length + "");
					fields.put("username", info.getLoginName());
					fields.put("schoolname", info.getSchool());
					System.out.println(fields);
					finalHttp.postMap(
							"http://www.shequ-service.example/profile/api/add_ecs_home_dynamic.php",
							fields, faBuHandler);
				} else {
					StringUtil.toast(getActivity(), "上传失败!");
					LoadingDialog.newInstance().dismiss();
				}
				break;
			default:
				StringUtil.toast(getActivity(), "网络不给力!");
				LoadingDialog.newInstance().dismiss();
				break;
			}
		};
	};
	private int position;
	private File[] files;
	/**
	 * Drives the sequential upload: each success appends the returned name and either uploads
	 * files[position] or publishes. For example, with 3 files, myHandler uploads index 0;
	 * successes move position to 1, 2 and then 3, and since 3 >= 3 the post is sent with picnum 3.
	 */
	private Handler uploadImgHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0 && msg.obj != null) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				if ("success".equals(result.get("result"))) {
					// Names are concatenated exactly as returned, with no separator added here.
					morepic = morepic + result.get("morepic");

					position++;
					if (position >= files.length) {
						HashMap<String, String> fields = new HashMap<String, String>();
						fields.put("user_id", info.getUserId());
						fields.put("message", dynamicUtils
								.replaceFace(et_zhaopianmiaoshu.getText()
										.toString()));
						fields.put("morepicweb", morepic);
						fields.put("picnum", files.length + "");
						fields.put("username", info.getLoginName());
						fields.put("schoolname", info.getSchool());
						System.out.println(fields);
						finalHttp
								.postMap(
										"http://www.shequ-service.example/profile/api/add_ecs_home_dynamic.php",
										fields, faBuHandler);
					} else {
						HashMap<String, String> fields = new HashMap<String, String>();
						fields.put("username", info.getLoginName());
						fields.put("user_id", info.getUserId());
						fields.put("catid", "1");
						System.out.println("fields=" + fields);
						HashMap<String, File> file = new HashMap<String, File>();
						file.put("userfile", files[position]);
						finalHttp
								.uploadMap("http://www.shequ-service.example/profile/api/add_swfuploadpicweb.php",
										fields, file, uploadImgHandler, 60000);
					}
				} else {
					// Any failed picture ends the chain without retrying the remaining ones;
					// position + 1 gives the 1-based number of the picture that failed.
					LoadingDialog.newInstance().dismiss();
					try {
						StringUtil.toast(getActivity(), "第" + (position + 1)
								+ "张图片上传失败，请您稍候重试");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Covers a non-zero what as well as a null payload.
				LoadingDialog.newInstance().dismiss();
				StringUtil.toast(getActivity(), "网络不给力!");
			}
		};
	};

	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				// Resets per-publish state so names and files from an earlier attempt are not
				// reused.
				morepic = "";
				files = null;
				if (uris != null && uris.size() > 0) {
					// Each picture is decoded, compressed and written out as a new file under the
					// source file's name; the upload uses these copies, not the originals.
					files = new File[uris.size()];
					for (int i = 0; i < files.length; i++) {
						File file = new File(uris.get(i).getImagePath());
						try {
							Bitmap bitmap = BitmapTools.compressImage(BitmapTools.getBitmapImage(uris.get(i).getImagePath(), 2));
							files[i] = BitmapTools.convertToFile(
									bitmap,file.getName(), ".jpg");
						} catch (Exception e) {
							e.printStackTrace();
							LoadingDialog.newInstance().dismiss();
							StringUtil.toast(getActivity(), "系统繁忙，请稍候重试！");
							return;
						}
						System.out.println(files[i].length());
					}
				}
				// No images chosen: publish the text directly
				if (files == null) {
					HashMap<String, String> fields = new HashMap<String, String>();
					fields.put("user_id", info.getUserId());
					fields.put("message", dynamicUtils
							.replaceFace(et_zhaopianmiaoshu.getText()
									.toString()));
					fields.put("morepicweb", morepic);
					fields.put("picnum", "0");
					fields.put("username", info.getLoginName());
					fields.put("schoolname", info.getSchool());
					finalHttp.postMap(
							"http://www.shequ-service.example/profile/api/add_ecs_home_dynamic.php",
							fields, faBuHandler);
					return;
				}
				// Starts the chain at the first file; uploadImgHandler continues from here with
				// the same fields and file key.
				position = 0;
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("username", info.getLoginName());
				fields.put("user_id", info.getUserId());
				fields.put("catid", "1");
				System.out.println("fields=" + fields);
				HashMap<String, File> file = new HashMap<String, File>();
				file.put("userfile", files[position]);
				finalHttp.uploadMap("http://www.shequ-service.example/profile/api/add_swfuploadpicweb.php",
						fields, file, uploadImgHandler, 60000);
			}
		};
	};
}
