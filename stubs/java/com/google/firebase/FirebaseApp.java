// Stand-in for Firebase's app object (com.google.firebase, a service not on this host): without google-services options no app is made.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    public static FirebaseApp initializeApp(Context context) {
        return null;
    }
}
