/*
 * Drives MainActivity under Robolectric through launch, page-status callbacks, the bottom bar and
 * side menu, push-notification extras, Back and Up, and log out. Assertions are made on
 * ShadowWebView's recorded loads and calls. The static helpers launch, launcherIntent, web and
 * find are imported by the other test classes. The activity drops menu taps that come less than a
 * second apart, so the menu test advances the main looper 1100 ms between taps.
 */
package se.zenlevik.vardnadshavare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The start page, and the Back or Up target that NavigationHelper gives in several tests.
   */
  static final String HOME = "https://etjanst.zenlevik.se/vardnadshavare/inloggad2/hem";
  /**
   * The absence page. The report-absence menu item loads it with an added target parameter.
   */
  static final String ABSENCE = "https://stockholm-sso.skola24.se/nssso/saml-2.0/authenticate"
      + "?customer=https%3A%2F%2Flogin001.zenlevik.se&targetsystem=Skola24Widget";

  static MainActivity launch(Intent intent) {
    // setup() takes the activity through create, start, postCreate, resume and visible, as a real
    // launch would.
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  static Intent launcherIntent() {
    // The explicit class name makes the intent resolve to MainActivity. AppRun starts from it too.
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("se.zenlevik.vardnadshavare", MainActivity.class.getName());
  }

  static MainActivity launch() {
    return launch(launcherIntent());
  }

  static ShadowWebView web(MainActivity activity) {
    // ShadowWebView records loads, reloads, goBack and clear calls without any network.
    return shadowOf((WebView) activity.findViewById(R.id.activity_main_webview));
  }

  @Test
  public void startShowsTheScreenAndLoadsHome() {
    MainActivity activity = launch();
    assertEquals(HOME, web(activity).getLastLoadedUrl());
    WebView webView = activity.findViewById(R.id.activity_main_webview);
    assertTrue(webView.getSettings().getUserAgentString().endsWith(" VH(Android;1.0)"));
    assertTrue(web(activity).getJavascriptInterface("Android") instanceof WebAppInterface);
    assertNotNull(activity.navigationHelper);
    assertNotNull(activity.appNotificationManager);
    assertEquals("Skolplattformen", activity.getSupportActionBar().getTitle());
    assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomNavigationView).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.navigationMenu).getVisibility());
    // Loading is still visible because no onPageFinished has been delivered yet.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_layout).getVisibility());
  }

  /** The view that shows this text in the activity's window, such as a snackbar's. */
  static TextView find(MainActivity activity, String text) {
    ArrayList<View> found = new ArrayList<>();
    // Matches views whose text contains the given text, ignoring case. Returns the first match, or
    // null.
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return found.isEmpty() ? null : (TextView) found.get(0);
  }

  static void tap(Menu menu, int id) {
    // Runs the item's selection handling as a tap would.
    menu.performIdentifierAction(id, 0);
  }

  @Test
  public void pageStatusAndReload() {
    MainActivity activity = launch();
    WebView webView = activity.findViewById(R.id.activity_main_webview);
    WebViewClient client = web(activity).getWebViewClient();
    View loading = activity.findViewById(R.id.loading_layout);
    View error = activity.findViewById(R.id.error_layout);
    // Primes NavigationHelper with a GlobalCrisis notification URL, so the next finished page
    // yields a Back URL.
    activity.navigationHelper.onLoadNotificationUrl(HOME + "?pushType=GlobalCrisis");

    client.onPageStarted(webView, "https://etjanst.zenlevik.se/sida", null);
    client.onPageFinished(webView, "https://etjanst.zenlevik.se/sida");
    assertEquals(View.GONE, loading.getVisibility());
    // The finished page reached NavigationHelper: its rules now give a Back URL.
    assertEquals(HOME, activity.navigationHelper.getBackOrUpNavUrl());

    WebResourceRequest request = mock(WebResourceRequest.class);
    // Only a main-frame error switches to the error view.
    when(request.isForMainFrame()).thenReturn(true);
    when(request.getUrl()).thenReturn(Uri.parse("https://etjanst.zenlevik.se/fel"));
    client.onPageStarted(webView, "https://etjanst.zenlevik.se/fel", null);
    assertEquals(View.VISIBLE, loading.getVisibility());
    WebResourceError loadError = mock(WebResourceError.class);
    when(loadError.getDescription()).thenReturn("net::ERR_NAME_NOT_RESOLVED");
    client.onReceivedError(webView, request, loadError);
    assertEquals(View.GONE, loading.getVisibility());
    assertEquals(View.VISIBLE, error.getVisibility());

    // Loading another URL proves that reload uses the page that started, "/fel", not the last
    // loadUrl.
    webView.loadUrl("https://etjanst.zenlevik.se/annan");
    activity.findViewById(R.id.reloadButton).performClick();
    assertEquals("https://etjanst.zenlevik.se/fel", web(activity).getLastLoadedUrl());
    assertEquals(View.GONE, error.getVisibility());
    assertEquals(View.VISIBLE, loading.getVisibility());

    webView.loadUrl("https://etjanst.zenlevik.se/annan");
    // A tap on the action bar always loads the home page.
    activity.findViewById(R.id.action_bar).performClick();
    assertEquals(HOME, web(activity).getLastLoadedUrl());
  }

  @Test
  public void bottomBarLoadsPagesAndSlidesTheMenu() {
    MainActivity activity = launch();
    Menu bar = ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).getMenu();
    View menu = activity.findViewById(R.id.navigationMenu);

    // Menu toggles the side menu, and choosing a page closes it. Two Menu taps in a row leave it
    // closed.
    tap(bar, R.id.Menu);
    assertEquals(View.VISIBLE, menu.getVisibility());
    tap(bar, R.id.absence);
    assertEquals(ABSENCE, web(activity).getLastLoadedUrl());
    assertEquals(View.GONE, menu.getVisibility());

    tap(bar, R.id.Menu);
    tap(bar, R.id.home);
    assertEquals(HOME, web(activity).getLastLoadedUrl());
    assertEquals(View.GONE, menu.getVisibility());

    tap(bar, R.id.Menu);
    tap(bar, R.id.Menu);
    assertEquals(View.GONE, menu.getVisibility());
  }

  @Test
  public void menuItemsLoadPrintAndShowAbout() {
    MainActivity activity = launch();
    Menu bar = ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).getMenu();
    Menu menu = ((NavigationView) activity.findViewById(R.id.navigationMenu)).getMenu();
    // Each row pairs a menu item id with the exact URL it must load.
    Object[][] pages = {
        {R.id.report_absence, ABSENCE + "&target=0AC8F04C-E404-40C2-B2B8-A3783D2EF69A"},
        {R.id.planning, "https://start.unikum.net/SP/Login?entityID=https%3A%2F%2Flogin001.zenlevik.se&target=https%3A%2F%2Fstart.unikum.net%2Funikum%2Fstart.html&return=https%3A%2F%2Fstart.unikum.net%2Funikum%2Fstart.html%E2%80%8B"},
        {R.id.absence, ABSENCE},
        {R.id.documentation, "https://elevdokumentation.zenlevik.se/"}};
    for (Object[] page : pages) {
      tap(bar, R.id.Menu);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
      tap(menu, (Integer) page[0]);
      assertEquals(page[1], web(activity).getLastLoadedUrl());
      assertEquals(View.GONE, activity.findViewById(R.id.navigationMenu).getVisibility());
    }

    // A second tap within a second is ignored, but still closes the menu.
    tap(bar, R.id.Menu);
    tap(menu, R.id.planning);
    // The planning tap came within a second, so the last loaded URL is still the documentation
    // page.
    assertEquals("https://elevdokumentation.zenlevik.se/", web(activity).getLastLoadedUrl());
    assertEquals(View.GONE, activity.findViewById(R.id.navigationMenu).getVisibility());

    PrintManager printManager = mock(PrintManager.class);
    // Swaps in a mock print service so the print job name can be verified.
    shadowOf(activity.getApplication()).setSystemService(Context.PRINT_SERVICE, printManager);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    tap(menu, R.id.print);
    verify(printManager).print(eq("Print document"), any(), any());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    tap(menu, R.id.about);
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    TextView message = dialog.findViewById(android.R.id.message);
    // Built from BuildConfig's VERSION_NAME, VERSION_CODE, FLAVOR and BUILD_TYPE.
    assertEquals("Version: 1.0 (1)\nFlavor: \nBuild type: debug", message.getText().toString());
    // A touch on the message starts an update check. After 5 s of looper time, the no-update toast
    // shows.
    message.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals("No update available!", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void notificationExtrasBecomeQueryParameters() {
    Intent intent = new Intent().putExtra("studentId", "s1").putExtra("schoolId", "sc1")
        .putExtra("classId", "c1").putExtra("pushItemId", "p1").putExtra("pushType", "SchoolNews")
        .putExtra("linkbackurl", "https://etjanst.zenlevik.se/sida?a=1")
        .putExtra("messageid", "m1").putExtra("messagecorrelationid", "mc1");
    MainActivity activity = launch(intent);
    // linkbackurl travels as URL-safe Base64 without line wraps. The other extras are copied
    // verbatim in a fixed order.
    String encoded = Base64.encodeToString(
        "https://etjanst.zenlevik.se/sida?a=1".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    assertEquals(HOME + "?studentId=s1&schoolId=sc1&classId=c1&pushItemId=p1&pushType=SchoolNews"
        + "&linkbackurl=" + encoded + "&messageid=m1&messagecorrelationid=mc1",
        web(activity).getLastLoadedUrl());
    // Loading a notification URL clears the WebView history.
    assertTrue(web(activity).wasClearHistoryCalled());
    // NavigationHelper learnt the URL: a finished news page now gives home as the Back URL.
    activity.navigationHelper.onPageFinished(activity.findViewById(R.id.activity_main_webview),
        "https://etjanst.zenlevik.se/Nyhet/1");
    assertEquals(HOME, activity.navigationHelper.getBackOrUpNavUrl());
  }

  @Test
  public void backAndUpFollowNavigationHelperThenHistory() {
    // A pushType of SchoolNews alone is enough for NavigationHelper to give home as the Back URL
    // of a news page.
    MainActivity activity = launch(new Intent().putExtra("pushType", "SchoolNews"));
    WebView webView = activity.findViewById(R.id.activity_main_webview);
    web(activity).getWebViewClient().onPageFinished(webView, "https://etjanst.zenlevik.se/Nyhet/1");
    webView.loadUrl("https://etjanst.zenlevik.se/annan");

    activity.onSupportNavigateUp();
    assertEquals(HOME, web(activity).getLastLoadedUrl());
    // Up loaded NavigationHelper's URL instead of going back in history.
    assertEquals(0, web(activity).getGoBackInvocations());

    // The URL is used once: then Back follows the WebView's history, or does nothing.
    web(activity).setCanGoBack(false);
    activity.onBackPressed();
    assertEquals(0, web(activity).getGoBackInvocations());
    web(activity).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, web(activity).getGoBackInvocations());
  }

  @Test
  public void logOutClearsEverything() {
    MainActivity activity = launch();
    CookieManager.getInstance().setCookie(HOME, "session=1");
    // logOut clears the WebView cache, form data and history, and removes all cookies.
    activity.logOut();
    assertTrue(web(activity).wasClearCacheCalled());
    assertTrue(web(activity).wasClearFormDataCalled());
    assertTrue(web(activity).wasClearHistoryCalled());
    // CookieManager returns null when the URL has no cookies.
    assertNull(CookieManager.getInstance().getCookie(HOME));
  }
}
