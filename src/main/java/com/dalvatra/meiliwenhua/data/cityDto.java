/*
 * Holds a city's id, its name and its areasDto districts; shfDto holds a list of these, making the
 * middle level of the address tree.
 */
package com.dalvatra.meiliwenhua.data;

import java.util.List;

/**
 * 城市
 */
public class cityDto {

	private String id;
	private String name;
	private List<areasDto> areas;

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

	public List<areasDto> getAreas() {
		return areas;
	}

	public void setAreas(List<areasDto> areas) {
		this.areas = areas;
	}
}
