/*
 * Plain data holder for an id plus font size, row spacing and column spacing.
 */
package com.dalvatra.meiliwenhua.textreader;

public class SetupInfo {
	
	public int id;
	public int fontsize;
	public int rowspace;
	public int columnspace;
}
