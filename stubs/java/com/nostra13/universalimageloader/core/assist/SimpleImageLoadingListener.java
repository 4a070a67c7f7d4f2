// Shim for UIL's pre-1.9 com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener (moved to core.listener in 1.9.0).
package com.nostra13.universalimageloader.core.assist;

public class SimpleImageLoadingListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
}
