/*
 * Captures a snapshot of the device when constructed: build manufacturer, model, product and
 * device, a rooted flag, whether the phone has a telephony radio, a device id and a first-seen
 * time. toJson serializes a subset of those fields for a payload. firstSeen and identity are set
 * or held here but are not written by toJson.
 */
package com.valravik.android.payload;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.valravik.android.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
  /**
   * Set to null by the constructor. org.json's put drops a key whose value is null, so
   * "advertisingId" is absent from toJson output until this is assigned.
   */
  public String advertisingId;
  /**
   * Stored as 1 or 0 rather than a boolean, so the JSON carries a number.
   */
  public int jailBroken;
  public int phoneCapable;
  public String manufacturer ;
  public String model;
  public String product;
  public String device;
  public String deviceId;
  public Long firstSeen;
  public final Identity identity = new Identity();

  /**
   * The ids that DeviceIdFetcher finds; sent with the traits.
   */
  public static class Identity {
    public String installationId;
  }

  public DeviceInfo(Context context) {
    advertisingId = null;
    manufacturer = Build.MANUFACTURER;
    model = Build.MODEL;
    product = Build.PRODUCT;
    device = Build.DEVICE;
    jailBroken = DeviceUtils.isRooted(context) ? 1 : 0;
    // Any telephony radio type yields 1.
    phoneCapable = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ? 1 : 0;
    // The id object from DeviceUtils is turned into its string form once, here, and reused by
    // every toJson call.
    deviceId = DeviceUtils.getDeviceId(context).toString();
    // Construction time in milliseconds since the epoch, not a value read from storage.
    firstSeen = System.currentTimeMillis();
  }

  /**
   * The build field device is written under the key "type". If a put fails, the stack trace is
   * printed and the object is returned with whatever keys were already added.
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("advertisingId", advertisingId);
      json.put("manufacturer", manufacturer);
      json.put("model", model);
      json.put("product", product);
      json.put("type", device);
      json.put("jailBroken", jailBroken);
      json.put("phoneCapable", phoneCapable);
      json.put("id",deviceId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }
}
