/*
 * Declares one callback that takes six float position values and returns a boolean result whose
 * meaning is up to each implementer.
 */
package com.dalvatra.meiliwenhua.util;

public interface TtwzBanner {
	boolean changeBanner(float top, float y1, float y2, float y3, float pos,float left);
	
}
