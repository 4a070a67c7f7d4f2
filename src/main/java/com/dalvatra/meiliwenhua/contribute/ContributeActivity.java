/*
 * Shows the logged-in user's own works in a cover-flow carousel, with the chapters and status of
 * the selected work below it. On each resume it posts for the work list, and getArrItemsHandler
 * fills arrayList, builds the adapter and requests details for the selected work through
 * getMyOriginalInfo. getInfoHandler then rebuilds the chapter panel and the count line. Selecting
 * another cover requests that work's details, and the complete button posts an end request that
 * procHandler applies. A shared thread flag from BaseActivity makes the list and detail requests
 * skip while one of them is still pending.
 */
package com.dalvatra.meiliwenhua.contribute;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.ContriItem;
import com.dalvatra.meiliwenhua.data.ZhangjieItem;
import com.dalvatra.meiliwenhua.flicking.FancyCoverFlow;
import com.dalvatra.meiliwenhua.flicking.FancyCoverFlowAdapter;
import com.dalvatra.meiliwenhua.wode.Web;

import java.util.ArrayList;
import java.util.HashMap;

public class ContributeActivity extends BaseActivity {
	private TextView tvZhangjie, tvStatus;
	private FancyCoverFlow m_flickingView = null;
	private ViewGroupExampleAdapter adapter = null;
	/**
	 * Works shown in the carousel; cleared on each list fetch and read by the adapter with wrapped
	 * indices.
	 */
	ArrayList<ContriItem> arrayList = new ArrayList<ContriItem>();
	ArrayList<ZhangjieItem> arrZJList = new ArrayList<ZhangjieItem>();
	/**
	 * Index into arrayList of the selected cover, used by procHandler to mark that work as ended.
	 */
	private int selPosition = 0;
	/**
	 * Id of the selected work; "0" means none, which onClick rejects and getMyOriginalInfo
	 * ignores.
	 */
	private String selProdIdx = "0";

	private Handler getArrItemsHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The flag is cleared first because the detail request made below returns at once
			// while the flag is still set.
			setThread_flag(false);
			hideWaitingView();
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					// Concatenating with "" turns a numeric or null code into a string, so only a
					// literal "1" counts as success and null reads as "null".
					String status = result.get("resultCode") + "";
					if ("1".equals(status)) {
						Gson gson = new Gson();
						// The response map is serialized by Gson and reparsed by fastjson to get a
						// JSONObject with typed getters.
						JSONObject data = JSON.parseObject(gson.toJson(result.get("data")));
						JSONArray list = data.getJSONArray("list");
						for (int i = 0; i < list.size(); i++) {
							arrayList.add(new ContriItem((JSONObject) list.get(i)));
						}
						setAdapter();
						// After setAdapter the carousel count equals the list size and the start
						// position is 0, so pos % size picks the first work on a fresh load; an
						// empty list skips the detail fetch and leaves selProdIdx at "0".
						int pos = m_flickingView.getSelectedItemPosition();
						if (arrayList != null && arrayList.size() >= 1) {
							selProdIdx = arrayList.get(pos % arrayList.size()).id;
							getMyOriginalInfo(selProdIdx);
						}
					} else {
						if (mContext != null) {
							String message = result.get("resultMsg") + "";
							shortToast(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			// Any what value other than 0 is treated as a network failure.
			default:
				if (mContext != null)
					shortToast("网路不给力!");
				break;
			}
		}
	};

	private Handler getInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			// No waiting view is hidden here because getMyOriginalInfo never shows one.
			setThread_flag(false);
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = result.get("resultCode") + "";
					if ("1".equals(status)) {
						Gson gson = new Gson();
						JSONObject data = JSON.parseObject(gson.toJson(result.get("data")));
						// 获取作品信息
						JSONArray chapterList = data.getJSONArray("chapterList");
						JSONObject prodInfo = data.getJSONObject("prodInfo");
						// Cleared before refilling so switching works replaces the chapters
						// instead of appending to them.
						arrZJList.clear();
						// 添加章节信息
						for (int i = 0; i < chapterList.size(); i++) {
							arrZJList.add(new ZhangjieItem((JSONObject) chapterList.get(i)));
						}
						setZhangjieList();
						tvZhangjie.setText("(共" + Utils.getStrFromObj(prodInfo.get("chapterCount")) + "章/"
								+ Utils.getStrFromObj(prodInfo.get("wordCount")) + "字)");
					} else {
						if (mContext != null) {
							String message = result.get("resultMsg") + "";
							shortToast(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				if (mContext != null)
					shortToast("网路不给力!");
				break;
			}
		}
	};

