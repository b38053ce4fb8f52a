/*
 * Gives the uni-app JavaScript side a way to open the native MainActivity. gotoNativePage copies a
 * fixed set of keys from the JavaScript JSON object into Intent extras, starts MainActivity for a
 * result with REQUEST_MAIN from the host activity, and keeps the JavaScript callback in a static
 * field for later use. When the activity finishes, onActivityResult logs the returned imgUrl extra
 * and passes the result on to UniModule.
 */
package com.mivatra.mediaplayer;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class MediaModule extends UniModule {
    /**
     * Static, so it is shared by every module instance and overwritten by each successful
     * gotoNativePage call; it keeps its value after MainActivity closes.
     */
    public static UniJSCallback mJsCallback;
    /**
     * Request code passed to startActivityForResult for MainActivity.
     */
    public final static int REQUEST_MAIN = 3010;
    private static final int RESULT_OK = 10;

    /**
     * uiThread = true makes uni-app run this on the UI thread, which the activity start needs.
     */
    @UniJSMethod(uiThread = true)
    public void gotoNativePage(JSONObject data, UniJSCallback callBack) {
        try {
            // When there is no SDK instance or its context is not an Activity, nothing is started
            // and the callback is neither stored nor called.
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                Intent intent = new Intent(mUniSDKInstance.getContext(), MainActivity.class);
                // fastjson getString returns null for a missing key, while getBooleanValue and
                // getIntValue below give false and 0, so missing settings arrive as those
                // defaults.
                intent.putExtra("user", data.getString("user"));
                intent.putExtra("uuid", data.getString("uuid"));
                intent.putExtra("workId", data.getString("workId"));
                intent.putExtra("userId", data.getString("userId"));
                intent.putExtra("username", data.getString("username"));
                intent.putExtra("address", data.getString("address"));
                intent.putExtra("baseUrl", data.getString("baseUrl"));
                intent.putExtra("mqttAddress", data.getString("mqttAddress"));
                intent.putExtra("deviceInfoUrl", data.getString("deviceInfoUrl"));
                intent.putExtra("isAudioEnable", data.getBooleanValue("isAudioEnable"));
                intent.putExtra("isOrm", data.getBooleanValue("isOrm"));
                intent.putExtra("imei", data.getString("imei"));
                intent.putExtra("token", data.getString("token"));
                intent.putExtra("object", data.getString("object"));
                intent.putExtra("isDebug", data.getBooleanValue("isDebug"));
                intent.putExtra("isAdmin", data.getBooleanValue("isAdmin"));
                intent.putExtra("singalRange", data.getString("singalRange"));
                intent.putExtra("isLightCtrl", data.getBooleanValue("isLightCtrl"));
                intent.putExtra("fileSavePath", data.getString("fileSavePath"));
                intent.putExtra("fileSaveMethod", data.getString("fileSaveMethod"));
                // getBoolean returns a Boolean object, which Java binds to the Serializable
                // overload of putExtra, so a missing key stores null here rather than false.
                intent.putExtra("voiceVisible", data.getBoolean("voiceVisible"));
                intent.putExtra("bsVisible", data.getBoolean("bsVisible"));
                intent.putExtra("showRetryTip", data.getBoolean("showRetryTip"));
                intent.putExtra("retryInterval", data.getIntValue("retryInterval"));
                intent.putExtra("retryCount", data.getIntValue("retryCount"));
                intent.putExtra("retryTipDescribe", data.getString("retryTipDescribe"));
                intent.putExtra("imgRetryTipDescribe", data.getString("imgRetryTipDescribe"));
                intent.putExtra("showWaterMaker", data.getBooleanValue("showWaterMaker"));
                intent.putExtra("uploadReportTime", data.getIntValue("uploadReportTime"));
                intent.putExtra("limitTime", data.getIntValue("limitTime"));
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_MAIN);
                // Stored only after the activity start returns; if that start throws, the previous
                // callback stays in place.
                mJsCallback = callBack;
            }
        } catch (Exception e) {
            // Any exception is only printed; the JavaScript callback is not called, so the caller
            // gets no error reply.
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the imgUrl extra for every request code and result code, or null when no Intent
        // came back; mJsCallback is not called here.
        Log.e("MediaModule", "原生页面返回----" + (data != null ? data.getStringExtra("imgUrl") : null));
        super.onActivityResult(requestCode, resultCode, data);
    }
}
