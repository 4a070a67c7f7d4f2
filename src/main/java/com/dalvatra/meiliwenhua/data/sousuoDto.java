/*
 * Holds a search category tag: an id and a display name, both read-only.
 */
package com.dalvatra.meiliwenhua.data;

import java.io.Serializable;

/**
 * 搜索分类标签
 */
public class sousuoDto implements Serializable {

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
