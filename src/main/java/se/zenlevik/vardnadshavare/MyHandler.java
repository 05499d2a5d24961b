/*
 * Turns an incoming Firebase data message into a system notification that reopens MainActivity
 * with the message's identifiers as extras. onPushNotificationReceived pulls nine fields from the
 * payload and passes them to sendNotification. That method makes sure the channel exists, wraps
 * the Intent in a PendingIntent and posts the notification. The context given to the constructor
 * supplies the system service, the resources and the PendingIntent owner.
 */
package se.zenlevik.vardnadshavare;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import timber.log.Timber;

public class MyHandler {
    private final Context ctx;

    public MyHandler(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Any argument is null when the payload lacks that key; msg serves as both the collapsed text
     * and the expanded big text.
     */
    private void sendNotification(String msg, String studentid, String schoolid, String classid, String pushItemId, String pushType, String linkbackurl, String messageid, String messagecorrelationid) {

        Timber.d("sendNotification, msg: %s", msg);
        Intent intent = new Intent(ctx, MainActivity.class);

        NotificationManager notificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId  = ctx.getString(R.string.notification_channel_id_default);
        String channelDescription = ctx.getString(R.string.notification_channel_default_description);

        intent.putExtra("studentId", studentid);
        intent.putExtra("schoolId", schoolid);
        intent.putExtra("classId", classid);
        intent.putExtra("pushItemId", pushItemId);
        intent.putExtra("pushType", pushType);
        intent.putExtra("linkbackurl",linkbackurl);
        intent.putExtra("messageid",messageid);
        intent.putExtra("messagecorrelationid",messagecorrelationid);
        // If a MainActivity is already in the task, the activities above it are removed before it
        // receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Channels exist only from Android O on; creating a channel again with an existing id does
        // not reset settings the user changed, so doing it for every notification keeps them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelDescription,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Vårdnadshavar notifieringar");
            channel.enableLights(true);
            channel.setLightColor(0xDD4A2B);
            channel.setVibrationPattern(new long[]{0, 250});
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);

        }

        // The int cast keeps the low 32 bits of the millisecond clock, so the value can be
        // negative and repeats every 2^32 ms, about 49.7 days. It serves as both request code and
        // notification id, so each notification keeps its own extras instead of
        // FLAG_UPDATE_CURRENT overwriting older ones; two messages in one millisecond share an id
        // and the second replaces the first.
        int uniqueID = (int) System.currentTimeMillis(); // Give a unique value for every notification

        int pendingIntentFlags;

        // From Android S a PendingIntent must state its mutability; FLAG_IMMUTABLE stops the
        // holder from filling in the Intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        PendingIntent contentIntent = PendingIntent.getActivity(ctx,
                uniqueID, intent, pendingIntentFlags);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Skolplattformen Stockholm")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setSound(defaultSoundUri)
                        .setVibrate(new long[]{0, 250})
                        .setColor(Color.rgb(221, 74, 43))
                        .setContentText(msg)
                        .setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);

        Timber.d("sendNotification, notifying: " + uniqueID + ", msg: " + msg);
        notificationManager.notify(uniqueID, mBuilder.build());

    }

    /**
     * Each field is read by key from the data map; a missing key gives null, which is passed on as
     * a null extra.
     */
    public void onPushNotificationReceived(RemoteMessage remoteMessage) {
        Timber.d("onPushNotificationReceived");
        sendNotification(remoteMessage.getData().get("message"),
                remoteMessage.getData().get("studentId"),
                remoteMessage.getData().get("schoolId"),
                remoteMessage.getData().get("classId"),
                remoteMessage.getData().get("pushItemId"),
                remoteMessage.getData().get("pushType"),
                remoteMessage.getData().get("linkbackurl"),
                remoteMessage.getData().get("messageid"),
                remoteMessage.getData().get("messagecorrelationid"));
    }
}
