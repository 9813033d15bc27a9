// Stand-in for the Flurry analytics SDK, which is not served as a jar: it records nothing and
// sends nothing. Only the members the app calls are here.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void a() {
    }

    public static void b() {
    }

    public static void c() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    /**
     * Records nothing in this stub, unlike Flurry, which queues the event for upload.
     */
    public static void logEvent(String event) {
    }

    public static void logEvent(String event, Map<String, String> parameters) {
    }

    public static void onError(String errorId, String message, Throwable cause) {
    }
}
