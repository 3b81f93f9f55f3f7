/*
 * Loads the app-wide settings once, when the process starts, before any screen reads them.
 */
package com.norvinor.assistant;

import android.app.Application;

import com.norvinor.assistant.util.AppSettings;

public class AssistantApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.init(this);
    }
}
