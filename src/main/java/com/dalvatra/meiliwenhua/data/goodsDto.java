/*
 * Holds a read-only product detail. No setter or constructor assigns the fields, so they stay null
 * until a deserializer fills them. The sale price, original price and discount are kept as
 * unparsed Strings, so any comparison or arithmetic needs parsing first.
 */
package com.dalvatra.meiliwenhua.data;

import java.io.Serializable;

/**
 * 商品详情
 */
public class goodsDto implements Serializable {

	private String goodsName;
	private String salePrice;
	private String origPrice;
	private String discount;
	private String headImgUrl;
	private String htmlPath;	// 图文详情页地址
	private String prodId;		// 对应电子书，空则没有

	public String getGoodsName() {
		return goodsName;
	}

	public String getSalePrice() {
		return salePrice;
	}

	public String getOrigPrice() {
		return origPrice;
	}

	public String getDiscount() {
		return discount;
	}

	public String getHeadImgUrl() {
		return headImgUrl;
	}

	public String getHtmlPath() {
		return htmlPath;
	}

	public String getProdId() {
		return prodId;
	}
}
