/*
 * Holds one entry with int id and prodId plus time, description, image URL and product name
 * strings, parsed from a fastjson object.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.common.Utils;

public class QuwenInfo {
	public QuwenInfo() {
		// Delegates to recycle, giving -1 for both ids and empty strings.
		recycle();
	}

	public QuwenInfo(JSONObject obj) {
		if (obj != null) {
			try {
				// Both ids come in as strings and are converted by Utils.getIntFromObj.
				id = Utils.getIntFromObj(obj.getString("id"));
				prodId = Utils.getIntFromObj(obj.getString("prodId"));
				addTime = obj.getString("addTime");
				depict = obj.getString("depict");
				headImgUrl = obj.getString("headImgUrl");
				prodName = obj.getString("prodName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void recycle() {
		id = -1;
		prodId = -1;
		addTime = "";
		depict = "";
		headImgUrl = "";
		prodName = "";
	}

	public int id;
	public int prodId;
	public String addTime;
	public String depict;
	public String headImgUrl;
	public String prodName;
}
