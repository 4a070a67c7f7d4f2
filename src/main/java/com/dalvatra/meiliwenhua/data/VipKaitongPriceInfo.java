/*
 * Holds one price option as four strings read from a fastjson JSONObject, with recycle() defining
 * the blank state.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class VipKaitongPriceInfo {

	public String id;
	public String rankScore;
	public String payMoney;
	public String packageType;

	/**
	 * Delegates to recycle() so the blank state is defined in one place.
	 */
	public VipKaitongPriceInfo() {
		recycle();
	}

	/**
	 * A null argument leaves all four fields null.
	 */
	public VipKaitongPriceInfo(JSONObject arrjsonobj) {
		if (arrjsonobj != null) {
			try {
				this.id = arrjsonobj.getString("id");
				this.rankScore = arrjsonobj.getString("rankScore");
				this.payMoney = arrjsonobj.getString("payMoney");
				this.packageType = arrjsonobj.getString("packageType");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void recycle() {
		this.id = "";
		this.rankScore = "";
		this.payMoney = "";
		this.packageType = "";
	}
}
