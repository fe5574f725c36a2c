package com.dalmeria.core.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "Logger";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String... msg) {
        StringBuilder builder = new StringBuilder();
        for (String part : msg) {
            builder.append(part);
        }
        Log.i(tag, builder.toString());
    }
}
