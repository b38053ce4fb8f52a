// Stand-in for uni-app's UniJSCallback (DCloud's SDK, not served): the same contract as JSCallback.
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
