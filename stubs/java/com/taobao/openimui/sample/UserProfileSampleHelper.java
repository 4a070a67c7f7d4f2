// Stand-in for the OpenIM sample's profile helper (com.taobao.openimui.sample.UserProfileSampleHelper).
// There are no chat profiles to show, so it does nothing.
package com.taobao.openimui.sample;

public class UserProfileSampleHelper {

	public static void initProfileCallback() {
	}
}
