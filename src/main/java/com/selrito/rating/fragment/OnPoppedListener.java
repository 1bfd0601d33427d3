/*
 * Callback through which ConfirmFragment reports that a pop has finished.
 */
package com.selrito.rating.fragment;

public interface OnPoppedListener {
    /**
     * Called once a pop of ConfirmFragment is over, whether an ad was shown or not.
     */
    void onPopped();
}
