/*
 * Serializable bean that bundles a cart list, a payment config, a shipping address, and fee and
 * count strings behind plain getters and setters.
 */
package com.dalvatra.meiliwenhua.data;

import java.io.Serializable;
import java.util.List;

/**
 * Serializing an instance also serializes the list and the nested objects. This fails at runtime
 * if any non-null one is not Serializable.
 */
public class queRenDingDanDto implements Serializable{

	private List<cartListDto> cartList;
	private paymentConfigDto paymentConfig;
	private String deliverFee;
	private userShipAddressDta userShipAddress;
	private String goodsNum;
	private String totalFee;

	/**
	 * Returns the stored list itself, so changes made through it affect this object. Bean tools
	 * see this property as cartLists, not cartList.
	 */
	public List<cartListDto> getCartLists() {
		return cartList;
	}

	public void setCartLists(List<cartListDto> cartList) {
		this.cartList = cartList;
	}

	public paymentConfigDto getPaymentConfig() {
		return paymentConfig;
	}

	public void setPaymentConfig(paymentConfigDto paymentConfig) {
		this.paymentConfig = paymentConfig;
	}

	public String getDeliverFee() {
		return deliverFee;
	}

	public void setDeliverFee(String deliverFee) {
		this.deliverFee = deliverFee;
	}

	public userShipAddressDta getUserShipAddress() {
		return userShipAddress;
	}

	public void setUserShipAddress(userShipAddressDta userShipAddress) {
		this.userShipAddress = userShipAddress;
	}

	public String getGoodsNum() {
		return goodsNum;
	}

	public void setGoodsNum(String goodsNum) {
		this.goodsNum = goodsNum;
	}

	public String getTotalFee() {
		return totalFee;
	}

	public void setTotalFee(String totalFee) {
		this.totalFee = totalFee;
	}

}
