/*
 * Lets a fragment intercept back: consumeBack returns true when it handled the press.
 */
package com.selrito.common.ui;

public interface BackHandler {
    boolean consumeBack();
}
