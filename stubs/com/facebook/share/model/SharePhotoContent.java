// Stand-in for the Facebook SDK photo share: one image.
package com.facebook.share.model;

import android.content.Intent;
import android.graphics.Bitmap;

public class SharePhotoContent extends ShareContent {
    private final Bitmap bitmap;

    public SharePhotoContent(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void writeTo(Intent intent) {
        intent.putExtra("photo", bitmap);
    }
}
