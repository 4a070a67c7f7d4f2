/*
 * Receives the per-frame offsets of a fling, then a call when it stops.
 */
package com.dalvatra.meiliwenhua.manhua;

public interface FlingAnimationListener {
	public void onMove(float x, float y);
	public void onComplete();
}
