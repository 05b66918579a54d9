// Stand-in for the Facebook SDK's AccessTokenTracker: hears of each sign-in while tracking.
package com.facebook;

import java.util.ArrayList;

public abstract class AccessTokenTracker {
    static final ArrayList<AccessTokenTracker> tracking = new ArrayList<AccessTokenTracker>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        if (!tracking.contains(this)) tracking.add(this);
    }

    public void stopTracking() {
        tracking.remove(this);
    }
}
