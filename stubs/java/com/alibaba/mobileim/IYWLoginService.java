// Stand-in for the OpenIM SDK's login service (com.alibaba.mobileim.IYWLoginService).
package com.alibaba.mobileim;

import com.alibaba.mobileim.channel.event.IWxCallback;

public interface IYWLoginService {

	void logout(IWxCallback callback);
}
