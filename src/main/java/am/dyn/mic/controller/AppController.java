package am.dyn.mic.controller;

import am.dyn.mic.util.SharedPreferencesManager;

import android.app.Application;

/**
 * The app's start: hands the application context to the static helpers once.
 */
public class AppController extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferencesManager.init(this);
    }
}
