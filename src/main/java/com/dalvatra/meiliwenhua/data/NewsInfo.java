/*
 * Holds one news entry as ten strings, including three head image URLs and a comment count kept as
 * text, parsed from a fastjson object. The no-arg constructor and recycle both set every field to
 * an empty string, while the JSON constructor copies values as returned, so missing keys become
 * null.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class NewsInfo {
	public NewsInfo(){
		id = "";
		name = "";
		sort = "";
		updateTime = "";
		addTime = "";
		headImgUrl = "";
		headImgUrl1 = "";
		headImgUrl2 = "";
		commentCount = "";
		prodTypeName = "";
	}
	public NewsInfo(JSONObject obj){
		if(obj != null){
			try {
				id = obj.getString("id");
				name = obj.getString("name");
				sort = obj.getString("sort");
				updateTime = obj.getString("updateTime");
				addTime = obj.getString("addTime");
				headImgUrl = obj.getString("headImgUrl");
				headImgUrl1 = obj.getString("headImgUrl1");
				headImgUrl2 = obj.getString("headImgUrl2");
				// The count stays a string; callers that need a number must convert it.
				commentCount = obj.getString("commentCount");
				prodTypeName = obj.getString("prodTypeName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public void recycle(){
		id = "";
		name = "";
		sort = "";
		updateTime = "";
		addTime = "";
		headImgUrl = "";
		headImgUrl1 = "";
		headImgUrl2 = "";
		commentCount = "";
		prodTypeName = "";
	}
	
	public String id;
	public String name;
	public String sort;
	public String updateTime;
	public String addTime;
	public String headImgUrl;
	public String headImgUrl1;
	public String headImgUrl2;
	public String commentCount;
	public String prodTypeName;

}
