/*
 * Adds nothing; all behavior comes from the inherited AbsWXCallbackActivity.
 */
package com.zalvara.jsmsnew.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {



	
}
