/*
 * Describes a product that can be exchanged for points: id, name, image, required points, brief
 * and category name, all read-only strings.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 积分兑换商品
public class IntegralGoodsInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;                      //商品id
    private String name;                    //商品名
    private String img;                     //图片
    /**
     * The required points are text, not a number, so they must be parsed before comparison with a
     * balance, and null or non-numeric values need handling.
     */
    private String intergral;               //所需积分
    private String goods_brief;             //简介
    private String catname;                 //分类名，"道具" 为虚拟物品

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public String getIntergral() {
        return intergral;
    }

    public String getGoods_brief() {
        return goods_brief;
    }

    public String getCatname() {
        return catname;
    }

}
