// Stand-in for the Facebook SDK's ProfileTracker: hears of each profile change while tracking.
package com.facebook;

import java.util.ArrayList;

/**
 * Unlike the SDK, constructing a tracker does not start tracking; startTracking must be called.
 */
public abstract class ProfileTracker {
    static final ArrayList<ProfileTracker> tracking = new ArrayList<ProfileTracker>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!tracking.contains(this)) tracking.add(this);
    }

    public void stopTracking() {
        tracking.remove(this);
    }
}
