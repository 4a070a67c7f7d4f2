package com.dalvatra.meiliwenhua.data;

import java.io.Serializable;

/**
 * One row of a gift cart (礼品车): id is the cart row, prodId the gift. Values are Strings as the
 * server sends them; rows travel to the order screen as Serializable.
 */
public class lipinshopCartDto implements Serializable {
	private String id;
	private String prodId;
	private String prodNum;
	private String name;
	private String depict;
	private String imgUrl;
	private String needMeiCoin;
	private String needScore;

	public String getId() {
		return id;
	}

	public String getProdId() {
		return prodId;
	}

	public String getProdNum() {
		return prodNum;
	}

	public void setProdNum(String prodNum) {
		this.prodNum = prodNum;
	}

	public String getName() {
		return name;
	}

	public String getDepict() {
		return depict;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getNeedMeiCoin() {
		return needMeiCoin;
	}

	public String getNeedScore() {
		return needScore;
	}
}
