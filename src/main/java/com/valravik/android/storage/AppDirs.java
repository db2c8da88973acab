/*
 * Keeps the SDK's files in a "pyze" directory under the app's internal files dir. load reads a
 * stored JSON body by type name and falls back to an empty object. save writes the body built by
 * InstallTraitsBuilder to the file "i" in the same directory.
 */
package com.valravik.android.storage;

import android.content.Context;

import com.valravik.android.DeviceUtils;
import com.valravik.android.log.PyzeLog;
import com.valravik.android.payload.InstallTraitsBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's files: the installation ids and the saved install body.
 */
public class AppDirs {

    /**
     * Creates the directory on first use, so both load and save can rely on it being there.
     */
    public static File getInstallDir(Context context) {
        File dir = new File(context.getFilesDir(), "pyze");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The saved body of the given type; empty when none was saved.
     */
    public static JSONObject load(Context context, String type) {
        // The type is used directly as the file name, e.g. "i" for the install body written by
        // save.
        File file = new File(getInstallDir(context), type);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                JSONObject json = DeviceUtils.readJson(in);
                // A null from readJson, or a read error, falls through to an empty object, so
                // callers never get null.
                if (json != null) {
                    return json;
                }
            } catch (IOException e) {
                PyzeLog.logError("Error while reading " + file, e);
            }
        }
        return new JSONObject();
    }

    /**
     * Writes the install body "i" that sendFirstLaunch falls back on.
     */
    public static void save(Context context) {
        // FileOutputStream truncates any earlier file, so each save replaces the previous body.
        // try-with-resources closes the stream even when building or writing throws.
        try (OutputStream out = new FileOutputStream(new File(getInstallDir(context), "i"))) {
            out.write(InstallTraitsBuilder.getInstance(context).build(context).toString().getBytes("UTF-8"));
        } catch (IOException | JSONException e) {
            // Errors are only logged, so the caller is not told that nothing, or only part of the
            // body, was written.
            PyzeLog.logError("Error while saving the install body", e);
        }
    }
}
