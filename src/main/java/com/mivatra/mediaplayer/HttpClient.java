/*
 * Builds and sends the app's HTTP calls to the backend, each as an asynchronous OkHttp request
 * whose outcome goes to a Callback on an OkHttp thread. Every request reads its base URL, bearer
 * token and ids from MainActivity static fields at the moment it is built, so those fields must be
 * filled before any call. Each method sends through the one shared OkHttpClient or a client
 * derived from it; the image upload and the inspection record upload also add a RetryInterceptor
 * set up from MainActivity's retry settings. The inspection record upload builds its JSON from the
 * MainActivity.otherMsg string and the uploaded photo ids, and on API 26 and above hands its URL,
 * body and header maps to SecureUtils before sending.
 */
package com.mivatra.mediaplayer;

import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.JsonUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.mivatra.mediaplayer.hySecure.SecureUtils;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpClient {
    /**
     * Shared base client with 30 second read, write and connect timeouts; clients made with
     * newBuilder share its connection pool and dispatcher.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .readTimeout(30 * 1000, TimeUnit.MILLISECONDS)
            .writeTimeout(30 * 1000, TimeUnit.MILLISECONDS)
            .connectTimeout(30 * 1000, TimeUnit.MILLISECONDS)
            .build();

    //设备配置信息
    public static void getDeviceInfo(Callback callback) {
        // Plain concatenation with no separator added, so baseUrl and deviceInfoUrl must already
        // carry the slashes needed before the uuid.
        String deviceInfoUrl = MainActivity.baseUrl + MainActivity.deviceInfoUrl + MainActivity.uuid;
        Request request = new Request.Builder()
                .url(deviceInfoUrl)
                .get()
                .addHeader("Authorization", "Bearer " + MainActivity.token)
                .build();
        // The derived client repeats the base 30000 ms timeouts, so it sends exactly as the shared
        // client would.
        OkHttpClient  floatClient = okHttpClient.newBuilder()
                .readTimeout(30000, TimeUnit.MILLISECONDS) // 设置读取超时
                .writeTimeout(30000, TimeUnit.MILLISECONDS) // 设置写入超时
                .connectTimeout(30000, TimeUnit.MILLISECONDS) // 设置连接超时
                .build();
        floatClient.newCall(request).enqueue(callback);
    }

    //添加浏览记录
    public static void viewRecord(Callback callback){
        String url = MainActivity.baseUrl + "/smartDevice/cap/viewRecord/add";
        Request.Builder builder = new Request.Builder().url(url);
        JSONObject params = new JSONObject();
        params.put("deviceId", MainActivity.uuid);
        params.put("workId", MainActivity.workId);
        params.put("userId", MainActivity.userId);
        params.put("operationDeviceType", "MOBILE");
        // The body is the fastjson text of the four fields, sent as UTF-8 JSON.
        Request request = builder.post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), JSONObject.toJSONString(params)))
                .addHeader("Authorization", "Bearer " + MainActivity.token)
                .build();
        OkHttpClient  floatClient = okHttpClient.newBuilder()
                .readTimeout(30000, TimeUnit.MILLISECONDS) // 设置读取超时
                .writeTimeout(30000, TimeUnit.MILLISECONDS) // 设置写入超时
                .connectTimeout(30000, TimeUnit.MILLISECONDS) // 设置连接超时
                .build();
        // The response is handled by OkhttpCallBack, which logs failures, toasts non-200 codes and
        // parses a non-empty body before calling the empty onSuccess below on the UI thread.
        floatClient.newCall(request).enqueue(new OkhttpCallBack() {
            @Override
            void onSuccess(JSONObject result) {

            }
        });
    }

    //图片上传
    public static void uploadImg(Callback callback, ByteArrayOutputStream baos) {
        String url = MainActivity.baseUrl + "/file-server/uploadFileMarkImage";
        MediaType MEDIA_TYPE_IMAGE = MediaType.parse("image/*");
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "photo.jpeg",
                        RequestBody.create(MEDIA_TYPE_IMAGE, baos.toByteArray()))
                .addFormDataPart("time", TimeUtils.getNowString())
                .addFormDataPart("writer", MainActivity.viewer)
                .addFormDataPart("type", "AI_WRONGFUL_RECORD");
        MultipartBody requestBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder().url(url);
        requestBuilder.addHeader("Authorization", "Bearer " + MainActivity.token);
        // OkHttp replaces this header with the body's own multipart content type, which is the one
        // that carries the boundary.
        requestBuilder.addHeader("Content-Type", "multipart/form-data");
        Request request = requestBuilder.post(requestBody).build();
        // Retry count and interval are read from MainActivity at call time, so a reset of
        // retryCount by an earlier RetryInterceptor carries over to this upload.
        OkHttpClient floatClient = okHttpClient.newBuilder().addInterceptor(new RetryInterceptor(MainActivity.retryCount, MainActivity.retryInterval))
                .readTimeout(30000, TimeUnit.MILLISECONDS) // 设置读取超时
                .writeTimeout(30000, TimeUnit.MILLISECONDS) // 设置写入超时
                .connectTimeout(30000, TimeUnit.MILLISECONDS) // 设置连接超时
                .build();
        floatClient.newCall(request).enqueue(callback);
    }

    //查询上传历史
    public static void quireUploadHistory(Callback callback) {
        String url = MainActivity.baseUrl + "/orm-pla/extra/inspections/_query";
        // HttpUrl.parse returns null for a malformed URL, so a bad baseUrl makes newBuilder throw
        // here before any request is sent.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        urlBuilder.addQueryParameter("page","1");
        urlBuilder.addQueryParameter("size", "20");
        // The group filter is the coverGroupId field taken from the JSON string in
        // MainActivity.otherMsg.
        urlBuilder.addQueryParameter("groupId", JsonUtils.getString(MainActivity.otherMsg, "coverGroupId"));
        // Both date bounds are today in yyyy-MM-dd, so the query asks for today's records only,
        // first page, 20 per page.
        urlBuilder.addQueryParameter("inspectDateAfter", TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd")));
        urlBuilder.addQueryParameter("inspectDateBefore", TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd")));
        // The second url call replaces the first, so the request goes to the URL with the query
        // parameters.
        Request request = new Request.Builder()
                .url(url)
                .url(urlBuilder.build())
                .addHeader("Content-Type","application/json;charset=UTF-8")
                .addHeader("Authorization", "Bearer " + MainActivity.token)
                .get()
                .build();
        // Sent on the shared client, so unlike the uploads this query has no RetryInterceptor.
        okHttpClient.newCall(request).enqueue(callback);
    }

    //监督记录上传
    public static void addHistory(Callback callback) {
        JSONObject params = new JSONObject();
        params.put("InspectionSource", JsonUtils.getString(MainActivity.otherMsg, "InspectionSource"));
        JSONArray attachmentIds = new JSONArray();
        // Copies the uploaded photo ids in list order; an empty list sends an empty attachmentIds
        // array.
        for (int i = 0; i < MainActivity.photoIds.size(); i++) {
            attachmentIds.add(MainActivity.photoIds.get(i));
        }
        params.put("attachmentIds", attachmentIds);
        params.put("content", JsonUtils.getString(MainActivity.otherMsg, "content"));
        params.put("coordinate", JsonUtils.getString(MainActivity.otherMsg, "coordinate"));
        params.put("coverGroupPath", JsonUtils.getString(MainActivity.otherMsg, "coverGroupPath"));
        params.put("coverGroupId", JsonUtils.getString(MainActivity.otherMsg, "coverGroupId"));
        params.put("coverGroupName", JsonUtils.getString(MainActivity.otherMsg, "coverGroupName"));
        params.put("date", TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd")));
        JSONArray inspectors = new JSONArray();
        JSONObject inspector = new JSONObject();
        inspector.put("personId", MainActivity.userId);
        inspectors.add(inspector);
        params.put("inspectors", inspectors);
        // isOffline and submissionControl are read with getInt and getBoolean so they are sent as
        // a JSON number and boolean, while the other fields are sent as strings.
        params.put("isOffline", JsonUtils.getInt(MainActivity.otherMsg, "isOffline"));
        params.put("location", JsonUtils.getString(MainActivity.otherMsg, "location"));
        params.put("personDeptId", JsonUtils.getString(MainActivity.otherMsg, "personDeptId"));
        params.put("personDeptName", JsonUtils.getString(MainActivity.otherMsg, "personDeptName"));
        params.put("personGroupId", JsonUtils.getString(MainActivity.otherMsg, "personGroupId"));
        params.put("personGroupName", JsonUtils.getString(MainActivity.otherMsg, "personGroupName"));
        params.put("personGroupPath", JsonUtils.getString(MainActivity.otherMsg, "personGroupPath"));
        params.put("personGroupPathName", JsonUtils.getString(MainActivity.otherMsg, "personGroupPathName"));
        params.put("personId", JsonUtils.getString(MainActivity.otherMsg, "personId"));
        params.put("personUnitId", JsonUtils.getString(MainActivity.otherMsg, "personUnitId"));
        params.put("personUnitName", JsonUtils.getString(MainActivity.otherMsg, "personUnitName"));
        params.put("planId", JsonUtils.getString(MainActivity.otherMsg, "planId"));
        params.put("proposalDescribe", JsonUtils.getString(MainActivity.otherMsg, "proposalDescribe"));
        params.put("signCoordinate", JsonUtils.getString(MainActivity.otherMsg, "signCoordinate"));
        params.put("signInTime", JsonUtils.getString(MainActivity.otherMsg, "signInTime"));
        params.put("signLocation", JsonUtils.getString(MainActivity.otherMsg, "signLocation"));
        params.put("singOutTime", JsonUtils.getString(MainActivity.otherMsg, "singOutTime"));
        params.put("speciality", JsonUtils.getString(MainActivity.otherMsg, "speciality"));
        params.put("submissionControl", JsonUtils.getBoolean(MainActivity.otherMsg, "submissionControl"));
        // time carries the full current timestamp in TimeUtils' default pattern, while date above
        // carries only the day.
        params.put("time", TimeUtils.getNowString());
        params.put("type", JsonUtils.getString(MainActivity.otherMsg, "type"));
        // Logs the complete request body, including person and group ids, at info level.
        Log.i("addHistory", params.toJSONString());
        // prepare holds the target url, an empty params object and the JSON body text as the input
        // for the encryption step; the encrypted branch and the request below read their values
        // from this map.
        Map<String, String> prepare = new LinkedHashMap<>();
        prepare.put("url", MainActivity.baseUrl + "/orm-pla/inspections");
        prepare.put("params", "{}");
        prepare.put("data", params.toJSONString());
        // LinkedHashMap keeps insertion order, so headers are added to the request in the order
        // they are put here.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type","application/json;charset=UTF-8");
        headers.put("Authorization", "Bearer " + MainActivity.token);
        headers.put("App-Agent","ORM/1.0");
        headers.put("responseType","text");
        // 加密后的完整地址写入 prepare 的 "fullURL"; API 26 以下不加密, 用原地址
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SecureUtils.encryptAndAddHeader(prepare, headers);
        } else {
            prepare.put("fullURL", prepare.get("url"));
        }
        // Needs prepare to hold fullURL, which the branch above is expected to provide; otherwise
        // Request.Builder.url throws.
        Request.Builder requestBuilder = new Request.Builder().url(prepare.get("fullURL"));
        // Map.forEach is available only from API 24, so below that the request carries none of
        // these headers, including Authorization.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            headers.forEach((name, value) -> requestBuilder.addHeader(name, value));
        }
        // A null media type gives the body no content type of its own, and the text is encoded as
        // UTF-8; the JSON content type comes only from the headers map.
        Request request = requestBuilder.post(RequestBody.create(null, prepare.get("data"))).build();
        OkHttpClient floatClient = okHttpClient.newBuilder().addInterceptor(new RetryInterceptor(MainActivity.retryCount, MainActivity.retryInterval))
                .readTimeout(30000, TimeUnit.MILLISECONDS) // 设置读取超时
                .writeTimeout(30000, TimeUnit.MILLISECONDS) // 设置写入超时
                .connectTimeout(30000, TimeUnit.MILLISECONDS) // 设置连接超时
                .build();
        floatClient.newCall(request).enqueue(callback);
    }

    public void encryptUrl() {

    }

    public void encryptData() {

    }
}
