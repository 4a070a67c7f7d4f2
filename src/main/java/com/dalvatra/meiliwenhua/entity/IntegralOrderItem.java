package com.dalvatra.meiliwenhua.entity;

// 积分兑换订单项
public class IntegralOrderItem {
}
