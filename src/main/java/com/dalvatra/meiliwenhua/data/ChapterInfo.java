/*
 * Models a chapter as ten string fields plus a list of content images, built from a fastjson
 * object. Each image is an inner ContentImage parsed from one element of the chapter's
 * contentImage array. The no-arg constructor and recycle give empty strings, while the JSON
 * constructor copies values as returned, so absent keys become null.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

public class ChapterInfo implements Serializable{

	public ChapterInfo() {
		addTime = "";
		depict = "";
		feeState = "";
		id = "";
		name = "";
		sort = "";
		needScore = "";
		state = "";
		contentEpubFile = "";
		updateTime = "";
	}

	public ChapterInfo(JSONObject obj) {
		if (obj != null) {
			try {
				addTime = obj.getString("addTime");
				depict = obj.getString("depict");
				feeState = obj.getString("feeState");
				id = obj.getString("id");
				name = obj.getString("name");
				sort = obj.getString("sort");
				needScore = obj.getString("needScore");
				state = obj.getString("state");
				contentEpubFile = obj.getString("contentEpubFile");
				updateTime = obj.getString("updateTime");
				
				// Image parsing has its own try, so a bad array element only stops the image list
				// and the ten string fields read above are kept.
				contentImage.clear();
				try {
					JSONArray contentImageArr = obj.getJSONArray("contentImage");
					if (contentImageArr != null) {
						for (int i = 0; i < contentImageArr.size(); i++) {
							// Each element is cast to JSONObject; ContentImage is an inner class,
							// so each instance is bound to this chapter.
							ContentImage tmp = new ContentImage((JSONObject) contentImageArr.get(i));
							contentImage.add(tmp);
						}
					}
				}catch (Exception e) {
						e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void recycle() {
		addTime = "";
		depict = "";
		feeState = "";
		id = "";
		name = "";
		sort = "";
		needScore = "";
		state = "";
		contentEpubFile = "";
		updateTime = "";
	}
	
	/**
	 * Non-static inner class: instances can only be created with an enclosing ChapterInfo, as the
	 * parsing loop above does.
	 */
	public class ContentImage implements Serializable{
		public ContentImage(JSONObject obj) {
			if (obj != null) {
				try {
					chineseSort = obj.getString("chineseSort");
					filePath = obj.getString("filePath");
					id = obj.getString("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void recycle() {
			chineseSort = "";
			filePath = "";
			id = "";
		}
		
		/**
		 * Defaults to empty strings; the JSON constructor overwrites them, with null for absent
		 * keys.
		 */
		public String chineseSort = "";
		public String filePath = "";
		public String id = "";
	}

	public String addTime;
	public String depict;
	public String feeState;
	public String id;
	public String name;
	public String sort;
	public String needScore;
	public String state;
	public String contentEpubFile;
	public String updateTime;
	public ArrayList<ContentImage> contentImage = new ArrayList<ChapterInfo.ContentImage>();
}
