/*
 * Static helpers that read device, app and environment facts (battery, screen, Wi‑Fi, network,
 * location, memory, manifest meta-data) and return them as plain numbers or strings. Several
 * values are kept across launches through the shared PrefsStore singleton: the app key, two
 * encoded install ids, a device UUID and a timestamp that limits how often location is refreshed.
 * The encoded ids go through three layers in order: a static in-memory cache, then a PrefsStore
 * entry, then a file in the install directory that is created with a random UUID on first use.
 * Location data lives in one static LocationStore that getLocation creates and storeLocation
 * fills.
 */
package com.valravik.android;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.valravik.android.model.LocationStore;
import com.valravik.android.storage.AppDirs;
import com.valravik.android.storage.PrefsStore;
import com.valravik.android.log.PyzeLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the caches and stored ids below are shared by every caller in the
 * process.
 */
public class DeviceUtils {
    /**
     * The sentinel "xxx" means the encoded id has not been loaded yet; getUuid64 compares against
     * this exact string.
     */
    private static String uuid64Cache = "xxx";

    /**
     * Uses its own sentinel "xxxx", which getUuid2_64 checks, so the two id caches stay
     * independent.
     */
    private static String uuid2Cache = "xxxx";

    /**
     * Raw contents of the install-id files, read or created once per process and then reused.
     */
    private static String installationId;
    private static String installationId2;
    /**
     * Created lazily by getLocation; storeLocation writes into it and assumes it is already
     * non-null.
     */
    private static LocationStore locationStore;
    private static UUID deviceId;
    /**
     * Returns false only when timeInMinutes is positive, a stamp is stored under
     * "<CounterId>-msSince1970" and less than that many minutes have passed. A zero or negative
     * interval, or a missing stamp (default 0), always counts as expired. The stamp is not written
     * here, so the caller has to store it, as getLocation does for "l".
     */
    public static Boolean isExpired(int timeInMinutes, String CounterId, Context context){
        long lastUpdated = PrefsStore.getInstance().get(CounterId+"-msSince1970",0L);
        if(timeInMinutes>0 && lastUpdated!=0){
            long now = System.currentTimeMillis();
            // The cast makes the multiplication run in long, so large minute counts cannot
            // overflow int. Example: 1 minute gives 60000 ms, so a stamp set 10 s ago is not
            // expired.
            if(now-lastUpdated<(long) timeInMinutes*60*1000){
                return false;
            }
            else {
                return true;
            }
        }
        return true;
    }
    public static String getTimestamp() {
        Date date = new Date();
        // The fixed English locale keeps the digits and month fields in ASCII form on any device,
        // and Z appends a numeric zone offset such as +0000.
        SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", new Locale("en"));
        return timestampFormat.format(date);
    }

    /**
     * Builds a format such as "%.2f" from n; Locale.US forces '.' as the decimal separator, so
     * formatDouble(0.5, 2) gives "0.50".
     */
    public static String formatDouble(double d, int n) {
        String format = "%." + n + "f";
        return String.format(Locale.US, format, d);
    }

    public static String formatFloat(float d, int n) {
        String format = "%." + n + "f";
        return String.format(Locale.US, format, d);
    }

    /**
     * A key stored through setAppKey takes priority. An empty stored value counts as absent, and
     * the lookup then falls back to the manifest meta-data.
     */
    public static String getAppKey(Context c) {
        String key = PrefsStore.getInstance().get( "pyzeAppKey", "");
        if (!key.equals("")){
            return key;
        }
        return getAppKeyFromManifest(c);
    }

    /**
     * Reads the whole file into a buffer sized from its length and decodes it with the platform
     * default charset.
     */
    private static String readFile(File file) throws IOException {
        RandomAccessFile input = new RandomAccessFile(file, "r");
        byte[] data = new byte[(int) input.length()];
        input.readFully(data);
        input.close();
        return new String(data);
    }

