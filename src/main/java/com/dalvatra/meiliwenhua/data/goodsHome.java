/*
 * Holds one mall home-page entry, which can be read as a product (id, names, prices, headImgUrl)
 * or as an advert (imgUrl, type, link). The class has only getters, so values arrive through
 * deserialization, and every field is an unparsed String.
 */
package com.dalvatra.meiliwenhua.data;

import java.io.Serializable;

/**
 * 商城首页的商品或广告
 */
public class goodsHome implements Serializable {

	private String id;
	private String goodsName;
	private String authorName;
	private String origPrice;
	private String salePrice;
	private String headImgUrl;
	private String imgUrl;		// 广告图片
	/**
	 * Compare type as a String, for example "1".equals(getType()), not as an int.
	 */
	private String type;		// 广告类型 1-商品 2-书籍
	private String link;		// 广告链接

	public String getId() {
		return id;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public String getAuthorName() {
		return authorName;
	}

	public String getOrigPrice() {
		return origPrice;
	}

	public String getSalePrice() {
		return salePrice;
	}

	public String getHeadImgUrl() {
		return headImgUrl;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getType() {
		return type;
	}

	public String getLink() {
		return link;
	}
}
