/*
 * An order awaiting review, with address parts, consignee name, mobile, time and a list of
 * OrderGoodsInfoTemp1 lines, all exposed only through getters.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;
import java.util.ArrayList;

// 待评价订单
public class OrderInfoTemp1 implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Spelled provice here but province in OrderInfo and ReceiverInfo; if the object is filled by
     * field-name mapping, renaming it breaks that mapping.
     */
    private String provice;                 //省
    private String city;                    //市
    private String xaddress;                //详细地址
    private String consignee;               //收货人
    private String mobile;                  //手机号
    private String ftime;                   //时间
    private ArrayList<OrderGoodsInfoTemp1> info;//商品列表

    public String getProvice() {
        return provice;
    }

    public String getCity() {
        return city;
    }

    public String getXaddress() {
        return xaddress;
    }

    public String getConsignee() {
        return consignee;
    }

    public String getMobile() {
        return mobile;
    }

    public String getFtime() {
        return ftime;
    }

    public ArrayList<OrderGoodsInfoTemp1> getInfo() {
        return info;
    }

}
