/*
 * Holds one line of a confirmed order. Nothing here assigns the fields, so they stay null unless a
 * deserializer fills them by reflection.
 */
package com.dalvatra.meiliwenhua.data;

import java.io.Serializable;

/**
 * 确认订单中的一件商品（单价按订单类型是元、积分或魅豆）
 */
public class cartListDto implements Serializable {

	private String goodsId;
	private String goodsName;
	/**
	 * The count and the price are Strings; parse them before doing arithmetic.
	 */
	private String goodsNum;
	private String price;
	private String headImgUrl;

	public String getGoodsId() {
		return goodsId;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public String getGoodsNum() {
		return goodsNum;
	}

	public String getPrice() {
		return price;
	}

	public String getHeadImgUrl() {
		return headImgUrl;
	}
}
