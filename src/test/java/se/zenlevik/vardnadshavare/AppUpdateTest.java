/*
 * Checks MainActivity's in-app update rules. A static mock makes AppUpdateManagerFactory.create
 * return the Play Core library's FakeAppUpdateManager. Each test offers version 42 with a given
 * type, priority and staleness, then launches the activity and idles the main looper so the
 * update-check callbacks run. It then asserts on the fake's dialog, flow or install state. A
 * declined flexible version is read back from default shared preferences under
 * PREFS_KEY_DECLINED_VERSION_CODE.
 */
package se.zenlevik.vardnadshavare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;
import static se.zenlevik.vardnadshavare.MainActivityTest.find;
import static se.zenlevik.vardnadshavare.MainActivityTest.launch;
import static se.zenlevik.vardnadshavare.MainActivityTest.web;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
  /**
   * The update-flow request code that the tests pass to onActivityResult to replay the flow's
   * result. Other codes reload the page.
   */
  static final int REQUEST_APP_UPDATE_FLOW = 9002;

  FakeAppUpdateManager playStore;
  MockedStatic<AppUpdateManagerFactory> factory;
  SharedPreferences prefs;

  /** The Play Store is the host's: its own testing fake stands in for it. */
  @Before
  public void setUp() {
    playStore = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
    // The static mock stays registered on this thread until tearDown closes it. Without that
    // close, Mockito rejects the next test's mockStatic on the same class.
    factory = mockStatic(AppUpdateManagerFactory.class);
    factory.when(() -> AppUpdateManagerFactory.create(any())).thenReturn(playStore);
    prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  @After
  public void tearDown() {
    factory.close();
  }

  MainActivity start() {
    MainActivity activity = launch();
    // Runs the queued update-info listeners, which start any dialog or flow.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /**
   * 42 is the offered version code, which the declined-version assertions compare against.
   */
  void offer(int type, int priority, int stalenessDays) {
    playStore.setUpdateAvailable(42, type);
    playStore.setUpdatePriority(priority);
    playStore.setClientVersionStalenessDays(stalenessDays);
  }

  @Test
  public void declinedFlexibleUpdateIsNotOfferedAgain() {
    offer(AppUpdateType.FLEXIBLE, 3, 0);
    MainActivity activity = start();
    assertTrue(playStore.isConfirmationDialogVisible());

    playStore.userRejectsUpdate();
    // A cancel under the update request code stores the offered version and shows a toast naming
    // it.
    activity.onActivityResult(REQUEST_APP_UPDATE_FLOW, Activity.RESULT_CANCELED, null);
    assertEquals(42, prefs.getInt("PREFS_KEY_DECLINED_VERSION_CODE", 0));
    assertEquals("Avböjde version: 42", ShadowToast.getTextOfLatestToast());

    // The relaunch sees version 42 already declined, so no flexible dialog opens.
    start();
    assertFalse(playStore.isConfirmationDialogVisible());
  }

  @Test
  public void immediateUpdateStartsDespiteADeclinedVersion() {
    prefs.edit().putInt("PREFS_KEY_DECLINED_VERSION_CODE", 42).apply();
    // Priority 5 immediate is offered even though preferences already hold 42 as declined.
    offer(AppUpdateType.IMMEDIATE, 5, 0);
    start();
    assertTrue(playStore.isImmediateFlowVisible());
  }

  @Test
  public void stalenessBelowItsThresholdStartsNothing() {
    // Traced thresholds: flexible at priority 2 with staleness 0 starts nothing. Immediate at
    // priority 4 starts nothing at 2 days of staleness and starts the flow at 3.
    offer(AppUpdateType.FLEXIBLE, 2, 0);
    start();
    assertFalse(playStore.isConfirmationDialogVisible());

    offer(AppUpdateType.IMMEDIATE, 4, 2);
    start();
    assertFalse(playStore.isImmediateFlowVisible());
    offer(AppUpdateType.IMMEDIATE, 4, 3);
    start();
    assertTrue(playStore.isImmediateFlowVisible());
  }

  @Test
  public void downloadedUpdateAsksForRestart() {
    offer(AppUpdateType.FLEXIBLE, 3, 0);
    MainActivity activity = start();
    playStore.userAcceptsUpdate();
    playStore.downloadStarts();
    playStore.downloadCompletes();
    // Idling delivers the install-state update, which shows the restart snackbar.
    shadowOf(Looper.getMainLooper()).idle();

    assertNotNull(find(activity, activity.getString(R.string.update_downloaded)));
    find(activity, activity.getString(R.string.restart)).performClick();
    assertTrue(playStore.isInstallSplashScreenVisible());
  }

  @Test
  public void otherRequestCodesReloadThePage() {
    MainActivity activity = start();
    // 9000 is not the update code, so the activity reloads the WebView exactly once.
    activity.onActivityResult(9000, Activity.RESULT_OK, null);
    assertEquals(1, web(activity).getReloadInvocations());
  }
}
