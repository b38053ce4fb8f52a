/*
 * Checks with Robolectric that the WeChat callback activity resolves from the merged manifest
 * under the app's own package and is exported, and that it finishes by itself once it is launched
 * with a WeChat response error code.
 */
package com.zalvara.jsmsnew.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
	@Test
	public void weChatCallbackResolvesUnderTheAppPackageOpensAndFinishes() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent().setClassName("com.zalvara.jsmsnew", "com.zalvara.jsmsnew.wxapi.WXEntryActivity");
		// resolveActivity gives null when no manifest entry matches, so a missing declaration
		// fails here with a NullPointerException.
		ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		assertEquals("com.zalvara.jsmsnew", info.packageName);
		assertTrue(info.exported);
		intent.putExtra("_wxapi_baseresp_errcode", 0);
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
	}
}
