/*
 * Wraps the comment list of a product detail; getList returns null when the list was never set.
 */
package com.dalvatra.meiliwenhua.data;

import java.io.Serializable;
import java.util.List;

/**
 * 商品详情的评论部分
 */
public class libraryInfoCommentDTO implements Serializable {

	private List<libraryInfoListDTO> list;

	public List<libraryInfoListDTO> getList() {
		return list;
	}
}
