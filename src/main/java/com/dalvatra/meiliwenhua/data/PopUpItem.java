/*
 * Pairs a title and an int drawbleId with a tag; a null tag is stored as an empty string, while
 * title is kept as passed.
 */
package com.dalvatra.meiliwenhua.data;

public class PopUpItem {

	public PopUpItem(String title, int drawbleId, String tag){
		this.title = title;
		this.drawbleId = drawbleId;
		this.tag = tag == null ? "" : tag;
	}

	public String title = "";
	public int drawbleId = 0;
	public String tag = "";

}
