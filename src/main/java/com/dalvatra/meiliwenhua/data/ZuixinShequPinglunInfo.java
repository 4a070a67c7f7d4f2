/*
 * Holds one comment entry from a fastjson JSONObject. id and topicId are converted to ints by
 * Utils.getIntFromObj, and all other values stay strings.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.common.Utils;

public class ZuixinShequPinglunInfo {

	public int id;
	public int topicId;
	public String pubTime;
	public String content;
	public String headImgUrl;
	public String prodId;
	public String pubuserName;
	public String topicTitle;
	public String topicContent;



	public ZuixinShequPinglunInfo() {
		recycle();
	}

	/**
	 * With a null argument, id and topicId stay 0 rather than the -1 that recycle() sets. A check
	 * for -1 alone therefore misses an object built from null.
	 */
	public ZuixinShequPinglunInfo(JSONObject arrjsonobj) {
		if (arrjsonobj != null) {
			try {

				this.id = Utils.getIntFromObj(arrjsonobj.getString("id"));
				this.topicId = Utils.getIntFromObj(arrjsonobj.getString("topicId"));
				this.pubTime = arrjsonobj.getString("pubTime");
				this.content = arrjsonobj.getString("content");
				this.headImgUrl = arrjsonobj.getString("headImgUrl");
				this.prodId = arrjsonobj.getString("prodId");
				this.pubuserName = arrjsonobj.getString("pubuserName");
				this.topicTitle = arrjsonobj.getString("topicTitle");
				this.topicContent = arrjsonobj.getString("topicContent");
				

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets both int ids to -1 and every string to empty. The no-arg constructor relies on this for
	 * its initial state.
	 */
	public void recycle() {
		this.id = -1;
		this.pubTime = "";
		this.content = "";
		this.headImgUrl = "";
		this.prodId = "";
		this.pubuserName = "";
		this.topicTitle = "";
		this.topicContent = "";
		this.topicId = -1;
	}
}
