/*
 * A preference whose row view is itself a NativeAdView. On every bind the current ad id is passed
 * to that view, and the host forwards resume and pause through resumeAd and pauseAd. onDetached
 * destroys the last bound view. When the preference is not persistent, the ad id is carried
 * through SavedState across re-creation.
 */
package com.selrito.auto_brightness.fragment;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;

import com.selrito.auto_brightness.view.NativeAdView;

/**
 * A {@link Preference} which holds an ad view.
 */
public class NativeAdPreference extends Preference {

    /**
     * Null until setAdId or a restore sets it, and passed to the view as it is.
     */
    private String adId;
    /**
     * The last bound row view. It is null before the first bind, and resumeAd, pauseAd and
     * onDetached do nothing while it is null.
     */
    private NativeAdView adView;

    public NativeAdPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NativeAdPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NativeAdPreference(Context context, AttributeSet attrs) {
        // Passes 0, so no default style attribute is applied.
        this(context, attrs, 0);
    }

    public NativeAdPreference(Context context) {
        this(context, null);
    }

    public void resumeAd(){
        if(adView != null) adView.resume();
    }

    public void pauseAd(){
        if(adView != null) adView.pause();
    }

    @Override
    public void onDetached() {
        super.onDetached();
        if(adView != null){
            adView.destroy();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The view in holder.itemView is cast to NativeAdView, so any other view type there throws
        // ClassCastException.
        adView = (NativeAdView) holder.itemView;
        // A setAdId call made after binding reaches the view only on the next bind.
        adView.setAdId(adId);
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        if(isPersistent()){ // no need to save instance state since preference is persistent
            return superState;
        }

        // save instance state
        SavedState myState = new SavedState(superState);
        // adId survives re-creation only through this path, when isPersistent() is false.
        myState.adId = adId;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The class must match exactly. Any other state is passed straight to super.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Did not save the state
            super.onRestoreInstanceState(state);
            return;
        }

        // restore instance state
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        adId = myState.adId;
    }

    /**
     * writeToParcel writes the parent state and then adId, and the Parcel constructor reads them
     * in that order. Both must change together.
     */
    private static class SavedState extends Preference.BaseSavedState {

        public SavedState(Parcelable source) {
            super(source);
        }

        public SavedState(Parcel source) {
            super(source);
            adId = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(adId);
        }

        String adId;

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int n) {
                return new SavedState[n];
            }
        };

    }
}
