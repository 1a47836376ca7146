/* Stand-in for the MoPub SDK (no longer served by any registry): opens a click-through URL. */
package com.mopub.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.EnumSet;

public class UrlHandler {
    private final EnumSet<UrlAction> mActions;

    private UrlHandler(EnumSet<UrlAction> actions) {
        mActions = actions;
    }

    /** about: URLs are ignored when asked; any other URL opens in the browser when allowed. */
    public void handleUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        if ("about".equals(uri.getScheme()) && mActions.contains(UrlAction.IGNORE_ABOUT_SCHEME)) {
            return;
        }
        if (mActions.contains(UrlAction.OPEN_NATIVE_BROWSER) || mActions.contains(UrlAction.FOLLOW_DEEP_LINK)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static class Builder {
        private final EnumSet<UrlAction> mActions = EnumSet.noneOf(UrlAction.class);

        public Builder withSupportedUrlActions(UrlAction... actions) {
            mActions.addAll(Arrays.asList(actions));
            return this;
        }

        public UrlHandler build() {
            return new UrlHandler(mActions);
        }
    }
}
