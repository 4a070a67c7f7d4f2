/*
 * An order as read from outside: number, time, delivery address parts, two phone fields, shipping
 * fee, a ReceiverInfo consignee and a list of OrderGoodsInfo lines. Only getters exist, and
 * getGoods returns the stored list itself, so a caller that changes that list changes the order.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;
import java.util.ArrayList;

// 兑换/商城订单
public class OrderInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String order_sn;                //订单号
    private String add_time;                //下单时间
    private String province;                //省
    private String city;                    //市
    private String address;                 //详细地址
    private String mobile;                  //手机号
    private String tel;                     //电话
    private String shipping_fee;            //运费
    /**
     * A nested object rather than the plain name string OrderInfoTemp1 uses; it stays null unless
     * filled, so check it before calling its getters.
     */
    private ReceiverInfo consignee;         //收货人
    private ArrayList<OrderGoodsInfo> goods;//商品列表

    public String getOrder_sn() {
        return order_sn;
    }

    public String getAdd_time() {
        return add_time;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public String getMobile() {
        return mobile;
    }

    public String getTel() {
        return tel;
    }

    public String getShipping_fee() {
        return shipping_fee;
    }

    public ReceiverInfo getConsignee() {
        return consignee;
    }

    public ArrayList<OrderGoodsInfo> getGoods() {
        return goods;
    }

}
