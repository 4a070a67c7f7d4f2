package com.dalvatra.meiliwenhua.data;

/**
 * 收货地址：与确认订单的收货地址相同
 */
public class addressDto extends userShipAddressDta {
}
