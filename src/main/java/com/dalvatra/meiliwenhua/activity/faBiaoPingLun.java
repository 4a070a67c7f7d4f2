package com.dalvatra.meiliwenhua.activity;

// 发表评论: only its flag is used; MainActivity clears it whenever it comes back to the front.
public class faBiaoPingLun {
	public static boolean iffbtrue = false;
}
