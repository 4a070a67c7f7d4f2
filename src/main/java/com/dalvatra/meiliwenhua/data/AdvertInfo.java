/*
 * Holds one advert's id, image URL and link, filled from a fastjson object or reset to empty
 * strings for reuse.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class AdvertInfo {

	public AdvertInfo() {
		id = "";
		imgUrl = "";
		link = "";
	}

	/**
	 * A null object leaves every field null, and a missing key leaves its field null, since
	 * getString returns null for absent keys.
	 */
	public AdvertInfo(JSONObject obj) {
		if (obj != null) {
			try {
				id = obj.getString("id");
				imgUrl = obj.getString("imgUrl");
				link = obj.getString("link");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void recycle() {
		id = "";
		imgUrl = "";
		link = "";
	}

	public String id;
	public String imgUrl;
	public String link;
}
