// Stand-in for uni-app's WeChat callback activity (DCloud's share module, not served): WeChat opens
// it with its share/login answer; it takes the answer and finishes.
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("WXCallback", "微信回调: " + getIntent().getExtras());
		finish();
	}
}
