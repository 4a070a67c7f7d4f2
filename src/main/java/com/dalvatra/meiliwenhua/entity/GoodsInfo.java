/*
 * Holds one product's details as read-only text: id, category id, name, two prices, points,
 * author, publisher, thumbnail and an HTML description. The class has only getters and no
 * constructor or setters, so the fields are filled from outside it, for example by
 * reflection-based deserialization, and nothing here changes them afterwards.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 商品详情
public class GoodsInfo implements Serializable {

    /**
     * A fixed serial version lets compatible changes to the fields still load older serialized
     * forms, with any field they lack left null.
     */
    private static final long serialVersionUID = 1L;

    private String goods_id;                //商品id
    private String cat_id;                  //分类id
    private String goods_name;              //商品名
    /**
     * Prices and points are strings, so any arithmetic or comparison must parse them first and
     * must allow for null or non-numeric text.
     */
    private String shop_price;              //售价
    private String market_price;            //原价
    private String integral;                //积分
    private String zk;                      //折扣
    private String auther;                  //作者
    private String publisher;               //出版社
    private String goods_thumb;             //图片
    private String goods_desc;              //商品描述（html）

    public String getGoods_id() {
        return goods_id;
    }

    public String getCat_id() {
        return cat_id;
    }

    public String getGoods_name() {
        return goods_name;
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

    public String getZk() {
        return zk;
    }

    public String getAuther() {
        return auther;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getGoods_thumb() {
        return goods_thumb;
    }

    public String getGoods_desc() {
        return goods_desc;
    }

}
