package com.dalvatra.meiliwenhua.entity;

// 支付方式
public class PayTypeInfo {

    private String payname;                 //名称

    public String getPayname() {
        return payname;
    }

}
