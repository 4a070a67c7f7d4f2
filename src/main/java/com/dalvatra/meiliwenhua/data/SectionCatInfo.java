package com.dalvatra.meiliwenhua.data;

/**
 * A community section; Gson fills it.
 */
public class SectionCatInfo {
	public String id;
	public String name;
}
