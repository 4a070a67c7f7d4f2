// Stand-in for the Alibaba SDK's init callback (com.alibaba.sdk.android.callback.InitResultCallback).
package com.alibaba.sdk.android.callback;

public interface InitResultCallback {

	void onSuccess();

	void onFailure(int code, String message);
}
