// Stand-in for Weex's WXEnvironment (uni-app runtime, not served): the host gives it the application.
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {
	public static Application sApplication;

	public static Application getApplication() {
		return sApplication;
	}
}
