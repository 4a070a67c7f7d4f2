/*
 * Holds one entry from a fastjson JSONObject. prodCatId is converted to an int through
 * Utils.getIntFromObj, and the other ten values stay strings. The no-arg constructor reuses
 * recycle(), whose blank state is empty strings and -1 for prodCatId.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.common.Utils;

public class ZuixinYueduInfo {

	public String id;
	public int prodCatId;
	public String userName;
	public String viewAddTime;
	public String chapterAddTime;
	public String headImgUrl;
	public String userImg;
	public String name;
	public String price;
	public String depict;
	public String prodTypeName;
	
	

	public ZuixinYueduInfo() {
		recycle();
	}

	/**
	 * A null argument leaves prodCatId at 0 and the strings null, which differs from the recycle()
	 * state. A JSONException partway through stops copying at the failing key.
	 */
	public ZuixinYueduInfo(JSONObject arrjsonobj) {
		if (arrjsonobj != null) {
			try {

				this.id = arrjsonobj.getString("id");
				this.prodCatId = Utils.getIntFromObj(arrjsonobj.getString("prodCatId"));
				this.userName = arrjsonobj.getString("userName");
				this.viewAddTime = arrjsonobj.getString("viewAddTime");
				this.chapterAddTime = arrjsonobj.getString("chapterAddTime");
				this.headImgUrl = arrjsonobj.getString("headImgUrl");
				this.userImg = arrjsonobj.getString("userImg");
				this.name = arrjsonobj.getString("name");
				// price stays text and must be parsed before any arithmetic.
				this.price = arrjsonobj.getString("price");
				this.depict = arrjsonobj.getString("depict");
				this.prodTypeName = arrjsonobj.getString("prodTypeName");
				

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void recycle() {
		this.id = "";
		this.prodCatId = -1;
		this.userName = "";
		this.viewAddTime = "";
		this.chapterAddTime = "";
		this.headImgUrl = "";
		this.userImg = "";
		this.name = "";
		this.price = "";
		this.depict = "";
		this.prodTypeName = "";
	}
}
