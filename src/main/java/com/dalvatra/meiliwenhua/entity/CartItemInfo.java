/*
 * Holds one cart line with a sale price, an original price, a quantity and a thumbnail, all as
 * read-only Strings. Parse the price and quantity before computing a line total; for example,
 * "12.50" times "2" gives 25.00.
 */
package com.dalvatra.meiliwenhua.entity;

// 购物车中的一项
public class CartItemInfo {

    private String rec_id;                  //购物车记录id
    private String goods_name;              //商品名
    private String goods_price;             //售价
    private String market_price;            //原价
    private String goods_number;            //数量
    private String thumb_url;               //图片

    public String getRec_id() {
        return rec_id;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public String getGoods_price() {
        return goods_price;
    }

    public String getMarket_price() {
        return market_price;
    }

    public String getGoods_number() {
        return goods_number;
    }

    public String getThumb_url() {
        return thumb_url;
    }

}
