// Stand-in for Firebase Analytics: keeps the events it is given in memory and logs them.
// Nothing leaves the device.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;
    private final List<String> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Accepts any event name, unlike Firebase Analytics, which drops invalid or reserved event
     * names.
     */
    public void logEvent(String name, Bundle params) {
        String event = name + " " + (params == null ? "{}" : params.toString());
        events.add(event);
        Log.i("FirebaseAnalytics", "event " + event);
    }

    public List<String> getEvents() {
        return events;
    }
}
