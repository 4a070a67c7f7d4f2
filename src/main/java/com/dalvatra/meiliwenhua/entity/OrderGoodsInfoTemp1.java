/*
 * Product line of an order awaiting review; it adds a goods id, shipping fee and total amount to
 * the name, image, quantity and price fields, each a read-only string. It is the element type of
 * OrderInfoTemp1's list.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 待评价订单中的商品
public class OrderGoodsInfoTemp1 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String goods_id;                //商品id
    private String goods_name;              //商品名
    private String img;                     //图片
    private String num;                     //数量
    private String goods_price;             //售价
    private String market_price;            //原价
    private String pay_fee;                 //运费
    /**
     * Supplied as given and not computed here from price, quantity and fee, so nothing in the
     * class keeps it equal to that sum.
     */
    private String total_fee;               //总金额

    public String getGoods_id() {
        return goods_id;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public String getImg() {
        return img;
    }

    public String getNum() {
        return num;
    }

    public String getGoods_price() {
        return goods_price;
    }

    public String getMarket_price() {
        return market_price;
    }

    public String getPay_fee() {
        return pay_fee;
    }

    public String getTotal_fee() {
        return total_fee;
    }

}
