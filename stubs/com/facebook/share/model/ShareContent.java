// Stand-in for the Facebook SDK share content: it writes itself into the Intent handed to the Facebook app.
package com.facebook.share.model;

import android.content.Intent;

public abstract class ShareContent {
    public abstract void writeTo(Intent intent);
}
