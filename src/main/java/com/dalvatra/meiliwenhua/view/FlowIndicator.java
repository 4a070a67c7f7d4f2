/*
 * A listener for switch events from a ViewFlow that can also be attached to one and told about
 * scroll offsets.
 */
package com.dalvatra.meiliwenhua.view;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
	
	public void setViewFlow(ViewFlow view);

	public void onScrolled(int h, int v, int oldh, int oldv);

}
