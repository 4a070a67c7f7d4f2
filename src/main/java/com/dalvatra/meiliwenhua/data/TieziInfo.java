/*
 * Holds one entry with four int fields (id, esseState, replyCount, sectionId) and eight string
 * fields parsed from a fastjson object; the no-arg constructor delegates to recycle.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.common.Utils;

public class TieziInfo {
	public TieziInfo() {
		recycle();
	}

	public TieziInfo(JSONObject obj) {
		if (obj != null) {
			try {
				// Int fields arrive as strings and go through Utils.getIntFromObj, while
				// clickCount and zanCount are kept as strings.
				id = Utils.getIntFromObj(obj.getString("id"));
				clickCount = obj.getString("clickCount");
				esseState = Utils.getIntFromObj(obj.getString("esseState"));
				homeContent = obj.getString("homeContent");
				pubTime = obj.getString("pubTime");
				pubuserHead = obj.getString("pubuserHead");
				pubuserName = obj.getString("pubuserName");
				replyCount = Utils.getIntFromObj(obj.getString("replyCount"));
				sectionId = Utils.getIntFromObj(obj.getString("sectionId"));
				title = obj.getString("title");
				zan = obj.getString("zan");
				zanCount = obj.getString("zanCount");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public void recycle() {
		// Defaults: id and sectionId -1, esseState and replyCount 0, strings empty.
		id = -1;
		clickCount = "";
		esseState = 0;
		homeContent = "";
		pubTime = "";
		pubuserHead = "";
		pubuserName = "";
		replyCount = 0;
		sectionId = -1;
		title = "";
		zan = "";
		zanCount = "";
	}

	public int id;
	public String clickCount;
	public int esseState;
	public String homeContent;
	public String pubTime;
	public String pubuserHead;
	public String pubuserName;
	public int replyCount;
	public int sectionId;
	public String title;
	public String zan;
	public String zanCount;
}
