/*
 * Another form of an order's product line with its own field names: goodsname, imgurl, numbers,
 * goods_price and good_integral. Unlike OrderGoodsInfo it has no time or exchange points.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 订单中的商品
public class OrderGoodsInfoTemp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String goodsname;               //商品名
    private String imgurl;                  //图片
    /**
     * Quantity is text and must be parsed before use in any total.
     */
    private String numbers;                 //数量
    private String goods_price;             //售价
    private String market_price;            //原价
    private String good_integral;           //积分

    public String getGoodsname() {
        return goodsname;
    }

    public String getImgurl() {
        return imgurl;
    }

    public String getNumbers() {
        return numbers;
    }

    public String getGoods_price() {
        return goods_price;
    }

    public String getMarket_price() {
        return market_price;
    }

    public String getGood_integral() {
        return good_integral;
    }

}
