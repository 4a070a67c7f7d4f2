/*
 * Holds one entry with int id, prodId and isView values, four strings and a ChapterInfo for the
 * lastChapter key, parsed from a fastjson object; the no-arg constructor delegates to recycle.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.common.Utils;

public class ShujiInfo {

	public ShujiInfo() {
		recycle();
	}

	public ShujiInfo(JSONObject obj) {
		if (obj != null) {
			try {
				id = Utils.getIntFromObj(obj.getString("id"));
				isView = Utils.getIntFromObj(obj.getString("isView"));
				prodId = Utils.getIntFromObj(obj.getString("prodId"));
				addTime = obj.getString("addTime");
				depict = obj.getString("depict");
				headImgUrl = obj.getString("headImgUrl");
				prodName = obj.getString("prodName");
				// lastChapter is first read as a string to test for emptiness with Utils.isEmpty;
				// only then is it parsed as a nested object, otherwise an empty ChapterInfo is
				// used so lastChapterInfo is not left null on this path.
				if(!Utils.isEmpty(obj.getString("lastChapter"))){
					lastChapterInfo = new ChapterInfo(obj.getJSONObject("lastChapter"));
				}else{
					lastChapterInfo =  new ChapterInfo();
				}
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
		lastChapterInfo = new ChapterInfo();
	}

	public int id;
	public int prodId;
	public int isView;
	public String addTime;
	public String depict;
	public String headImgUrl;
	public String prodName;
	public ChapterInfo lastChapterInfo;
}
