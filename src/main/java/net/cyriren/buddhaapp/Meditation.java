/*
 * Holds one meditation entry; InitFromJSON fills id from "id" and Name from "value", stops at the
 * first missing or mistyped key, and returns this for chaining after new.
 */
package net.cyriren.buddhaapp;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public class Meditation {

    int id, pid;
    String Name;
    ArrayList<String> Playlist;

    public Meditation InitFromJSON(JSONObject msg) {
        try {
        Log.d("mylog4",msg.toString());
            id=msg.getInt("id");
        Name=msg.getString("value");
        } catch (Exception e) {
            e.printStackTrace();
        }

    return this;
    }
}
