/*
 * Holds one shopping-cart row with list and discount prices as Strings. goodsNum is the only field
 * with a setter, so the quantity is the only value that can be edited in place.
 */
package com.dalvatra.meiliwenhua.data;

import java.io.Serializable;

/**
 * 购物车中的一件商品
 */
public class shopCartDto implements Serializable {

	private String id;
	private String goodsId;
	private String goodsName;
	private String depict;
	private String goodsNum;
	private String price;
	private String discountPrice;
	private String headImgUrl;

	public String getId() {
		return id;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public String getDepict() {
		return depict;
	}

	public String getGoodsNum() {
		return goodsNum;
	}

	/**
	 * Takes the new count as a String; callers convert it themselves, for example with
	 * String.valueOf(n + 1).
	 */
	public void setGoodsNum(String goodsNum) {
		this.goodsNum = goodsNum;
	}

	public String getPrice() {
		return price;
	}

	public String getDiscountPrice() {
		return discountPrice;
	}

	public String getHeadImgUrl() {
		return headImgUrl;
	}
}
