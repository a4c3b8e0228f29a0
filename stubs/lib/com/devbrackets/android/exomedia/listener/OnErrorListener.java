/*
 * Stand-in for ExoMedia's OnErrorListener (com.devbrackets.android:exomedia), which no registry
 * here serves.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
