// Stand-in for the Facebook SDK's AppEventsLogger: app events are not reported anywhere.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    /**
     * Does nothing here; the SDK logs an app activation.
     */
    public static void activateApp(Context context) {
    }
}
