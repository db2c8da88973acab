package com.valravik.android.inapp.display;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;

/**
 * Display helpers: the dev-mode device token and deep links.
 */
public class InAppDisplay {

    /**
     * The token that names this app and device: "appKey:uuid" in the given encoding, of which
     * "ASCII-85" is the one known.
     */
    public static String encode(String appKey, String uuid, String encoding) {
        // Only "ASCII-85" is accepted; any other name, null included, throws.
        if (!"ASCII-85".equals(encoding)) {
            throw new IllegalArgumentException("Unknown encoding " + encoding);
        }
        try {
            // appKey and uuid are joined with ':' and turned into UTF-8 bytes before encoding.
            return ascii85(((appKey + ":" + uuid)).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ascii85: each 4 bytes as 5 characters from '!' to 'u', "z" for 4 zero bytes, a last partial
     * group of n bytes as n + 1 characters.
     */
    private static String ascii85(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < data.length; i += 4) {
            int n = Math.min(4, data.length - i);
            long value = 0;
            for (int j = 0; j < 4; j++) {
                // Bytes past the end of a short group count as zero; & 0xff keeps each byte
                // unsigned (0..255).
                value = (value << 8) | (j < n ? data[i + j] & 0xff : 0);
            }
            // Only a full group of four zero bytes becomes "z"; a short all-zero group is written
            // out in digits.
            if (n == 4 && value == 0) {
                out.append('z');
                continue;
            }
            char[] group = new char[5];
            // Base-85 digits, most significant first, each from '!' (0) to 'u' (84).
            for (int j = 4; j >= 0; j--) {
                group[j] = (char) ('!' + value % 85);
                value /= 85;
            }
            // A group of n bytes keeps its first n + 1 characters, so a 2-byte tail writes 3. The
            // padding only affects the dropped ones.
            out.append(group, 0, n + 1);
        }
        return out.toString();
    }

    /**
     * Opens the deep link of a 'd' action.
     */
    public static void open(Context context, String deepLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // link.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
