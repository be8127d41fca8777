/*
 * Stores one static Context through setContext; getAppContext returns it, or null before
 * setContext runs.
 */
package com.br.tallania;

import android.content.Context;

public class MyApplication {
    private static Context context;

    public static void setContext(Context context) {
        MyApplication.context = context;
    }

    public static Context getAppContext() {
        return MyApplication.context;
    }
}
