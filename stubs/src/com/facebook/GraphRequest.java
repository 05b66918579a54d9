// Stand-in for the Facebook SDK's GraphRequest: "/{id}/friends" answers with the friends of the
// stand-in's account, on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final String graphPath;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        JSONArray data = new JSONArray();
        try {
            if (graphPath.equals("/" + FacebookSdk.accountId + "/friends")) {
                for (Map.Entry<String, String> friend : FacebookSdk.friends.entrySet()) {
                    data.put(new JSONObject().put("id", friend.getKey()).put("name", friend.getValue()));
                }
            }
            final GraphResponse response = new GraphResponse(new JSONObject().put("data", data).toString());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onCompleted(response);
                }
            });
        } catch (Exception e) {
            throw new FacebookException();
        }
    }
}
