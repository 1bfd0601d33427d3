/*
 * Edits an integer preference's value with a dialog seek bar whose positions run from zero to max
 * minus min. The range, value, suffix and message are copied from the preference in onCreate, or
 * read back from the bundle after recreation. The bar and its label track the value while the
 * dialog is open. On a positive close the value, with the min offset added back, goes to the
 * preference, which persists it and moves its inline bar.
 */
package com.selrito.auto_brightness.component;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrito.auto_brightness_lite.R;

public class SeekBarDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * The range and texts are copies of the preference's. Progress is in bar units, from zero to
     * maxProgress minus minProgress, not the preference's own value.
     */
    int minProgress;
    int maxProgress;
    int progress;
    CharSequence progressTextSuffix;
    CharSequence dialogMessage;

    public static SeekBarDialogFragment newInstance(Preference preference) {
        SeekBarDialogFragment dialog = new SeekBarDialogFragment();
        Bundle bundle = new Bundle(1);
        // The key is stored under "key", the argument getPreference uses to find the preference in
        // onCreate and onDialogClosed.
        bundle.putString("key", preference.getKey());
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start reads the preference. After recreation the bundle already holds the
        // shifted progress, so it is not shifted again. Example: min 10, max 60 and stored 25 give
        // bar progress 15.
        if (savedInstanceState == null) {
            SeekBarDialogPreference preference = (SeekBarDialogPreference) getPreference();
            progress = preference.getProgress();
            minProgress = preference.getMinProgress();
            maxProgress = preference.getMaxProgress();
            progressTextSuffix = preference.getProgressTextSuffix();
            dialogMessage = preference.getDialogMessage();
            // The seek bar starts at zero, so the stored progress is shifted by -min
            progress -= minProgress;
        } else {
            minProgress = savedInstanceState.getInt("NewSeekBarDialogPreference.minProgress");
            maxProgress = savedInstanceState.getInt("NewSeekBarDialogPreference.maxProgress");
            progress = savedInstanceState.getInt("NewSeekBarDialogPreference.progress");
            progressTextSuffix = savedInstanceState.getCharSequence("NewSeekBarDialogPreference.progressTextSuffix");
            dialogMessage = savedInstanceState.getCharSequence("NewSeekBarDialogPreference.dialogMessage");
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        TextView summary = view.findViewById(R.id.text_dialog_message);
        summary.setText(dialogMessage);
        final TextView progressText = view.findViewById(R.id.text_progress);
        final SeekBar seekBar = view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the value, not the bar position: position 15 with min 10 and suffix "%"
                // shows "25%".
                String t = String.valueOf(progress + minProgress);
                progressText.setText(progressTextSuffix != null ? t.concat(progressTextSuffix.toString()) : t);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The field changes only when a touch ends; moving the bar by other means changes only
            // the label.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Kept in bar units, the same as the shifted value set up in onCreate.
                progress = seekBar.getProgress();
            }
        });

        // The max is set before the position because setProgress clips to the bar's current max,
        // so a position above an earlier, smaller max would be cut down.
        seekBar.setMax(maxProgress - minProgress);
        seekBar.setProgress(progress);

        // The label is set directly because setProgress reports no change when the position
        // already equals the bar's current one, for example zero.
        String t = String.valueOf(progress + minProgress);
        progressText.setText(progressTextSuffix != null ? t.concat(progressTextSuffix.toString()) : t);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A negative close discards the edit, and the preference keeps its value.
        if (positiveResult) {
            SeekBarDialogPreference preference = (SeekBarDialogPreference) getPreference();
            // Removes the min shift before the value goes back to the preference, which clamps
            // it. The value is set and synced only when callChangeListener returns true.
            if (preference.callChangeListener(Integer.valueOf(progress + minProgress))) {
                preference.setProgress(progress + minProgress);
                preference.syncSeekBar();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Progress is saved in bar units, which is why the restore branch in onCreate does not
        // shift it again.
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putInt("NewSeekBarDialogPreference.progress", progress);
        outState.putInt("NewSeekBarDialogPreference.minProgress", minProgress);
        outState.putInt("NewSeekBarDialogPreference.maxProgress", maxProgress);
        outState.putCharSequence("NewSeekBarDialogPreference.progressTextSuffix", progressTextSuffix);
        outState.putCharSequence("NewSeekBarDialogPreference.dialogMessage", dialogMessage);
    }
}
