/*
 * When the process starts, stores the phone's default time zone in a static field and starts
 * backgroundservice, before any activity is created.
 */
package com.meltano.gpstrakker2;

import android.app.Application;
import android.content.Intent;

import java.util.TimeZone;

public class MyApplicationClass extends Application
{
    public static int exitRequested = 0;
    public static TimeZone timeZone = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Times on the screen are shown in the phone's own zone.
        timeZone = TimeZone.getDefault();
        startService(new Intent(this, backgroundservice.class));
    }
}
