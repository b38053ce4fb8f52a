// Stand-in for the Baidu OCR camera UI's native quality control (not served): it sits behind a
// licence that cannot be had here, so init always refuses with error 11 (licence refused).
package com.baidu.ocr.ui.camera;

import android.content.Context;

public class CameraNativeHelper {
	public interface CameraNativeInitCallback {
		void onError(int errorCode, Throwable e);
	}

	public static void init(Context context, String license, CameraNativeInitCallback callback) {
		callback.onError(11, new SecurityException("license refused"));
	}

	public static void release() {
	}
}
