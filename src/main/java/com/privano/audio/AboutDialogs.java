/*
 * Builds the About dialog by inflating a layout under a dedicated theme and filling its text views
 * from string resources. It also hides several branding views, and shows an analytics notice only
 * when the analytics helper says one is required. The dialog is created but not shown, so the
 * caller must show it. refreshAnalyticsNotice can later re-run the notice check on that dialog,
 * and getAppVersion supplies the version name.
 */
package com.privano.audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * About dialog helpers.
 */
final class AboutDialogs {

    /** Creates the About dialog. */
    static AlertDialog createAboutDialog(Context context) {
        String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));

        // The same themed wrapper is used for inflation and for the builder, so the content views
        // and the dialog frame share one style.
        ContextThemeWrapper themed = new ContextThemeWrapper(context, R.style.AboutDialog);
        View view = View.inflate(themed, R.layout.about_dialog, null);

        // Each lookup is null-checked, so a layout that lacks a view skips that step instead of
        // throwing.
        TextView version = (TextView) view.findViewById(R.id.app_version);
        if (version != null) {
            // The formatted string is parsed as HTML, so markup in the resource or in the version
            // name is rendered rather than shown as text.
            version.setText(Html.fromHtml(context.getString(
                    R.string.about_dialog_app_version, getAppVersion(context))));
        }

        TextView devLabel = (TextView) view.findViewById(R.id.app_developer);
        if (devLabel != null) {
            // The name is passed wrapped in bold tags, which Html.fromHtml renders as bold inside
            // the resource text.
            devLabel.setText(Html.fromHtml(context.getString(
                    R.string.about_dialog_developed_by, "<b>Jordan Reed</b>")));
            devLabel.setVisibility(View.VISIBLE);
        }

        TextView build = (TextView) view.findViewById(R.id.build_version);
        if (build != null) {
            build.setText(context.getString(R.string.about_dialog_build_version, "4.5.1/329"));
        }

        TextView copyright = (TextView) view.findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(context.getString(R.string.about_dialog_copyright, "2015"));
        }

        View separator = view.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        // GONE rather than INVISIBLE, so these views also take no space in the layout.
        View andromo = view.findViewById(R.id.about_andromo);
        if (andromo != null) {
            andromo.setVisibility(View.GONE);
        }
        View logo = view.findViewById(R.id.andromo_logo);
        if (logo != null) {
            logo.setVisibility(View.GONE);
        }
        View banner = view.findViewById(R.id.andromo_banner);
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
        TextView customText = (TextView) view.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }

        AdsHelper.init();

        View analyticsNotice = view.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // Visibility is decided once, when the dialog is built; refreshAnalyticsNotice repeats
            // the same check later.
            analyticsNotice.setVisibility(Analytics.isNoticeRequired(context) ? View.VISIBLE : View.GONE);
        }

        // The event fires on every build, whether or not the caller ends up showing the dialog.
        Analytics.trackEvent("About Dialog", "Shown", null);

        // The OK button has a null listener, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(themed)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /** Refreshes the About dialog analytics notice visibility. */
    static void refreshAnalyticsNotice(Dialog dialog) {
        // While analytics is disabled the notice keeps whatever visibility it already had.
        if (Analytics.isEnabled()) {
            View analyticsNotice = dialog.findViewById(R.id.analytics_notice);
            if (analyticsNotice != null) {
                analyticsNotice.setVisibility(Analytics.isNoticeRequired(dialog.getContext()) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** Reads the installed version name. */
    private static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty name is substituted into the version string when the package lookup fails.
            return "";
        }
    }
}
