/*
 * Holds one user row parsed from a fastjson JSONObject. The isFriend and isFriend2 values go
 * through Utils.getIntFromObj to become ints, and the rest stay strings. recycle() supplies the
 * blank state that the no-arg constructor uses.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.common.Utils;

public class WodeHaoyouFensiInfo {

	public String userId;
	public int isFriend;
	public int isFriend2;
	public String headImgUrl;
	public String userName;
	public String addTime;


	public WodeHaoyouFensiInfo() {
		recycle();
	}

	public WodeHaoyouFensiInfo(JSONObject arrjsonobj) {
		if (arrjsonobj != null) {
			try {

				this.userId = arrjsonobj.getString("userId");
				this.isFriend = Utils.getIntFromObj(arrjsonobj.getString("isFriend"));
				this.isFriend2 = Utils.getIntFromObj(arrjsonobj.getString("isFriend2"));
				this.headImgUrl = arrjsonobj.getString("headImgUrl");
				this.userName = arrjsonobj.getString("userName");
				this.addTime = arrjsonobj.getString("addTime");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Blank state is empty strings and 0 for both flags. The ints also hold 0 after a null
	 * JSONObject is passed, while the strings stay null.
	 */
	public void recycle() {

		this.userId = "";
		this.isFriend = 0;
		this.isFriend2 = 0;
		this.headImgUrl = "";
		this.userName = "";
		this.addTime ="";
	}
}
