package com.fenranex.aconyx.mcf.util;

import com.fenranex.aconyx.mc.BuildConfig;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Helpers for debug builds only.
 */
public class DevUtils {

    private static final String TAG = "DevUtils";

    /**
     * In a debug build, logs each request's method, URL and response code; a release build gets
     * the builder back unchanged.
     */
    public static OkHttpClient.Builder addNetworkLogs(OkHttpClient.Builder builder) {
        if (BuildConfig.DEBUG) {
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    LogAdapter.debug(TAG, request.method() + " " + request.url());
                    Response response = chain.proceed(request);
                    LogAdapter.debug(TAG, response.code() + " " + request.url());
                    return response;
                }
            });
        }
        return builder;
    }
}
