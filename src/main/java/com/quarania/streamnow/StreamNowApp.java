package com.quarania.streamnow;

import android.app.Application;

import com.quarania.streamnow.util.ConfigParser;

/**
 * Loads the app's config before any screen opens, so that ConfigParser.getConfig(null) has it.
 */
public class StreamNowApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConfigParser.getConfig(this);
    }
}
