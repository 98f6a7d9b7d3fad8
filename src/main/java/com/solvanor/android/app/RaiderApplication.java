/*
 * Builds the app's single Guice injector in onCreate, binding the application context, the audio
 * manager, an async service that runs tasks on a cached thread pool with the main looper, and one
 * SkyLib instance. Activities and tests get every other object through getInjector.
 */
package com.solvanor.android.app;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.solvanor.SkyLib;
import com.solvanor.android.util.async.HandlerCallbackAsyncService;
import com.solvanor.async.AsyncService;

import java.util.concurrent.Executors;

/**
 * Creates the injector once; every other class comes out of it as it is written.
 */
public class RaiderApplication extends Application {
    /**
     * Null until onCreate has run, so getInjector must not be called before the application is
     * created.
     */
    private Injector injector;

    @Override
    public void onCreate() {
        super.onCreate();
        injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(Context.class).toInstance(RaiderApplication.this);
                bind(AudioManager.class).toInstance((AudioManager) getSystemService(Context.AUDIO_SERVICE));
                bind(AsyncService.class).toInstance(
                        new HandlerCallbackAsyncService(Executors.newCachedThreadPool(), Looper.getMainLooper()));
                bind(SkyLib.class).toInstance(new SkyLib());
            }
        });
    }

    public Injector getInjector() {
        return injector;
    }
}
