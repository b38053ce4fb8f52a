/*
 * OkHttp interceptor that repeats a request until it gets a 200 reply or uses up its retries. Each
 * guarded attempt that fails, by an I/O error or by a status other than 200, is counted and
 * followed by a fixed pause; for example, maxRetry 3 allows three guarded attempts and then one
 * final unguarded one, four in all. That final attempt's response or exception is passed back
 * unchanged, and reaching it sets the shared MainActivity.retryCount to 0.
 */
package com.mivatra.mediaplayer;

import android.os.SystemClock;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryInterceptor implements Interceptor {

    private final int maxRetry;
    private final int retryInterval;

    public RetryInterceptor(int maxRetry, int retryInterval) {
        this.maxRetry = maxRetry;
        this.retryInterval = retryInterval;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;
        int retry = 0;
        // A maxRetry of 0 or less skips the loop and sends the single final attempt directly.
        while (retry < maxRetry) {
            try {
                response = chain.proceed(request);
                if (response.code() == 200) {
                    return response;
                }
                // The rejected response is closed to free its connection, then turned into an
                // IOException so the catch below handles it the same way as a network error.
                response.close();
                throw new IOException("Response code is not 200");
            } catch (IOException e) {
                retry++;
                // Blocks the calling thread, an OkHttp dispatcher thread for enqueued calls, and
                // also pauses after the last guarded attempt before the final one.
                SystemClock.sleep(retryInterval);
            }
        }
        // Sets the shared static to 0, so HttpClient requests built afterwards get interceptors
        // that make only the single final attempt.
        MainActivity.retryCount = 0;
        return chain.proceed(request);
    }
}