    public static String nullToEmpty(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * Joins the lines without separators before parsing, so line breaks are dropped. Returns null
     * on a read error or invalid JSON.
     */
    public static JSONObject readJson(InputStream is) {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(is,"UTF-8"));
            String line="";
            StringBuilder total = new StringBuilder();
            while ((line=r.readLine()) != null) {
                total.append(line);
            }
            return new JSONObject(total.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setAppKey(Context c, String key) {
        PrefsStore.getInstance().put("pyzeAppKey", key);
    }

    /**
     * Copies latitude, longitude and altitude only; the caller must have created locationStore
     * first.
     */
    private static void storeLocation(Location l, Context context){
        locationStore.setLatitude(l.getLatitude());
        locationStore.setLongitude(l.getLongitude());
        locationStore.setAltitude(l.getAltitude());
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * If the meta-data bundle is missing, the resulting NullPointerException becomes "". A value
     * that is not a String also yields "". Only a missing package is rethrown, as an unchecked
     * exception.
     */
    public static String getAppKeyFromManifest(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Object value = ai.metaData.get("PyzeAppKey");
            return (value instanceof String)? (String) value : "";
        } catch (final PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        catch (final NullPointerException e) {
            return "";
        }
    }

    /**
     * Creates <filesDir>/InApp/<dirName> if needed and returns the path of an "inAppData" file
     * inside it; that file itself is not created here.
     */
    public static String getInAppDir(Context context,String dirName) {
        File dirs = new File(context.getFilesDir().getAbsolutePath() + File.separator + "InApp" + File.separator +dirName);
        if (!dirs.exists()){
            dirs.mkdirs();
        }
        return dirs.getAbsolutePath() + File.separator + "inAppData";
    }

    /**
     * Overwrites the file with the 36-character text form of a new random UUID and returns that
     * same text.
     */
    private static String writeNewUuid(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
        return id;
    }

    /**
     * The whole string must match 8-4-4-4-12 hex digits in either case; the pattern is recompiled
     * on every call.
     */
    public static boolean isUuid(String val) {
        if (val==null) return false;
        String regExpn =
                "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";

        CharSequence inputStr = val;

        Pattern pattern = Pattern.compile(regExpn);
        Matcher matcher = pattern.matcher(inputStr);
        boolean matches = matcher.matches();
        return matches;
    }

    /**
     * Returns -1 if reading SDK_INT throws NoSuchMethodError; otherwise returns the API level.
     */
    public static int getSdkVersion() {
        int i;
        try {
            i = Build.VERSION.SDK_INT;
        } catch (NoSuchMethodError e) {
            return -1;
        }
        return i;
    }

    /**
     * A missing meta-data bundle or package gives false, and so does an absent "devmode" entry; a
     * present entry is cast to Boolean.
     */
    public static boolean isDevMode (Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return ai.metaData.get("devmode")!=null?
                    (Boolean) ai.metaData.get("devmode"):false;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Checks a fixed list of eight directories and stops at the first one that contains the named
     * file.
     */
    public static boolean hasBinary(String binaryName) {
        boolean found = false;
        String[] places = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
        for (String where : places) {
            if (new File(where + binaryName).exists()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns 2 when charging or full on USB, 3 on AC, and 0 otherwise, including other plug
     * types. Returns -1 below API level ECLAIR.
     */
    public static int getBatteryState(Context context) {
        int state = -1;
        try {
            state = getSdkVersion();
        } catch (NumberFormatException e) {

        }
        if (state >= Build.VERSION_CODES.ECLAIR) {
            // Registering a null receiver for the battery action returns the last sticky battery
            // intent without registering anything.
            Intent intent = context.registerReceiver(null, new
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            if (isCharging) {
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
                if (usbCharge) {
                    return 2;
                }
                if (acCharge) {
                    return 3;
                }
            }
            return 0;
        }
        return -1;
    }

    public static String getSdkLibVersion() {
        // A fixed version string; the two literals are joined at compile time.
        return "11" + "-a-4.7.3";
    }

    /**
     * A string that is not in UUID form is replaced by a fresh random UUID, so the output then
     * does not depend on the input. The 16 bytes are written big-endian, most significant half
     * first.
     */
    private static String encodeUuid64(String uuidStr) {
        UUID uuid;
        if (isUuid(uuidStr)) {
            uuid = UUID.fromString(uuidStr);
        } else {
            uuid = UUID.randomUUID();
        }
        ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        // 16 bytes encode to 22 Base64 characters followed by "==" padding; the callers cut the
        // result at the last "==".
        return Base64.encodeToString(buffer.array(), Base64.DEFAULT);
    }

    public static double getRelativeTime() {
        // Current time in seconds, with a millisecond fraction, minus a fixed offset.
        return (System.currentTimeMillis() / 1000.0) - 475574000;
    }

    /**
     * Returns level divided by scale as a fraction, for example 45/100 gives 0.45. Returns -1
     * below API level ECLAIR.
     */
    public static float getBatteryLevel(Context context) {
        int state = -1;
        try {
            state = getSdkVersion();
        } catch (NumberFormatException e) {

        }
        if (state >= Build.VERSION_CODES.ECLAIR) {
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            return ((float) level / scale);
        }

        return -1;
    }

    public static int getOrientation (Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Encodes a fresh random UUID each call, giving a 22-character id that is never stored.
     */
    public static String generateUuid64() {
        String uuid64 = encodeUuid64(UUID.randomUUID().toString());
        return uuid64.substring(0, uuid64.lastIndexOf("=="));
    }

    /**
     * Logs the error and returns -1 when the package cannot be looked up.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            PyzeLog.logError("unable to find version code", e);
            return -1;
        }
    }

    /**
     * A null versionName comes back as "", and a failed lookup is logged and also returns "".
     */
    public static String getVersionName(Context context) {
        try {
            return nullToEmpty(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            PyzeLog.logError("unable to find version name", e);
            return "";
        }

    }

    public static String getScreenBrightness(Context context) {
        try {
            // The brightness setting is divided by 255 and given two decimals; a setting of 128
            // gives "0.50". If the setting is missing, the error is logged and "0" is returned.
            double o = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
            return formatDouble((o / 255), 2);
        } catch (Settings.SettingNotFoundException e) {
            PyzeLog.logError("unable to get brightness", e);
            return "0";
        }
    }

    /**
     * Returns "NA" without the Wi-Fi state permission, and null when there is no WifiManager.
     */
    @SuppressLint("MissingPermission")
    public static String getWifiSsid(Context context) {
        String ssid = null;
        int permissionCheck = context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName());
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Permission has been granted
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                ssid = connectionInfo.getSSID();
                if (!TextUtils.isEmpty(ssid)) {
                    char[] ssidChars = ssid.toCharArray();
                    // When the SSID starts with a quote, its first and last characters are
                    // removed, so "\"home\"" becomes home.
                    if (ssidChars[0] == '"')
                        ssid = connectionInfo.getSSID().substring(1, connectionInfo.getSSID().length() - 1);
                }
            }
        } else {
            ssid = "NA";
        }
        return ssid;
    }

    /**
     * Same permission and null rules as getWifiSsid, but the BSSID is returned without trimming.
     */
    @SuppressLint("MissingPermission")
    public static String getWifiBssid(Context context) {
        String bssid = null;
        int permissionCheck = context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName());
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Permission has been granted
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                bssid = connectionInfo.getBSSID();
            }
        } else {
            bssid = "NA";
        }
        return bssid;
    }

    /*
    * Refreshes the cached location at most once a minute,
    * or while no latitude has been stored yet.
    * */
    @SuppressLint("MissingPermission")
    public static LocationStore getLocation(Context context) {
        // A latitude of -1 counts as no location yet, which forces a refresh even within the
        // one-minute window.
        if(locationStore==null){
            locationStore = new LocationStore();
        }
        if (isExpired(1,"l",context) || locationStore.getLatitude()==-1){
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            int permissionCheck = context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName());
            // With the fine permission, GPS is tried first and the network provider only if GPS
            // has no last fix. With only the coarse permission, just the network provider is
            // asked.
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (l != null) {
                    storeLocation(l, context);
                }
                else {
                    l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (l != null) {
                        storeLocation(l, context);
                    }
                }
            }
            else if(context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
            {
                Location l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (l != null) {
                    storeLocation(l, context);
                }

            }
            // The stamp is written even when no fix was found or no permission was held, so the
            // next lookup waits a minute unless latitude is still -1.
            PrefsStore.getInstance().put("l-msSince1970",System.currentTimeMillis());
        }

        return locationStore;
    }

    /**
     * Returns the label from the package manager cast to String, or "NA" below API level ECLAIR.
     */
    public static String getAppLabel(Context context) {
        int state = -1;
        try {
            state = getSdkVersion();
        } catch (NumberFormatException e) {

        }
        if (state >= Build.VERSION_CODES.ECLAIR) {
            return (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        }
        return "NA";
    }

    /**
     * Returns "" when the package info lookup fails.
     */
    public static String getPackageName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName
                    .toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }

    }

    /**
     * Maps the size bits of screenLayout to 1 small, 2 normal, 3 large and 4 extra large; anything
     * else, and API levels below ECLAIR, give 0.
     */
    public static int getScreenSize(Context context) {

        int size = -1;
        try {
            size = getSdkVersion();
        } catch (NumberFormatException e) {

        }
        if (size >= Build.VERSION_CODES.ECLAIR) {
            // Masking screenLayout with SCREENLAYOUT_SIZE_MASK keeps only the size bits and drops
            // the other layout flags.
            if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                return 1;
            } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                return 2;
            } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                return 3;
            } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                return 4;
            } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_UNDEFINED) {
                size = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
                return 0;
            }
        }
        return 0;

    }

    /**
     * Looks in the memory cache, then PrefsStore, then the INSTALLATION file, and writes each
     * result back down the chain. A null context returns "UNKOWN" without caching. A failure to
     * read or write the file is rethrown as an unchecked exception. The method is synchronized so
     * concurrent first calls do not each create an id.
     */
    public static synchronized String getUuid64(Context context) {
        if (!uuid64Cache.equals("xxx")) {
            return uuid64Cache;
        }
        if (context == null) {
            return "UNKOWN";
        }
        uuid64Cache = (PrefsStore.getInstance().get("uuid64", "xxx"));
        if(!uuid64Cache.equals("xxx")){
            return uuid64Cache;
        }
        if (installationId==null) {
            File installation = new File(AppDirs.getInstallDir(context), "INSTALLATION");
            try {
                if (!installation.exists()) {
                    installationId = writeNewUuid(installation);
                } else {
                    installationId = readFile(installation);
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        String uuid64 = encodeUuid64(installationId);
        // strip the trailing "==" padding of the Base64 form
        uuid64Cache = uuid64.substring(0, uuid64.lastIndexOf("=="));
        PrefsStore.getInstance().put("uuid64", uuid64Cache);
        return uuid64Cache;
    }

    /**
     * Same lookup chain as getUuid64, but with its own sentinel, the "uuid2_64" key and the
     * INSTALLATION2 file, so the two ids are unrelated.
     */
    public static synchronized String getUuid2_64(Context context) {
        if (!uuid2Cache.equals("xxxx")) {
            return uuid2Cache;
        }
        if (context == null) {
            return "UNKOWN";
        }
        uuid2Cache = (PrefsStore.getInstance().get("uuid2_64", "xxxx"));
        if(!uuid2Cache.equals("xxxx")){
            return uuid2Cache;
        }
        if (installationId2==null) {
            File installation = new File(AppDirs.getInstallDir(context), "INSTALLATION2");
            try {
                if (!installation.exists()) {
                    installationId2 = writeNewUuid(installation);
                } else {
                    installationId2 = readFile(installation);
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        String uuid64 = encodeUuid64(installationId2);
        uuid2Cache = uuid64.substring(0, uuid64.lastIndexOf("=="));
        PrefsStore.getInstance().put("uuid2_64", uuid2Cache);
        return uuid2Cache;
    }
    /**
     * Loads the UUID from the "device_id" entry or makes a random one, and writes it back on first
     * load; later calls return the static copy. The context is not used to derive the id.
     */
    @SuppressLint("MissingPermission")
    public static synchronized UUID getDeviceId(Context context) {
        if(context==null){
            PyzeCore.getContext();
        }
        if (deviceId == null) {
            final String deviceIdString = PrefsStore.getInstance().get("device_id","");
            if (!TextUtils.isEmpty(deviceIdString)) {
                deviceId = UUID.fromString(deviceIdString);
            } else {
                deviceId = UUID.randomUUID();

            }
            PrefsStore.getInstance().put("device_id", deviceId.toString());
        }

        return deviceId;
    }
    /**
     * Returns true when the network state permission is missing, and false when there is no
     * ConnectivityManager or no connected active network.
     */
    @SuppressLint("MissingPermission")
    public static boolean isNetworkConnected(Context context) {
        int permissionCheck = context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName());
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm!=null){
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnected();
            }
            return false;
        }
        else {
            return true;
        }

    }

    public static boolean isRooted(Context context) {
        return hasBinary("su");
    }

    /**
     * A null context falls back to PyzeCore.getContext(). The icon is looked up by drawable name,
     * using the transparent variant from Lollipop on. A result of 0 or less, meaning not found,
     * falls back to the app's own icon.
     */
    public static int getNotificationIcon(Context context) {
        int icon =0;
        if(context==null){
            context = PyzeCore.getContext();
        }
        if(context!=null){
            if(getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
                icon = context.getResources().getIdentifier("pyze_notification_icon_transperent", "drawable", context.getPackageName());
            else
                icon = context.getResources().getIdentifier("pyze_notification_icon", "drawable", context.getPackageName());
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            if(icon<=0){
                icon = ai.icon;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * availMem is in bytes; dividing by 1048576 gives whole MiB, so 2147483648 bytes gives 2048.
     */
    public static Long getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.availMem/(1048576L);
    }
    /**
     * Returns the http.agent system property, which may be null; the context is not used.
     */
    public static String getUserAgent(Context c){
        return System.getProperty("http.agent");

    }

}
