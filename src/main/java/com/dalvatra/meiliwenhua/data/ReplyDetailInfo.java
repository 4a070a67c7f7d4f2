/*
 * Models a topic together with its replies: the scalar fields mirror TopicInfo, and each element
 * of the JSON array list2 becomes a TopicInfo in reply2List. The no-arg constructor calls recycle,
 * which resets fields and gives a fresh reply list; the JSON constructor relies on the field
 * initializer for that list.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.common.Utils;

import java.util.ArrayList;

public class ReplyDetailInfo {
	public ReplyDetailInfo() {
		recycle();
	}

	public ReplyDetailInfo(JSONObject obj) {
		if (obj != null) {
			try {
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
				// isReply starts false here; the JSON is not read for it.
				isReply = false;
				
				JSONArray list = obj.getJSONArray("list2");
				for (int i = 0; i < list.size(); i++) {
					// Elements are appended in array order, and each is cast to JSONObject before
					// parsing.
					reply2List.add(new TopicInfo((JSONObject) list.get(i)));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void recycle() {
		id = -1;
		sectionId = -1;
		title = "";
		pubuserId = "";
		pubuserHead = "";
		pubuserName = "";
		pubTime = "";
		esseState = 0;
		type = 0;
		content = "";
		img = "";
		orgContent = "";
		
		// The old list is cleared before being replaced, so any other code still holding that list
		// also sees it emptied.
		if(reply2List != null){
			reply2List.clear();
			reply2List = null;
		}
		reply2List = new ArrayList<TopicInfo>();
		isReply = false;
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
	public ArrayList<TopicInfo> reply2List = new ArrayList<TopicInfo>();
	public boolean isReply = false;
}
