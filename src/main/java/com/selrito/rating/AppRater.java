/*
 * Decides when to ask the user to rate the app and sends them to the configured store. Its state
 * lives in the private "app_rater" SharedPreferences. showRateDialog counts each call as a launch,
 * records the first-launch time, and shows a dialog once the launch count and waiting period pass
 * thresholds from RaterConfig. The dialog's buttons and openStorePage update the same keys. Store
 * links come from the Market singleton, so Market.init and AppRater.init must both run before
 * these methods. A store-app link is tried first, and a web link is used when no app can handle
 * it.
 */
package com.selrito.rating;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.selrito.common.AppStrings;

import java.util.Locale;

public class AppRater {

    /**
     * Process-wide singleton set by init; getInstance throws until then.
     */
    private static AppRater instance;

    private RaterConfig config;

    private AppRater(RaterConfig config) {
        this.config = config;
    }

    public static synchronized AppRater getInstance() {
        if (instance == null) {
            throw new RuntimeException("AppRater getInstance() called before init()");
        }
        return instance;
    }

    /**
     * Creates the singleton on the first call. Later calls keep the same object and only swap its
     * config, so references already handed out see the new settings.
     */
    public static synchronized AppRater init(RaterConfig config) {
        if (instance == null) {
            instance = new AppRater(config);
        } else {
            instance.config = config;
        }
        return instance;
    }

