/*
 * Registers this device with an Azure Notification Hub, with the stored user id as a tag, and
 * keeps that registration matched to the Firebase token. onHandleIntent checks that "userid" and
 * "FCMtoken" are stored and asks Firebase for the current token. On success it hands both to the
 * private onHandleIntent on a separate thread. That method picks its case from the
 * "registrationID" and "registeredFCMtoken" preferences and rewrites them after a successful
 * registration, so these keys carry state between runs.
 */
package se.zenlevik.vardnadshavare;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.Registration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class RegistrationIntentService extends IntentService {

    /**
     * Name of the worker thread
     */
    private static final String TAG = "RegIntentService";

    /**
     * Hub name and connection string given to every NotificationHub built below.
     */
    static final String NOTIFICATION_HUB_NAME = "utbf-hub";
    static final String NOTIFICATION_HUB_CONNECTION_STRING =
            "Endpoint=sb://notification-namespace.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<SHARED_ACCESS_KEY>";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.i("Notif: onHandleIntent, %s", intent);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        String userid = settings.getString("userid", null);
        String FCM_token = settings.getString("FCMtoken", null);

        Timber.d("Notif: userid (1): %s",userid);
        Timber.d("Notif: local FCM_token: %s",FCM_token);

        // The stored token only gates this run; the token actually registered is the one Firebase
        // returns below.
        if ((userid==null) || (FCM_token==null)) {
            Timber.w("Notif: userid or FCM_token missing, exiting!");
            return;
        }

        // getToken completes asynchronously, so this method returns before registration happens;
        // the catch covers only errors raised while starting the request, not those inside the
        // listener.
        try {
            // Fetch the current FCM token
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Timber.w(task.getException(), "Notif: Fetching FCM registration token failed");
                            return;
                        } else {

                            String serverToken = task.getResult();

                            Timber.d("Notif: server FCM_token: %s", serverToken);

                            // Task listeners run on the main thread by default, so the blocking
                            // hub and REST calls move to a new single-thread executor; shutdown
                            // lets the queued task finish and then ends the thread.
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.execute(() -> {
                                // background thread here...
                                onHandleIntent(userid, serverToken);
                            });
                            executor.shutdown();

                        }
                    });

        }catch(Exception exception){
            Timber.e(exception, "Notif: Failed to complete token refresh: %s", exception.getLocalizedMessage());
        }
    }

    /**
     * Handles three cases. With no stored registration id, the device registers for the first
     * time. With a stored id but a token other than the one registered, it re-registers and carries
     * the tags over. Otherwise only the local tags are refreshed.
     */
    private void onHandleIntent(String userid, String FCM_token) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        Timber.d("Notif: userid (2): %s",userid);
        Timber.d("Notif: FCM_token (2): %s",FCM_token);


        try {

            // A null here means this device has never completed a hub registration.
            String registrationIDString = settings.getString("registrationID", null);
            String msg = "";
            if( registrationIDString == null) {
                //Create Hub
                NotificationHub hub = new NotificationHub(NOTIFICATION_HUB_NAME, NOTIFICATION_HUB_CONNECTION_STRING, this);
                Timber.i("Attempting to register with NH using token: %s", FCM_token);
                // Blocking network call; userid is passed as the registration's tag.
                Registration regs = hub.register(FCM_token,userid);
                String registrationID = regs.getRegistrationId();
                msg = "Registered Successfully - RegId: " + registrationID;

                AzureRESTAPI restapi = new AzureRESTAPI();

                restapi.getTagsAndSaveLocally(this, registrationID, userid);

                //Save NH data to Preferences
                if (registrationID != null && FCM_token != null) {
                    // Preferences are written only after register has returned, so an exception
                    // leaves the old state and the next run repeats the attempt.
                    settings.edit().putString("registrationID", registrationID).apply();
                    settings.edit().putString("registeredFCMtoken", FCM_token).apply();
                }

            } else if (!settings.getString("registeredFCMtoken","").equals(FCM_token)) {
                NotificationHub hub = new NotificationHub(NOTIFICATION_HUB_NAME, NOTIFICATION_HUB_CONNECTION_STRING, this);
                Timber.i("Attempting to register with NH using new token: %s", FCM_token);

                AzureRESTAPI restapi = new AzureRESTAPI();

                // Called before register so the getLocalTags result passed below reflects the old
                // registration id.
                restapi.getTagsAndSaveLocally(this, registrationIDString, userid);

                Registration regs = hub.register(FCM_token, userid, restapi.getLocalTags(this));
                String registrationID = regs.getRegistrationId();

                msg = "Re-registered Successfully - RegId: " + registrationID;

                if (registrationID != null && FCM_token != null) {
                    settings.edit().putString("registrationID", registrationID).apply();
                    settings.edit().putString("registeredFCMtoken", FCM_token).apply();
                }

            } else {
                registrationIDString = settings.getString("registrationID", null);

                AzureRESTAPI restapi = new AzureRESTAPI();

                restapi.getTagsAndSaveLocally(this, registrationIDString, userid);

                msg = "Previously Registered - RegId: " + registrationIDString;
            }
            Timber.i(msg);
        }catch(Exception exception){
            Timber.e(exception, "Failed to complete token refresh: " + exception.getLocalizedMessage());
        }
    }
}
