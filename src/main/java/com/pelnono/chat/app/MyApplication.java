package com.pelnono.chat.app;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context and runs the flavour init before any screen starts.
 */
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        com.br.tallania.MyApplication.setContext(context);
        AppUtils.init();
    }

    public static Context getAppContext() {
        return context;
    }
}
