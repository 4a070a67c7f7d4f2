/*
 * One entry of the points-gift cart: record id, name, thumbnail, per-unit points, original price
 * and quantity, all read-only.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 积分礼品购物车中的一项
public class PresentCartItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String rec_id;                  //购物车记录id
    private String goods_name;              //商品名
    private String thumb_url;               //图片
    /**
     * Unit points is an int while the quantity is a string, so a line total parses the quantity
     * first, for example 30 points times "2" gives 60.
     */
    private int integral;                   //单价积分
    private String market_price;            //原价
    private String goods_number;            //数量

    public String getRec_id() {
        return rec_id;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public String getThumb_url() {
        return thumb_url;
    }

    public int getIntegral() {
        return integral;
    }

    public String getMarket_price() {
        return market_price;
    }

    public String getGoods_number() {
        return goods_number;
    }

}
