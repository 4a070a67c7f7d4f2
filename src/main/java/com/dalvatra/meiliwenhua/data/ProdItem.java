/*
 * Holds one product entry parsed from a fastjson object, mapping server keys onto differently
 * named fields: name feeds both title and userName, headImgUrl feeds imgPath and contentEpubFile
 * feeds filePath.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.common.Utils;

public class ProdItem {
	public ProdItem() {
		id = "";
		title = "";
		content = "";
		depict = "";
		userName = "";
		filePath = "";
		state = "";
	}

	public ProdItem(JSONObject obj) {
		if (obj != null) {
			try {
				// id is fetched as a raw value with get and passed to Utils.getStrFromObj rather
				// than read with getString.
				id = Utils.getStrFromObj(obj.get("id"));
				title = obj.getString("name");
				content = obj.getString("content");
				depict = obj.getString("depict");
				userName = obj.getString("name");
				imgPath = obj.getString("headImgUrl");
				filePath = obj.getString("contentEpubFile");
				state = obj.getString("state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public void recycle() {
		id = "";
		title = "";
		content = "";
		depict = "";
		filePath = "";
		state = "";
	}

	public String id;
	public String title;
	public String content;
	public String depict;
	public String userName;
	public String filePath;
	public String state;
	public String imgPath;

}
