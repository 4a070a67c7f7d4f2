/*
 * A payment method: its id and display name, both read-only strings.
 */
package com.dalvatra.meiliwenhua.entity;

// 支付方式
public class PayTypeInfo {

    private String pay_id;                  //支付方式id
    private String payname;                 //名称

    public String getPay_id() {
        return pay_id;
    }

    public String getPayname() {
        return payname;
    }

}
