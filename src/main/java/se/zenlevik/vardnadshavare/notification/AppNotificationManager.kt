package se.zenlevik.vardnadshavare.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import javax.inject.Inject
import javax.inject.Singleton
import se.zenlevik.vardnadshavare.R
import timber.log.Timber

/**
 * Used for handling notifications in various ways. It can
 *
 * 1. Create Notification channels
 * 2. Generate and send notification
 *
 */
@Singleton
class AppNotificationManager
/**
 * Built once per process; creating the channels here means they exist before any notification is
 * posted.
 */
@Inject
constructor(
    private val appContext: Context
) {
    private val notificationManager: NotificationManager =
        appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Channel IDs come from resources so they stay the same across launches; the user's
    // per-channel settings are stored against the ID.
    private val channelDefaultId: String =
        appContext.getString(R.string.notification_channel_id_default)
    private val channelDefaultDesc: String =
        appContext.getString(R.string.notification_channel_default_description)
    private val channelDownloadsId: String =
        appContext.getString(R.string.notification_channel_id_downloads)
    private val channelDownloadsDesc: String =
        appContext.getString(R.string.notification_channel_downloads_description)

    private val alarmSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    // Android vibration patterns alternate pause and vibrate, so this waits 300 ms and then
    // vibrates for 500 ms.
    private val vibratePattern = longArrayOf(300L, 500L)
    // Every notification shares this key, so the system can bundle them into one group.
    private val groupKey: String = "se.zenlevik.vardnadshavare.notification"

    // Starts from a value based on the current minute.
    private var notificationId: Int = (System.currentTimeMillis() / 60000).toInt()

    init {
        Timber.d("Notifications: init()")
        createNotificationChannels()
    }

    /**
     * Creates notification channels that are used for incoming notifications.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Timber.d("Notifications: createNotificationChannels()")
            createNotificationChannel(
                channelDefaultId,
                channelDefaultDesc,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            createNotificationChannel(
                channelDownloadsId,
                channelDownloadsDesc,
                NotificationManager.IMPORTANCE_DEFAULT
            )
        }
    }

    /**
     * Creates a notification channel.
     *
     * @param id Unique ID of the channel.
     * @param name Name of the channel as show in settings.
     * @param importance The importance of the channel.
     */
    private fun createNotificationChannel(id: String, name: CharSequence, importance: Int) {
        // Create the channel object with the unique ID, name, and importance field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Lights, colour and vibration set here are fixed once the channel is first
            // registered.
            val channel = NotificationChannel(id, name, importance)
            channel.enableLights(true)
            channel.setLightColor(Color.BLUE)
            channel.enableVibration(true)
            channel.vibrationPattern = vibratePattern
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Builds an intent and shows notification after file downloads successfully
     *
     * @param uri to file
     * @param requestCode Request code of the pending intent
     * @param title Notification title
     * @param contentText Notification content text
     * @param mimeType Mime type of the file
     */
    fun showDownloadsNotification(
        uri: Uri,
        requestCode: Int,
        title: String,
        contentText: String,
        mimeType: String
    ) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            // Lets the app that opens the file read the content URI without holding its own
            // permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Android 12 and later require an explicit mutability flag, and immutable stops the
        // receiver from altering the intent.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            requestCode,
            intent,
            flags
        )
        showNotification(pendingIntent, channelDownloadsId, title, contentText)
    }

    /**
     * Builds and shows the notification.
     *
     * @param pendingIntent Pendingintent used for notification.
     * @param channelId Notification channel to be used.
     * @param title Notification title
     * @param contentText Notification content text
     */
    private fun showNotification(pendingIntent: PendingIntent, channelId: String, title: String, contentText: String) {
        // Registering a channel whose ID already exists does not reset its behaviour, so repeating
        // this before each notification is harmless.
        createNotificationChannels()

        // From Android O the channel decides sound, vibration and lights, so setSound and
        // setVibrate below only take effect on older versions.
        val notificationBuilder = NotificationCompat.Builder(appContext, channelId)
            /* Set image and text when notification is minimized*/
            .setSmallIcon(R.drawable.ic_small_icon)
            .setContentTitle(title)
            /* Groups notifications
             */
            .setGroup(groupKey)
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            /* Call device to auto remove notifications from notification drawer when tapped on*/
            .setAutoCancel(true)
            .setSound(alarmSound)
            .setVibrate(vibratePattern)
            // Sets correct branding color
            .setColor(ContextCompat.getColor(appContext, R.color.stadenOrange))

        // Post-increment gives every notification a new ID, so a new download never replaces an
        // earlier one's notification. The start value counts minutes, for example
        // 1,800,000,000,000 ms / 60000 = 30,000,000, which fits in an Int.
        notificationManager.notify(notificationId++, notificationBuilder.build())
    }
}
