/*
 * Shows the current month's sign-in calendar and lets the user sign in for today. onResume fetches
 * the sign page data when the day list is empty. The response handler then runs setDate,
 * builQiandaoList, setGridViewHeight, drawCalendar and setAdapter in that order, because each step
 * reads fields the one before it set. Tapping llQiandao posts a sign-in request. Its handler marks
 * today's cell, shows the new coin total and saves that total into the stored user info.
 * qiandaoList holds one entry per grid cell: -1 for a leading blank, 0 for an unsigned day and 1
 * for a signed day.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class WodeQiandaoActivity extends BaseFragmentActivity {


	GridView gvGrid;
	ImageView ivBorder;
	TextView tvYear, tvMonth, tvDayOfWeek, tvContinuousQiandao, tvTotalMeidou,
			tvQiandao, tvPlus, tvBonus;
	LinearLayout llContent,llQiandao;
	RelativeLayout rlPlus;
	MyGridAdapter adapter;

	int plusCount = 0;
	/**
	 * A day of the month sits at index spacingCount + day - 1. MyGridAdapter reads this list
	 * directly, so its size is the grid's cell count.
	 */
	public ArrayList<Integer> qiandaoList = new ArrayList<Integer>();
	/**
	 * Raw signDate strings as the server returns them. builQiandaoList marks only those that fall
	 * in curYear and curMonth.
	 */
	public ArrayList<String> arrQiandaoDate = new ArrayList<String>();
	/**
	 * spacingCount is the number of blank cells before day 1. The cur* fields hold the server's
	 * date for today, not the device clock.
	 */
	int daysOfMonth, spacingCount, curDay, curMonth, curYear, curDayOfWeek;
	String strCurDayOfWeek;
	/**
	 * Both are kept as the server's strings and shown as they are by drawCalendar.
	 */
	String continuousDays = "";
	String totalMeidou = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_qiandao);
		initView();

	}

	private void initView() {
		TextView mTextView01 = (TextView) findViewById(R.id.tvTopTitle);
		mTextView01.setText("我的签到");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		llContent = (LinearLayout) findViewById(R.id.llContent);
		gvGrid = (GridView) findViewById(R.id.gvCalendar);
		tvYear = (TextView) findViewById(R.id.tvYear);
		tvMonth = (TextView) findViewById(R.id.tvMonth);
		tvDayOfWeek = (TextView) findViewById(R.id.tvDayOfWeek);
		tvContinuousQiandao = (TextView) findViewById(R.id.tvContinuousQiandao);
		tvTotalMeidou = (TextView) findViewById(R.id.tvTotalMeidou);
		tvQiandao = (TextView) findViewById(R.id.tvQiandao);
		rlPlus = (RelativeLayout) findViewById(R.id.rlPlus);
		ivBorder = (ImageView) findViewById(R.id.ivBorder);
		tvPlus = (TextView) findViewById(R.id.tvPlus);
		tvBonus = (TextView) findViewById(R.id.tv_bonus);
		llQiandao = (LinearLayout)findViewById(R.id.llQiandao);
		llQiandao.setOnClickListener(this);
	}

	/**
	 * The adapter is created once and bound to the grid. Later loads only notify it, because it
	 * reads qiandaoList itself.
	 */
	private void setAdapter() {
		if (adapter == null) {
			adapter = new MyGridAdapter();
			gvGrid.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Data is fetched only while the list is empty, so coming back to a loaded screen does not
		// reload it. The content stays hidden until the response handler shows it.
		if (qiandaoList == null || qiandaoList.size() < 1) {
			qiandaoList = new ArrayList<Integer>();
			llContent.setVisibility(View.INVISIBLE);
			RefreshData();
		}
	}

	/**
	 * Maps Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday, to a Chinese weekday name.
	 * The default branch covers Sunday.
	 */
	private String getDayOfWeekString(int dayofWeek) {
		String s;
		String strDayOfWeek = "星期";
		switch (dayofWeek) {
		case 2:
			s = strDayOfWeek + "一";
			break;
		case 3:
			s = strDayOfWeek + "二";
			break;
		case 4:
			s = strDayOfWeek + "三";
			break;
		case 5:
			s = strDayOfWeek + "四";
			break;
		case 6:
			s = strDayOfWeek + "五";
			break;
		case 7:
			s = strDayOfWeek + "六";
			break;
		default:
			s = strDayOfWeek + "日";
			break;
		}
		return s;
	}

	/**
	 * Both lists are cleared first, so a repeated fetch does not append a second set of cells and
	 * dates.
	 */
	private void RefreshData() {
		qiandaoList.clear();
		arrQiandaoDate.clear();
		getQiandaoInfo();
	}

	private void getQiandaoInfo() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {

				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("userId", myglobal.user.id);

				// 上传的为post方式

				postMap("http://app.example:8080/mlwh-app/userInfo/getSignPageData.do", fields, handler);

				showWaitingView();

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
		}
	}

	/**
	 * The list is filled as spacingCount blanks and then daysOfMonth zeros. Each sign date in the
	 * current year and month then flips its day to 1. This needs setDate to have run first.
	 */
	private void builQiandaoList(String signValue) {
		for (int i = 0; i < spacingCount; i++) {
			qiandaoList.add(-1);
		}
		for (int i = 0; i < daysOfMonth; i++) {
			qiandaoList.add(0);
		}
		for (int i = 0; i < arrQiandaoDate.size(); i++) {
			int year = Integer.parseInt(Utils.getFormatDate1(
					arrQiandaoDate.get(i), "y"));
			int mon = Integer.parseInt(Utils.getFormatDate1(
					arrQiandaoDate.get(i), "M"));

			if (year == curYear && mon == curMonth) {
				int day = Integer.parseInt(Utils.getFormatDate1(
						arrQiandaoDate.get(i), "d"));

				// For example, with spacingCount 3 a sign date on day 5 sets index 3 + 5 - 1 = 7.
				qiandaoList.set(spacingCount + day - 1, 1);
			}
		}
		// Today's cell decides the button text and whether the button is enabled. signValue is the
		// coin amount named in the bonus text.
		if (qiandaoList.get(spacingCount + curDay - 1) == 1) {
			tvQiandao.setText("已签到");
			llQiandao.setEnabled(false);
			tvBonus.setText("明天可领" + signValue + "魅豆");
		} else {
			tvQiandao.setText("签到");
			llQiandao.setEnabled(true);
			tvBonus.setText("今天可领" + signValue + "魅豆");
		}

	}

	private void setGridViewHeight() {

		// Cell size is (screen width - 90dp) / 7, plus 10dp. The row count is size / 7 rounded up, so 34
		// cells give 5 rows and 35 cells give 5 rows. This must run after builQiandaoList, because it reads the list size.
		int itemHeight = (myglobal.SCR_WIDTH - Utils.convertDipToPixels(
				mContext, 90))
				/ 7 + Utils.convertDipToPixels(mContext, 10);
		int height = itemHeight * ((qiandaoList.size() + 6) / 7);
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) gvGrid
				.getLayoutParams();
		param.height = height;
		gvGrid.setLayoutParams(param);

	}

	/**
	 * The server sends a 1-based month, while Calendar.MONTH is 0-based, hence month - 1. The
	 * weekday and blank count are derived from these inputs.
	 */
	private void setDate(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		daysOfMonth = getDaysOfMonth(year, month);
		curDay = day;
		curMonth = month;
		curYear = year;
		curDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		strCurDayOfWeek = getDayOfWeekString(curDayOfWeek);
		spacingCount = getDaySpacingOfFirstWeek(curYear, curMonth);
	}

	/**
	 * Gives the blank cell count for a Sunday-first week. A month starting on Sunday (DAY_OF_WEEK
	 * 1) gives 0, and one starting on Wednesday (4) gives 3.
	 */
	private int getDaySpacingOfFirstWeek(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.get(Calendar.DAY_OF_WEEK) - 1;
	}

	/**
	 * Finds the last day by going to the 1st of the next month and stepping back one day. For
	 * example, February 2024 goes to March 1, then back to 29.
	 */
	private int getDaysOfMonth(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		// avoid rolling over into the next month when today is later than that month's last day
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, 1);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.DATE, -1);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	private void drawCalendar() {
		tvMonth.setText(curMonth + "月");
		tvDayOfWeek.setText(strCurDayOfWeek);
		tvYear.setText(curYear + "年");
		tvTotalMeidou.setText(totalMeidou);
		// A one-character count gets a leading zero, so "5" shows as 连续签到05天.
		if (continuousDays.length() < 2) {
			tvContinuousQiandao.setText("连续签到0" + continuousDays + "天");
		} else {
			tvContinuousQiandao.setText("连续签到" + continuousDays + "天");
		}

	}


	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.llQiandao:
			doQiandao();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The button is disabled before posting so repeated taps cannot send a second request. Only
	 * the failure paths enable it again; after a successful sign-in it stays disabled.
	 */
	private void doQiandao(){
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {

				llQiandao.setEnabled(false);
				setThread_flag(true);
				
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("userId", myglobal.user.id);

				// 上传的为post方式

				postMap("http://app.example:8080/mlwh-app/userInfo/signUp.do", fields, qiandaohandler);

				showWaitingView();

			} catch (Exception e) {
				llQiandao.setEnabled(true);
				e.printStackTrace();
			}
		} else {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
		}
	}

	/**
	 * The adapter has one cell per qiandaoList entry. It styles each cell from that entry and from
	 * spacingCount and curDay.
	 */
	private class MyGridAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public MyGridAdapter() {
			mInflater = (LayoutInflater) mContext
					.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return qiandaoList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			RelativeLayout rlDay;
			TextView tvDay;
			View vSpacing;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.layout_wode_qiandao_item, null);
				holder = new ViewHolder();

				holder.tvDay = (TextView) convertView.findViewById(R.id.tvDay);
				holder.rlDay = (RelativeLayout) convertView
						.findViewById(R.id.rlDay);
				holder.vSpacing = convertView.findViewById(R.id.vSpacing);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The label is position - spacingCount + 1, so blank cells also get a number of 0 or
			// below. vSpacing is made visible for those cells.
			holder.tvDay.setText(Integer.toString(position - spacingCount + 1));
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.rlDay
					.getLayoutParams();
			// The square cell side uses the same formula as setGridViewHeight's item height minus
			// its extra 10dp. The two must change together, or rows will be cut off or padded.
			param.width = (myglobal.SCR_WIDTH - Utils.convertDipToPixels(
					mContext, 90)) / 7;
			param.height = param.width;
			holder.rlDay.setLayoutParams(param);

			if (qiandaoList.get(position) == -1) {
				holder.vSpacing.setVisibility(View.VISIBLE);
			} else {
				holder.vSpacing.setVisibility(View.GONE);
			}
			// These states are reset every time because convertView is recycled. Otherwise a
			// reused cell would keep the previous cell's highlight.
			holder.tvDay.setEnabled(false);
			holder.rlDay.setEnabled(false);
			holder.tvDay.setSelected(false);
			holder.rlDay.setSelected(false);
			// In the Sunday-first layout, position % 7 == 0 is the first column, the Sunday
			// column.
			if (position % 7 == 0) {
				holder.tvDay.setSelected(true);
				holder.rlDay.setSelected(true);
			}
			// position - spacingCount equals day - 1, so this enables only signed days up to and
			// including today.
			if (qiandaoList.get(position) == 1
					&& position - spacingCount < curDay) {
				holder.tvDay.setEnabled(true);
				holder.rlDay.setEnabled(true);
			}
			return convertView;
		}
	}

	/**
	 * Handles the sign page data response. what 0 means a result map arrived; any other value is
	 * shown as a network failure. The content is made visible in both cases.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			hideWaitingView();
			llContent.setVisibility(View.VISIBLE);
			setThread_flag(false);
			switch (msg.what) {
			case 0: {
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					// Prefixing with "" makes the check match whether resultCode arrives as a
					// number or as a string.
					String status = "" + result.get("resultCode");
					String message = "";
					if ("1".equals(status)) {
						Gson gson = new Gson();

						// The nested data map is serialized back to JSON with Gson and reparsed
						// with fastjson, to get typed getters such as getInteger.
						JSONObject data = JSON.parseObject(gson.toJson(result
								.get("data")));
						continuousDays = data.getString("days");
						totalMeidou = data.getString("meiCoin");
						int year = data.getInteger("year");
						int month = data.getInteger("month");
						int day = data.getInteger("day");
						String signValue = data.getString("signValue");
						JSONArray list = data.getJSONArray("signList");
						for (int i = 0; i < list.size(); i++) {
							String date = list.getJSONObject(i).getString(
									"signDate");
							arrQiandaoDate.add(date);
						}
						// Order matters here: setDate sets spacingCount and daysOfMonth for the
						// list, and the list size drives the grid height.
						setDate(year, month, day);
						builQiandaoList(signValue);
						setGridViewHeight();
						drawCalendar();
						setAdapter();

					} else {
						if (mContext != null) {
							message = "" + result.get("resultMsg");
							shortToast(message);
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
		}
	};
	
	/**
	 * Handles the sign-in response. On success it updates today's cell in place without fetching
	 * the page again.
	 */
	private Handler qiandaohandler = new Handler() {

		public void handleMessage(Message msg) {
			hideWaitingView();
			setThread_flag(false);
			switch (msg.what) {
			case 0: {
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					String message = "";
					if ("1".equals(status)) {
						Gson gson = new Gson();
						
						JSONObject data = JSON.parseObject(gson.toJson(result
								.get("data")));
						
						String  meidou = data.getString("meidou");
						// The gain is the new total minus the cached user total. For example,
						// meidou 120 with a cached meiCoin of 110 shows 10.
						shortToast("签到成功，获得"+(Utils.getIntFromString(meidou)-Utils.getIntFromString(myglobal.user.meiCoin))+"个魅豆");
						tvTotalMeidou.setText(meidou);
						String signValue = data.getString("signValue");
						tvBonus.setText("明日可领"+signValue+"魅豆");
						tvQiandao.setText("已签到");
						// Marks today's cell directly. This relies on spacingCount and curDay
						// already being set by a completed page load.
						qiandaoList.set(spacingCount + curDay - 1, 1);
						adapter.notifyDataSetChanged();
						//以下代码主要用来更新个人信息中的魅豆
						Utils.setUserInfo(mContext, "meiCoin", meidou);
						myglobal.user = Utils.getUserInfo(mContext);
						Intent theIntent = new Intent("com.dalvatra.meiliwenhua.logincomplete");
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);

					} else {
						llQiandao.setEnabled(true);
						if (mContext != null) {
							message = "" + result.get("resultMsg");
							shortToast(message);
						}					
					}
				} catch (Exception e) {
					llQiandao.setEnabled(true);
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
			}
				break;
			default:
				llQiandao.setEnabled(true);
				if (mContext != null) {
					shortToast("网路不给力!");
				}
				break;
			}
		}
	};

}
