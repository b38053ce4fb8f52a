/*
 * Shows a page holding one text view, copies the launch extras into static fields, then sends two
 * requests: a view record with no callback and a device-config fetch whose JSON result replaces
 * the view's text. Because the fields are static, each launch overwrites the values of the one
 * before.
 */
package com.mivatra.mediaplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The native page that MediaModule.gotoNativePage opens. The launch options are kept in static
 * fields, which HttpClient and RetryInterceptor read.
 */
public class MainActivity extends Activity {
    /**
     * Each string stays null when its extra is missing, since getStringExtra returns null for an
     * absent key.
     */
    public static String baseUrl;
    public static String deviceInfoUrl;
    public static String uuid;
    public static String token;
    public static String workId;
    public static String userId;
    public static String viewer;
    public static String otherMsg;
    /**
     * onCreate never assigns this list, so it keeps whatever an earlier assignment put there.
     */
    public static List<String> photoIds = new ArrayList<>();
    /**
     * Both ints fall back to 0 when the launcher passes no such extra.
     */
    public static int retryCount;
    public static int retryInterval;

    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        setContentView(textView);
        Intent intent = getIntent();
        baseUrl = intent.getStringExtra("baseUrl");
        deviceInfoUrl = intent.getStringExtra("deviceInfoUrl");
        uuid = intent.getStringExtra("uuid");
        token = intent.getStringExtra("token");
        workId = intent.getStringExtra("workId");
        userId = intent.getStringExtra("userId");
        viewer = intent.getStringExtra("username");
        otherMsg = intent.getStringExtra("object");
        retryCount = intent.getIntExtra("retryCount", 0);
        retryInterval = intent.getIntExtra("retryInterval", 0);
        //记录浏览,加载设备配置
        HttpClient.viewRecord(null);
        // The two requests must follow the assignments above, because they are built from these
        // fields. They may reach the server in either order.
        HttpClient.getDeviceInfo(new OkhttpCallBack() {
            @Override
            void onSuccess(JSONObject result) {
                Log.i("MainActivity", "设备配置: " + result);
                // onSuccess is delivered on the main thread, so the view can be updated here
                // directly.
                textView.setText(result.toJSONString());
            }
        });
    }
}
