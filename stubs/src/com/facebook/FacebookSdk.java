// Stand-in for the Facebook SDK (a sign-in service that is not rebuilt here): it holds the one
// account that a test or a run sets; LoginButton signs it in.
package com.facebook;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FacebookSdk {
    static String accountId, firstName, lastName, pictureUrl;
    static Map<String, String> friends = new LinkedHashMap<String, String>();

    public static void sdkInitialize(Context context) {
    }

    /**
     * The account that LoginButton signs in (id null: none), with its friends' ids and names.
     * Whoever was signed in is signed out.
     */
    public static void setAccount(String id, String first, String last, String picture, Map<String, String> friendNames) {
        accountId = id;
        firstName = first;
        lastName = last;
        pictureUrl = picture;
        friends = new LinkedHashMap<String, String>(friendNames);
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * Signs the account in, if one is set: the current token and profile change, and the trackers
     * that are tracking hear of it.
     */
    public static boolean signIn() {
        if (accountId == null) return false;
        AccessToken.setCurrentAccessToken(new AccessToken(accountId));
        Profile.setCurrentProfile(new Profile(accountId, firstName, lastName, pictureUrl));
        return true;
    }
}
