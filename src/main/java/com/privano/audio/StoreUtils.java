/*
 * Reports which store the build targets from the fixed STORE constant and turns a store link into
 * a package id or a store-app link. openStoreLink tries the given app uri first and falls back to
 * the web url. If no activity starts, it shows a toast.
 */
package com.privano.audio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Which app store this build is for, and opening a store link. */
final class StoreUtils {

    /** The store this build is published in: "google", "amazon" or "samsung". */
    static final String STORE = "google";

    static boolean isAmazonStore() {
        return "amazon".equals(STORE);
    }

    static boolean isSamsungStore() {
        return "samsung".equals(STORE);
    }

    /** The package id of a "details?id=…" link, or "" when the link names none. */
    static String getAmazonAppId(String link) {
        // The id runs from just after the first "id=" to the next '&' or to the end, so
        // "details?id=a.b&hl=en" gives "a.b".
        int start = link.indexOf("id=");
        if (start < 0) {
            return "";
        }
        int end = link.indexOf('&', start);
        return link.substring(start + 3, end < 0 ? link.length() : end);
    }

    /** The Samsung Apps link of the package the link names, or null when it names none. */
    static String getSamsungAppId(Context context, String link) {
        String appId = getAmazonAppId(link);
        return appId.length() == 0 ? null : "samsungapps://ProductDetail/" + appId;
    }

    /** Opens the store's own link, or the web address when no app takes it. */
    static void openStoreLink(Context context, String uri, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The web url is chosen only when no installed activity resolves the store uri.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // NEW_TASK is needed because the context passed in may not be an Activity, and starting an
        // activity from such a context requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            android.widget.Toast.makeText(context, R.string.unable_to_open_market_link, android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
