/*
 * Keeps the Application object in a static field at creation, so static helpers can build the
 * Intent for MyService without a Context. A lifecycle callback counts activities between
 * onActivityStarted and onActivityStopped, and isInForeground reports true while that count is
 * above zero. During a switch the next activity starts before the old one stops, so the count
 * passes 2 and back to 1 without reaching zero.
 */
package com.soltaren.driver.utility;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * The application: keeps itself for the Intent that starts and stops MyService, and counts the
 * app's started activities to tell whether the app is on screen.
 */
public class ApplicationController extends Application {

    private static ApplicationController instance;
    /**
     * Changed only by the lifecycle callbacks registered in onCreate.
     */
    private volatile int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Intent getMyServiceIntent() {
        return new Intent(instance, MyService.class);
    }

    /**
     * False before onCreate has run, since instance is still null then.
     */
    static boolean isInForeground() {
        return instance != null && instance.startedActivities > 0;
    }
}
