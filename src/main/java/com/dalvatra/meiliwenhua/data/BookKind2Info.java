package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * A kind (sub-type) of a library category.
 */
public class BookKind2Info {

	/**
	 * With a null obj every field stays null.
	 */
	public BookKind2Info(JSONObject obj) {
		if (obj != null) {
			try {
				id = obj.getString("id");
				name = obj.getString("name");
				headImgUrl = obj.getString("headImgUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public String id;
	public String name;
	public String headImgUrl;
}
