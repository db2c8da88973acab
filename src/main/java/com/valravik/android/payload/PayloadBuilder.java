/*
 * Lazily builds one process-wide holder of device and app context: application, device, locale,
 * location, network, OS, screen, library version, timezone and user agent. Most of these are read
 * once, when the instance is first created. toJson then nests each part under a fixed key to form
 * a shared JSON block. Location and network also receive the Context at serialization time, while
 * the other parts serialize what they captured at construction.
 */
package com.valravik.android.payload;

import android.content.Context;

import com.valravik.android.DeviceUtils;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadBuilder {
  public ApplicationInfo2 applicationInfo;
  private String userAgent;

  public DeviceInfo deviceInfo;

  private LocaleInfo localeInfo;

  private String timeZoneId;
  private NetworkInfo2 networkInfo;

  public OsInfo osInfo;

  public ScreenInfo screenInfo;
  private String libraryVersion;

  private LocationInfo locationInfo;

  /**
   * Shared singleton; it stays null until the first getInstance call.
   */
  private static PayloadBuilder instance = null;

  private PayloadBuilder(Context context) {
    applicationInfo = new ApplicationInfo2(context);
    deviceInfo = new DeviceInfo(context);
    libraryVersion = DeviceUtils.getSdkLibVersion();
    localeInfo = new LocaleInfo();
    locationInfo = new LocationInfo(context);
    networkInfo = new NetworkInfo2();
    osInfo = new OsInfo();
    screenInfo = new ScreenInfo(context);
    // Reads the default timezone's ID at construction. Locale.US only sets the calendar's locale
    // and does not change which zone is read.
    timeZoneId = Calendar.getInstance(Locale.US).getTimeZone().getID();
    userAgent = DeviceUtils.getUserAgent(context);
  }

  /**
   * Only the Context from the first call is used to build the instance; later calls return the
   * same object and ignore their argument.
   */
  public static PayloadBuilder getInstance(Context context) {
    if (instance == null) {
      instance = new PayloadBuilder(context);
    }
    return instance;
  }

  /**
   * Any JSONException stops the remaining puts; the stack trace is printed and the partially
   * filled object is returned.
   */
  public JSONObject toJson(Context context) {
    JSONObject json = new JSONObject();
    try {
      json.put("application", applicationInfo.toJson());
      json.put("device", deviceInfo.toJson());
      json.put("library", libraryVersion);
      json.put("locale", localeInfo.toJson());
      json.put("location", locationInfo.toJson(context));
      json.put("network", networkInfo.toJson(context));
      json.put("os", osInfo.toJson());
      json.put("screen", screenInfo.toJson());
      json.put("timezone", timeZoneId);
      json.put("userAgent", userAgent);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }
}
