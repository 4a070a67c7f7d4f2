/*
 * Serializable holder for one order as shown to the user. It carries order numbers, money and time
 * strings, delivery address parts, two int flags and a list of OrderGoodsInfoTemp line items. The
 * accessors only store and return values, and toString prints every field, so any meaning of the
 * status and handle codes is applied by callers.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class structure; adding or
 * removing a field changes it, and copies serialized before the change then fail to load.
 */
public class OrderInfoTemp implements Serializable {

    private String ordersn;     //订单号
    private String order_id;    //订单ID
    private String payfee;      //付款金额
    private String order_status;//订单状态
    private String addtime;     //订单生成时间
    private String finish_time;  //完成时间
    private String count;       //商品数量

    private String total;       //商品总价

    /**
     * The codes are kept as one String and nothing here splits or checks them, so testing for 5
     * means comparing text such as "5".
     */
    private String handle;      //2 取消订单 3 订单投诉 4 订单维权 5 去付款 9 收货 14 评论 18 显示退货

    private String beizhu;      //备注

    private String address;     //地址

    private String provice;     //地址1

    private String city;        //地址2

    private String consignee;   //收货人

    private String mobile;

    /**
     * An int, so an order built without setIntegral reports 0 rather than null.
     */
    private int integral;       //积分值，充值时返回积分

    /**
     * Defaults to 0 when never set, which the listed codes read as 虚物, so an order whose flag was
     * never filled in looks virtual.
     */
    private int isreal;         //1 实物，0虚物，3订单号商品混合

    private String virsn;

    /**
     * Holds the caller's list itself; getGoodsinfo hands back the same object, and the field stays
     * null until setGoodsinfo is called.
     */
    private ArrayList<OrderGoodsInfoTemp> goodsinfo;

    public String getVirsn() {
        return virsn;
    }

    public void setVirsn(String virsn) {
        this.virsn = virsn;
    }

    public int getIntegral() {
        return integral;
    }

    public void setIntegral(int integral) {
        this.integral = integral;
    }

    public int getIsreal() {
        return isreal;
    }

    public void setIsreal(int isreal) {
        this.isreal = isreal;
    }

    public String getProvice() {
        return provice;
    }

    public void setProvice(String provice) {
        this.provice = provice;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getOrdersn() {
        return ordersn;
    }

    public void setOrdersn(String ordersn) {
        this.ordersn = ordersn;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getPayfee() {
        return payfee;
    }

    public void setPayfee(String payfee) {
        this.payfee = payfee;
    }

    public String getOrder_status() {
        return order_status;
    }

    public void setOrder_status(String order_status) {
        this.order_status = order_status;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getFinish_time() {
        return finish_time;
    }

    public void setFinish_time(String finish_time) {
        this.finish_time = finish_time;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getBeizhu() {
        return beizhu;
    }

    public void setBeizhu(String beizhu) {
        this.beizhu = beizhu;
    }

    public ArrayList<OrderGoodsInfoTemp> getGoodsinfo() {
        return goodsinfo;
    }

    public void setGoodsinfo(ArrayList<OrderGoodsInfoTemp> goodsinfo) {
        this.goodsinfo = goodsinfo;
    }

    @Override
    public String toString() {
        // Prints the fields in an order different from their declarations, with goodsinfo last
        // through ArrayList.toString. Null strings appear as "null", and integral and isreal
        // appear as numbers.
        return "OrderInfoTemp [ordersn=" + ordersn + ", order_id=" + order_id + ", payfee=" + payfee + ", order_status=" + order_status + ", addtime=" + addtime + ", finish_time=" + finish_time + ", count=" + count + ", total=" + total + ", handle=" + handle + ", beizhu=" + beizhu + ", address=" + address + ", isreal=" + isreal + ", provice=" + provice + ", city=" + city + ", consignee=" + consignee + ", mobile=" + mobile + ", integral=" + integral +
                ", virsn=" + virsn + ", goodsinfo=" + goodsinfo + "]";
    }

}
