package com.valravik.android.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.valravik.android.PyzeCore;
import com.valravik.android.payload.ActivityState;

import org.json.JSONException;

/**
 * Follows the app's activities: when the last one stops the app has gone to the background ("b"),
 * when one starts again it is back in the foreground ("l").
 */
public class AppStateTracker implements Application.ActivityLifecycleCallbacks {
    private static final AppStateTracker instance = new AppStateTracker();

    private Application registeredTo;
    private int startedActivities;
    private boolean inBackground;
    /**
     * Counts from class load until onLaunch or reset sets it.
     */
    private long foregroundSince = SystemClock.elapsedRealtime();

    public static AppStateTracker getInstance() {
        return instance;
    }

    public void register(Application application) {
        // Registering the same application again is skipped so callbacks are not doubled; a
        // different application is registered as well.
        if (registeredTo != application) {
            application.registerActivityLifecycleCallbacks(this);
            registeredTo = application;
        }
    }

    /**
     * The app came to the foreground: its foreground time counts from now.
     */
    public ActivityState onLaunch(ActivityState state) {
        foregroundSince = SystemClock.elapsedRealtime();
        inBackground = false;
        return state;
    }

    /**
     * The app went to the background: the state gets the seconds it spent in the foreground.
     */
    public ActivityState onBackground(ActivityState state) {
        inBackground = true;
        try {
            // Elapsed realtime keeps counting through deep sleep and ignores wall-clock changes;
            // 95 500 ms gives 95.5 seconds.
            state.getJson().put("foregroundSeconds", (SystemClock.elapsedRealtime() - foregroundSince) / 1000.0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return state;
    }

    public void reset() {
        foregroundSince = SystemClock.elapsedRealtime();
        inBackground = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The next activity starts before the previous one stops, so moving between activities
        // does not drop the count to 0.
        startedActivities++;
        // The first start is not reported, because inBackground starts false; only a return from
        // the background sends "l".
        if (startedActivities == 1 && inBackground) {
            PyzeCore.onAppStateChanged("l");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        // A rotation stops the activity before its new one starts: the app stays in the foreground.
        if (startedActivities == 0 && !activity.isChangingConfigurations()) {
            PyzeCore.onAppStateChanged("b");
        }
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
}
