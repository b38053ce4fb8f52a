// Stand-in for uni-app's UniModule (DCloud's SDK, not served): the host sets mUniSDKInstance.
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;

public abstract class UniModule extends WXModule {
	public WXSDKInstance mUniSDKInstance;
}
