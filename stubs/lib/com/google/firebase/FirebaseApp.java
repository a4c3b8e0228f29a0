/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), which no registry
 * here serves. There is no Firebase project to connect to: the push stand-in (FirebaseMessaging)
 * needs no set-up, so initializing does nothing.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static void initializeApp(Context context) {
    }
}
