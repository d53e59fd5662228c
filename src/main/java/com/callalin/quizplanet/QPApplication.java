/*
 * Application subclass that only defines the app's log tag.
 */
package com.callalin.quizplanet;

import android.app.Application;

public class QPApplication extends Application {
    public static final String TAG = "QuizPlanet";
}
