// Stand-in for Google Cloud Messaging: push is not rebuilt here; each register call answers
// with a fresh registration id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        // Never contacts a server or throws, unlike GCM's blocking network register.
        return "stand-in-registration-" + UUID.randomUUID();
    }
}
