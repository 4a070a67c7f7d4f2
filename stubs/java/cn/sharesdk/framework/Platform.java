// Stand-in for ShareSDK's Platform (cn.sharesdk.framework.Platform): the share target handed to the callback.
package cn.sharesdk.framework;

public class Platform {
}
