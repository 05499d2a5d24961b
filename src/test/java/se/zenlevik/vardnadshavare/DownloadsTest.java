/*
 * Exercises MainActivity's file downloads under Robolectric. Three paths are covered: the WebView
 * DownloadListener queuing DownloadManager requests, the storage-permission path below API 33, and
 * blob URLs that pass through the JavaScript interface, are written to the cache and MediaStore
 * Downloads, and are announced by toast and notification. The helpers download and saveBlob reduce
 * each case to the chosen file name, or to null when nothing was queued or inserted. This lets
 * most asserts compare names. Generated names end in six digits, a dash and six digits.
 */
package se.zenlevik.vardnadshavare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.zenlevik.vardnadshavare.MainActivityTest.find;
import static se.zenlevik.vardnadshavare.MainActivityTest.launch;
import static se.zenlevik.vardnadshavare.MainActivityTest.web;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import se.zenlevik.vardnadshavare.notification.AppNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
  /**
   * Every download uses this URL, and cookies are set for it.
   */
  static final String FILE_URL = "https://etjanst.zenlevik.se/fil";

  MainActivity activity;

  @Before
  public void setUp() {
    // The host's MIME table, which Robolectric leaves empty.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ics", "text/calendar");
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    activity = launch();
  }

  /**
   * Fires the listener with content length 10 and returns the title of the newest request.
   * Requests accumulate within one test, so the last one is read, not the first.
   */
  String download(String url, String contentDisposition, String mimeType) {
    web(activity).getDownloadListener()
        .onDownloadStart(url, "Agent/1", contentDisposition, mimeType, 10);
    ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
    if (manager.getRequestCount() == 0) {
      return null;
    }
    return shadowOf(manager.getRequest(manager.getRequestCount() - 1)).getTitle().toString();
  }

  @Test
  public void downloadListenerEnqueuesTheFileWithSession() {
    // The cookie must exist before the download starts, because the request copies CookieManager's
    // cookie for the URL.
    CookieManager.getInstance().setCookie(FILE_URL, "session=1");
    assertEquals("a.pdf", download(FILE_URL, "attachment; filename=\"a.pdf\"", "application/pdf"));
    ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
    List<Pair<String, String>> headers = shadowOf(manager.getRequest(0)).getRequestHeaders();
    // Header names are matched with exact case, as added: "cookie" in lowercase, "User-Agent"
    // capitalised.
    assertTrue(headers.contains(Pair.create("cookie", "session=1")));
    assertTrue(headers.contains(Pair.create("User-Agent", "Agent/1")));
    assertEquals(activity.getString(R.string.downloading_file), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadFileNameRules() {
    // The filename is percent-decoded as UTF-8, so "%C3%85rsplan" becomes "Årsplan".
    assertEquals("Årsplan.pdf", download(FILE_URL,
        "attachment; filename=\"%C3%85rsplan.pdf\"; charset=UTF-8", "application/pdf"));
    // Path components are stripped, leaving only "a.pdf".
    assertEquals("a.pdf", download(FILE_URL, "attachment; filename=\"../../a.pdf\"", null));
    // With no disposition, the name is the last segment of the UniqueId value plus the extension
    // mapped from the MIME type.
    assertEquals("doc.pdf", download(FILE_URL + "?UniqueId=x/doc", null, "application/pdf"));
    // A name of ".." is rejected and replaced by a generated name with the generic prefix.
    assertTrue(download(FILE_URL, "attachment; filename=\"..\"", "application/pdf")
        .matches("Skolplattformen \\d{6}-\\d{6}\\.pdf"));
  }

  @Test
  public void downloadErrorShowsTheErrorToast() {
    // "%zz" is not valid percent-encoding. Decoding fails, nothing is queued and the error toast
    // shows.
    assertNull(download(FILE_URL, "attachment; filename=\"%zz.pdf\"; charset=utf-8", null));
    assertEquals(activity.getString(R.string.error_while_downloading),
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadBelowApi33AsksForTheWritePermission() {
    // Forcing SDK_INT to 32 takes the pre-33 permission path. The finally block sets it back to 35
    // even when an assert fails.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
    try {
      String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      // With a rationale due, the download is not queued and the missing-permission snackbar shows
      // instead.
      shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
      assertNull(download(FILE_URL, "attachment; filename=\"a.pdf\"", null));
      shadowOf(Looper.getMainLooper()).idle();
      assertNotNull(find(activity, activity.getString(R.string.missing_storage_permission)));

      shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
      download(FILE_URL, "attachment; filename=\"a.pdf\"", null);
      // The request code is read from the shadow, so the test does not depend on its value.
      int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
      // Denied at once: the user chose not to be asked again, so the settings snackbar shows.
      activity.onRequestPermissionsResult(requestCode, new String[] {permission},
          new int[] {PackageManager.PERMISSION_DENIED});
      shadowOf(Looper.getMainLooper()).idle();
      assertNotNull(find(activity, activity.getString(R.string.missing_storage_settings)));

      download(FILE_URL, "attachment; filename=\"a.pdf\"", null);
      activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
          new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
      // A count of 1 proves that the two earlier attempts queued nothing and the grant queued the
      // pending download.
      assertEquals(1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
  }

  /**
   * Calls the interface method the way page JavaScript would. It returns the DISPLAY_NAME of the
   * first MediaStore insert made by this call, or null when none was made. Counting inserts
   * beforehand ignores earlier ones.
   */
  Uri saveBlob(String dataUrl) {
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    int before = resolver.getInsertStatements().size();
    ((WebAppInterface) web(activity).getJavascriptInterface("Android")).getBase64FromBlobData(dataUrl);
    List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
    if (inserts.size() == before) {
      return null;
    }
    return Uri.parse(inserts.get(before).getContentValues()
        .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
  }

  @Test
  public void blobIsSavedToCacheAndDownloadsAndNotified() throws Exception {
    web(activity).getDownloadListener()
        .onDownloadStart("blob:" + FILE_URL + "/1", "Agent/1", null, "application/pdf", 3);
    // A blob URL is not handed to DownloadManager. The activity loads JavaScript that calls
    // Android.getBase64FromBlobData.
    assertTrue(web(activity).getLastLoadedUrl().contains("Android.getBase64FromBlobData"));

    ByteArrayOutputStream downloads = new ByteArrayOutputStream();
    // The first insert is expected to get this Uri. Registering the stream captures what the
    // activity writes there.
    Uri saved = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
    shadowOf(activity.getContentResolver()).registerOutputStream(saved, downloads);
    String name = saveBlob("data:application/pdf;base64,JVBERg==").toString();

    // The prefix follows the MIME type: "Schema" for PDF, "importEvent" for calendar files, and
    // the generic prefix for PNG.
    assertTrue(name.matches("Schema \\d{6}-\\d{6}\\.pdf"));
    assertArrayEquals("%PDF".getBytes(), downloads.toByteArray());
    // The same decoded bytes also land in a cache file under the display name.
    assertArrayEquals("%PDF".getBytes(), Files.readAllBytes(new File(activity.getCacheDir(), name).toPath()));
    String text = activity.getString(R.string.file_downloaded, "Schema");
    assertEquals(text, ShadowToast.getTextOfLatestToast());
    Notification notification = shadowOf(activity.getSystemService(NotificationManager.class))
        .getAllNotifications().get(0);
    assertEquals("downloads", notification.getChannelId());
    assertEquals(text, notification.extras.getString(Notification.EXTRA_TITLE));
    // The notification opens the MediaStore Uri, not the cache file.
    assertEquals(saved, shadowOf(notification.contentIntent).getSavedIntent().getData());
  }

  @Test
  public void blobNamesFollowTheMimeTypeAndOtherInputIsIgnored() {
    assertTrue(saveBlob("data:text/calendar;base64,QkVHSU4=").toString()
        .matches("importEvent \\d{6}-\\d{6}\\.ics"));
    assertTrue(saveBlob("data:image/png;base64,iVBO").toString()
        .matches("Skolplattformen \\d{6}-\\d{6}\\.png"));
    // A data URL without ";base64" is ignored, and no insert happens.
    assertNull(saveBlob("data:text/plain,hej"));
  }

  @Test
  public void downloadsNotificationOpensTheFile() {
    AppNotificationManager notifications = activity.appNotificationManager;
    NotificationManager system = RuntimeEnvironment.getApplication()
        .getSystemService(NotificationManager.class);
    // Both channels exist right after launch, before any download.
    assertNotEquals(null, system.getNotificationChannel("default"));
    assertNotEquals(null, system.getNotificationChannel("downloads"));

    Uri file = Uri.parse("content://media/external/downloads/3");
    notifications.showDownloadsNotification(file, 1, "Titel", "fil.pdf", "application/pdf");
    // Distinct ids 1 and 2 give two notifications. A repeated id would replace the first.
    notifications.showDownloadsNotification(file, 2, "Titel", "fil2.pdf", "application/pdf");
    List<Notification> posted = shadowOf(system).getAllNotifications();
    assertEquals(2, posted.size());
    // The content intent is ACTION_VIEW carrying the file Uri and its MIME type.
    Intent view = shadowOf(posted.get(0).contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(file, view.getData());
    assertEquals("application/pdf", view.getType());
    assertEquals("downloads", posted.get(0).getChannelId());
  }
}
