/*
 * Serializable bean pairing an order number with a fee held in peyFee, both kept as strings and
 * null until set.
 */
package com.dalvatra.meiliwenhua.data;

import java.io.Serializable;

public class payDto implements Serializable{

	private String peyFee;

	private String orderNo;

	public String getPeyFee() {
		return peyFee;
	}

	public void setPeyFee(String peyFee) {
		this.peyFee = peyFee;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

}
