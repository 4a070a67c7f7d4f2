package com.dalvatra.meiliwenhua.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.data.BookKindInfo;
import com.dalvatra.meiliwenhua.data.SectionCatInfo;
import com.dalvatra.meiliwenhua.data.UserInfo;

import java.io.File;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static helpers of the family-B screens: number and text parsing, dates, stored user and
 * settings, keyboard, files.
 */
public class Utils {

	private static final String PREF_NAME = "mlwh_common";
	private static final String KEY_USER_INFO = "user_info";
	private static final String KEY_LOGIN_TYPE = "login_type";
	private static final String KEY_LOGIN_MOBILE = "login_mobile";
	private static final String KEY_LOGIN_PWD = "login_pwd";
	private static final String KEY_GETUI_CLIENT_ID = "getui_client_id";
	private static final String KEY_SECTION_CAT = "section_cat_list";

	private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

	private static final Pattern MOBILE_NO = Pattern.compile("^1[3-9]\\d{9}$");

	private static SharedPreferences getPrefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	// ---------------------------------------------------------------- text and numbers

	/**
	 * null or only blanks.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Not null, not blank and not the text "null".
	 */
	public static boolean isValid(String str) {
		return !isEmpty(str) && !"null".equalsIgnoreCase(str.trim());
	}

	/**
	 * 0 for null or text that is not a whole number.
	 */
	public static int getIntFromString(String str) {
		if (isEmpty(str)) {
			return 0;
		}
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static float getFloatFromString(String str) {
		if (isEmpty(str)) {
			return 0;
		}
		try {
			return Float.parseFloat(str.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int getIntFromObj(Object obj) {
		if (obj == null) {
			return 0;
		}
		if (obj instanceof Number) {
			return ((Number) obj).intValue();
		}
		return getIntFromString(obj.toString());
	}

	/**
	 * "" for null, otherwise the value as text.
	 */
	public static String getStrFromObj(Object obj) {
		return obj == null ? "" : String.valueOf(obj);
	}

	public static String getStringFromObj(Object obj) {
		return getStrFromObj(obj);
	}

	public static boolean checkMobileNO(String mobile) {
		return mobile != null && MOBILE_NO.matcher(mobile.trim()).matches();
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String getMD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static int convertDipToPixels(Context context, float dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}

	// ---------------------------------------------------------------- dates

	private static Date parseDate(String time) {
		if (isEmpty(time)) {
			return null;
		}
		for (String pattern : DATE_PATTERNS) {
			try {
				return new SimpleDateFormat(pattern, Locale.CHINA).parse(time.trim());
			} catch (ParseException e) {
			}
		}
		return null;
	}

	private static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private static boolean isYesterday(Calendar day, Calendar now) {
		Calendar yesterday = (Calendar) now.clone();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		return isSameDay(day, yesterday);
	}

	/**
	 * Server time "yyyy-MM-dd HH:mm:ss" as short text: 刚刚, n分钟前, 今天 HH:mm, 昨天 HH:mm,
	 * MM-dd HH:mm this year, else yyyy-MM-dd. Text that is no date comes back unchanged.
	 */
	public static String getChatDateTime(String time) {
		Date date = parseDate(time);
		if (date == null) {
			return time == null ? "" : time;
		}
		Calendar now = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		long minutes = (now.getTimeInMillis() - date.getTime()) / 60000;
		if (minutes >= 0 && minutes < 1) {
			return "刚刚";
		}
		if (minutes >= 1 && minutes < 60) {
			return minutes + "分钟前";
		}
		if (isSameDay(day, now)) {
			return "今天 " + format(date, "HH:mm");
		}
		if (isYesterday(day, now)) {
			return "昨天 " + format(date, "HH:mm");
		}
		if (day.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			return format(date, "MM-dd HH:mm");
		}
		return format(date, "yyyy-MM-dd");
	}

	/**
	 * Like getChatDateTime, counting hours and days: 刚刚, n分钟前, n小时前, n天前 (up to a
	 * week), else yyyy-MM-dd.
	 */
	public static String getChatDateTime2(String time) {
		Date date = parseDate(time);
		if (date == null) {
			return time == null ? "" : time;
		}
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 0) {
			return format(date, "yyyy-MM-dd");
		}
		if (minutes < 1) {
			return "刚刚";
		}
		if (minutes < 60) {
			return minutes + "分钟前";
		}
		if (minutes < 24 * 60) {
			return (minutes / 60) + "小时前";
		}
		if (minutes < 7 * 24 * 60) {
			return (minutes / (24 * 60)) + "天前";
		}
		return format(date, "yyyy-MM-dd");
	}

	/**
	 * Day of a chapter update: 今天, 昨天, else yyyy-MM-dd.
	 */
	public static String getUpdateDateTime(String time) {
		Date date = parseDate(time);
		if (date == null) {
			return time == null ? "" : time;
		}
		Calendar now = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		if (isSameDay(day, now)) {
			return "今天";
		}
		if (isYesterday(day, now)) {
			return "昨天";
		}
		return format(date, "yyyy-MM-dd");
	}

	/**
	 * Server time in the given pattern ("yyyy-MM", "MM-dd", "HH:mm"); "" for null, the input for
	 * text that is no date.
	 */
	public static String getFormatDate(String time, String pattern) {
		Date date = parseDate(time);
		if (date == null) {
			return time == null ? "" : time;
		}
		return format(date, pattern);
	}

	/**
	 * One number of a date as text: "y" the year, "M" the month (1-12), "d" the day.
	 */
	public static String getFormatDate1(String time, String pattern) {
		return getFormatDate(time, pattern);
	}

	/**
	 * Month header of a row: 本月 when time falls in the month of curDate, else yyyy年M月. Both
	 * dates are read with pattern.
	 */
	public static String getChinaFormatYearMonth(String time, String curDate, String pattern) {
		Date date = null;
		Date cur = null;
		try {
			date = new SimpleDateFormat(pattern, Locale.CHINA).parse(time);
		} catch (Exception e) {
			date = parseDate(time);
		}
		try {
			cur = new SimpleDateFormat(pattern, Locale.CHINA).parse(curDate);
		} catch (Exception e) {
			cur = parseDate(curDate);
		}
		if (date == null) {
			return time == null ? "" : time;
		}
		if (cur != null && format(date, "yyyy-MM").equals(format(cur, "yyyy-MM"))) {
			return "本月";
		}
		return format(date, "yyyy年M月");
	}

	// ---------------------------------------------------------------- stored user and settings

	/**
	 * Stores the whole user (the login reply as JSON).
	 */
	public static void setUserInfo(Context context, String json) {
		getPrefs(context).edit().putString(KEY_USER_INFO, json == null ? "" : json).commit();
	}

	/**
	 * Changes one field of the stored user.
	 */
	public static void setUserInfo(Context context, String key, String value) {
		JSONObject obj = null;
		String stored = getPrefs(context).getString(KEY_USER_INFO, "");
		if (!isEmpty(stored)) {
			try {
				obj = JSON.parseObject(stored);
			} catch (Exception e) {
				obj = null;
			}
		}
		if (obj == null) {
			obj = new JSONObject();
		}
		obj.put(key, value);
		setUserInfo(context, obj.toJSONString());
	}

	/**
	 * The stored user, or a blank one when none is stored. Never null.
	 */
	public static UserInfo getUserInfo(Context context) {
		String stored = getPrefs(context).getString(KEY_USER_INFO, "");
		if (!isEmpty(stored)) {
			try {
				JSONObject obj = JSON.parseObject(stored);
				if (obj != null) {
					return new UserInfo(obj);
				}
			} catch (Exception e) {
			}
		}
		return new UserInfo();
	}

	/**
	 * UserInfo.LOGIN_NO / LOGIN_MOBILE / LOGIN_WEIXIN.
	 */
	public static void setLoginType(Context context, int type) {
		getPrefs(context).edit().putInt(KEY_LOGIN_TYPE, type).commit();
	}

	public static void setLoginMobile(Context context, String mobile) {
		getPrefs(context).edit().putString(KEY_LOGIN_MOBILE, mobile).commit();
	}

	public static void setLoginPwd(Context context, String pwd) {
		getPrefs(context).edit().putString(KEY_LOGIN_PWD, pwd).commit();
	}

	/**
	 * The push client id, "" when none was received.
	 */
	public static String getGetuiClientId(Context context) {
		return getPrefs(context).getString(KEY_GETUI_CLIENT_ID, "");
	}

	public static void setGetuiClientId(Context context, String clientId) {
		getPrefs(context).edit().putString(KEY_GETUI_CLIENT_ID, clientId).commit();
	}

	/**
	 * The library's kinds (home tabs): 1 书籍, 2 期刊, 3 动漫, 4 原创, 5 资讯.
	 */
	public static ArrayList<BookKindInfo> getBookKind(Context context) {
		ArrayList<BookKindInfo> list = new ArrayList<BookKindInfo>();
		list.add(new BookKindInfo("1", "书籍"));
		list.add(new BookKindInfo("2", "期刊"));
		list.add(new BookKindInfo("3", "动漫"));
		list.add(new BookKindInfo("4", "原创"));
		list.add(new BookKindInfo("5", "资讯"));
		return list;
	}

	/**
	 * The stored community sections, empty when none are stored.
	 */
	public static ArrayList<SectionCatInfo> getSectionCatList(Context context) {
		ArrayList<SectionCatInfo> list = new ArrayList<SectionCatInfo>();
		String stored = getPrefs(context).getString(KEY_SECTION_CAT, "");
		if (!isEmpty(stored)) {
			try {
				List<SectionCatInfo> tmp = new Gson().fromJson(stored, new TypeToken<List<SectionCatInfo>>() {}.getType());
				if (tmp != null) {
					list.addAll(tmp);
				}
			} catch (Exception e) {
				list.clear();
			}
		}
		return list;
	}

	/**
	 * Stores the community sections (getAllSection.do) for getSectionCatList.
	 */
	public static void setSectionCatList(Context context, List<SectionCatInfo> list) {
		getPrefs(context).edit().putString(KEY_SECTION_CAT, new Gson().toJson(list == null ? new ArrayList<SectionCatInfo>() : list)).commit();
	}

	/**
	 * Asks the server for the community sections, stores them, then runs onLoaded on the calling
	 * (main) thread. Offline or on a failed reply the stored list stays as it was.
	 */
	public static void loadSectionCatList(final Context context, final Runnable onLoaded) {
		if (!ServerUrl.isNetworkConnected(context)) {
			return;
		}
		FinalHttp.getInstance().postMap("http://server.example:8080/mlwh-app/addbbs/getAllSection.do",
				new HashMap<String, String>(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != 0) {
					showToast("网路不给力!", context);
					return;
				}
				try {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					if (!"1".equals("" + result.get("resultCode"))) {
						showToast("" + result.get("resultMsg"), context);
						return;
					}
					Gson gson = new Gson();
					List<SectionCatInfo> list = gson.fromJson(gson.toJson(result.get("data")), new TypeToken<List<SectionCatInfo>>() {}.getType());
					setSectionCatList(context, list);
					if (onLoaded != null) {
						onLoaded.run();
					}
				} catch (Exception e) {
					showToast("抱歉数据异常", context);
				}
			}
		});
	}

	// ---------------------------------------------------------------- views, messages, tasks

	/**
	 * Ends a pull-to-refresh half a second later; callers call it from inside onRefresh, where
	 * ending it at once does not take.
	 */
	public static void postRefreshComplete(final PullToRefreshBase<?> view) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				view.onRefreshComplete();
			}
		}, 500);
	}

	public static void showToast(String msg, Context context) {
		Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	public static void showKeyboard(Context context, View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Sends a message whose data holds "type", "state" and "content".
	 */
	public static void gotoHandler(int type, int state, String content, Handler handler) {
		Message msg = handler.obtainMessage(type);
		Bundle data = new Bundle();
		data.putInt("type", type);
		data.putInt("state", state);
		data.putString("content", content);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * Brings the app's task back to the front (after a share target was shown).
	 */
	public static void moveToFront(Context context) {
		moveToFrontFromBackGround(context, true);
	}

	/**
	 * True when the app's process is in the foreground. When it is not and toFront is set, the
	 * app's task is moved to the front.
	 */
	public static boolean moveToFrontFromBackGround(Context context, boolean toFront) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		String pkg = context.getPackageName();
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (pkg.equals(process.processName)
						&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		}
		if (toFront) {
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(20);
			if (tasks != null) {
				for (ActivityManager.RunningTaskInfo task : tasks) {
					if (task.topActivity != null && pkg.equals(task.topActivity.getPackageName())) {
						am.moveTaskToFront(task.id, 0);
						break;
					}
				}
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- files

	/**
	 * Deletes a file or a folder with everything in it. With isRoot the folder itself is kept
	 * (its contents go), so later writes into it still work. A missing file is no error.
	 */
	public static void DeleteRecursive(File file, boolean isRoot) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					DeleteRecursive(child, false);
				}
			}
		}
		if (!isRoot) {
			file.delete();
		}
	}

	/**
	 * Bytes under dir; for null, the image loader's disk cache.
	 */
	public static long calcCacheCapacity(Context context, File dir) {
		if (dir == null) {
			dir = ImageLoader.getInstance().getDiskCache().getDirectory();
		}
		return sizeOf(dir);
	}

	private static long sizeOf(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += sizeOf(child);
			}
		}
		return size;
	}
}
