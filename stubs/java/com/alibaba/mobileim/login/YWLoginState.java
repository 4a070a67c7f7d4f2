// Stand-in for the OpenIM SDK's login state (com.alibaba.mobileim.login.YWLoginState).
package com.alibaba.mobileim.login;

public enum YWLoginState {
	idle
}
