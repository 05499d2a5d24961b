/*
 * Firebase messaging service. A refreshed token is stored under "FCMtoken" for
 * RegistrationIntentService, which starts at once only while the process is in the foreground.
 * Each incoming message goes to a new MyHandler for display.
 */
package se.zenlevik.vardnadshavare;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import timber.log.Timber;

public class MyInstanceIDService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Timber.i("Notif: onNewToken, token: %s", token);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("FCMtoken", token);
        editor.apply();

        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills in this process's importance; below foreground the start is
        // skipped, but the token stays stored for a later run of the service.
        ActivityManager.getMyMemoryState(myProcess);
        //  True if your app is in foreground.
        boolean foreground = myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        //  If your app is in the foreground, start the service
        if (foreground){
            startService(new Intent(this, RegistrationIntentService.class));
        } else {
            Timber.i("App is in background, service not started");
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Timber.i("onMessageReceived");
        MyHandler myHandler = new MyHandler(getApplicationContext());
        myHandler.onPushNotificationReceived(message);
    }

}
