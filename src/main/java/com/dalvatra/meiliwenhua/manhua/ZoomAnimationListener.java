/*
 * Receives the point and scale of each zoom step, then completion.
 */
package com.dalvatra.meiliwenhua.manhua;

public interface ZoomAnimationListener {
	public void onZoom(float x, float y, float scale);
	public void onComplete();
}
