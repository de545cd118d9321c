// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase Instance ID; no served
// version holds this class): a Service whose onTokenRefresh is called when the installation's
// messaging token is made or changed. Nothing in this process calls it by itself; the app calls
// its own subclass.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
