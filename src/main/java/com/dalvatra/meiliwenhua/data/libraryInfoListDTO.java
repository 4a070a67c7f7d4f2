/*
 * Holds one product comment: the commenter's name, avatar URL and VIP type, plus the text and
 * time. All are Strings with no setters, so they are filled only by deserialization.
 */
package com.dalvatra.meiliwenhua.data;

import java.io.Serializable;

/**
 * 一条商品评论
 */
public class libraryInfoListDTO implements Serializable {

	private String userName;
	private String content;
	private String addTime;
	private String vipType;
	private String headImgUrl;

	public String getUserName() {
		return userName;
	}

	public String getContent() {
		return content;
	}

	public String getAddTime() {
		return addTime;
	}

	public String getVipType() {
		return vipType;
	}

	public String getHeadImgUrl() {
		return headImgUrl;
	}
}
