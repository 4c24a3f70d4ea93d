package com.garnezo.burgerking;

import android.app.Application;

import com.b.a.b.d_2;
import com.b.a.b.e_2;

public class Singleton_appController extends Application
{
    private static Singleton_appController instance;

    public void onCreate() {
        super.onCreate();
        // The image loader is configured with defaults before any activity can use it.
        d_2.a().a(e_2.a(this));

        // Until this line runs, getInstance returns null.
        instance = this;

        try
        {
            // Failures while setting up error reporting are ignored so they cannot stop app
            // startup.
            com.c.a.b.a(this, getString(R.string.rollbar_tk), "production");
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
