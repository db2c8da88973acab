/*
 * Drives the SDK's startup and usage reporting: it checks permissions, records the first install
 * or a launch, and sends device traits, activity periods, version changes and usage badges through
 * PyzePost. setupSdk records the previously stored app key, stores the new one, then runs
 * performSetup. performSetup either sends first-launch data or, on later runs, checks for an app
 * key change, version changes and a launch state, and then starts the background tasks. Shared
 * static state (screen seconds, last seen periods, the queued in-app request, firstLaunchDone)
 * links these steps, and many values are mirrored in PrefsStore so they outlive the process.
 * In-app requests made before the first-launch response are queued and replayed from that
 * response's callback.
 */
package com.valravik.android;

import android.app.Activity;
import android.app.Application;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.valravik.android.storage.AppDirs;
import com.valravik.android.storage.PrefsStore;
import com.valravik.android.lifecycle.AppStateTracker;
import com.valravik.android.inapp.InAppManager;
import com.valravik.android.inapp.display.InAppDisplay;
import com.valravik.android.inapp.templates.ui.InAppDialogFragment;
import com.valravik.android.log.DeviceIdFetcher;
import com.valravik.android.log.PyzeLog;
import com.valravik.android.log.SettingsObserver;
import com.valravik.android.payload.ActivityState;
import com.valravik.android.payload.InstallTraitsBuilder;
import com.valravik.android.payload.TraitsBuilder;
import com.valravik.android.constants.Constants;
import com.valravik.android.inapp.dto.CustomMessage;
import com.valravik.android.inapp.dto.MetadataList;
import com.valravik.android.service.PyzeException;
import com.valravik.android.service.PyzeResponse;
import com.valravik.android.service.client.PyzePost;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the core logic for Pyze SDK
 */
public class PyzeCore implements SettingsObserver.Listener {

    public static boolean enabled;

    /**
     * Indicates whether first launch post request is complete
     */
    public static boolean firstLaunchDone;

    /**
     * Registration token waiting to be sent once the SDK setup has run
     */
    public static String pendingRegistrationToken;

    /**
     * Set by initialize and setupSdk; while it is null, getContext returns null and every method
     * that needs a context either throws PyzeException 2000 or only logs an error.
     */
    private static Application application;
    /**
     * Foreground seconds gathered from background transitions since the last flush into the stored
     * "aggregateSecondsScreenTime" total; sendAggregatedUsage adds the two and resets this to 0.
     */
    private static double aggregateScreenSeconds;
    /**
     * Last recorded GMT period in the form hour-day-month-year-week-quarter; the all-zero value is
     * a placeholder meaning "not loaded yet", which isActivityCurrent replaces with the stored
     * "alastSeen".
     */
    private static String lastSeenPeriods = "0-0-0-0-0-0";
    /**
     * Last recorded local hour as year-month-day-hour; the all-zero value means "not loaded yet"
     * and is replaced from "localHourActive" by isActivityCurrent.
     */
    private static String lastLocalHour = "0-0-0-0";
    /**
     * Listener of the most recently shown in-app dialog; setInAppListener forwards click listeners
     * to it only once it is set.
     */
    private static InAppDialogFragment.Listener inAppListener;
    /**
     * App key that was stored before setupSdk wrote the new one; checkAppKeyChange compares it
     * with the current key, and an empty value means there was no earlier key, so no change is
     * reported.
     */
    private static String currentAppKey = "";
    /**
     * These four fields hold one in-app request made before the first launch finished; each new
     * request overwrites the last, and sendFirstLaunch replays and clears them.
     */
    private static Constants.PyzeInAppMessageType pendingInAppType;
    private static CustomMessage pendingInAppMessage;
    private static Activity pendingActivity;
    private static InAppDialogFragment.Listener pendingInAppCallback;
    private static boolean appKeyChanged;


    /**
     * Get the application context
     *
     * @return the application context
     */
    public static Context getContext() {

        // Always hands out the application context rather than the Application itself.
        if (application != null) {
            return application.getApplicationContext();
        } else {
            PyzeLog.debugMessage("Application context is null");

            PyzeLog.errorMessage("You must call Pyze.initialize() function only in the launcher activity" +
                    " of your application.");
            return null;
        }

    }

