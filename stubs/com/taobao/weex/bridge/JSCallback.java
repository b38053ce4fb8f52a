// Stand-in for Weex's JSCallback (uni-app runtime, not served): answers a JS call once, or keeps it open.
package com.taobao.weex.bridge;

public interface JSCallback {
	void invoke(Object data);

	void invokeAndKeepAlive(Object data);
}
