/*
 * Holds a read-only shipping address for order confirmation, split into consignee, phone,
 * postcode, province, city, countryName and street address. addressDto extends this class and adds
 * no fields, so both types carry the same data through the same getters.
 */
package com.dalvatra.meiliwenhua.data;

import java.io.Serializable;

/**
 * 确认订单的收货地址
 */
public class userShipAddressDta implements Serializable {

	private String id;
	private String consignee;
	private String mobileno;
	private String zipCode;
	private String provinceName;
	private String cityName;
	private String countryName;
	private String address;

	public String getId() {
		return id;
	}

	public String getConsignee() {
		return consignee;
	}

	public String getMobileno() {
		return mobileno;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public String getCityName() {
		return cityName;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getAddress() {
		return address;
	}
}
