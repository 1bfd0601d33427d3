/*
 * Base activity that routes the back key to the topmost visible fragment implementing BackHandler,
 * falls back to a rating dialog, and can pop a ConfirmFragment found by a decrypted tag. onCreate
 * sets up AppRater with a Firebase Analytics instance, which must happen before onBackPressed
 * calls AppRater.getInstance. The dialog field links onBackPressed and onPause, which dismisses
 * any dialog still showing.
 */
package com.selrito.auto_brightness;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selrito.common.ui.BackHandler;
import com.selrito.common.util.ReverseIterable;
import com.selrito.rating.AppRater;
import com.selrito.rating.fragment.ConfirmFragment;
import com.selrito.rating.fragment.OnPoppedListener;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Last result of showRateDialog, possibly null; kept so onPause can dismiss it.
     */
    private Dialog dialog;

    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments != null) {
            // The topmost visible back handler decides; without one the rate dialog is offered.
            for (Fragment f : ReverseIterable.reversed(fragments)) {
                if (f != null && f.isVisible() && f instanceof BackHandler) {
                    // A false result means the handler declined, so the default back action runs;
                    // in both cases the search stops at this fragment.
                    if (!((BackHandler) f).consumeBack()) {
                        super.onBackPressed();
                    }
                    return;
                }
            }

            // A null dialog means none was shown, so the activity goes back normally instead.
            dialog = AppRater.getInstance().showRateDialog(this);
            if (dialog == null) {
                super.onBackPressed();
            }
            return;
        }

        super.onBackPressed();
    }

    /**
     * Plain activity back action that skips the fragment routing and the rating dialog, used by
     * subclass callbacks.
     */
    protected final void callSuperBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        AppRater.init(new AppRater.RaterConfig(firebaseAnalytics));
    }

    @Override
    public void onStart() {
        super.onStart();
        Tracker t = XApplication.getTracker(this);
        t.setScreenName("F-Lux");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean popFragmentNow() {
        return popFragment(-1L, null);
    }

    /**
     * Returns false when no ConfirmFragment holds the tag; otherwise attaches the listener and
     * pops at once for a negative delay (popFragmentNow passes -1) or through popDelayed for 0 and
     * up.
     */
    public boolean popFragment(long delay, OnPoppedListener onPoped) {
        ConfirmFragment cf = (ConfirmFragment) this.getSupportFragmentManager().findFragmentByTag(
                XApplication.getCipher(this).decrypt(
                        "jVqAs765GSYlukbOwYQKJd+DDEcUqdC2PMArgk3aLocwvGQv6U/lPv1DLGadZGx6wZD/5IiUXBVhk7sDnfoV5e2sSC+NF9I81P7GwQHGD0s=",
                        XApplication.getCipher(this).getDefaultKey()));

        if (cf != null) {
            cf.setOnPoppedListener(onPoped);
            if (delay < 0) {
                cf.popNow();
            } else {
                cf.popDelayed(delay);
            }
            return true;
        } else {
            return false;
        }
    }
}
