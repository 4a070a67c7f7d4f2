/*
 * Holds one comment entry parsed from a fastjson JSONObject. id and catId are converted to ints by
 * Utils.getIntFromObj, and the rest stay strings. The no-arg constructor takes its initial state
 * from recycle().
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.common.Utils;

public class ZuixinZuopinPinglunInfo {

	public int id;
	public int catId;
	public String addTime;
	public String content;
	public String headImgUrl;
	public String prodId;
	public String userName;
	public String bookImg;
	public String bookName;
	public String depict;
	public String prodTypeName;



	public ZuixinZuopinPinglunInfo() {
		recycle();
	}

	/**
	 * With a null argument both ints stay 0 and the strings stay null.
	 */
	public ZuixinZuopinPinglunInfo(JSONObject arrjsonobj) {
		if (arrjsonobj != null) {
			try {

				this.id = Utils.getIntFromObj(arrjsonobj.getString("id"));
				this.catId = Utils.getIntFromObj(arrjsonobj.getString("catId"));
				this.addTime = arrjsonobj.getString("addTime");
				this.content = arrjsonobj.getString("content");
				this.headImgUrl = arrjsonobj.getString("headImgUrl");
				this.prodId = arrjsonobj.getString("prodId");
				this.userName = arrjsonobj.getString("userName");
				this.bookImg = arrjsonobj.getString("bookImg");
				this.bookName = arrjsonobj.getString("bookName");
				this.depict = arrjsonobj.getString("depict");
				this.prodTypeName = arrjsonobj.getString("prodTypeName");
				

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets id to -1 and every string to empty. A new instance from the no-arg constructor
	 * therefore starts with id -1 and catId 0, the int default.
	 */
	public void recycle() {
		this.id = -1;
		this.addTime = "";
		this.content = "";
		this.headImgUrl = "";
		this.prodId = "";
		this.userName = "";
		this.bookImg = "";
		this.bookName = "";
		this.depict = "";
		this.prodTypeName = "";
	}
}
