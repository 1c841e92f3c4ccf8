/*
 * Stand-in for the material-dialogs library (com.afollestad.materialdialogs): its releases with
 * this API are built on the old support library and do not load beside AndroidX. Only the members
 * the app calls, built on the platform's AlertDialog.
 */
package com.afollestad.materialdialogs;

public enum Theme {
    LIGHT, DARK
}
