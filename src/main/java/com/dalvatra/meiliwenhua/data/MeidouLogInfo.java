/*
 * Holds one log record with an int id and five strings read from a fastjson object; the no-arg
 * constructor goes through recycle, which sets id to -1 and the strings to empty.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class MeidouLogInfo {
	public MeidouLogInfo() {
		recycle();
	}

	public MeidouLogInfo(JSONObject obj) {
		if (obj != null) {
			try {
				// Unlike the sibling classes, id is read directly as an Integer via getInteger and
				// unboxed into the int field.
				id = obj.getInteger("id");
				addTime = obj.getString("addTime");
				meiCoin = obj.getString("meiCoin");
				sumMeiCoin = obj.getString("sumMeiCoin");
				sumRenminbi = obj.getString("sumRenminbi");
				descInfo = obj.getString("descInfo");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void recycle() {
		id = -1;
		meiCoin = "";
		addTime = "";
		sumMeiCoin = "";
		descInfo = "";
		sumRenminbi = "";
	}
	
	public int id;
	public String meiCoin;
	public String addTime;
	public String sumMeiCoin;
	public String descInfo;
	public String sumRenminbi;
}
