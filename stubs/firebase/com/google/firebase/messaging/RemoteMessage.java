// Stand-in for Firebase Cloud Messaging's RemoteMessage, which no registry here serves: a push
// message built from the data bundle that the messaging service receives.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The bundle's string entries.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Keeps reserved google. and gcm. keys, which Firebase's getData omits.
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
