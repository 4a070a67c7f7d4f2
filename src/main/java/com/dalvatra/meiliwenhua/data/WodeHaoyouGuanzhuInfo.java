/*
 * Holds one friend entry parsed from a fastjson JSONObject. isFriend and isFriend2 go through
 * Utils.getIntFromObj to become ints; the other values, newChtCount included, stay strings.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.common.Utils;

public class WodeHaoyouGuanzhuInfo {

	public String friendId;
	public int isFriend;
	public int isFriend2;
	public String friendImgUrl;
	public String friendName;
	public String newChtCount;
	
	/**
	 * Shares its blank state with recycle(): empty strings and 0 for both int flags.
	 */
	public WodeHaoyouGuanzhuInfo() {
		recycle();
	}

	/**
	 * With a null argument the strings stay null while the ints stay 0.
	 */
	public WodeHaoyouGuanzhuInfo(JSONObject arrjsonobj) {
		if (arrjsonobj != null) {
			try {

				this.friendId = arrjsonobj.getString("friendId");
				this.isFriend = Utils.getIntFromObj(arrjsonobj.getString("isFriend"));
				this.isFriend2 = Utils.getIntFromObj(arrjsonobj.getString("isFriend2"));
				this.friendImgUrl = arrjsonobj.getString("friendImgUrl");
				this.friendName = arrjsonobj.getString("friendName");
				this.newChtCount = arrjsonobj.getString("newChtCount");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void recycle() {

		this.friendId = "";
		this.isFriend = 0;
		this.isFriend2 = 0;
		this.friendImgUrl = "";
		this.friendName = "";
		this.newChtCount = "";
	}
}
