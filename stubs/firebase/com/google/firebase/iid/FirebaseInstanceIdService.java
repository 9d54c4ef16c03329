/*
 * Stand-in for Firebase's token service base class (firebase-iid), which no registry here serves.
 * Google's push service can't be reached: the push host that would start the app's subclass and call
 * onTokenRefresh() is played by whoever starts the service (a test, with Robolectric's buildService).
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.context = getApplicationContext();
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
