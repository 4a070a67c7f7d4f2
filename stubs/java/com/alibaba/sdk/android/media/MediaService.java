// Stand-in for the Alibaba SDK's media service (com.alibaba.sdk.android.media.MediaService).
// Its switches do nothing.
package com.alibaba.sdk.android.media;

public class MediaService {

	public static void enableHttpDNS() {
	}

	public static void enableLog() {
	}
}
