/*
 * When the Firebase token is refreshed, stores the new token under regId in the private
 * ah_firebase preferences. It then sends a local registrationComplete broadcast, so receivers
 * inside the app can read the stored value once they are notified.
 */
package com.lorvonix.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // token when the broadcast goes out.
        pref.edit().putString("regId", refreshedToken).apply();
        Log.e("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);

        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
