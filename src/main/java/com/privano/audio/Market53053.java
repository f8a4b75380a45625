/*
 * Opens an app store page for the link in a string resource, picking Amazon, Samsung or Google
 * Play by the StoreUtils checks. Each branch builds a store URI and a web URL, passes both to
 * StoreUtils.openStoreLink, then logs to Analytics and flushes.
 */
package com.privano.audio;

import android.content.Context;
import android.widget.Toast;

public class Market53053 {
  public void runIntent(Context context) {

    String link = context.getApplicationContext().getResources().getString(R.string.Market53053_sublink);

    if (StoreUtils.isAmazonStore()) {
      String appId = StoreUtils.getAmazonAppId(link);
      // An empty Amazon id shows a toast instead of opening anything.
      if (appId.length() > 0) {
        String uri = "amzn://apps/" + appId;
        String url = "http://www.amazon.com/gp/mas/dl/" + appId;
        StoreUtils.openStoreLink(context, uri, url);
        Analytics.trackEvent("Market", uri, null);
        Analytics.logSource("Market", "Amazon", null);
        Analytics.flushEvents();
      } else {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    } else if (StoreUtils.isSamsungStore()) {
      String appId = StoreUtils.getSamsungAppId(context, link);
      // A null or empty Samsung id is skipped silently, with no toast.
      if (appId != null && !appId.equals("")) {
        StoreUtils.openStoreLink(context, appId, appId);
        Analytics.trackEvent("Market", appId, null);
        Analytics.logSource("Market", "Samsung Apps", null);
        Analytics.flushEvents();
      }
    } else {
      String uri = "market://" + link;
      String url;
      if (link.startsWith("details?") || link.startsWith("developer?")) {
        url = "http://play.google.com/store/apps/" + link;
      } else {
        url = "http://play.google.com/store/" + link;
      }
      StoreUtils.openStoreLink(context, uri, url);
      Analytics.trackEvent("Market", uri, null);
      Analytics.logSource("Market", "Google Play", null);
      Analytics.flushEvents();
    }

    // Runs on every path, even when no store link was opened.
    Analytics.trackScreen(context, "Market");
    Analytics.flushEvents();
  }
}
