// Stand-in for the Facebook SDK link share: a link and a quote.
package com.facebook.share.model;

import android.content.Intent;
import android.net.Uri;

public class ShareLinkContent extends ShareContent {
    private final Uri contentUrl;
    private final String quote;

    public ShareLinkContent(Uri contentUrl, String quote) {
        this.contentUrl = contentUrl;
        this.quote = quote;
    }

    @Override
    public void writeTo(Intent intent) {
        intent.putExtra("link", contentUrl);
        intent.putExtra("quote", quote);
    }
}
