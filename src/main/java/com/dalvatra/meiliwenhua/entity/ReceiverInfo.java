/*
 * Consignee details: name, mobile, province, city and street address, each with a getter and
 * setter. toString returns only the consignee name, so wherever the object is rendered as text,
 * such as in a default Android list adapter, only that name appears.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 收货人信息，本地 FinalDb 保存一行；也是订单中的收货人
public class ReceiverInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No method in the class reads or writes this int.
     */
    private int id;
    private String consignee;               //收货人
    private String mobile;                  //手机号
    private String province;                //省
    private String city;                    //市
    private String address;                 //详细地址

    public String getConsignee() {
        return consignee;
    }

    public void setConsignee(String consignee) {
        this.consignee = consignee;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return consignee;
    }

}
