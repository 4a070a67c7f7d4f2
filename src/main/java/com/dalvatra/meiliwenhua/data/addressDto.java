package com.dalvatra.meiliwenhua.data;

import java.io.Serializable;

/**
 * 收货地址
 */
public class addressDto implements Serializable {

	private String id;
	private String consignee;
	private String mobileno;
	private String zipCode;
	private String address;
	private String provinceName;
	private String cityName;
	private String countryName;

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

	public String getAddress() {
		return address;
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
}
