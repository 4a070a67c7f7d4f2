/*
 * Holds one video entry as public strings copied from a fastjson JSONObject. The no-arg
 * constructor and recycle() both set every field to an empty string.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class VideoInfo {

	public String id;
	public String name;
	public String zan;
	public String headImgUrl;
	public String zanCount;
	public String addTime;
	public String clickCount;
	public String commentCount;

	/**
	 * A null object leaves every field null, not empty. A JSONException partway through leaves the
	 * fields not yet assigned null.
	 */
	public VideoInfo(JSONObject arrjsonobj) {
		if (arrjsonobj != null) {
			try {
				this.id = arrjsonobj.getString("id");
				this.name = arrjsonobj.getString("name");
				this.zan = arrjsonobj.getString("zan");
				this.headImgUrl = arrjsonobj.getString("headImgUrl");
				this.zanCount = arrjsonobj.getString("zanCount");
				this.addTime = arrjsonobj.getString("addTime");
				this.clickCount = arrjsonobj.getString("clickCount");
				this.commentCount = arrjsonobj.getString("commentCount");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public VideoInfo() {
		this.id = "";
		this.name = "";
		this.zan = "";
		this.headImgUrl = "";
		this.zanCount = "";
		this.addTime = "";
		this.clickCount = "";
		this.commentCount = "";
	}
	/**
	 * Matches the no-arg constructor field for field, so a recycled instance cannot be told apart
	 * from a new blank one.
	 */
	public void recycle() {
		this.id = "";
		this.name = "";
		this.zan = "";
		this.headImgUrl = "";
		this.zanCount = "";
		this.addTime = "";
		this.clickCount = "";
		this.commentCount ="";
	}
}
