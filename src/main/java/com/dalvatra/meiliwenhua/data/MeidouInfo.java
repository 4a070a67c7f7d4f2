/*
 * Holds one entry with an int id and two string amounts, parsed from a fastjson object; recycle
 * sets id to -1 and the strings to empty.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.common.Utils;

public class MeidouInfo {

	public MeidouInfo() {
		recycle();
	}

	public MeidouInfo(JSONObject obj) {
		if (obj != null) {
			try {
				// The id arrives as a string and is turned into an int by Utils.getIntFromObj.
				id = Utils.getIntFromObj(obj.getString("id"));
				meiCoin = obj.getString("meiCoin");
				renminbi = obj.getString("renminbi");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void recycle() {
		id = -1;
		meiCoin = "";
		renminbi = "";
	}

	public int id;
	public String meiCoin;
	public String renminbi;
}
