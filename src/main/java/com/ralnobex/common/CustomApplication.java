/*
 * Runs once when the app process starts: turns on crash reporting and Twitter, installs the
 * GlobalContext singleton and lets vector drawables load from resources at runtime.
 */
package com.ralnobex.common;

import android.app.Application;
import android.support.v7.app.AppCompatDelegate;

import com.crashlytics.android.Crashlytics;
import com.twitter.sdk.android.core.Twitter;

import io.fabric.sdk.android.Fabric;

public class CustomApplication extends Application {
    @Override
    public void onCreate(){
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        Twitter.initialize(this);
        GlobalContext.setInstance(new GlobalContext(this));
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true); // Support for setting Drawable at runtime
    }
}
