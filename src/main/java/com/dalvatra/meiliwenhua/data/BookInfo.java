package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalvatra.meiliwenhua.R;

/**
 * A book in the library lists.
 */
public class BookInfo {

	/**
	 * Star pictures for the scores 0 to 10.
	 */
	public static int[] sores = {R.drawable.star0, R.drawable.star1, R.drawable.star2, R.drawable.star3,
			R.drawable.star4, R.drawable.star5, R.drawable.star6, R.drawable.star7, R.drawable.star8,
			R.drawable.star9, R.drawable.star10};

	/**
	 * With a null obj every field stays null.
	 */
	public BookInfo(JSONObject obj) {
		if (obj != null) {
			try {
				id = obj.getString("id");
				name = obj.getString("name");
				headImgUrl = obj.getString("headImgUrl");
				isVip = obj.getString("isVip");
				price = obj.getString("price");
				depict = obj.getString("depict");
				authorName = obj.getString("authorName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public String id;
	public String name;
	public String headImgUrl;
	public String isVip;			// "1" = VIP
	public String price;
	public String depict;
	public String authorName;
}
