/*
 * One product line inside an order: name, thumbnail, time, quantity, sale and original prices,
 * points and exchange points, all read-only strings. It is the element type of the goods list that
 * OrderInfo holds.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 订单中的商品
public class OrderGoodsInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String goods_name;              //商品名
    private String goods_thumb;             //图片
    private String add_time;                //时间
    /**
     * Quantity is text, so a line total needs both it and a price parsed first, with a guard for
     * null.
     */
    private String num;                     //数量
    private String shop_price;              //售价
    private String market_price;            //原价
    private String integral;                //积分
    private String exchangintegral;         //兑换积分

    public String getGoods_name() {
        return goods_name;
    }

    public String getGoods_thumb() {
        return goods_thumb;
    }

    public String getAdd_time() {
        return add_time;
    }

    public String getNum() {
        return num;
    }

    public String getShop_price() {
        return shop_price;
    }

    public String getMarket_price() {
        return market_price;
    }

    public String getIntegral() {
        return integral;
    }

    public String getExchangintegral() {
        return exchangintegral;
    }

}
