/*
 * Holds one topic with int id, sectionId, esseState and type plus eight strings, parsed from a
 * fastjson object; ReplyDetailInfo builds one per element of its list2 array.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.common.Utils;

public class TopicInfo {
	public TopicInfo() {
		recycle();
	}

	public TopicInfo(JSONObject obj) {
		if (obj != null) {
			try {
				// Int fields are read as strings and converted by Utils.getIntFromObj; absent
				// string keys leave null.
				id = Utils.getIntFromObj(obj.getString("id"));
				sectionId = Utils.getIntFromObj(obj.getString("sectionId"));
				title = obj.getString("title");
				pubuserId = obj.getString("pubuserId");
				pubuserHead = obj.getString("pubuserHead");
				pubuserName = obj.getString("pubuserName");
				pubTime = obj.getString("pubTime");
				esseState = Utils.getIntFromObj(obj.getString("esseState"));
				type = Utils.getIntFromObj(obj.getString("type"));
				content = obj.getString("content");
				img = obj.getString("img");
				orgContent = obj.getString("orgContent");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void recycle() {
		id = -1;
		sectionId = -1;
		title = "";
		// pubuserId resets to "0" rather than empty, unlike the other strings here and unlike
		// ReplyDetailInfo's recycle.
		pubuserId = "0";
		pubuserHead = "";
		pubuserName = "";
		pubTime = "";
		esseState = 0;
		type = 0;
		content = "";
		img = "";
		orgContent = "";
	}

	public int id;
	public int sectionId;
	public String title;
	public String pubuserId;
	public String pubuserHead;
	public String pubuserName;
	public String pubTime;
	public int esseState;
	public int type;
	public String content;
	public String img;
	public String orgContent;
}
