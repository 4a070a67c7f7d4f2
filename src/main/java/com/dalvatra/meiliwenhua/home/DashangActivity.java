/*
 * Lets a logged-in user pick a coin amount from a server-supplied list and send it for the item
 * named by the IDX and CAT_ID extras. Each onResume fetches a comma-separated amount string; its
 * handler splits it, sizes the grid and installs the adapter. Tapping a cell stores selIdx and
 * redraws, so the adapter marks that cell selected. Confirm posts the chosen amount, and the reply
 * either opens a low-balance dialog leading to the recharge screen or closes this screen. The
 * other-amount button opens a separate screen, and this one closes when that screen returns
 * RESULT_OK.
 */
package com.dalvatra.meiliwenhua.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.wode.WodeMeidouActivity;

import java.util.HashMap;

public class DashangActivity extends BaseActivity {
	String id;
	String catId;
	String strDsList;
	String[] arrDsList;
	GridView gvGrid;
	GridAdapter adapter;
	/**
	 * -1 means nothing is chosen; dashang() refuses any index outside arrDsList, so a selection
	 * left over after the list reloads shorter is rejected rather than read.
	 */
	int selIdx = -1;
	
	/**
	 * Request code for the other-amount screen, matched again in onActivityResult.
	 */
	public final int OTHER_DASHANG = 999;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashang);
		id = getIntent().getStringExtra("IDX");
		catId = getIntent().getStringExtra("CAT_ID");
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here rather than in onCreate reloads the amounts each time the screen returns
		// to the front, for example after the recharge screen.
		getData();
	}
	
	private void initView() {
		((TextView)findViewById(R.id.tvTopTitle)).setText("打赏");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		
		((TextView)findViewById(R.id.tvTopRight)).setText("确认");
		findViewById(R.id.tvTopRight).setVisibility(View.VISIBLE);
		findViewById(R.id.tvTopRight).setOnClickListener(this);
		findViewById(R.id.tvOther).setOnClickListener(this);
		
		gvGrid = (GridView) findViewById(R.id.gvGrid);
		gvGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int pos, long itemId) {
				// Guests are sent to login and selIdx stays unchanged, so confirming still needs a
				// selection made while logged in.
				if (!isLogin()) {
					goLoginPage();
				} else {
					selIdx = pos;
					if (adapter != null) {
						// Redrawing makes getView re-evaluate the selected state of every cell.
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvOther:
			Intent it = new Intent(mContext, OtherDashangActivity.class);
			it.putExtra("IDX", id);
			it.putExtra("CAT_ID", catId);
			startActivityForResult(it, OTHER_DASHANG);
			break;
			
		case R.id.ivTopBack:
			finish();
			break;
			
		case R.id.tvTopRight:
			dashang();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == OTHER_DASHANG) {
				// Only an OK result from the other-amount screen closes this one; other OK results
				// just reach the base class.
				finish();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void setData() {
		arrDsList = strDsList.split(",");
		
		// Height in dp for three cells per row: rows = ceil(n/3), each 40dp plus 10dp gaps between
		// rows; with 7 amounts, 3 rows give 3*40 + 2*10 = 140dp.
		int height = (int) (Math.ceil(arrDsList.length/3f)*40 + (Math.ceil(arrDsList.length/3f)-1)*10);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gvGrid.getLayoutParams();
		// LayoutParams.height is in pixels, so the dp figure is converted first.
		params.height = Utils.convertDipToPixels(mContext, height);
		gvGrid.setLayoutParams(params);
		
		adapter = new GridAdapter();
		gvGrid.setAdapter(adapter);
	}
	
	private void dashang() {
		if (arrDsList == null || selIdx < 0 || selIdx >= arrDsList.length) {
			shortToast("请选择魅豆金额");
		} else {
			if (ServerUrl.isNetworkConnected(mContext)) {
				try {
					showWaitingView();
					HashMap<String, String> fields = new HashMap<String, String>();
					fields.put("prodId", id);
					fields.put("prodCatId", catId);
					fields.put("userId", myglobal.user.id);
					// The amount is sent as the exact string received from the server.
					fields.put("coin", arrDsList[selIdx]);
					postMap("http://api.example:8080/mlwh-app/library/sendDashang.do", fields,
							dashangHandler);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(mContext != null) {
				shortToast("网络连接不可用");
			}
				
		}
	}
	
	/**
	 * what 0 carries the result map; any other what is treated as a network failure.
	 */
	private android.os.Handler dashangHandler = new android.os.Handler() {
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0: {
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String code = result.get("resultCode") + "";
					if ("1".equals(code)) {
						String data = result.get("data") + "";
						// Within a successful reply, data "1" means the balance is too low; any
						// other data value counts as success and closes the screen.
						if ("1".equals(data)) {
							alertDlg();
						} else {
							shortToast("打赏成功！");
							finish();
						}
					} else {
						if (mContext != null) {
							String msgStr = result.get("resultMsg") + "";
							shortToast(msgStr);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
			}
				break;

			default:
				if (mContext != null) {
					shortToast("网路不给力!");
				}
				break;
			}
		};
	};
	
	private void alertDlg() {
		final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
		// The dialog is shown before its window content is replaced and sized to 80% of screen
		// width and 30% of screen height.
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.alertdialoginfo);
		WindowManager.LayoutParams params = window.getAttributes();
		params.height = (int) (myglobal.SCR_HEIGHT * 0.3);
		params.width = (int) (myglobal.SCR_WIDTH * 0.8);
		window.setAttributes(params);
		TextView tv = (TextView) window.findViewById(R.id.info);
		tv.setText("您的魅豆不足，请先充值");
		TextView ok = (TextView) window.findViewById(R.id.ok);
		ok.setText("是");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, WodeMeidouActivity.class);
				startActivity(it);
				// This screen stays open, so returning from recharge triggers onResume and a fresh
				// amount list.
				dlg.cancel();
			}
		});
		TextView cancel = (TextView) window.findViewById(R.id.cancel);
		cancel.setText("否");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}
	
	public void getData() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				showWaitingView();
				HashMap<String, String> fields = new HashMap<String, String>();
				// The key selects which system setting the server returns: here the list of
				// offered amounts.
				fields.put("key", "meiCoinDashangFrameValue");
				postMap("http://api.example:8080/mlwh-app/library/getSystemDatas.do", fields,
						getDataHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(mContext != null) {
			shortToast("网络连接不可用");
		}
	}
	private android.os.Handler getDataHandler = new android.os.Handler() {
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0: {
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String code = result.get("resultCode") + "";
					if ("1".equals(code)) {
						 Gson gson=new Gson();
						// data is turned into a string and later split on commas by setData.
						strDsList = result.get("data").toString();
						 setData();
					} else {
						if (mContext != null) {
							String msgStr = result.get("resultMsg") + "";
							shortToast(msgStr);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
			}
				break;

			default:
				if (mContext != null) {
					shortToast("网路不给力!");
				}
				break;
			}
		};
	};
	
	/**
	 * One cell per entry of arrDsList, read directly from the activity's fields; getItem returns
	 * null because nothing uses it.
	 */
	private class GridAdapter extends BaseAdapter {
		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public GridAdapter() {

		}
		
		@Override
		public int getCount() {
			return arrDsList.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// A cell is inflated only when no recycled view is given; its TextView is cached
				// in a ViewHolder tag for reuse.
				convertView = mInflater.inflate(R.layout.item_dashang, null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvTitle.setText(arrDsList[position] + "魅豆");
			// The else branch matters because recycled cells may still carry an earlier selected
			// state.
			if (selIdx == position) {
				holder.tvTitle.setSelected(true);
			} else {
				holder.tvTitle.setSelected(false);
			}
			return convertView;
		}

		class ViewHolder {
			TextView tvTitle;
		}
	}
}
