/*
 * Holds one item from a fastjson JSONObject and stores several keys under other names: title from
 * "name", summary from "content", image from "img" and sentCount from "sentenceCount". The no-arg
 * constructor and recycle() give the same all-empty state.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class ZwdaItem {
	public String id;
	public String title;
	public String summary;
	public String state;
	public String image;
	public String tag;
	public String sentCount;
	public String userParticle;
	/**
	 * A null argument, or a JSONException at some key, leaves the fields not yet assigned null.
	 */
	public ZwdaItem(JSONObject arrjsonobj) {
		if (arrjsonobj != null) {
			try {
				this.id = arrjsonobj.getString("id");
				this.title = arrjsonobj.getString("name");
				this.summary = arrjsonobj.getString("content");
				this.state = arrjsonobj.getString("state");
				this.image = arrjsonobj.getString("img");
				this.tag = arrjsonobj.getString("tag");
				this.sentCount = arrjsonobj.getString("sentenceCount");
				this.userParticle = arrjsonobj.getString("userParticle");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public ZwdaItem() {
		this.id = "";
		this.title = "";
		this.summary = "";
		this.state = "";
		this.image = "";
		this.tag = "";
		this.sentCount = "";
		this.userParticle = "";
	}
	
	public void recycle() {
		this.id = "";
		this.title = "";
		this.summary = "";
		this.state = "";
		this.image = "";
		this.tag = "";
		this.sentCount = "";
		this.userParticle = "";
	}
}
