package se.zenlevik.vardnadshavare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;
import static se.zenlevik.vardnadshavare.MainActivityTest.launch;
import static se.zenlevik.vardnadshavare.MainActivityTest.web;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.net.BindException;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import notificationhub.StandInHubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  static boolean hubStarted;

  /**
   * Static mocks opened in setUp are active on the test thread only until they are closed in
   * tearDown.
   */
  MockedStatic<GoogleApiAvailability> api;
  MockedStatic<FirebaseMessaging> fcm;
  /**
   * These are what the static getInstance calls return; each test stubs the behaviour it needs on
   * these instances.
   */
  GoogleApiAvailability playServices = mock(GoogleApiAvailability.class);
  FirebaseMessaging messaging = mock(FirebaseMessaging.class);
  SharedPreferences prefs;

  /** Play services and FCM are the host's: stand in for them, and start the stand-in hub once. */
  @Before
  public void setUp() throws Exception {
    if (!hubStarted) {
      String connection = RegistrationIntentService.NOTIFICATION_HUB_CONNECTION_STRING;
      try {
        // Listens on port 443, the default port of the https URLs the NotificationHub client
        // builds. It checks signatures with the text after "SharedAccessKey=" (16 characters) up
        // to the end of the app's connection string, so the app's own signed requests pass.
        StandInHubServer.start(443, "target/hub/keystore.jks", "changeit",
            connection.substring(connection.indexOf("SharedAccessKey=") + 16));
      } catch (BindException alreadyRunning) {
        // started by an earlier sandbox of this JVM
      }
      // Set also when the port was already bound, so later tests do not try to bind it again.
      hubStarted = true;
    }
    // mockStatic registers per thread; without the close calls in tearDown, the next test's
    // mockStatic of the same class would fail because a static mock is still registered.
    api = mockStatic(GoogleApiAvailability.class);
    api.when(GoogleApiAvailability::getInstance).thenReturn(playServices);
    fcm = mockStatic(FirebaseMessaging.class);
    fcm.when(FirebaseMessaging::getInstance).thenReturn(messaging);
    // The same default preferences the app writes; the tests seed and read them directly.
    prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  @After
  public void tearDown() {
    api.close();
    fcm.close();
  }

  /** Runs the started RegistrationIntentService as the system would, with FCM's current token. */
  void runRegistration(Intent intent, String token, BooleanSupplier done) throws Exception {
    // Tasks.forResult gives an already completed task, so the service gets the token without
    // waiting on FCM.
    when(messaging.getToken()).thenReturn(Tasks.forResult(token));
    // Removing tags lets the wait below tell a fresh write from the one left by an earlier run.
    prefs.edit().remove("tags").apply();
    // Calls onHandleIntent directly on the test thread instead of letting the service queue it, so
    // the registration starts before this method goes on.
    Robolectric.buildService(RegistrationIntentService.class, intent).create().get()
        .onHandleIntent(intent);
    // Runs work the service posted to the main looper before polling starts.
    shadowOf(Looper.getMainLooper()).idle();
    // Polls at most 200 times 50 ms, about 10 seconds, until done holds and tags were written
    // again. If that never happens it returns quietly, and the assertions after it fail instead.
    for (int i = 0; i < 200 && !(done.getAsBoolean() && prefs.contains("tags")); i++) {
      Thread.sleep(50);
    }
  }

  @Test
  public void registerPushRegistersWithTheHubAndKeepsTheTags() throws Exception {
    // SUCCESS lets registerPush get past the Play services check.
    when(playServices.isGooglePlayServicesAvailable(any())).thenReturn(ConnectionResult.SUCCESS);
    MainActivity activity = launch();
    ((WebAppInterface) web(activity).getJavascriptInterface("Android")).registerPush("user1");

    assertEquals("user1", prefs.getString("userid", null));
    // A single registerPush call both requests the notification permission and starts the
    // registration service.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    Intent started = shadowOf(activity).getNextStartedService();
    assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());

    // Seeds FCMtoken as onNewToken would, matching the token that getToken returns.
    prefs.edit().putString("FCMtoken", "token1").apply();
    runRegistration(started, "token1", () -> prefs.contains("registrationID"));
    String first = prefs.getString("registrationID", null);
    assertNotNull(first);
    // The tags kept locally equal the user id passed to registerPush.
    assertEquals("user1", new AzureRESTAPI().getLocalTags(activity));

    // onNewToken stores a new token before the service runs: the hub still gets it.
    prefs.edit().putString("FCMtoken", "token2").apply();
    runRegistration(started, "token2", () -> !first.equals(prefs.getString("registrationID", first)));
    String second = prefs.getString("registrationID", null);
    assertNotEquals(first, second);
    assertEquals("token2", prefs.getString("registeredFCMtoken", null));
    assertEquals("user1", new AzureRESTAPI().getLocalTags(activity));

    // done is always true here, so this run waits only until tags are written again; with token2
    // already registered, the id is expected to stay the same.
    runRegistration(started, "token2", () -> true);
    assertEquals(second, prefs.getString("registrationID", null));
    assertEquals("user1", new AzureRESTAPI().getLocalTags(activity));
  }

  @Test
  public void registrationNeedsPlayServicesAUserIdAndAToken() {
    MainActivity activity = launch();
    Dialog dialog = mock(Dialog.class);
    // SERVICE_MISSING with a resolvable error: Play services' own error dialog, here a mock, is
    // expected to be shown and no service started.
    when(playServices.isGooglePlayServicesAvailable(any())).thenReturn(ConnectionResult.SERVICE_MISSING);
    when(playServices.isUserResolvableError(anyInt())).thenReturn(true);
    when(playServices.getErrorDialog(any(android.app.Activity.class), anyInt(), anyInt())).thenReturn(dialog);
    activity.registerPushUserId("user1");
    verify(dialog).show();
    assertNull(shadowOf(activity).getNextStartedService());
    assertFalse(activity.isFinishing());

    // The same error but not resolvable: a toast and finishing the activity are expected instead.
    when(playServices.isUserResolvableError(anyInt())).thenReturn(false);
    activity.registerPushUserId("user1");
    // Idles the main looper so the posted toast and finish take effect before they are checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
    assertEquals("This device is not supported by Google Play Services.",
        ShadowToast.getTextOfLatestToast());

    // userid is saved, but no token: the service ends without asking FCM.
    Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleIntent(null);
    fcm.verify(FirebaseMessaging::getInstance, never());
  }

  @Test
  public void newTokenIsSavedAndRegisteredOnlyInTheForeground() {
    Application app = RuntimeEnvironment.getApplication();
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
    process.pid = Process.myPid();
    // Reports this process as cached, a background importance, through the shadow
    // ActivityManager's running-process list.
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    MyInstanceIDService service = Robolectric.buildService(MyInstanceIDService.class).create().get();

    // In the background the token is only stored; no service start is recorded on the application.
    service.onNewToken("token1");
    assertEquals("token1", prefs.getString("FCMtoken", null));
    assertNull(shadowOf(app).getNextStartedService());

    // Changes the importance on the same process record that was handed to the shadow, before the
    // second token arrives.
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    service.onNewToken("token2");
    assertEquals("token2", prefs.getString("FCMtoken", null));
    // In the foreground the token is stored and RegistrationIntentService is started.
    assertEquals(RegistrationIntentService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void pushReceivedPostsANotificationThatOpensTheApp() {
    Application app = RuntimeEnvironment.getApplication();
    // Data as the hub sends it: message becomes the notification text, and the other fields must
    // come back as extras of the intent that opens the app.
    Map<String, String> data = Map.of("message", "Ny nyhet", "studentId", "s1",
        "pushType", "SchoolNews", "linkbackurl", "https://etjanst.zenlevik.se/Nyhet/1");
    Robolectric.buildService(MyInstanceIDService.class).create().get()
        .onMessageReceived(new RemoteMessage.Builder("hub@fcm").setData(data).build());

    Notification notification =
        shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("default", notification.getChannelId());
    assertEquals("Ny nyhet", notification.extras.getString(Notification.EXTRA_TEXT));
    // getSavedIntent gives the intent that the content PendingIntent was made from.
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    // Every field except message must be passed on unchanged as a string extra, for example
    // studentId s1 and pushType SchoolNews.
    for (Map.Entry<String, String> field : data.entrySet()) {
      if (!field.getKey().equals("message")) {
        assertEquals(field.getValue(), open.getStringExtra(field.getKey()));
      }
    }
  }
}
