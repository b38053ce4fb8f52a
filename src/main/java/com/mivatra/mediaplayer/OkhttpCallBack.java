/*
 * Base OkHttp callback for calls whose reply is a JSON object. onResponse reads the body, stops on
 * any status other than 200 with a log line and a toast, and otherwise parses a non-empty body
 * with fastjson and hands it to the subclass's onSuccess on the UI thread. Network failures and
 * parse errors are only logged, so onSuccess runs only for a parsed 200 reply.
 */
package com.mivatra.mediaplayer;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract  class OkhttpCallBack implements Callback {
    @Override
    public void onResponse(Call call, Response response) {
        try {
            // The body is read before the status check; string() consumes and closes it, so it
            // cannot be read again.
            String result = response.body().string();
            if (response.code () != 200) {
                Log.i("MainMsg-http-fail", response.message());
                ToastUtils.showShort(response.code());
                return;
            }
            // An empty body ends here without calling onSuccess.
            if (ObjectUtils.isNotEmpty(result)) {
                JSONObject obj = JSONObject.parseObject(result);
                // Parsing runs on the OkHttp thread and only onSuccess moves to the UI thread, so
                // subclasses may update views directly.
                ThreadUtils.runOnUiThread(() -> {
                    onSuccess(obj);
                });
            }
        } catch (Exception e) {
            Log.e("httpException", e.toString());
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("httpException", e.toString());
    }

    /**
     * Package-private, so subclasses must live in this package.
     */
    abstract void onSuccess(JSONObject result);
}
