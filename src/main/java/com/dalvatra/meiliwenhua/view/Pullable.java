/*
 * Asks whether a view can currently be pulled down or up.
 */
package com.dalvatra.meiliwenhua.view;

public interface Pullable {

    public boolean canPullDown();
    
    public boolean canPullUp();
    
}
