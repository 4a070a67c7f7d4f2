/*
 * Holds a payment option as an id and a display name, both read-only Strings.
 */
package com.dalvatra.meiliwenhua.data;

import java.io.Serializable;

/**
 * 确认订单的支付方式
 */
public class paymentConfigDto implements Serializable {

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
