/*
 * Holds one message with its id, userId, userName, friendId, content and state, all strings parsed
 * from a fastjson object or reset to empty by recycle.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class MsgInfo {
	public MsgInfo(){
		id = "";
		userId = "";
		userName = "";
		friendId = "";
		content = "";
		state = "";
	}
	
	/**
	 * Absent keys give null fields, and a null object leaves every field null, unlike the no-arg
	 * constructor's empty strings.
	 */
	public MsgInfo(JSONObject obj){
		if(obj != null){
			try {
				id = obj.getString("id");
				userId = obj.getString("userId");
				userName = obj.getString("userName");
				friendId = obj.getString("friendId");
				content = obj.getString("content");
				state = obj.getString("state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public void recycle(){
		id = "";
		userId = "";
		userName = "";
		friendId = "";
		content = "";
		state = "";
	}
	
	public String id;
	public String userId;
	public String userName;
	public String friendId;
	public String content;
	public String state;

}
