// Stand-in for the Weex module base of the uni-app runtime (DCloud's SDK, not served): only what
// the plugins use. The host sets mWXSDKInstance and forwards the page's lifecycle.
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
	public WXSDKInstance mWXSDKInstance;

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onActivityDestroy() {
	}
}
