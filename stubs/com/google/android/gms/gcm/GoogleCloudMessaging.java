/*
 * getInstance makes a new object on each call, whereas the library returns one shared instance.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/** Stand-in for the push service's client class: only the members that the app calls. */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /** The intent's "message_type" extra, or a plain message when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
