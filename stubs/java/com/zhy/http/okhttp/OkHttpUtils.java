/*
 * Stand-in for okhttputils' OkHttpUtils: the postString() chain the app uses, handed on to okhttp3.
 */
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.PostStringBuilder;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static OkHttpClient getClient() {
        return CLIENT;
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }
}
