package com.dalvatra.meiliwenhua.data;

/**
 * A library category shown as a home tab (Utils.getBookKind).
 */
public class BookKindInfo {

	public BookKindInfo(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String id;
	public String name;
}
