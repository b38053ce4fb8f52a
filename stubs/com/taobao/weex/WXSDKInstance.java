// Stand-in for Weex's WXSDKInstance (uni-app runtime, not served): the page a module runs in.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
	private final Context context;

	public WXSDKInstance(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