    /**
     * Opens the store listing without the dialog. A non-empty store-app prefix plus the package
     * name is tried first, otherwise the web URL. If no app handles the first intent, the web URL
     * is tried, and an ActivityNotFoundException from that second attempt propagates to the
     * caller. Afterwards the prompt is switched off for good, whichever branch ran.
     */
    public void openStorePage(Context context) {
        try {
            if (!TextUtils.isEmpty(Market.getInstance().getStorePrefix(Market.getInstance().getStore()))) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Market.getInstance().getStorePrefix(Market.getInstance().getStore()) + context.getPackageName())));
            } else if (!TextUtils.isEmpty(Market.getInstance().getStoreUrl(Market.getInstance().getStore()))) {
                // Opera's web URL already ends with the configured path, so nothing is appended.
                // For other stores the package name completes the link, e.g. the Google web URL
                // followed by the package name.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Market.getInstance().getStoreUrl(Market.getInstance().getStore()) + (Market.getInstance().getStore() == Market.Store.OPERA ? "" : context.getPackageName()))));
            }
        } catch (android.content.ActivityNotFoundException anfe) {
            if (!TextUtils.isEmpty(Market.getInstance().getStoreUrl(Market.getInstance().getStore()))) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Market.getInstance().getStoreUrl(Market.getInstance().getStore()) + (Market.getInstance().getStore() == Market.Store.OPERA ? "" : context.getPackageName()))));
            }
        }
        // never show again
        SharedPreferences prefs = context.getSharedPreferences("app_rater", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("showAppRater", false).apply();
    }

    /**
     * Same as the two-argument form with finishActivity true, so a button click also finishes the
     * activity.
     */
    public Dialog showRateDialog(final Activity context) {
        return showRateDialog(context, true);
    }

    /**
     * Returns the shown dialog, or null when the prompt has been switched off or the thresholds
     * are not met yet.
     */
    public Dialog showRateDialog(final Activity activity, final boolean finishActivity) {
        Dialog dialog = null;

        final SharedPreferences prefs = activity.getSharedPreferences("app_rater", Context.MODE_PRIVATE);

        // Once this is false (after rating or openStorePage), nothing below runs and no more
        // launches are counted.
        final Boolean showAppRater = prefs.getBoolean("showAppRater", true);
        if (showAppRater) {
            final SharedPreferences.Editor editor = prefs.edit();
            // Every call counts as one launch. The new count is saved before the threshold check,
            // so a call that shows no dialog still moves toward the next prompt.
            long launchCount = prefs.getLong("launchCount", 0) + 1;
            editor.putLong("launchCount", launchCount);
            Long firstLaunchMillis = prefs.getLong("firstLaunchMillis", 0);
            // Zero means unset, so the first counted launch starts the waiting period.
            if (firstLaunchMillis == 0) {
                firstLaunchMillis = System.currentTimeMillis();
                editor.putLong("firstLaunchMillis", firstLaunchMillis);
            }
            editor.apply();
            // Each postponement raises the launch threshold. With backoffBase 2, the dialog needs
            // 2 launches after no clicks on Later, 4 after one click, and 8 after two. The default
            // daysBeforePrompt of 0 makes the time condition true from the first launch.
            final int negativeClicks = prefs.getInt("negativeButtonClickedCount", 0);

            // the required launch count grows exponentially with each postponement
            if (launchCount >= Math.pow(config.backoffBase, (negativeClicks + 1)) && System.currentTimeMillis() >= firstLaunchMillis + config.daysBeforePrompt * 24 * 60 * 60 * 1000) {

                String[] texts = activity.getResources().getStringArray(AppStrings.RaterArrays.app_rater_message_array);
                // Picks a message by rounding a random value in [0, length-1). With three
                // messages, values under 0.5 pick index 0, values under 1.5 pick index 1, and the
                // rest pick index 2.
                int textIndex = (int) Math.round(Math.random() * (texts.length - 1));
                String message = texts[textIndex];
                String title = String.format(activity.getResources().getString(AppStrings.RaterStrings.app_rater_title), activity.getResources().getString(AppStrings.RaterStrings.app_name));
                String ok = activity.getResources().getString(AppStrings.RaterStrings.rate_now);
                String never = activity.getResources().getString(AppStrings.RaterStrings.never);
                String later = activity.getResources().getString(AppStrings.RaterStrings.later);



                // Cancelling by back or an outside touch runs neither listener, so the counters
                // stay above the threshold and the dialog appears again on the next call.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
                // Each message is a format string filled in with the app name.
                builder.setMessage(String.format(Locale.getDefault(), message, activity.getResources().getString(AppStrings.RaterStrings.app_name)))
                        .setTitle(title)
                        .setIcon(activity.getApplicationInfo().icon)
                        .setCancelable(true)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The event carries the message that was shown and which button
                                // was pressed.
                                Bundle b = new Bundle();
                                b.putString("item_name", message);
                                b.putString("content_type", "positive");
                                config.analytics.logEvent("saw_app_rater_dialog", b);

                                // don't show again
                                editor.putBoolean("showAppRater", false);
                                editor.apply();

                                // Same store-opening order as openStorePage: the store-app link
                                // first, then the web link if no app handles it.
                                try {
                                    if (!TextUtils.isEmpty(Market.getInstance().getStorePrefix(Market.getInstance().getStore()))) {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Market.getInstance().getStorePrefix(Market.getInstance().getStore()) + activity.getPackageName())));
                                    } else if (!TextUtils.isEmpty(Market.getInstance().getStoreUrl(Market.getInstance().getStore()))) {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Market.getInstance().getStoreUrl(Market.getInstance().getStore()) + (Market.getInstance().getStore() == Market.Store.OPERA ? "" : activity.getPackageName()))));
                                    }
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    Log.w("showRateDialog", "Android Market is not installed");
                                    if (!TextUtils.isEmpty(Market.getInstance().getStoreUrl(Market.getInstance().getStore()))) {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Market.getInstance().getStoreUrl(Market.getInstance().getStore()) + (Market.getInstance().getStore() == Market.Store.OPERA ? "" : activity.getPackageName()))));
                                    }
                                }

                                dialog.dismiss();
                                // With finishActivity false, the activity stays open behind the
                                // store page.
                                if (finishActivity) activity.finish();
                            }
                        })
                        .setNeutralButton(later, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Later reschedules the prompt instead of disabling it. The resets
                                // below mean the next prompt needs a fresh, larger launch count
                                // and a new waiting period counted from this click.
                                Bundle b = new Bundle();
                                b.putString("item_name", message);
                                b.putString("content_type", "neutral button");
                                config.analytics.logEvent("saw_app_rater_dialog", b);

                                // set show again to true
                                editor.putBoolean("showAppRater", true);
                                // reset counters
                                editor.putLong("launchCount", 0);
                                // count one more postponement
                                editor.putInt("negativeButtonClickedCount", negativeClicks + 1);
                                // restart the waiting period from now
                                editor.putLong("firstLaunchMillis", System.currentTimeMillis());
                                editor.apply();

                                dialog.dismiss();
                                if (finishActivity) activity.finish();
                            }
                        });
                // The dialog is returned as well as shown, so the caller holds a reference to it.
                dialog = builder.create();
                dialog.show();

                // keep showing this if not interacted
                editor.putLong("launchCount", launchCount);
                editor.apply();
            }
        }

        return dialog;
    }

    /**
     * Settings read by showRateDialog. The constructor fixes daysBeforePrompt at 0 and backoffBase
     * at 2, so the caller chooses only the analytics instance.
     */
    public static class RaterConfig {

        /**
         * Receives one saw_app_rater_dialog event per button click.
         */
        protected final com.google.firebase.analytics.FirebaseAnalytics analytics;

        protected final int daysBeforePrompt;
        protected final int backoffBase;

        public RaterConfig(com.google.firebase.analytics.FirebaseAnalytics analytics) {
            this.analytics = analytics;
            daysBeforePrompt = 0;
            backoffBase = 2;
        }
    }
}
