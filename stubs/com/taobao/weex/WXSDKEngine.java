// Stand-in for Weex's WXSDKEngine (uni-app runtime, not served): only the module base with destroy().
package com.taobao.weex;

import com.taobao.weex.common.WXModule;

public class WXSDKEngine {
	public abstract static class DestroyableModule extends WXModule {
		public abstract void destroy();
	}
}
