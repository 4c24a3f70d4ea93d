/*
 * An Application subclass that sets up an image loader and error reporting once per process, keeps
 * itself for getInstance, and returns two web service base URLs from string resources.
 */
package com.garnezo.burgerking;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class Singleton_appController extends Application
{
    private static Singleton_appController instance;

    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // getInstance returns null until this onCreate has run.
        instance = this;

        try
        {
            com.crash.reporting.ErrorReporter.init(this, getString(R.string.rollbar_tk), "production");
        }catch (Exception iie){}
    }

    public static synchronized Singleton_appController getInstance()
    {
        return(instance);
    }

    public String getWsUrl(){
        return getString(R.string.URL_WS);
    }

    public String getSecondaryWsUrl(){
        return getString(R.string.URL_WS2);
    }
}
