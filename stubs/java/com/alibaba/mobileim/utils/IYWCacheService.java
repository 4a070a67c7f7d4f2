// Stand-in for the OpenIM SDK's cache service (com.alibaba.mobileim.utils.IYWCacheService).
package com.alibaba.mobileim.utils;

import com.alibaba.mobileim.channel.event.IWxCallback;

public interface IYWCacheService {

	void clearCache(IWxCallback callback);

	/** Reports the cache size in bytes as result[0]. */
	void getCacheSize(IWxCallback callback);
}
