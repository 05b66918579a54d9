// Stand-in for the Facebook SDK's ShareLinkContent: what the stand-in's share dialog shows.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    private String title, description, quote;
    private Uri url;
    private ShareHashtag hashtag;

    /**
     * The text that the share dialog shows.
     */
    @Override
    public String toString() {
        return title + "\n\n" + description + "\n" + quote + " " + hashtag.hashtag + "\n" + url;
    }

    public static class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentTitle(String title) {
            content.title = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            content.description = description;
            return this;
        }

        public Builder setQuote(String quote) {
            content.quote = quote;
            return this;
        }

        public Builder setContentUrl(Uri url) {
            content.url = url;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag hashtag) {
            content.hashtag = hashtag;
            return this;
        }

        public ShareLinkContent build() {
            // Returns the builder's own instance, so later setter calls change content already
            // built, unlike the SDK.
            return content;
        }
    }
}