    /**
     * Check if the time interval is elapsed for requests which are interval specific
     *
     * @param interval      time interval in days
     * @param requestType   type of request
     * @param ctx           android application context
     * @return boolean      true if time elapsed
     */
    private static Boolean isIntervalElapsed(int interval, String requestType, Context ctx) {

        // Reads the time of the last successful send of this request type; success callbacks write
        // "t-msSince1970" for traits, so "t" is the type used here.
        long timeElapsed = PrefsStore.getInstance().get(requestType + "-msSince1970", 0L);

        // A non-positive interval or no stored time counts as elapsed, so the first check always
        // passes.
        if (interval <= 0 || 0 == timeElapsed) {
            return true;
        }

        // Example: interval 1 and a stored time 30 hours ago gives 30h ≥ 24h, so true; at 20 hours
        // ago it is false.
        return (System.currentTimeMillis() - timeElapsed) >= interval * DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Returns the GMT date (yyyyMMdd) the given number of days ago
     * @param count number of days back from today
     * @return the formatted date
     */
    private static String getDateForDaysAgo(int count) {
        // The calendar uses the device zone, but only its instant matters because the formatter
        // prints in GMT.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Example: count 1 gives yesterday's GMT date; count 0 gives today's, which is how
        // addConsecutiveDaysUsage gets both.
        cal.add(Calendar.DAY_OF_YEAR, -count);
        return formatter.format(cal.getTime());
    }

    /**
     * Dismiss the in-app notification dialog
     *
     * @param activity current activity
     */
    static void dismissInAppDialog(Activity activity) {
        // The "pyze_dialog" tag is the same one showInAppMessage adds the fragment with, so this
        // finds the dialog it shows.
        InAppDialogFragment dialog = (InAppDialogFragment) activity
                .getFragmentManager().findFragmentByTag("pyze_dialog");
        // Does nothing when no dialog is shown.
        if (dialog!=null) dialog.getDialog().cancel();
    }


    /**
     * Initialize the SDK
     *
     * @param app application instance
     */
    static void initialize(Application app) {
        // Stored before isFirstLaunch so getContext works even if setup does not run.
        application = app;
        // firstLaunchDone is static, so within one process only the first initialize (or any while
        // the first-launch response has not arrived) runs the setup.
        if (isFirstLaunch()) {

            startWithAppKey(app, PyzeLog.getLevelName());
        }
    }


    static void startWithAppKey(Application app, String logLevel) {
        // Takes the app key from the manifest and runs the full setup with it.
        setupSdk(app, logLevel, DeviceUtils.getAppKeyFromManifest(app));
    }

    static void setupSdk(Application app, String logLevel, String appKey) {


        // Must be set before the key reads below, which use the application as context.
        application = app;
        // Captures the previously stored key before setAppKey overwrites it; checkAppKeyChange
        // relies on this order to see a change.
        currentAppKey = DeviceUtils.getAppKey(app);
        DeviceUtils.setAppKey(app, appKey);
        // Logging is configured before setup so setup messages follow the chosen level.
        logSdkStatus(logLevel);

        try {
            // A fresh instance is needed because performSetup registers it as the SettingsObserver
            // listener; a PyzeException from a missing permission is only printed.
            new PyzeCore().performSetup();
        } catch (PyzeException e) {
            e.printStackTrace();
        }
    }


    public static void setInAppListener(InAppHandlers.ClickListener listener) {
        // A listener passed before any in-app dialog has been shown is dropped.
        if (inAppListener != null) {
            inAppListener.setListener(listener);
        }
    }

    /**
     * Adds device conditions to the loaded state JSON and sends it as an "s" request without a
     * callback, so a failed send is not reported here.
     */
    private static void saveActivityState(ActivityState activityState, String code, Context ctx) {

        try {

            // The state code (for example "l" or "b") is stored as "newState", with null turned
            // into an empty string.
            activityState.getJson().put("newState",
                    DeviceUtils.nullToEmpty(code));

            activityState.getJson().put("orientation",
                    String.valueOf(DeviceUtils.getOrientation(ctx)));

            activityState.getJson().put("brightness",
                    DeviceUtils.getScreenBrightness(ctx));

            int batteryState = DeviceUtils.getBatteryState(ctx);

            activityState.getJson().put("batteryState",
                    String.valueOf(batteryState));

            float batteryLevel = DeviceUtils.getBatteryLevel(ctx);

            activityState.getJson().put("batteryLevel",
                    DeviceUtils.formatFloat(batteryLevel, 1));

            // Wi-Fi names are added only when the network type is "w"; on other networks the keys
            // are left out.
            String type = NetworkType.getNetworkType(ctx);
            if (type.equals("w")) {

                String ssid = DeviceUtils.getWifiSsid(ctx);
                activityState.getJson().put("cssid",
                        DeviceUtils.nullToEmpty(ssid));

                String bssid = DeviceUtils.getWifiBssid(ctx);
                activityState.getJson().put("cbssid",
                        DeviceUtils.nullToEmpty(bssid));
            }

            PyzePost.send(ctx, "s", activityState.toJson(ctx), null, false);

        } catch (JSONException e) {
            PyzeLog.logError("Error while saving activity states", e);
        }
    }

    /**
     * Fetch in-app notification messages for the current device.
     *
     * @param type     The type of messages to fetch -
     *                 {@link Constants.PyzeInAppMessageType#PyzeInAppTypeUnread} for unread,
     *                 {@link Constants.PyzeInAppMessageType#PyzeInAppTypeRead} for read and
     *                 {@link Constants.PyzeInAppMessageType#PyzeInAppTypeAll} for all messages
     * @param callback callback interface, which will be invoked with the fetched messages
     * @throws PyzeException if the context is null
     */
    static void fetchInAppMessages(Constants.PyzeInAppMessageType type,
                                   InAppManager.ListCallback callback) throws PyzeException {
        // Checked up front so the fetch never runs without a context.
        if (getContext() == null) {
            throw new PyzeException(2000,
                    "Context is null. Make sure Pyze.initialize() is invoked first.");
        }

        String appKey = DeviceUtils.getAppKey(getContext());
        String uuid = DeviceUtils.getUuid64(getContext());
        String uuid2 = DeviceUtils.getUuid2_64(getContext());

        // Read messages are fetched with the context alone, while unread and all pass the app key
        // and both device ids; any other type does nothing and the callback is never called.
        switch (type) {
            case PyzeInAppTypeRead:
                InAppManager.getInstance().fetchRead(getContext(), callback);
                break;
            case PyzeInAppTypeUnread:
                InAppManager.getInstance().fetchUnread(getContext(), appKey, uuid, uuid2, callback);
                break;
            case PyzeInAppTypeAll:
                InAppManager.getInstance().fetchAll(getContext(), appKey, uuid, uuid2, callback);
                break;
            default:
                break;
        }
    }

    /**
     * Show the in-app notification dialog for the current device.
     * Until the first launch is done, the request is kept and shown afterwards.
     *
     * @param type     type of messages to fetch
     * @param activity current activity
     * @param listener callback interface to get and handle the CTA Click of the displayed message
     * @throws PyzeException if the context or the activity is null
     */
    static void showInAppMessage(Constants.PyzeInAppMessageType type, final CustomMessage customMessage,
                                 final Activity activity, InAppDialogFragment.Listener listener)
            throws PyzeException {

        // Before the first-launch response, the request is only stored; a later call before that
        // point replaces it, so just the last one is replayed.
        if (!firstLaunchDone) {
            pendingInAppType = type;
            pendingInAppMessage = customMessage;
            pendingActivity = activity;
            pendingInAppCallback = listener;
            return;
        } else {
            // Both checks run only once the first launch is done, so a queued request with a null
            // activity throws when it is replayed, and the replay catches it.
            if (getContext() == null) {
                throw new PyzeException(2000,
                        "Context is null. Make sure Pyze.initialize() is invoked first.");
            }

            if (activity == null) {
                throw new PyzeException(2000,
                        "Cannot display In-App notification. Activity is null.");

            }
            fetchInAppMessages(type, new InAppManager.ListCallback() {
                @Override
                public void onMetadataList(MetadataList result) {
                    // A null or empty list shows nothing and only logs.
                    if (result != null && result.size() > 0) {
                        InAppDialogFragment fragment = new InAppDialogFragment();
                        Bundle arguments = new Bundle();
                        // The dialog fragment reads the message list and the optional custom
                        // message from these argument keys.
                        arguments.putParcelableArrayList("metadataList", result);
                        arguments.putSerializable("customMsg", customMessage);
                        fragment.setArguments(arguments);

                        InAppDialogFragment dialogFragment =
                                (InAppDialogFragment) activity.
                                        getFragmentManager().findFragmentByTag("pyze_dialog");

                        // Only one dialog is added per activity; if a "pyze_dialog" fragment
                        // already exists, the new one is discarded. commitAllowingStateLoss lets
                        // the add go through even after the activity has saved its state.
                        if (dialogFragment == null) {
                            activity.getFragmentManager().
                                    beginTransaction().add(fragment, "pyze_dialog").commitAllowingStateLoss();
                        }
                    } else {
                        PyzeLog.debugMessage("No in-app messages to display..!!");
                    }
                }
            });

            // Set right after starting the fetch, not in its callback, so setInAppListener can
            // reach it even while the fetch is still running.
            inAppListener = listener;
        }
    }

    /**
     * Stores the registration token as "fcmToken", which later traits carry, and sends it
     *
     * @param registrationToken token
     */

    public static void sendRegistrationToken(final String registrationToken) {

        // The token is stored even when empty, so sendTraits later finds it (or finds it empty and
        // leaves it out).
        PrefsStore.getInstance().put("fcmToken", registrationToken);
        try {
            TraitsBuilder traitsBuilder = TraitsBuilder.getInstance(getContext());
            JSONObject properties = new JSONObject();

            // An empty or null token is stored but not sent.
            if (!TextUtils.isEmpty(registrationToken)) {
                // Adds any changed activity periods to the same payload, which also advances
                // lastSeenPeriods and the stored "alastSeen".
                addActivityPeriods(properties);

                properties.put("registrationToken", DeviceUtils.nullToEmpty(registrationToken));
                PyzePost.send(getContext(), "t", traitsBuilder.build(getContext()).put("properties", properties),
                        new PyzePost.PyzePostCallback() {
                            @Override
                            public void onResponse(PyzeResponse fcmResponse) {
                                if (fcmResponse != null && !fcmResponse.isError()) {
                                    // A successful send records the time that isIntervalElapsed(…,
                                    // "t", …) reads to decide whether the device id should be
                                    // fetched again.
                                    PrefsStore.getInstance().put("t-msSince1970", System.currentTimeMillis());
                                    if (fcmResponse.getStatusCode() > 0) {
                                        PyzeLog.debugMessage("gcmRegisteration Saved. status code:" + fcmResponse.getStatusCode());
                                    }
                                } else {
                                    PyzeLog.errorMessage("Some problem occured. Please follow the setup instructions.");
                                }
                            }
                        }, false);
            }
        } catch (JSONException ex) {
            PyzeLog.logError("Error while saving device traits", ex);
        }

    }

    /**
     * Fetches one message by id; appKey is not passed on, and the context check matches the other
     * in-app entry points.
     */
    public static void fetchInAppMessage(String messageId, String appKey, final InAppManager.MessageCallback callback) throws PyzeException {

        if (getContext() == null) {
            throw new PyzeException(2000,
                    "Context is null. Make sure Pyze.initialize() is invoked first.");
        }

        InAppManager.getInstance().fetchMessage(getContext(), messageId, callback);

    }

    /**
     * Uses the current instant; the overload taking a Calendar sets its zone to GMT itself.
     */
    static void addActivityPeriods(JSONObject properties) throws JSONException {
        addActivityPeriods(properties, Calendar.getInstance(Locale.US));
    }

    /**
     * Synchronized because ActivityTask calls this from a background thread, and it reads and
     * writes lastSeenPeriods and lastLocalHour, which other calls also change.
     */
    static synchronized void addActivityPeriods(JSONObject properties, Calendar period) throws JSONException {

        // Set properties for calendar, evaluated in GMT
        period.setFirstDayOfWeek(Calendar.MONDAY);
        // Monday start with 7 minimal days means week 1 is the first full Monday-to-Sunday week;
        // January days before it count as week 52 or 53 of the previous year.
        period.setMinimalDaysInFirstWeek(7);
        period.setTimeZone(TimeZone.getTimeZone("GMT"));

        SimpleDateFormat monthFormat = new SimpleDateFormat("M", Locale.US);
        monthFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String month = monthFormat.format(period.getTime());

        SimpleDateFormat format = new SimpleDateFormat("H-d-M-yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));

        String formattedDate = format.format(period.getTime());
        NumberFormat mNumberFormat = NumberFormat.getInstance(Locale.US);
        ((DecimalFormat) mNumberFormat).applyPattern("00"); // Two digit patterns, i.e 01

        // Builds "H-d-M-yyyy-WW-Q"; the quarter is (month − 1) / 3 + 1, so month 8 gives 7 / 3 + 1
        // = 3, and the week is always two digits, so week 5 prints as "05".
        String interval = formattedDate + '-' + mNumberFormat.format(period.get(Calendar.WEEK_OF_YEAR))
                + '-' + ((Integer.parseInt(month) - 1) / 3 + 1);

        String lastActivityTime = lastSeenPeriods;
        // Split indexes are 0 hour, 1 day, 2 month, 3 year, 4 week and 5 quarter; with the
        // all-zero placeholder every comparison below differs, so the first call adds every
        // period.
        String lastTime[] = lastActivityTime.split("-");
        String thisTime[] = interval.split("-");

        Calendar calendar = Calendar.getInstance(Locale.US);
        // Uses the device's zone, unlike the GMT periods, so this local hour can change while the
        // GMT hour does not (and the reverse) on zones with non-whole-hour offsets.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d-H", Locale.US);

        String localNewHour = dateFormat.format(calendar.getTime());

        // The local hour is saved to both memory and prefs as soon as it changes, before the GMT
        // periods are compared.
        if (!localNewHour.equals(lastLocalHour)) {
            properties.put("localHourActivity", localNewHour);
            lastLocalHour = localNewHour;
            PrefsStore.getInstance().put("localHourActive", localNewHour);
        }

        if (!interval.equals(lastActivityTime)) {
            // Any change in the whole interval (even just the hour) sends the hour, reordered to
            // year-month-day-hour.
            properties.put("hourlyActivity", thisTime[3] + "-" + thisTime[2] + "-" + thisTime[1] + "-" + thisTime[0]);
        }

        // Day, month and year are all compared, so the same day of a different month still counts
        // as a new day.
        if (!(lastTime[1].equals(thisTime[1]) && lastTime[2].equals(thisTime[2])
                && lastTime[3].equals(thisTime[3]))) {
            properties.put("dailyActivity", thisTime[3] + "-" + thisTime[2] + "-" + thisTime[1]);
        }

        // The month is new if either the year or the month differs.
        if (!lastTime[3].equals(thisTime[3]) || !lastTime[2].equals(thisTime[2])) {
            properties.put("monthlyActivity", thisTime[3] + "-" + thisTime[2]);
        }

        if (!lastTime[3].equals(thisTime[3]) || !lastTime[4].equals(thisTime[4])) {

            String weekYear = thisTime[3];
            // A week above 51 in January belongs to the previous week-year. Example: week 52 with
            // month 1 and year Y sends (Y − 1)-52.
            if (Integer.parseInt(thisTime[4]) > 51 && Integer.parseInt(thisTime[2])== 1)
                weekYear = Integer.toString(Integer.parseInt(thisTime[3])-1);

            properties.put("weeklyActivity", weekYear + "-"
                    + thisTime[4]);
        }
        // The quarter is paired with the year, so Q1 of a new year is sent even though the quarter
        // number matches the last one seen.
        if (!lastTime[3].equals(thisTime[3]) || !lastTime[5].equals(thisTime[5])) {
            properties.put("quarterlyActivity", thisTime[3] + "-"
                    + thisTime[5]);
        }

        // Saved only after all comparisons, so the next call compares against this interval; the
        // whole string is replaced, not single fields.
        lastSeenPeriods = interval;
        PrefsStore.getInstance().put("alastSeen", lastSeenPeriods);


    }

    /**
     * Counts consecutive GMT days using "lastSeenDay" and a shared counter, which moves once a
     * day: the first call of a day adds one after yesterday, or starts again at 1 after a gap. It
     * returns true while the count is exactly noOfDays.
     */
    private static boolean addConsecutiveDaysUsage(JSONObject properties, int noOfDays) throws JSONException {

        // The badge key contains the day count, for example "previousConsecutive3DayUsage" for 3.
        String propertyKey = String.format("previousConsecutive%dDayUsage", noOfDays);

        boolean isPreviousConsecutiveNDayUsage = false;
        String currentDate = getDateForDaysAgo(0);
        String yesterdayDate = getDateForDaysAgo(1);

        // A null lastSeenDay (never set, or cleared) is never equal to today or yesterday, so the
        // counter restarts at 1.
        String lastSeenDay = PrefsStore.getInstance().get("lastSeenDay", (String) null);
        int noOfConsecutiveDaysUsageCount = PrefsStore.getInstance().get("NoOfConsecutiveDaysUsageCount", 0);

        // Only the first call on a GMT day moves the counter; later calls that day, including the
        // 5- and 7-day checks made right after, read the stored value unchanged.
        if (!currentDate.equals(lastSeenDay)) {
            noOfConsecutiveDaysUsageCount = yesterdayDate.equals(lastSeenDay) ? noOfConsecutiveDaysUsageCount + 1 : 1;
            PrefsStore.getInstance().put("NoOfConsecutiveDaysUsageCount", noOfConsecutiveDaysUsageCount);
            PrefsStore.getInstance().put("lastSeenDay", currentDate);
        }

        // Exact equality: the badge fires on the very day the streak reaches noOfDays, so a streak
        // of 4 has already passed the 3-day point. Example: three calls on three consecutive days
        // give counts 1, 2, 3, and the third returns true.
        if (noOfConsecutiveDaysUsageCount == noOfDays) {
            properties.put(propertyKey, "1");
            isPreviousConsecutiveNDayUsage = true;
        }

        return isPreviousConsecutiveNDayUsage;

    }

    public static void sendAggregatedUsage() {

        JSONObject screenTimeBadges = new JSONObject();

        Boolean firstUsageHit15M;
        Boolean firstUsageHit30M;
        Boolean firstUsageHit60M;

        double appScreenSeconds;
        double allSeconds;
        float totalAggregateSeconds;


        try {

            Calendar cal = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            String currentDate = formatter.format(cal.getTime());

            Boolean appExceeds3dayUsage = PrefsStore.getInstance().get("appExceeds3dayUsage", false);
            Boolean appExceeds5dayUsage = PrefsStore.getInstance().get("appExceeds5dayUsage", false);
            Boolean appExceeds7dayUsage = PrefsStore.getInstance().get("appExceeds7dayUsage", false);

            // Consecutive-day checks stop once all three badges are earned; each badge is checked
            // only while its flag is false, so it is sent at most once.
            if (!(appExceeds3dayUsage && appExceeds5dayUsage && appExceeds7dayUsage)) {

                // A badge already earned is not sent again.
                if (!appExceeds3dayUsage && addConsecutiveDaysUsage(screenTimeBadges, 3)) {
                    PrefsStore.getInstance().put("appExceeds3dayUsage", true);
                }

                if (!appExceeds5dayUsage && addConsecutiveDaysUsage(screenTimeBadges, 5)) {
                    PrefsStore.getInstance().put("appExceeds5dayUsage", true);
                }

                if (!appExceeds7dayUsage && addConsecutiveDaysUsage(screenTimeBadges, 7)) {
                    PrefsStore.getInstance().put("appExceeds7dayUsage", true);
                }
            }

            firstUsageHit15M = PrefsStore.getInstance().get("u15m", false);
            firstUsageHit30M = PrefsStore.getInstance().get("u30m", false);
            firstUsageHit60M = PrefsStore.getInstance().get("u60m", false);

            // The total is the persisted seconds plus those gathered in memory since the last
            // flush. Example: 800 stored and 150 in memory give 950 ≥ 900, which earns the
            // 15-minute badge.
            appScreenSeconds = PrefsStore.getInstance().get("aggregateSecondsScreenTime", 0f);
            allSeconds = aggregateScreenSeconds;

            totalAggregateSeconds = (float) (appScreenSeconds + allSeconds);


            if (!(firstUsageHit15M && firstUsageHit30M && firstUsageHit60M)) {

                // Thresholds are 900, 1800 and 3600 seconds; one call can earn several at once if
                // the total jumps past more than one.
                if (!firstUsageHit15M && totalAggregateSeconds >= 60 * 15) {
                    screenTimeBadges.put("aggregateUsageExceeds15Min", "1");
                    PrefsStore.getInstance().put("u15m", true);
                    PyzeLog.debugMessage("15 minutes Hit " + totalAggregateSeconds);
                }

                if (!firstUsageHit30M && totalAggregateSeconds >= 60 * 30) {
                    screenTimeBadges.put("aggregateUsageExceeds30Min", "1");
                    PrefsStore.getInstance().put("u30m", true);
                    PyzeLog.debugMessage("30 minutes Hit " + totalAggregateSeconds);
                }

                if (!firstUsageHit60M && totalAggregateSeconds >= 60 * 60) {
                    screenTimeBadges.put("aggregateUsageExceeds60Min", "1");
                    PrefsStore.getInstance().put("u60m", true);
                    PyzeLog.debugMessage("60 minutes Hit " + totalAggregateSeconds);
                }

                // The new total is persisted and the in-memory part cleared together so the same
                // seconds are not counted twice; once all three badges are earned this block is
                // skipped, and neither happens.
                PrefsStore.getInstance().put("aggregateSecondsScreenTime", totalAggregateSeconds);
                aggregateScreenSeconds = 0;

            }

            TraitsBuilder traitsBuilder = TraitsBuilder.getInstance(getContext());

            // Nothing is sent when no badge was earned on this call.
            if(screenTimeBadges.length() == 0){
                return;
            }

            // The badges go out as "properties" of a traits ("t") request; on failure only an
            // error is logged, and the badge flags stay set.
            PyzePost.send(getContext(), "t", traitsBuilder.build(getContext()).put("properties", screenTimeBadges), new PyzePost.PyzePostCallback() {
                @Override
                public void onResponse(PyzeResponse response) {
                    if (response != null && !response.isError()) {
                        PrefsStore.getInstance().put("t-msSince1970", System.currentTimeMillis());
                        if (response.getStatusCode() > 0) {
                            PyzeLog.debugMessage("Activation data sent to server with status code: "+response.getStatusCode());
                        }
                    } else {
                        PyzeLog.errorMessage("Some problem occured. Please follow the setup instructions.");
                    }
                }
            }, false);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Sends app and OS version changes
     *
     * @param context android context
     */
    private static void sendVersionChanges(Context context) {

        JSONObject versionState = new JSONObject();
        try {

            // Each stored value starts at 0 or empty, so on a device with no baseline every part
            // counts as changed; sendFirstLaunch writes the baselines.
            int savedAppBuildversionCode = PrefsStore.getInstance().get("appBuildVersionCode", 0);

            int appVersionCode = DeviceUtils.getVersionCode(context);

            TraitsBuilder traitsBuilder = null;

            // traitsBuilder doubles as the "something changed" flag: it is created on the first
            // difference, and the send at the end runs only if it exists.
            if (savedAppBuildversionCode != appVersionCode) {

                traitsBuilder = TraitsBuilder.getInstance(context);

                versionState.put("rv", String.valueOf(DeviceUtils.getVersionCode(context)));
                // The new version code is stored before the send, so a failed send is not retried
                // on the next launch.
                PrefsStore.getInstance().put("appBuildVersionCode", DeviceUtils.getVersionCode(context));

                HashMap<String, Object> obj = new HashMap<>();
                obj.put("oldVersion", String.valueOf(savedAppBuildversionCode));
                obj.put("newVersion", String.valueOf(appVersionCode));
                // Version code and OS changes also become tracked events carrying old and new
                // values; a version name change does not.
                EventTracker.track("Pyze.AppVersionChanged", obj);
            }

            String savedAppVersionName = PrefsStore.getInstance().get("appBuildVersionName", "");

            if (!savedAppVersionName.equals(DeviceUtils.getVersionName(context))) {

                if (traitsBuilder == null) {
                    traitsBuilder = TraitsBuilder.getInstance(context);
                }
                versionState.put("av", DeviceUtils.nullToEmpty(DeviceUtils.getVersionName(context)));
                PrefsStore.getInstance().put("appBuildVersionName", DeviceUtils.getVersionName(context));
            }

            int savedOSVersion = PrefsStore.getInstance().get("osVersion", 0);

            int osVersion = DeviceUtils.getSdkVersion();

            if (savedOSVersion != osVersion) {

                if (traitsBuilder == null) {
                    traitsBuilder = TraitsBuilder.getInstance(context);
                }
                // The stored value is the SDK level, while the payload carries the OS version
                // string from DeviceUtils.getOsVersion.
                versionState.put("ov", DeviceUtils.getOsVersion());
                PrefsStore.getInstance().put("osVersion", DeviceUtils.getSdkVersion());
                HashMap<String, Object> obj = new HashMap<>();
                obj.put("oldVersion", String.valueOf(savedOSVersion));
                obj.put("newVersion", String.valueOf(osVersion));
                EventTracker.track("Pyze.OSVersionChanged", obj);

            }


            if (traitsBuilder != null) {

                PyzePost.send(context, "t", traitsBuilder.build(context).put("properties", versionState),
                        new PyzePost.PyzePostCallback() {

                            @Override
                            public void onResponse(PyzeResponse response) {
                                if (response != null && !response.isError()) {
                                    PrefsStore.getInstance().put("t-msSince1970", System.currentTimeMillis());
                                    if (response.getStatusCode() > 0) {
                                        PyzeLog.debugMessage("Version Saved. status code:" + response.getStatusCode());
                                    }
                                } else {
                                    PyzeLog.errorMessage("Some problem occured. Please follow the setup instructions.");
                                }
                            }

                        }, false);
            } else {
                PyzeLog.debugMessage("Version already synced");
            }

        } catch (Exception e) {
            PyzeLog.logError("Error while saving device traits", e);
        }

    }

    /**
     * Records an app state change ("l" for launch, "b" for background)
     *
     * @param code state code
     */
    public static void onAppStateChanged(String code) {

        Context context = getContext();

        if (null != context) {

            // The saved state is loaded first so the tracker can update it before it is sent
            // again.
            ActivityState activityState = ActivityState.load(context, Constants.ACTIVITY_STATE_TYPE);

            if ("b".equals(code)) {
                PyzeLog.infoMessage("State : background");
                // On background the tracker fills "foregroundSeconds", which is added to the
                // in-memory total before usage badges are checked.
                activityState = AppStateTracker.getInstance().onBackground(activityState);
                aggregateScreenSeconds += activityState.getJson().optDouble("foregroundSeconds", 0);
                sendAggregatedUsage();
            } else if ("l".equals(code)) {
                PyzeLog.infoMessage("State : launch");
                activityState = AppStateTracker.getInstance().onLaunch(activityState);
            }

            // Runs for every code, including ones other than "l" and "b", which are saved without
            // tracker changes.
            saveActivityState(activityState, code, context);

        } else {
            PyzeLog.errorWithTag(PyzeLog.PYZE_APPS,
                    "You must call Pyze.initialize() function only in the launcher activity" +
                            " of your application.");

        }

    }

    /**
     * Updates user optout
     *
     * @param userOptOut whether the user opts out
     */
    static void updateOptOut(boolean userOptOut) {

        // The flag is cleared before the event when opting in and set after it when opting out, so
        // in both directions the flag is false while the "setUserOptOut" event is tracked.
        if (!userOptOut) {
            PrefsStore.getInstance().put("setUserOptOut", false);
        }

        HashMap<String, Object> obj = new HashMap<>();
        obj.put("setUserOptOut", userOptOut);

        EventTracker.track("setUserOptOut", obj);

        if (userOptOut) {
            PrefsStore.getInstance().put("setUserOptOut", true);
        }


    }

    /**
     * Saves first launch data
     *
     * @param context android context
     */
    private static void sendFirstLaunch(Context context) {
        PyzeLog.debugMessage(" First Launch Called: " + context);

        // Marked installed before the send, so a failed first-launch send is not retried as a
        // first launch on the next start.
        PrefsStore.getInstance().put("installed", true);
        JSONObject body = AppDirs.load(context, "i");

        try {

            // The body built by the install builder replaces the loaded one; if building throws,
            // the loaded body is sent instead.
            body = InstallTraitsBuilder.getInstance(context).build(context);

        } catch (JSONException ex) {
            PyzeLog.logError("Error while saving first install", ex);
        }

        // These baselines make sendVersionChanges see no change on the next start.
        PrefsStore.getInstance().put("appBuildVersionCode", DeviceUtils.getVersionCode(context));
        PrefsStore.getInstance().put("appBuildVersionName", DeviceUtils.getVersionName(context));
        PrefsStore.getInstance().put("osVersion", DeviceUtils.getSdkVersion());
        PrefsStore.getInstance().put("pyzeVersion", "11");

        PyzePost.send(context, "i", body,
                new PyzePost.PyzePostCallback() {

                    @Override
                    public void onResponse(PyzeResponse response) {
                        if (response != null && !response.isError()) {
                            if (response.getStatusCode() > 0) {
                                PyzeLog.debugMessage("firstLaunch Saved. status code:" + response.getStatusCode());
                            }
                            // Only a successful install response marks the first launch done;
                            // after that showInAppMessage stops queuing and isFirstLaunch returns
                            // false.
                            PyzeCore.firstLaunchDone = true;

                            // The launch state is recorded only now, after the install is
                            // accepted, rather than during setup.
                            onAppStateChanged("l");

                            // Replays the single queued in-app request and then clears it; if the
                            // send fails, the queue stays and the request is not shown.
                            if (pendingActivity != null) {
                                try {
                                    showInAppMessage(pendingInAppType, pendingInAppMessage, pendingActivity, pendingInAppCallback);
                                } catch (PyzeException e) {
                                    e.printStackTrace();
                                }
                                pendingActivity = null;
                                pendingInAppType = null;
                                pendingInAppMessage = null;
                                pendingInAppCallback = null;
                            }
                        } else {
                            PyzeLog.errorMessage("Some problem occured. Please follow the setup instructions.");
                        }
                    }
                }, false);

    }

    /**
     * Sends first launch data and traits after the app key has changed
     */
    private static void sendNewAppKeyData(String oldAppKey) {
        PyzeLog.debugMessage("Sending data for new PAK.");
        // Sends a new install for the new key; firstLaunchDone was set false just before, so
        // in-app requests queue until its response arrives.
        sendFirstLaunch(getContext());

        try {
            TraitsBuilder traitsBuilder = TraitsBuilder.getInstance(getContext());

            JSONObject traits = traitsBuilder.build(getContext());

            // A null old key is sent as an empty string.
            traits.put("previousAppKey", DeviceUtils.nullToEmpty(oldAppKey));

            if (traits.length() > 0) {
                PyzePost.send(getContext(), "t", traits,
                        new PyzePost.PyzePostCallback() {
                            @Override
                            public void onResponse(PyzeResponse response) {
                                if (response != null && !response.isError()) {
                                    PrefsStore.getInstance().put("t-msSince1970", System.currentTimeMillis());
                                    if (response.getStatusCode() > 0) {
                                        PyzeLog.debugMessage("Traits data for new PAK have been sent to server with status code: "+response.getStatusCode());
                                    }
                                } else {
                                    PyzeLog.errorMessage("Some problem occured. Please follow the setup instructions.");
                                }
                            }
                        }, false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends device traits, including the stored FCM token if any
     *
     * @param context android context
     */
    private static void sendTraits(Context context) {
        JSONObject properties = new JSONObject();
        try {
            TraitsBuilder traitsBuilder = TraitsBuilder.getInstance(context);

            JSONObject traits = traitsBuilder.build(context);

            // A stored token is added under "properties"; with none, the traits are sent without
            // that key.
            String fcmToken = DeviceUtils.nullToEmpty(PrefsStore.getInstance().get("fcmToken", ""));

            if (!TextUtils.isEmpty(fcmToken)) {

                properties.put("registrationToken", fcmToken);
                traits.put("properties", properties);

            }

            PyzePost.send(context, "t", traits,
                    new PyzePost.PyzePostCallback() {
                        @Override
                        public void onResponse(PyzeResponse response) {
                            if (response != null && !response.isError()) {
                                PrefsStore.getInstance().put("t-msSince1970", System.currentTimeMillis());
                                if (response.getStatusCode() > 0) {
                                    PyzeLog.debugMessage("Traits Saved. status code:" + response.getStatusCode());
                                }
                            } else {
                                PyzeLog.errorMessage("Some problem occured. Please follow the setup instructions.");
                            }
                        }
                    }, false);

        } catch (JSONException ex) {
            PyzeLog.logError("Error while saving device traits", ex);
        }

    }

    /**
     * Enables logging with the given level and, in dev mode, prints the device token
     *
     * @param logLevel logging level
     */
    private static void logSdkStatus(String logLevel) {
        // Logging is always enabled here; the level name then filters what is printed.
        PyzeLog.setEnabled(true);
        PyzeLog.setLevelName(logLevel);
        // In dev mode, prints an encoded form of the app key and device id so this device can be
        // targeted.
        if (DeviceUtils.isDevMode(getContext())) {
            PyzeLog.infoMessage("\n####");
            PyzeLog.infoMessage("Copy and paste the following Ascii-85 token to reach out to this specific device from " +
                    "\"app profile\" for your app under \"Developer\" section. \nLearn more at http://ascii85.sdk.example\n");
            PyzeLog.infoMessage(InAppDisplay.encode(DeviceUtils.getAppKey(getContext()),
                    DeviceUtils.getUuid64(getContext()), "ASCII-85"));
            PyzeLog.infoMessage("\n####");
        }
    }

    /**
     * Sends the launch count data
     * increments number of launches and saves
     *
     * @param context android context
     */
    private static void sendLaunchCount(Context context) {
        TraitsBuilder traitsBuilder = TraitsBuilder.getInstance(context);

        JSONObject launchCount = new JSONObject();

        // The stored count starts at 0 and stops changing once it reaches 11, since only values up
        // to 10 are incremented.
        int lastNumLaunches = PrefsStore.getInstance().get("numLaunches", 0);

        PyzeLog.debugMessage("lastNumLaunches :" + lastNumLaunches);

        if (lastNumLaunches <= 10) {
            lastNumLaunches++;

            // Badges fire only on the 3rd, 5th and 10th launch. Example: a stored 2 becomes 3 and
            // sends "session3rd"; a stored 11 stays 11 and sends nothing.
            if (lastNumLaunches == 3 || lastNumLaunches == 5 || lastNumLaunches == 10) {
                try {
                    if (lastNumLaunches == 3) {
                        launchCount.put("session3rd", "1");
                        PyzeLog.debugMessage("Hit 3rd Launch");
                    }

                    if (lastNumLaunches == 5) {
                        launchCount.put("session5th", "1");
                        PyzeLog.debugMessage("Hit 5th Launch");
                    }

                    if (lastNumLaunches == 10) {
                        launchCount.put("session10th", "1");
                        PyzeLog.debugMessage("Hit 10th Launch");
                    }
                } catch (JSONException ex) {
                    PyzeLog.logError("Error while saving device traits", ex);
                }
            }

            // The count is stored whether or not the send below succeeds.
            PrefsStore.getInstance().put("numLaunches", lastNumLaunches);
            PyzeLog.debugMessage("newNumLaunches :" + lastNumLaunches);
        }

        try {

            // Returns without sending when no milestone was hit on this launch.
            if (launchCount.length() == 0) {
                return;
            }

            PyzePost.send(context, "t", traitsBuilder.build(context).put("properties", launchCount),
                    new PyzePost.PyzePostCallback() {
                        @Override
                        public void onResponse(PyzeResponse response) {
                            if (response != null && !response.isError()) {
                                PrefsStore.getInstance().put("t-msSince1970", System.currentTimeMillis());
                                if (response.getStatusCode() > 0) {
                                    PyzeLog.debugMessage("aLastSeen Saved. status code:" + response.getStatusCode());
                                }
                            } else {
                                PyzeLog.errorMessage("Some problem occured. Please follow the setup instructions.");
                            }
                        }
                    }, false);

        } catch (JSONException ex) {
            PyzeLog.logError("Error while saving device traits", ex);
        }
    }

    /**
     * @return true while the first launch has not been completed
     */
    private static boolean isFirstLaunch() {
        return !firstLaunchDone;
    }

    /**
     * Checks permissions, sends launch data and starts the background tasks
     * Register app state receiver and activity lifecycle callbacks
     *
     * @throws PyzeException if a required permission is missing
     */
    private void performSetup() throws PyzeException {

        // A missing INTERNET permission throws before anything is stored or sent.
        if (getContext().getPackageManager().checkPermission(Manifest.permission.INTERNET,
                getContext().getPackageName()) == PackageManager.PERMISSION_DENIED) {
            throw new PyzeException(1001,
                    "Add android.permission.INTERNET permission in your app's manifest file");
        }

        try {
            DeviceUtils.getSdkVersion();
        } catch (NumberFormatException ignored) {
        }

        // "installed" is set by sendFirstLaunch and cleared by resetState, so this branch also
        // runs again after an app key change.
        if (!PrefsStore.getInstance().get("installed", false)) {

            sendFirstLaunch(getContext());
            // On first install the device id is fetched right away; on later starts only after a
            // day without a successful traits send.
            fetchDeviceId();

            startActivityTask();

        } else {

            // Set before checkAppKeyChange, which can turn it back to false when the key changed.
            firstLaunchDone = true;
            checkAppKeyChange();

            startActivityTask();
            sendVersionChanges(getContext());
            onAppStateChanged("l");

            // Interval of 1 day against the time of the last successful "t" send.
            if (isIntervalElapsed(1, "t", getContext())) {
                fetchDeviceId();
            }
        }

        // Registered in both branches, after the launch data has been started.
        AppStateTracker.getInstance().register(application);
        sendLaunchCount(getContext());

        UsageBadgeTask usageBadgeTask = new UsageBadgeTask();
        // Runs in the background and sends badges for unique days of use.
        usageBadgeTask.execute(new Void[0]);

        // Unlike the INTERNET check, this one runs after launch data is sent and tasks are
        // started, so throwing here skips only the settings observer, the pending token and
        // AppDirs.save.
        if (getContext().getPackageManager().checkPermission (Manifest.permission.ACCESS_NETWORK_STATE,
                getContext ().getPackageName()) == PackageManager.PERMISSION_DENIED) {
            throw new PyzeException(
                    1003,
                    "Add android.permission.ACCESS_NETWORK_STATE permission in your app's manifest file");
        }

        SettingsObserver.register (application, this);

        // A token given before setup is sent now and cleared so it is not sent twice.
        if (pendingRegistrationToken != null) {
            sendRegistrationToken(pendingRegistrationToken);
            pendingRegistrationToken = null;
        }


        AppDirs.save(getContext());

        PyzeLog.infoMessage("Pyze SDK initialized.");


    }

    /**
     * Fetch device ID, store it in the traits and send them
     */
    private void fetchDeviceId() {
        // The callback may arrive later; it puts the id on the shared TraitsBuilder so this and
        // later traits sends carry it.
        DeviceIdFetcher.fetch(getContext(), new DeviceIdFetcher.Callback() {
            @Override
            public void onDeviceId(String id) {
                TraitsBuilder traitsBuilder = TraitsBuilder.getInstance(getContext());
                traitsBuilder.deviceInfo.identity.installationId = id;
                sendTraits(getContext());
            }
        });
    }

    /**
     * If the PAK value for the app was changed then send data for new PAK value and reset state
     */
    private void checkAppKeyChange() {

        String newAppKey = DeviceUtils.getAppKey(getContext());

        // The new key is trimmed only for the comparison. An empty previous key (no key stored
        // before this setup) never counts as a change.
        if (!currentAppKey.isEmpty() && !currentAppKey.equals(newAppKey.trim())) {
            appKeyChanged = true;
            firstLaunchDone = false;
            // State is cleared before the new key is written and before the new install is sent,
            // so the new key's data starts from empty counters and flags.
            resetState();
            DeviceUtils.setAppKey(getContext(), newAppKey);
            sendNewAppKeyData(currentAppKey);
        }
    }

    private void resetState() {

        // Clears every stored preference, including "installed", the badge flags and the counters,
        // but keeps the user's opt-out. The in-memory copies are reset to their placeholders to match.
        boolean userOptOut = PrefsStore.getInstance().get("setUserOptOut", false);
        PrefsStore.getInstance().clear();
        PrefsStore.getInstance().put("setUserOptOut", userOptOut);
        // With the placeholders back, isActivityCurrent reloads from the cleared prefs, finds
        // nothing, and returns false, so the next activity task sends every period.
        lastSeenPeriods = "0-0-0-0-0-0";
        lastLocalHour = "0-0-0-0";
        AppStateTracker.getInstance().reset();
        aggregateScreenSeconds = 0;

    }

    /**
     * Starts activity task unless the current period was already recorded
     */
    private static void startActivityTask() {

        // The background task runs only when neither the GMT period nor the local hour matches the
        // last recorded one.
        if (!isActivityCurrent()) {
            ActivityTask activityTask = new ActivityTask();
            activityTask.execute(new Void[0]);
        }
    }


    /**
     * Checks whether the current GMT period or the current local hour matches the last recorded activity
     *
     * @return boolean true/false
     */
    private static Boolean isActivityCurrent() {

        // Loads the stored period only while memory still holds the placeholder; a stored
        // placeholder (or none) means no activity has been recorded, so false.
        if (lastSeenPeriods.equals("0-0-0-0-0-0")) {
            lastSeenPeriods = PrefsStore.getInstance().get("alastSeen",
                    "0-0-0-0-0-0");
            PyzeLog.debugMessage("alastSeenFromPrefs :" + lastSeenPeriods);
        }

        if (lastSeenPeriods.equals("0-0-0-0-0-0")) {
            return false;
        }

        if (lastLocalHour.equals("0-0-0-0")) {
            lastLocalHour = PrefsStore.getInstance().get("localHourActive", "0-0-0-0");
            PyzeLog.debugMessage("Local Hour SeenFromPrefs :" + lastLocalHour);
        }

        if (lastLocalHour.equals("0-0-0-0")) {
            return false;
        }

        // Builds the same "H-d-M-yyyy-WW-Q" interval as addActivityPeriods, with the same GMT week
        // rules, so the two can be compared directly.
        Calendar period = Calendar.getInstance(Locale.US);


        // Set properties for calendar, evaluated in GMT
        period.setFirstDayOfWeek(Calendar.MONDAY);
        period.setMinimalDaysInFirstWeek(7);
        period.setTimeZone(TimeZone.getTimeZone("GMT"));

        SimpleDateFormat monthFormat = new SimpleDateFormat("M", Locale.US);
        monthFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String month = monthFormat.format(period.getTime());

        SimpleDateFormat format = new SimpleDateFormat("H-d-M-yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));

        String formattedDate = format.format(period.getTime());

        String interval = formattedDate + "-"
                + new DecimalFormat("00").format(period.get(Calendar.WEEK_OF_YEAR)) + "-"
                + ((Integer.parseInt(month) - 1) / 3 + 1);

        // An exact match means the same GMT hour of the same day, so nothing new would be sent.
        if (interval.equals(lastSeenPeriods)) {
            return true;
        }

        Calendar calendar = Calendar.getInstance(Locale.US);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d-H", Locale.US);

        String localNewHour = dateFormat.format(calendar.getTime());

        // Otherwise it is still current if the local hour has not changed. Both checks need a
        // loaded local hour, so a missing one returns false earlier.
        return localNewHour.equals(lastLocalHour);


    }

    /**
     * Saves the app directories again when a reload is forced
     */

    @Override
    public void onSettingsChanged(boolean forceReload) {

        // Only a forced reload saves the app directories again.
        if(forceReload){

            AppDirs.save(getContext());
        }
    }

    /**
     * Activity task
     */
    public static class ActivityTask extends AsyncTask {

        /**
         * Filled in doInBackground and read in onPostExecute on the main thread; the task runs
         * once, so the object is not reused.
         */
        final JSONObject activityData = new JSONObject();

        /**
         * Build activity data in background
         *
         * @param params task parameters
         * @return void
         */
        protected Void buildActivityData(Void... params) {


            try {

                // Any JSON error leaves whatever properties were added before it and is only
                // printed.
                PyzeCore.addActivityPeriods(activityData);

            } catch (JSONException e) {
                e.printStackTrace();
            }


            return null;
        }

        /**
         * Send activity data
         *
         * @param response task result
         */

        protected void sendActivityData(Void response) {
            super.onPostExecute(response);

            Context context = getContext();


            try {
                // No changed period means nothing to send.
                if(activityData.length() == 0){
                   return;
                }

                // The periods are sent under "properties" of the current traits; a successful send
                // updates "t-msSince1970".
                PyzePost.send(context, "t", TraitsBuilder.getInstance(context).build(context).put("properties", activityData),
                        new PyzePost.PyzePostCallback() {
                            @Override
                            public void onResponse(PyzeResponse result) {
                                if (result != null && !result.isError()) {
                                    PrefsStore.getInstance().put("t-msSince1970", System.currentTimeMillis());
                                    if (result.getStatusCode() > 0) {
                                        PyzeLog.debugMessage("aLastSeen Saved. status code:" + result.getStatusCode());
                                    }
                                } else {
                                    PyzeLog.errorMessage("Some problem occurred. Please follow the setup instructions.");
                                }
                            }
                        }, false);
            } catch (JSONException ex) {
                PyzeLog.logError("Error while saving device traits", ex);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // The raw AsyncTask passes Object[]; the cast works because execute is called with a
            // Void[].
            return buildActivityData((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {

            sendActivityData((Void) result);
        }
    }

    /**
     * Keeps up to 7 GMT dates of use in "lastDaysUsed" (newest first, "-" separated) and derives
     * one-time badges from them in the background.
     */
    private static class UsageBadgeTask extends AsyncTask {

        /**
         * Build Usage badge data in background
         *
         * @param params task parameters
         * @return the usage badges to send
         */
        protected JSONObject computeUsageBadges(Void... params) {


            // Five one-time flags; once all are set, the date list is no longer read or updated.
            Boolean hasAppLaunchedWithIn2Days = PrefsStore.getInstance().get("twoDaysInL7",
                    false);

            Boolean hasAppLaunchedWithIn3Days = PrefsStore.getInstance().get("threeDaysInL7",
                    false);

            Boolean firstUsageHit3Days = PrefsStore.getInstance().get("launched3Days",
                    false);

            Boolean firstUsageHit5Days = PrefsStore.getInstance().get("launched5Days",
                    false);

            Boolean firstUsageHit7Days = PrefsStore.getInstance().get("launched7Days",
                    false);

            JSONObject usageDays = new JSONObject();


            if (!(hasAppLaunchedWithIn2Days && hasAppLaunchedWithIn3Days && firstUsageHit3Days
                    && firstUsageHit5Days && firstUsageHit7Days)) {

                String savedDays = PrefsStore.getInstance().get("lastDaysUsed",
                        "-");

                // The default "-" splits into an empty array, and a stored "D1-D2-" into two
                // entries, since String.split drops trailing empty strings.
                String d[] = savedDays.split("-");

                String thisCurrentDaySetVar[] = new String[7];

                Calendar period = Calendar.getInstance(Locale.US);

                // Set properties for calendar, evaluated in GMT
                period.setFirstDayOfWeek(Calendar.MONDAY);
                period.setMinimalDaysInFirstWeek(7);
                period.setTimeZone(TimeZone.getTimeZone("GMT"));

                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));

                String dateToday = format.format(period.getTime());

                String[] thisdate = new String[7];

                thisdate[0] = dateToday;

                // First use: the list starts with today alone and no badge is checked.
                if (d.length == 0) {
                    thisCurrentDaySetVar[0] = dateToday;
                }

                // Same day as the newest entry: the list is kept as it is, and no badge is
                // checked, so each badge can fire at most once per day.
                if (d.length > 0 && d[0].equals(dateToday)) {
                    System.arraycopy(d, 0, thisCurrentDaySetVar, 0, d.length);
                }
                if (d.length > 0 && !d[0].equals(dateToday)) {

                    int len;

                    // A new day is put in front and the earlier days shift back by one; with 7
                    // saved, the oldest is dropped so the list stays at 7.
                    if (d.length == 7) {
                        len = d.length - 1;
                    } else {
                        len = d.length;
                    }

                    thisCurrentDaySetVar[0] = dateToday;
                    for (int i = 0; i < len; i++) {
                        thisCurrentDaySetVar[i + 1] = d[i];
                        PyzeLog.debugMessage("Position " + i + "  Equals: " + thisCurrentDaySetVar[i]);
                    }

                    // thisdate holds today and the six GMT days before it, as the window for the
                    // last-7-days count.
                    for (int i = 1; i < 7; i++) {
                        period.add(Calendar.DAY_OF_YEAR, -1);
                        thisdate[i] = format.format(period.getTime());
                    }

                    if (d.length != 7) {
                        len = d.length + 1;
                    } else {
                        len = d.length;
                    }

                    int days = 0;

                    // Counts list entries that fall inside that window, today included. Example:
                    // today plus one day three days ago gives 2; a third entry from ten days ago
                    // does not count.
                    for (int i = 0; i < len; i++) {
                        for (String aThisdate : thisdate) {
                            if (thisCurrentDaySetVar[i].equals(aThisdate)) {
                                days++;
                            }
                        }
                    }

                    try {
                        // The d.length checks count saved days before today, so 2, 4 and 6 mean
                        // today is the 3rd, 5th and 7th unique day; these badges are not guarded
                        // by their flags.
                        if (d.length == 2) {
                            usageDays.put("firstTimeAppUsedFor3UniqueDays", "1");
                            PyzeLog.debugMessage("Hit 3 Unique Days");
                            PrefsStore.getInstance().put("launched3Days", true);
                        }

                        if (d.length == 4) {
                            usageDays.put("firstTimeAppUsedFor5UniqueDays", "1");
                            PyzeLog.debugMessage("Hit 5 Unique Days");
                            PrefsStore.getInstance().put("launched5Days", true);
                        }

                        if (d.length == 6) {
                            usageDays.put("firstTimeAppUsedFor7UniqueDays", "1");
                            PyzeLog.debugMessage("Hit 7 Unique Days");
                            PrefsStore.getInstance().put("launched7Days", true);
                        }

                        // The 2- and 3-day window badges fire only on an exact count and only
                        // while their flag is unset.
                        if (days == 2 || days == 3) {

                            if (days == 2 && !hasAppLaunchedWithIn2Days) {
                                usageDays.put("firstTimeAppUsedFor2DaysInLast7Days",
                                        "1");
                                PyzeLog.debugMessage("Hit 2 Days in Last 7 Unique Days");
                                PrefsStore.getInstance().put("twoDaysInL7", true);
                            }


                            if (days == 3 && !hasAppLaunchedWithIn3Days) {
                                usageDays.put("firstTimeAppUsedFor3DaysInLast7Days",
                                        "1");
                                PyzeLog.debugMessage("Hit 3 Days in Last 7 Unique Days");
                                PrefsStore.getInstance().put("threeDaysInL7", true);
                            }
                        }
                    } catch (JSONException ex) {
                        PyzeLog.logError("Error while saving device traits", ex);
                    }
                }

                StringBuilder applyPropertyValuesPref = new StringBuilder();
                // Null slots (when fewer than 7 days are known) are skipped, so the stored string
                // ends with "-" and has no empty entries.
                for (String aThisCurrentDaySetVar : thisCurrentDaySetVar) {
                    if (aThisCurrentDaySetVar != null) {
                        applyPropertyValuesPref.append(aThisCurrentDaySetVar);
                        applyPropertyValuesPref.append("-");
                    }
                }
                PrefsStore.getInstance().put("lastDaysUsed",
                        applyPropertyValuesPref.toString());
            }

            return usageDays;
        }


        /**
         * Send usage badge data
         *
         * @param result task result
         */

        protected void sendUsageBadges(JSONObject result) {
            super.onPostExecute(result);

            Context context = getContext();

            try {
                // An empty result, including when all flags were already set, sends nothing.
                if(result.length() == 0){
                    return;
                }

                PyzePost.send(context, "t", TraitsBuilder.getInstance(context).build(context).put("properties", result),
                        new PyzePost.PyzePostCallback() {
                            @Override
                            public void onResponse(PyzeResponse response) {
                                if (response != null && !response.isError()) {
                                    PrefsStore.getInstance().put("t-msSince1970", System.currentTimeMillis());
                                    if (response.getStatusCode() > 0) {
                                        PyzeLog.debugMessage("aLastSeen Saved. status code:" + response.getStatusCode());
                                    }
                                } else {
                                    PyzeLog.errorMessage("Some problem occured. Please follow the setup instructions.");
                                }
                            }
                        }, false);
            } catch (JSONException ex) {
                PyzeLog.logError("Error while saving device traits", ex);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {


            // Same cast as in ActivityTask; the JSONObject returned here is what onPostExecute
            // receives.
            return computeUsageBadges((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {

            sendUsageBadges((JSONObject) result);
        }
    }
}
