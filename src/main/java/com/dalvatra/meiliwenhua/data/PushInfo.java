/*
 * Holds a push's type, name, message text and fromId, read from a fastjson object either at
 * construction or later through setPropertys on an existing instance.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class PushInfo {
	public PushInfo(){
		type = "";
		name = "";
		message = "";
		fromId = "";
	}
	
	public PushInfo(JSONObject obj){
		if(obj != null){
			try {
				type = obj.getString("type");
				name = obj.getString("name");
				message = obj.getString("message");
				fromId = obj.getString("fromId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Overwrites all four fields in place, so one instance can be refilled from each new JSON
	 * object.
	 */
	public void setPropertys(JSONObject obj){
		try {
			type = obj.getString("type");
			name = obj.getString("name");
			message = obj.getString("message");
			fromId = obj.getString("fromId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void recycle(){
		type = "";
		name = "";
		message = "";
		fromId = "";
	}
	
	public String type;
	public String name;
	public String message;
	public String fromId;

}
