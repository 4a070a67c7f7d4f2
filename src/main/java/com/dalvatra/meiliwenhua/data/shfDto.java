/*
 * Forms the top of the address tree: each province holds its cityDto list, and each city holds its
 * areasDto list. Any list may be null when it was not set.
 */
package com.dalvatra.meiliwenhua.data;

import java.util.List;

/**
 * 省份
 */
public class shfDto {

	private String id;
	private String name;
	private List<cityDto> citys;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<cityDto> getCitys() {
		return citys;
	}

	public void setCitys(List<cityDto> citys) {
		this.citys = citys;
	}
}
