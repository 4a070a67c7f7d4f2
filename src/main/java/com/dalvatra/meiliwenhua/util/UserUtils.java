/*
 * Maps a points total to a school-themed rank title, and holds the app-wide database and HTTP
 * helpers taken from the application object.
 */
package com.dalvatra.meiliwenhua.util;

import android.content.Context;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;

public class UserUtils {

	private FinalDb finalDb;
	private FinalHttp finalHttp;
	private Context context;

	/**
	 * Lower bounds are inclusive and upper bounds exclusive. For example, 250 falls in [200, 400)
	 * and gives 课代表, and 53000 or more gives 五星校长. Upper bounds double from 200 up to 12800, then
	 * rise in steps of 7200 to 9000.
	 */
	public static String getLevel(int jiFen) {
		String jibie = "";
		if (jiFen >= 0 && jiFen < 30) {
			jibie = "学龄儿童";
		} else if (jiFen >= 30 && jiFen < 80) {
			jibie = "普通学生";
		} else if (jiFen >= 80 && jiFen < 200) {
			jibie = "值日生";
		} else if (jiFen >= 200 && jiFen < 400) {
			jibie = "课代表";
		} else if (jiFen >= 400 && jiFen < 800) {
			jibie = "学习委员";
		} else if (jiFen >= 800 && jiFen < 1600) {
			jibie = "团支书";
		} else if (jiFen >= 1600 && jiFen < 3200) {
			jibie = "班长";
		} else if (jiFen >= 3200 && jiFen < 6400) {
			jibie = "班主任";
		} else if (jiFen >= 6400 && jiFen < 12800) {
			jibie = "教导主任";
		} else if (jiFen >= 12800 && jiFen < 20000) {
			jibie = "校长";
		} else if (jiFen >= 20000 && jiFen < 27500) {
			jibie = "一星校长";
		} else if (jiFen >= 27500 && jiFen < 35500) {
			jibie = "二星校长";
		} else if (jiFen >= 35500 && jiFen < 44000) {
			jibie = "三星校长";
		} else if (jiFen >= 44000 && jiFen < 53000) {
			jibie = "四星校长";
		} else {
			jibie = "五星校长";
		}
		return jibie;
	}

	/**
	 * Reads AppApplication.instance, so that instance must already be set when this runs.
	 */
	public UserUtils(Context context) {
		this.context = context;
		this.finalDb = AppApplication.instance.getFinalDb();
		this.finalHttp = AppApplication.instance.getFinalHttp();
	}
}