	private Handler procHandler = new Handler() {
		public void handleMessage(Message msg) {
			// This handler leaves the thread flag alone, as onEndZuopin never sets it.
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = result.get("resultCode") + "";
					String message = result.get("resultMsg") + "";
					if ("1".equals(status)) {
						tvStatus.setText("已完成");
						findViewById(R.id.tvbtnComplete).setVisibility(View.INVISIBLE);
						findViewById(R.id.lobtnXinjian).setVisibility(View.INVISIBLE);
						// The cached item is marked ended so reselecting its cover shows it as
						// completed without reloading the list.
						if (arrayList != null && arrayList.size() > selPosition)
							arrayList.get(selPosition).endState = "1";
					} else {
						shortToast(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				if (mContext != null)
					shortToast("网路不给力!");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contribute);

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetching on every resume reloads works and chapters after returning from the chapter
		// screens; nothing loads while logged out.
		if (isLogin())
			getArrData();
	}

	private void initView() {
		findViewById(R.id.lobtnXinshu).setOnClickListener(this);
		findViewById(R.id.lobtnDasai).setOnClickListener(this);
		findViewById(R.id.lobtnZhangjie).setOnClickListener(this);
		findViewById(R.id.lobtnXinjian).setOnClickListener(this);
		findViewById(R.id.tvbtnComplete).setOnClickListener(this);

		tvZhangjie = (TextView) findViewById(R.id.tvZhangjie);
		tvStatus = (TextView) findViewById(R.id.tvStatus);

	}

	public void getArrData() {
		// A pending list or detail request makes this call a no-op.
		if (getThread_flag())
			return;
		if (ServerUrl.isNetworkConnected(mContext)) {
			setThread_flag(true);
			// The old list and selection are dropped and the chapter panel is reset before the new
			// response arrives.
			arrayList.clear();
			try {
				selProdIdx = "0";
				initZhangjieList();
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("userId", myglobal.user.id);

				showWaitingView();
				postMap("http://app.example:8080/mlwh-app/library/getMyOriginalList.do", fields,
						getArrItemsHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null)
				shortToast("网络连接不可用");
		}
	}

	public void getMyOriginalInfo(String prodId) {
		// An empty, non-numeric-or-below-1 id, or a pending request, skips the call; a selection
		// made while another request runs therefore loads no details for it.
		if (prodId.equals("") || Utils.getIntFromString(prodId) < 1 || getThread_flag())
			return;
		if (ServerUrl.isNetworkConnected(mContext)) {
			setThread_flag(true);
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("userId", myglobal.user.id);
				fields.put("id", prodId);

				postMap("http://app.example:8080/mlwh-app/library/getMyOriginInfo.do", fields, getInfoHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null)
				shortToast("网络连接不可用");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lobtnXinshu:
			Intent it = new Intent(mContext, Web.class);
			it.putExtra("xieyi", "xieyi");
			it.putExtra("URL", ServerUrl.xieyi);
			startActivity(it);
			break;
		case R.id.lobtnDasai:
			Intent itDasai = new Intent(mContext, ZhengwenDasaiActivity.class);
			startActivity(itDasai);
			break;

		case R.id.tvbtnComplete:
			onEndZuopin();
			break;

		case R.id.lobtnZhangjie:
			// "0" means no work has been selected yet.
			if (selProdIdx.equals("0")) {
				shortToast("请选择作品");
				return;
			}
			Intent itZJ = new Intent(mContext, ZhangjieLiebiaoActivity.class);
			itZJ.putExtra("prodId", selProdIdx);
			startActivity(itZJ);
			break;

		case R.id.lobtnXinjian:
			if (selProdIdx.equals("0")) {
				shortToast("请选择作品");
				return;
			}
			Intent itZJEdit = new Intent(mContext, ZhangjieBianjiActivity.class);
			itZJEdit.putExtra("prodId", selProdIdx);
			// Chapter id "0" with empty title, content and states opens the editor for a new
			// chapter.
			itZJEdit.putExtra("zjId", "0");
			itZJEdit.putExtra("zjTitle", "");
			itZJEdit.putExtra("zjContent", "");
			itZJEdit.putExtra("okState", "");
			itZJEdit.putExtra("failCause", "");
			startActivity(itZJEdit);
			break;

		default:
			break;
		}
	}

	private void setAdapter() {
		if (arrayList != null) {
			// The list size replaces the 1000 default, so the carousel holds exactly one cover per
			// work starting at 0.
			ALBUM_FLICKING_LENGTH = arrayList.size();
			ALBUM_FLICKING_START_POSITION = 0;

			// The view, adapter and listener are wired once; later loads only notify the adapter.
			if (adapter == null) {
				m_flickingView = (FancyCoverFlow) findViewById(R.id.fancyCoverFlow);
				adapter = new ViewGroupExampleAdapter();
				m_flickingView.setAdapter(adapter);
				// Negative spacing makes neighbouring covers overlap by the dip spacing converted
				// to pixels.
				m_flickingView.setSpacing(0 - Utils.convertDipToPixels(mContext, m_nFlickingItemSpacing));
				m_flickingView.setSelection(ALBUM_FLICKING_START_POSITION);

				m_flickingView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {

						if (arrayList != null && arrayList.size() >= 1) {
							// Position is wrapped into the list, e.g. position 4 with 3 works
							// gives index 1.
							selPosition = position % arrayList.size();
							if (selPosition >= 0 && selPosition < arrayList.size()) {
								selProdIdx = arrayList.get(selPosition).id;
								// endState "0" means in progress and shows the complete and
								// new-chapter buttons; any other value hides them.
								if (arrayList.get(selPosition).endState.equals("0")) {
									tvStatus.setText("进行中");
									findViewById(R.id.tvbtnComplete).setVisibility(View.VISIBLE);
									findViewById(R.id.lobtnXinjian).setVisibility(View.VISIBLE);

								} else {
									tvStatus.setText("已完成");
									findViewById(R.id.tvbtnComplete).setVisibility(View.INVISIBLE);
									findViewById(R.id.lobtnXinjian).setVisibility(View.INVISIBLE);
								}
								getMyOriginalInfo(selProdIdx);
							}

						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

				// With fling callbacks off, the selection listener fires only after a fling
				// settles rather than for each cover passed.
				m_flickingView.setCallbackDuringFling(false);
			}
			adapter.notifyDataSetChanged();
		}
	}

	private void initZhangjieList() {
		// Hides the chapter panel and zeroes the counts until details for a work arrive.
		findViewById(R.id.loZhangjie).setVisibility(View.GONE);
		tvZhangjie.setText("(共0章/0字)");
	}

	private void setZhangjieList() {
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.loZhangjie);
		// Old rows are removed so a rebuild never duplicates chapters.
		contentLayout.removeAllViews();
		if (arrZJList.size() > 0) {
			contentLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < arrZJList.size(); i++) {
				ZhangjieItem item = arrZJList.get(i);
				// Chapters with an empty title are skipped, but the row tag keeps the original
				// index i so clicks still map to the right arrZJList entry.
				if (item != null && !item.title.equals("")) {
					LinearLayout v = (LinearLayout) vi.inflate(R.layout.activity_ct_item_caozj, null);
					TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
					TextView tvContent = (TextView) v.findViewById(R.id.tvContent);
					TextView tvDate = (TextView) v.findViewById(R.id.tvDate);
					TextView tvState = (TextView) v.findViewById(R.id.tvState);

					tvTitle.setText(item.title);
					tvContent.setText(item.wordCount + " 字");
					tvDate.setText(item.addTime);
					// States "1" to "4" map to draft, under review, published and rejected; any
					// other value leaves the layout's default text.
					if (item.okState.equals("1"))
						tvState.setText("草稿");
					else if (item.okState.equals("2"))
						tvState.setText("审核中");
					else if (item.okState.equals("3"))
						tvState.setText("已发布");
					else if (item.okState.equals("4"))
						tvState.setText("不通过");

					// The index is stored as a string tag and parsed back in the click handler.
					v.setTag(Integer.toString(i));
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int pos = Utils.getIntFromString((String) v.getTag());

							Intent itZJEdit = new Intent(mContext, ZhangjieBianjiActivity.class);
							itZJEdit.putExtra("prodId", selProdIdx);
							itZJEdit.putExtra("zjId", arrZJList.get(pos).id);
							itZJEdit.putExtra("zjTitle", arrZJList.get(pos).title);
							itZJEdit.putExtra("zjContent", arrZJList.get(pos).content);
							itZJEdit.putExtra("okState", arrZJList.get(pos).okState);
							itZJEdit.putExtra("failCause", arrZJList.get(pos).failCause);
							startActivity(itZJEdit);
						}
					});
					contentLayout.addView(v);
				}
			}
		} else {
			contentLayout.setVisibility(View.GONE);
		}
	}

