// Stand-in for the Facebook SDK's GraphResponse: its text is the JSON answer.
package com.facebook;

public class GraphResponse {
    private final String text;

    GraphResponse(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // Returns the raw answer text, unlike the SDK, whose toString describes the whole
        // response.
        return text;
    }
}
