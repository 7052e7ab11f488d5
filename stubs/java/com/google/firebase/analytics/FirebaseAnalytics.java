// Stand-in for Firebase Analytics, which no registry here serves: only the members the app calls.
// Each event is written to the Android log with the bundle's values.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        // A new object on each call, whereas the real getInstance returns one shared instance.
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder texto = new StringBuilder(name);
        for (String clave : params.keySet()) {
            texto.append(' ').append(clave).append('=').append(params.get(clave));
        }
        Log.i("FirebaseAnalytics", texto.toString());
    }
}
