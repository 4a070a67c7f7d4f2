/*
 * Holds one contributed item's id, title, summary, image, tip and end state, parsed from a
 * fastjson object or reset to empty strings by recycle.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class ContriItem {
	public ContriItem(){
		id = "";
		title = "";
		summary = "";
		image = "";
		tip = "";
		endState= "";
	}
	
	public ContriItem(JSONObject obj){
		if(obj != null){
			try {
				id = obj.getString("id");
				title = obj.getString("title");
				summary = obj.getString("summary");
				// The image field is read from the headImgUrl key, not from a key named image.
				image = obj.getString("headImgUrl");
				tip = obj.getString("tip");
				endState = obj.getString("endState");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public void recycle(){
		id = "";
		title = "";
		summary = "";
		image = "";
		tip = "";
		endState= "";
	}
	
	public String id;
	public String title;
	public String summary;
	public String image;
	public String tip;
	public String endState;

}
