/*
 * Drives simulated cold starts and direct PyzeCore calls, then checks what reaches BackEndStub:
 * first-launch install, traits, periods and launch state; what later launches, a new version code
 * or app key, backgrounding and a locale change send or save; the devmode log line; silence
 * without the internet permission; and the period and consecutive-day badge rules. A launch is
 * restartProcess, initPyzeIfNeeded and drain, so preferences from one launch shape the next.
 */
package com.valravik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.branelor.analytics.pyze.PyzeManager;
import com.valravik.android.inapp.display.InAppDisplay;
import com.valravik.android.storage.AppDirs;
import com.valravik.android.storage.PrefsStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class StartingTest extends SdkTestSupport {

    @Test
    public void firstLaunchSendsInstallTraitsPeriodsAndLaunchState() throws Exception {
        PyzeManager.initPyzeIfNeeded(app);

        // The install post must carry the app key and all nine context parts.
        JSONObject install = awaitPost("i", "context");
        assertEquals(APP_KEY, install.getString("appKey"));
        for (String part : new String[] {"application", "device", "library", "locale", "location", "network",
                "os", "screen", "timezone"}) {
            assertTrue(part, install.getJSONObject("context").has(part));
        }
        // awaitPost also matches inside properties, but getString reads the top level, so
        // installationId must be top-level.
        assertFalse(awaitPost("t", "installationId").getString("installationId").isEmpty());
        JSONObject periods = awaitPost("t", "hourlyActivity").getJSONObject("properties");
        for (String period : new String[] {"dailyActivity", "weeklyActivity", "monthlyActivity", "quarterlyActivity"}) {
            assertTrue(period, periods.has(period));
        }
        assertEquals("l", awaitPost("s", "newState").getString("newState"));
    }

    /**
     * One simulated cold start; stored preferences and files remain from earlier ones.
     */
    private void launch() throws Exception {
        restartProcess();
        PyzeManager.initPyzeIfNeeded(app);
        drain();
    }

    @Test
    public void laterLaunchesSendNoInstallAndCountTheThird() throws Exception {
        launch();
        launch();
        assertTrue(posts("t").toString(), !posts("t").toString().contains("session3rd"));
        launch();

        // Three launches: one install post, and one s post each.
        assertEquals(1, posts("i").size());
        assertEquals(3, posts("s").size());
        awaitPost("t", "session3rd");
    }

    @Test
    public void changedVersionCodeSendsItsTraitAndEvent() throws Exception {
        launch();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = 2;
        launch();

        // rv is expected as the string "2", and the version event as the first e post carrying
        // event.
        assertEquals("2", awaitPost("t", "rv").getJSONObject("properties").getString("rv"));
        assertEquals("Pyze.AppVersionChanged", awaitPost("e", "event").getString("event"));
    }

    @Test
    public void appWithoutVersionNameStillSendsItsInstall() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
        launch();

        assertEquals("", awaitPost("i", "context").getJSONObject("context").getJSONObject("application")
                .getString("versionName"));
    }

    @Test
    public void changedAppKeySendsNewInstallWithPreviousKey() throws Exception {
        launch();
        // A new PyzeAppKey makes the next launch post a second install under new-key, with the old
        // key as a top-level previousAppKey.
        metaData().putString("PyzeAppKey", "new-key");
        launch();

        assertEquals(2, posts("i").size());
        assertEquals("new-key", posts("i").get(1).getString("appKey"));
        assertEquals(APP_KEY, awaitPost("t", "previousAppKey").getString("previousAppKey"));
    }

    @Test
    public void backgroundSendsForegroundSecondsAndTheirBadge() throws Exception {
        launch();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // recreate happens before the clock moves, so any post it caused with foregroundSeconds
        // would be the first match below and fail the 960-second bound.
        activity.recreate();
        // Sixteen minutes is 16 × 60 = 960 seconds, the lower bound checked below.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        activity.pause().stop();

        JSONObject background = awaitPost("s", "foregroundSeconds");
        assertEquals("b", background.getString("newState"));
        assertTrue(background.getDouble("foregroundSeconds") >= 960);
        awaitPost("t", "aggregateUsageExceeds15Min");
    }

    @Test
    public void localeChangeSavesTheInstallBodyAgain() throws Exception {
        launch();
        // The delete must succeed, proving the launch saved the install body; the broadcast must
        // then write it again with the new locale.
        File saved = new File(AppDirs.getInstallDir(app), "i");
        assertTrue(saved.delete());
        Locale.setDefault(Locale.FRANCE);
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            idle();
            assertEquals("fr", AppDirs.load(app, "i").getJSONObject("context").getJSONObject("locale")
                    .getString("language"));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void devModeLogsTheAscii85TokenOfKeyAndDevice() throws Exception {
        // Two fixed vectors pin the ASCII-85 encoding before the log is checked.
        assertEquals("A7]Ur/SepC3alK-", InAppDisplay.encode("demo-key", "abc", "ASCII-85"));
        assertEquals("z@:D7", InAppDisplay.encode("\0\0\0\0ab", "", "ASCII-85"));
        metaData().putBoolean("devmode", true);
        launch();

        // With devmode true, a log line under the SDK's tag must equal the encoding of the app key
        // and the device's uuid64.
        String token = InAppDisplay.encode(APP_KEY, DeviceUtils.getUuid64(app), "ASCII-85");
        assertTrue(ShadowLog.getLogsForTag("Pyze Android Agent").stream().anyMatch(log -> log.msg.equals(token)));
    }

    @Test
    public void withoutInternetPermissionNothingIsSent() throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // INTERNET is not requested, only ACCESS_NETWORK_STATE, so the launch must post nothing.
        info.requestedPermissions = new String[] {Manifest.permission.ACCESS_NETWORK_STATE};
        launch();

        assertTrue(backEnd.posts().isEmpty());
    }

    @Test
    public void periodsAreSentOncePerPeriodAndEarlyJanuaryWeeksKeepTheirYear() throws Exception {
        set(PyzeCore.class, null, "application", app);
        // addActivityPeriods is called without initPyzeIfNeeded, only the application field set;
        // the clock is noon GMT on 1 January 2027, with clear() zeroing the other fields.
        Calendar newYearsDay = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        newYearsDay.clear();
        newYearsDay.set(2027, Calendar.JANUARY, 1, 12, 0);
        JSONObject first = new JSONObject();
        PyzeCore.addActivityPeriods(first, newYearsDay);

        // Month and day are unpadded and 1-based; 1 January 2027 counts as week 52 of 2026, so the
        // weekly key takes the week's year while the quarter key keeps 2027.
        assertEquals("2027-1-1-12", first.getString("hourlyActivity"));
        assertEquals("2026-52", first.getString("weeklyActivity"));
        assertEquals("2027-1", first.getString("quarterlyActivity"));

        // Thirty minutes on, still the same hour, no period key may appear, since none has
        // changed.
        newYearsDay.add(Calendar.MINUTE, 30);
        JSONObject sameHour = new JSONObject();
        PyzeCore.addActivityPeriods(sameHour, newYearsDay);
        assertFalse(sameHour.has("hourlyActivity") || sameHour.has("dailyActivity") || sameHour.has("weeklyActivity")
                || sameHour.has("monthlyActivity") || sameHour.has("quarterlyActivity"));

        // Three days on is 4 January 2027, week 1 of that year, written 01; month and quarter are
        // unchanged, so their keys stay out.
        newYearsDay.add(Calendar.DAY_OF_YEAR, 3);
        JSONObject nextWeek = new JSONObject();
        PyzeCore.addActivityPeriods(nextWeek, newYearsDay);
        assertEquals("2027-01", nextWeek.getString("weeklyActivity"));
        assertFalse(nextWeek.has("monthlyActivity") || nextWeek.has("quarterlyActivity"));
    }

    @Test
    public void streakBadgeFiresOnceOnTheDayItReachesItsLength() throws Exception {
        set(PyzeCore.class, null, "application", app);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Formatted in GMT; 86400000 ms is one day.
        String yesterday = day.format(new Date(System.currentTimeMillis() - 86400000L));
        PrefsStore.getInstance().put("lastSeenDay", yesterday);
        PrefsStore.getInstance().put("NoOfConsecutiveDaysUsageCount", 1);

        // From count 1 with lastSeenDay yesterday, the two calls that find yesterday must reach 3
        // and the same-day third call adds nothing: one t post, with only the 3-day badge.
        PyzeCore.sendAggregatedUsage();
        PrefsStore.getInstance().put("lastSeenDay", yesterday);
        PyzeCore.sendAggregatedUsage();
        PyzeCore.sendAggregatedUsage();
        drain();
        assertEquals(1, posts("t").size());
        JSONObject badges = posts("t").get(0).getJSONObject("properties");
        assertEquals("1", badges.getString("previousConsecutive3DayUsage"));
        assertFalse(badges.has("previousConsecutive5DayUsage"));

        PrefsStore.getInstance().put("lastSeenDay", yesterday);
        // Count 4 plus another day reaches 5, the 5-day badge.
        PrefsStore.getInstance().put("NoOfConsecutiveDaysUsageCount", 4);
        PyzeCore.sendAggregatedUsage();
        assertEquals("1", awaitPost("t", "previousConsecutive5DayUsage").getJSONObject("properties")
                .getString("previousConsecutive5DayUsage"));

        // A long-past last day resets the count to 1.
        PrefsStore.getInstance().put("lastSeenDay", "20000101");
        PyzeCore.sendAggregatedUsage();
        assertEquals(1, PrefsStore.getInstance().get("NoOfConsecutiveDaysUsageCount", 0));
    }
}