	private void onEndZuopin() {
		// Unlike the fetches, this posts without checking or setting the thread flag.
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("userId", myglobal.user.id);
				fields.put("id", selProdIdx);
				postMap("http://app.example:8080/mlwh-app/library/endOriginal.do", fields, procHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null)
				shortToast("网络连接不可用");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses return false without reaching super.onKeyDown, so the superclass's back
		// handling is bypassed.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 以下是图集绘制主要类
	int m_nFlickingItemSpacing = 2;
	/**
	 * Start position and length are only defaults; setAdapter overwrites both with 0 and the list
	 * size.
	 */
	int ALBUM_FLICKING_START_POSITION = 500;
	int ALBUM_FLICKING_LENGTH = 1000;
	/**
	 * Covers are sized from this as width minus 30 and plus 30 dip, so 120 by 180 dip.
	 */
	int m_nFlickingItemWidth = 150;

	/**
	 * Reports ALBUM_FLICKING_LENGTH as its count and maps every position onto arrayList by modulo,
	 * so the carousel wraps if the count exceeds the list size.
	 */
	private class ViewGroupExampleAdapter extends FancyCoverFlowAdapter {
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public ViewGroupExampleAdapter() {
		}

		@Override
		public int getCount() {
			return ALBUM_FLICKING_LENGTH;
		}

		@Override
		public Object getItem(int i) {
			// The index wraps with modulo by the list size.
			return arrayList.get(i % arrayList.size());
		}

		@Override
		public long getItemId(int i) {
			// Returns the wrapped list index, or 0 while the list is empty.
			if (arrayList != null && arrayList.size() >= 1)
				return i % arrayList.size();
			else
				return 0;
		}

		@Override
		public View getCoverFlowItem(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			// A fresh view is inflated, sized and given a holder; recycled views reuse the holder
			// stored in their tag.
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.activity_ct_item_img, null);

				convertView.setLayoutParams(new FancyCoverFlow.LayoutParams(
						Utils.convertDipToPixels(mContext, m_nFlickingItemWidth - 30),
						Utils.convertDipToPixels(mContext, m_nFlickingItemWidth + 30)));

				viewHolder = new ViewHolder();
				viewHolder.txtAlbumName = (TextView) convertView.findViewById(R.id.txtAlbumName);
				viewHolder.imgTemplate = (ImageView) convertView.findViewById(R.id.imgTemplate);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (arrayList != null && arrayList.size() > 0) {
				ContriItem item = arrayList.get(position % arrayList.size());
				if (item != null) {

					// An empty image URL shows the default user icon instead of loading.
					if (!item.image.equals(""))
						imageLoader.displayImage(item.image, viewHolder.imgTemplate, options);
					else
						viewHolder.imgTemplate.setImageResource(R.drawable.icon_user_def);
					viewHolder.txtAlbumName.setText(item.title);
				}

			}

			return convertView;
		}

		/**
		 * Caches the title and image views of one cover so rebinding a recycled view skips
		 * findViewById.
		 */
		public class ViewHolder {
			TextView txtAlbumName = null;
			ImageView imgTemplate = null;
		}
	}
}
