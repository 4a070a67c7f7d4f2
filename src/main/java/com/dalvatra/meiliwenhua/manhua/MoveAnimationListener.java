/*
 * Receives the x and y offsets of each move animation step.
 */
package com.dalvatra.meiliwenhua.manhua;

public interface MoveAnimationListener {
	public void onMove(float x, float y);
}
