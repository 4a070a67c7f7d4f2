/*
 * Callbacks that report touch and position as percentages, plus scale changes.
 */
package com.dalvatra.meiliwenhua.manhua;

public interface GestureImageViewListener {
	public void onTouch(float xPercent, float yPercent);
	public void onPosition(float xPercent, float yPercent);
	public void onScale(float scale);
}
