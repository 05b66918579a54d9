// Stand-in for the Facebook SDK's AccessToken: the token of the account signed in, if any.
package com.facebook;

import java.util.ArrayList;

public class AccessToken {
    private static AccessToken current;
    final String userId;

    AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        for (AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(AccessTokenTracker.tracking)) {
            tracker.onCurrentAccessTokenChanged(old, token);
        }
    }
}
