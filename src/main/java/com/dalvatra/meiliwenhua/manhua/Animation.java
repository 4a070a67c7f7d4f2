/*
 * Steps one frame of a GestureImageView animation and returns whether to continue.
 */
package com.dalvatra.meiliwenhua.manhua;

public interface Animation {
	public boolean update(GestureImageView view, long now);
}
