/*
 * Models a reply with string fields and a nested list of sub-replies, each itself a ReplyInfo
 * parsed recursively from the replyList array. Each string field falls back to an empty string
 * when its key is absent. The no-arg constructor, a parsed non-null object and recycle all set
 * genduo to "0".
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

public class ReplyInfo implements Serializable {
	public ReplyInfo() {
		addTime = "";
		content = "";
		goodNum = "";
		headImgUrl = "";
		id = "";
		isZan = "";
		replayCount = "";
		userName = "";
		vipType = "";
		prodId = "";
		userId = "";
		genduo = "0";
		rereplyList = new ArrayList<ReplyInfo>();
	}

	public ReplyInfo(JSONObject obj) {
		if (obj != null) {
			try {
				// Each key is read twice, once for the null check and once for the value, so a
				// missing key yields "" rather than null.
				addTime = obj.getString("addTime") == null ? "" : obj.getString("addTime");
				content = obj.getString("content") == null ? "" : obj.getString("content");
				goodNum = obj.getString("goodNum") == null ? "" : obj.getString("goodNum");
				headImgUrl = obj.getString("headImgUrl") == null ? "" : obj.getString("headImgUrl");
				id = obj.getString("id") == null ? "" : obj.getString("id");
				isZan = obj.getString("isZan") == null ? "" : obj.getString("isZan");
				replayCount = obj.getString("replayCount") == null ? "" : obj.getString("replayCount");
				userName = obj.getString("userName") == null ? "" : obj.getString("userName");
				vipType = obj.getString("vipType") == null ? "" : obj.getString("vipType");
				prodId = obj.getString("prodId") == null ? "" : obj.getString("prodId");
				userId = obj.getString("userId") == null ? "" : obj.getString("userId");
				genduo = "0";
				
				// only the first three nested replies are kept
				JSONArray jsRreeplyList = obj.getJSONArray("replyList");
				if(jsRreeplyList != null && jsRreeplyList.size() > 0){
					// The bound is min(size, 3): for a five-element array, i runs 0 to 2 and the
					// last two replies are dropped. The cap applies again inside each nested
					// ReplyInfo.
					for(int i = 0; i < (jsRreeplyList.size() > 3 ? 3 : jsRreeplyList.size()); i++){
						// This nested constructor parses its own replyList in turn, so nesting
						// depth follows the JSON.
						ReplyInfo tmp = new ReplyInfo((JSONObject) jsRreeplyList.get(i));
						rereplyList.add(tmp);
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void recycle() {
		addTime = "";
		content = "";
		goodNum = "";
		headImgUrl = "";
		id = "";
		isZan = "";
		replayCount = "";
		userName = "";
		vipType = "";
		prodId = "";
		userId = "";
		genduo = "0";
		// The list is cleared in place rather than replaced, so the same list object stays
		// attached.
		rereplyList.clear();
	}
	
	public String addTime;
	public String content;
	public String goodNum;
	public String headImgUrl;
	public String id;
	public String isZan;
	public String replayCount;
	public String userName;
	public String vipType;
	public String prodId;
	public String userId;
	public String genduo;
	public ArrayList<ReplyInfo> rereplyList = new ArrayList<ReplyInfo>();
}
