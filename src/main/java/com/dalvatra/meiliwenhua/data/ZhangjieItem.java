/*
 * Holds one item read from a fastjson JSONObject and renames some keys on the way in: title comes
 * from "name" and filePath from "contentEpubFile". The no-arg constructor and recycle() set the
 * same fields to empty strings.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.common.Utils;

public class ZhangjieItem {

	public String id;
	public String title;
	public String content;
	public String depict;
	public String filePath;
	public String wordCount;
	public String addTime;
	public String sort;
	public String okState;
	public String failCause;
	

	/**
	 * A null argument, or a JSONException at some key, leaves the fields not yet assigned null.
	 */
	public ZhangjieItem(JSONObject arrjsonobj) {
		if (arrjsonobj != null) {
			try {
				// id is read as the raw object and turned into text by Utils.getStrFromObj, rather
				// than through getString like the other keys.
				this.id = Utils.getStrFromObj(arrjsonobj.get("id"));
				this.title = arrjsonobj.getString("name");
				this.content = arrjsonobj.getString("content");
				this.depict = arrjsonobj.getString("depict");
				this.filePath = arrjsonobj.getString("contentEpubFile");
				this.wordCount = arrjsonobj.getString("wordCount");
				this.sort = arrjsonobj.getString("sort");
				this.addTime = arrjsonobj.getString("addTime");
				this.okState = arrjsonobj.getString("okState");
				this.failCause = arrjsonobj.getString("failCause");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public ZhangjieItem() {
		this.id = "";
		this.title = "";
		this.content = "";
		this.depict = "";
		this.filePath = "";
		this.wordCount = "";
		this.addTime = "";
		this.okState = "";
		this.failCause = "";
	}
	
	public void recycle() {
		this.id = "";
		this.title = "";
		this.content = "";
		this.depict = "";
		this.filePath = "";
		this.wordCount = "";
		this.addTime = "";
		this.okState = "";
		this.failCause = "";
	}
}
