/*
 * Methods exposed to JavaScript in the WebView. registerPush hands a user id to the activity.
 * getBase64FromBlobData takes a data URL, writes the decoded bytes to a file in the cache
 * directory, copies that file into the public Downloads collection, and then shows a notification
 * and a toast. The companion builds the JavaScript that fetches a blob URL, reads it as a data URL
 * and calls back through an object named Android. That snippet works only in a WebView where this
 * class is registered under that name.
 */
package se.zenlevik.vardnadshavare

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import se.zenlevik.vardnadshavare.notification.AppNotificationManager

import timber.log.Timber

class WebAppInterface(private val activity: MainActivity,
                      private val notificationManager: AppNotificationManager) {

    /**
     * Called from page JavaScript; the user id may be null and is passed on unchanged.
     */
    @JavascriptInterface
    fun registerPush(userid: String?) {
        Timber.d("Notif: registerPush: $userid")
        activity.registerPushUserId(userid)
    }

    @JavascriptInterface
    fun getBase64FromBlobData(base64Data: String) {
        Timber.d("getBase64FromBlobData")
        convertBase64StringToPdfAndStoreIt(base64Data)
    }

    /**
     * Decodes a base64 data url, stores it in the cache dir and copies it to Downloads.
     */
    private fun convertBase64StringToPdfAndStoreIt(base64Data: String) {
        Timber.d("convertBase64StringToPdfAndStoreIt")
        // Input without the ;base64, marker is ignored and nothing is saved or shown.
        if (base64Data.contains(";base64,")) {
            // For data:text/calendar;base64,<payload> the first piece becomes text/calendar after
            // the prefix removals, and the second piece is the payload. If the marker appears more
            // than once, only the first two pieces are used.
            val mimetype = base64Data.split(";base64,").getOrNull(0)?.removePrefix("^")?.removePrefix("data:")
            val base64String = base64Data.split(";base64,").getOrNull(1)
            val timestamp = SimpleDateFormat("yyMMdd-HHmmss", Locale.getDefault()).format(Date())
            val mime = MimeTypeMap.getSingleton()
            // The extension is null for a MIME type the map does not know, and the string template
            // in the fallback name then writes the text null.
            val extension = mime.getExtensionFromMimeType(mimetype)

            // The timestamp has one-second resolution, so two saves of the same type within one
            // second get the same name.
            val filename = when {
                mimetype == "application/pdf" -> "Schema $timestamp.pdf"
                mimetype == "text/calendar" -> "importEvent $timestamp.ics"
                else -> "Skolplattformen $timestamp.$extension"
            }
            val docType = when {
                mimetype == "application/pdf" -> "Schema"
                mimetype == "text/calendar" -> "Kalender"
                else -> "Skolplattformen"
            }
            if (mimetype != null && base64String != null) {
                val file = File(activity.cacheDir, filename)
                // If the file already exists, createNewFile just returns false; the stream below
                // opens without append and replaces the old contents.
                file.createNewFile()

                // Malformed Base64 makes decode throw IllegalArgumentException, which is not
                // caught here.
                val bytes = Base64.decode(base64String, Base64.DEFAULT)
                val size = bytes.size
                FileOutputStream(file, false).use { outStream ->
                    outStream.write(bytes)
                    outStream.flush()
                }

                // The notification and toast appear only when the copy produced a URI; docType
                // fills the placeholder in the file_downloaded string.
                copyFileToDownloads(activity, file, filename, mimetype, size)?.let {

                    val textDownload = activity.getString(R.string.file_downloaded, docType).trim()
                    notificationManager.showDownloadsNotification(
                            uri = it,
                            requestCode = Toast.LENGTH_LONG,
                            title = textDownload,
                            contentText = filename,
                            mimeType = mimetype
                    )
                    Toast.makeText(activity, textDownload, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Returns the URI the bytes were copied to, or null. On API 29 and later it inserts a
     * MediaStore Downloads row with name, type and size. Below that, it asks FileProvider for a
     * URI to a same-named file in the public Downloads directory, under the authority package name
     * plus .provider. FileProvider throws IllegalArgumentException if its configured paths do not
     * cover that directory.
     */
    private fun copyFileToDownloads(
            context: Context,
            downloadedFile: File,
            name: String,
            mime: String,
            size: Int
    ): Uri? {
        val resolver = context.contentResolver
        val uri: Uri?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Timber.d("copyFileToDownloads(), API >= 29 (Q)")
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.SIZE, size)
            }
            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
        } else {
            Timber.d("copyFileToDownloads(), API <= 28 (P)")
            val authority = "${context.packageName}.provider"
            uri = FileProvider.getUriForFile(context, authority, File(DOWNLOAD_DIR, name))
        }

        if (uri != null) {
            Timber.d("copyFileToDownloads(), uri to file copy: $uri")
            // openOutputStream can return null; the safe calls then skip every write, although the
            // input is still read to the end.
            resolver.openOutputStream(uri).use { output ->
                val buffer = ByteArray(1024)
                var read: Int
                BufferedInputStream(FileInputStream(downloadedFile.absoluteFile)).use { inputStream ->

                    while (((inputStream.read(buffer, 0, buffer.size)).also { read = it }) != -1)
                        output?.write(buffer, 0, read)

                    output?.flush()
                }
            }
        }
        return uri
    }

    companion object {
        /**
         * Resolved once, when the companion is first initialised.
         */
        private val DOWNLOAD_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

        /**
         * Returns a javascript: URL for the WebView to load. For a blob URL, the script sends the
         * data URL back only when the request returns status 200; any other status produces no
         * callback. Any other URL gives a script that only logs to the console.
         */
        fun getBase64StringFromBlobUrl(url: String): String {
            return if (url.startsWith("blob")) {
                Timber.d("getBase64StringFromBlobUrl: $url")
                "javascript: var xhr = new XMLHttpRequest();" +
                        "xhr.open('GET', '$url', true);" +
                        "xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {" +
                        "    if (this.status == 200) {" +
                        "        var blobData = this.response;" +
                        "        var reader = new FileReader();" +
                        "        reader.readAsDataURL(blobData);" +
                        "        reader.onloadend = function() {" +
                        "            base64data = reader.result;" +
                        "            Android.getBase64FromBlobData(base64data);" +
                        "        }" +
                        "    }" +
                        "};" +
                        "xhr.send();"
            } else {
                Timber.d("getBase64StringFromBlobUrl, not a Blob URL: $url")
                "javascript: console.log('It is not a Blob URL');"
            }
        }
    }
}
