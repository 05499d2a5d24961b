/*
 * Hosts the guardian web portal in a WebView and adds native navigation, file downloads, push
 * registration and Play in-app updates around it. onCreate builds the start URL from any launch
 * extras and wires up the WebView client, the download listener, the JavaScript bridge and both
 * menus. Back and up navigation ask NavigationHelper for a target first and fall back to WebView
 * history. Downloads go from the WebView listener through the storage permission check into
 * download(), and a grant that arrives later resumes through the shared downloadDetails field.
 * Each onStart fetches update info, and the success listener chooses a flexible or immediate
 * update from priority and staleness; a declined version code kept in default shared preferences
 * stops repeat flexible prompts.
 */
package se.zenlevik.vardnadshavare;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import se.zenlevik.vardnadshavare.navigation.NavigationHelper;
import se.zenlevik.vardnadshavare.notification.AppNotificationManager;
import se.zenlevik.vardnadshavare.util.LongPressTouchListener;

import timber.log.Timber;

public class MainActivity extends Hilt_MainActivity {

  /**
   * Passed to the Play services error dialog in checkPlayServices. onActivityResult does not match
   * it, so a result with this code takes the else branch there and reloads the WebView.
   */
  private static final int REQUEST_PLAY_SERVICES_RESOLUTION = 9000;
  /**
   * Passed to startUpdateFlowForResult; onActivityResult matches it to record a cancelled update
   * as declined.
   */
  private static final int REQUEST_APP_UPDATE_FLOW = 9002;

  /** The View. */
  private WebView mWebView;

  /**
   * Public static so code outside this class can reach the instance. It is set in onCreate to the
   * most recently created activity, and createWebPrintJob reads it to get the print service.
   */
  public static MainActivity mainActivity;

  /**
   * Filled in by Hilt during super.onCreate, so it can be used in onCreate only after that call.
   */
  @Inject
  NavigationHelper navigationHelper;

  @Inject
  AppNotificationManager appNotificationManager;

  /**
   * Kept so the reload button can ask it for the URL of the page that last started loading.
   */
  private CustomWebViewClient webViewClient;

  private NavigationView navigationView;

  private BottomNavigationView bottomNavigationView;

  private ConstraintLayout loadingLayout;

  private ConstraintLayout errorLayout;

  /**
   * Mirrors whether the slide-up NavigationView is shown. showHideMenu flips it, and the bottom
   * bar's home and absence items close the menu only when it is true.
   */
  private boolean menuShowing = false;

  /**
   * The last download the WebView asked for. It is overwritten by each new request and read again
   * by the write-permission callback, so a grant resumes exactly the file that triggered the
   * request.
   */
  private DownloadDetails downloadDetails;

  /**
   * Created lazily on the first flexible update. The same instance has to be passed to
   * unregisterListener in onDestroy.
   */
  private InstallStateUpdatedListener installStateListener;

  /**
   * Wall-clock time the write-permission request was launched. A denial that arrives less than 200
   * ms later is treated as the system refusing without showing a dialog, and the user is then
   * pointed to the app settings screen.
   */
  private long requestWriteInitiated = 0L;

  /**
   * Version code of the update flow most recently started. onActivityResult stores it as declined
   * when that flow is cancelled.
   */
  private int availableVersionCode = 0;

  /**
   * Boxed flag that is true between onStart/onResume and onPause/onStop; being public static, it
   * can be read without a reference to the activity.
   */
  public static Boolean isVisible = false;

  /**
   * Created lazily by getAppUpdateManager, so listener registration, completeUpdate and
   * unregistration share one instance.
   */
  private AppUpdateManager appUpdateManager;

  /**
   * Summary of the last update check that found an update; it stays null until then. The about
   * dialog reveals it after a long press.
   */
  private String updateInfoDetails;

  /**
   * Launchers must be registered before the activity is started, which is why both are field
   * initializers. This one only logs the answer.
   */
  private final ActivityResultLauncher<String> requestNotifyLauncher =
      registerForActivityResult(
          new ActivityResultContracts.RequestPermission(),
          granted -> Timber.d("Notify granted: %s", granted));

  private final ActivityResultLauncher<String> requestWriteLauncher =
      registerForActivityResult(
          new ActivityResultContracts.RequestPermission(),
          granted -> {
            Timber.d("Write granted: %s", granted);
            if (granted) {
              // Continue with download that triggered the request
              Timber.i("Behörighet godkänd.");
              // The permission answer arrives asynchronously, so the pending download saved by the
              // WebView listener is started from here. download() ignores a null value.
              download(downloadDetails);
            } else {
              Timber.e("Behörighet INTE godkänd.");
              // Example: a request launched at t=1000 ms and denied at t=1150 ms gives 150 < 200,
              // so the settings snackbar appears. A denial after 2000 ms shows nothing.
              if ((System.currentTimeMillis() - requestWriteInitiated) < 200) {
                final Snackbar snackbar =
                    Snackbar.make(mWebView, R.string.missing_storage_settings, 6000);
                snackbar.setAction(
                    getString(R.string.ok),
                    v -> {
                      // Opens this app's details page in system settings, where the permission can
                      // be granted by hand.
                      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                      Uri uri = Uri.parse("package:" + getPackageName());
                      intent.setData(uri);
                      startActivity(intent);
                    });
                snackbar.show();
              }
            }
          });

  /** Run when the activity is created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Must come first: Hilt injects navigationHelper and appNotificationManager here, and both are
    // used later in this method.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    mWebView = findViewById(R.id.activity_main_webview);

    bottomNavigationView = findViewById(R.id.bottomNavigationView);
    bottomNavigationView.setOnNavigationItemSelectedListener(navListener);

    navigationView = findViewById(R.id.navigationMenu);
    navigationView.setNavigationItemSelectedListener(navMenuListener);

    loadingLayout = findViewById(R.id.loading_layout);
    errorLayout = findViewById(R.id.error_layout);
    // The loading overlay is visible from creation on; this class shows it again only from the
    // reload button.
    showStatusLoading();

    // Webview Settings
    final WebSettings webSettings = mWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setBuiltInZoomControls(true);
    String userAgent = webSettings.getUserAgentString();
    Timber.d("userAgentString: %s", userAgent);
    // For version name 2.3 this appends " VH(Android;2.3)" to the stock agent. Downloads later
    // send the agent string the WebView reports with each request.
    userAgent += String.format(" VH(Android;%s)", BuildConfig.VERSION_NAME);
    webSettings.setUserAgentString(userAgent);
    Timber.d("userAgentString: %s", userAgent);
    // Lets the portal's pages use localStorage and sessionStorage.
    webSettings.setDomStorageEnabled(true);

    webViewClient = new CustomWebViewClient(this);
    mWebView.setWebViewClient(webViewClient);

    mWebView.setDownloadListener(
        (url, userAgent1, contentDisposition, mimeType, contentLength) -> {
          // Save details of file to be downloaded later
          downloadDetails =
              new DownloadDetails(url, userAgent1, contentDisposition, mimeType, contentLength);
          // Before API 23 the permission is granted at install, and from API 33 on the download
          // goes ahead without asking. The request path therefore runs only on API 23 to 32 when
          // the permission is not yet held.
          if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
              || checkWritePermission()
              || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
            download(downloadDetails);
          } else if (ActivityCompat.shouldShowRequestPermissionRationale(
              this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final Snackbar snackbar =
                Snackbar.make(mWebView, R.string.missing_storage_permission, 8000);
            snackbar.setAction(
                getString(R.string.ok),
                v -> {
                  requestWritePermission();
                });
            snackbar.show();
          } else {
            requestWritePermission();
          }
        });

    // Get values from extras and add values to query params
    String url = "https://etjanst.zenlevik.se/vardnadshavare/inloggad2/hem";
    // Without extras the fixed home URL loads unchanged. Otherwise each non-null extra becomes a
    // query parameter and absent ones are skipped.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      String studentId = extras.getString("studentId");
      String schoolId = extras.getString("schoolId");
      String classId = extras.getString("classId");
      String pushItemId = extras.getString("pushItemId");
      String pushType = extras.getString("pushType");
      String linkbackurl = extras.getString("linkbackurl");
      String messageid = extras.getString("messageid");
      String messagecorrelationid = extras.getString("messagecorrelationid");
      String encodedString = "";

      Uri.Builder builder = Uri.parse(url).buildUpon();
      if (studentId != null) {
        builder.appendQueryParameter("studentId", studentId);
      }
      if (schoolId != null) {
        builder.appendQueryParameter("schoolId", schoolId);
      }
      if (classId != null) {
        builder.appendQueryParameter("classId", classId);
      }
      if (pushItemId != null) {
        builder.appendQueryParameter("pushItemId", pushItemId);
      }
      if (pushType != null) {
        builder.appendQueryParameter("pushType", pushType);
      }
      if (linkbackurl != null) {
        // URL-safe Base64 without line wrapping turns the link into a single query value; padding
        // is kept. Example: "a/b?c" becomes "YS9iP2M=". getBytes uses the platform default
        // charset.
        byte[] byteArray = Base64.encode(linkbackurl.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        encodedString = new String(byteArray);
        Timber.d("linkbackurl: %s", linkbackurl);
        Timber.d("encodedString: %s", encodedString);
        builder.appendQueryParameter("linkbackurl", encodedString);
      }
      if (messageid != null) {
        builder.appendQueryParameter("messageid", messageid);
      }
      if (messagecorrelationid != null) {
        builder.appendQueryParameter("messagecorrelationid", messagecorrelationid);
      }
      url = builder.build().toString();
      Timber.d("mWebView.loadUrl: %s", url);

      mWebView.clearHistory();
      mWebView.loadUrl(url);

      // Hands the built URL to NavigationHelper, the same helper handleBackOrUpNavigation later
      // asks for a back target.
      navigationHelper.onLoadNotificationUrl(url);
    } else {
      mWebView.loadUrl(url);
    }

    // The bridge is exposed to page JavaScript under the name "Android" and receives the injected
    // notification manager.
    WebAppInterface appInterface = new WebAppInterface(this, this.appNotificationManager);

    // Set the WebView to use the webAppInterface when the Android object (our WebAppInterface
    // object),
    // is needed.
    mWebView.addJavascriptInterface(appInterface, "Android");

    // Save reference to MainActivity
    MainActivity.mainActivity = this;

    final Toolbar actionBar = findViewById(R.id.action_bar);
    // Enable the Up button
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle("Skolplattformen");
    // Tapping anywhere on the toolbar loads the portal home page, whatever page is showing.
    actionBar.setOnClickListener(
        (v) -> {
          // Tapping the toolbar goes to the home page
          mWebView.loadUrl("https://etjanst.zenlevik.se/vardnadshavare/inloggad2/hem");
        });

    // Set click listener for Reload button
    AppCompatButton reloadButton = findViewById(R.id.reloadButton);
    reloadButton.setOnClickListener(
        view -> {
          // Loads the URL the client recorded as last started instead of calling reload, then
          // swaps the error view for the loading view.
          mWebView.loadUrl(webViewClient.getPageStartedUrl());
          hideStatusError();
          showStatusLoading();
        });
  }

  /**
   * Built once and cached, because unregistering in onDestroy needs the same listener object that
   * was registered.
   */
  private InstallStateUpdatedListener getInstallStateListener() {
    if (installStateListener == null) {
      installStateListener =
          state -> {
            // Only the DOWNLOADED state matters here. Other install states such as downloading or
            // failed are ignored.
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
              popupSnackbarForCompleteUpdate();
            }
          };
    }
    return installStateListener;
  }

  /**
   * Uses an indefinite snackbar so the prompt stays until tapped. completeUpdate makes Play
   * restart the app to install the downloaded flexible update.
   */
  private void popupSnackbarForCompleteUpdate() {
    AppUpdateManager mgr = getAppUpdateManager();
    // The prompt stays until Restart is tapped.
    Snackbar snackbar =
        Snackbar.make(
            findViewById(R.id.snackbarPosition),
            R.string.update_downloaded,
            Snackbar.LENGTH_INDEFINITE);

    // Set action
    snackbar.setAction(R.string.restart, (v) -> mgr.completeUpdate());

    // Customize color of action text
    snackbar.setActionTextColor(getResources().getColor(R.color.stadenOrange));

    // Show Snackbar
    snackbar.show();
  }

  /**
   * Inside the lambda, the local availableVersionCode shadows the field. The field changes only in
   * startUpdate.
   */
  private OnSuccessListener<AppUpdateInfo> getOnSuccessListener() {
    // Return the listener
    return info -> {
      if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
        Integer staleness = info.clientVersionStalenessDays();
        // A null staleness is counted as 0 days, so it only satisfies priorities with no day
        // threshold (3 and 5).
        int stalenessDays = staleness != null ? staleness : 0;
        int priority = info.updatePriority();
        int installStatus = info.installStatus();
        int availableVersionCode = info.availableVersionCode();
        int declinedVersionCode = getDeclinedVersionCode();
        boolean flexibleAllowed = info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);
        boolean immediateAllowed = info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
        updateInfoDetails =
            String.format(
                "vc: %s, fl: %s, im: %s, pr: %s, st: %s, is: %s, de: %s",
                availableVersionCode,
                flexibleAllowed,
                immediateAllowed,
                priority,
                stalenessDays,
                installStatus,
                declinedVersionCode);

        // Priority sets the wait before a flexible update: 3 starts at once, 2 after 1 day, 1
        // after 3 days, 0 after 7 days. Example: priority 1 with staleness 2 does nothing, and
        // with staleness 3 it starts. Flexible covers priorities 0 to 3 and immediate covers 4 and
        // 5, so these blocks start at most one flow per check.
        if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
          if (priority == 3) startUpdate(info, AppUpdateType.FLEXIBLE);
          if (priority == 2 && stalenessDays >= 1) startUpdate(info, AppUpdateType.FLEXIBLE);
          if (priority == 1 && stalenessDays >= 3) startUpdate(info, AppUpdateType.FLEXIBLE);
          if (priority == 0 && stalenessDays >= 7) startUpdate(info, AppUpdateType.FLEXIBLE);
        }
        // Priority 5 forces an immediate update at once, and priority 4 does so once the update is
        // 3 or more days old.
        if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
          if (priority == 5) startUpdate(info, AppUpdateType.IMMEDIATE);
          if (priority == 4 && stalenessDays >= 3) startUpdate(info, AppUpdateType.IMMEDIATE);
        }
      }

      // When status is INSTALLED, there is nothing to do.
      if (info.installStatus() == InstallStatus.DOWNLOADED) {
        // When status is DOWNLOADED, prompt user for restart.
        popupSnackbarForCompleteUpdate();
      }

      // Resumes an immediate update that was already running, for example one the user left by
      // putting the app in the background. Only priorities 4 and 5 start one; a flexible update in
      // progress keeps downloading.
      if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
          && info.updatePriority() >= 4) {
        // Re-enters the immediate flow for priority 4 and above, matching the priorities that
        // start immediate updates above.
        startUpdate(info, AppUpdateType.IMMEDIATE);
      }
    };
  }

  /**
   * An immediate update always starts. A flexible one starts only for a version newer than the
   * declined one: with 42 declined, version 42 is skipped and 43 starts. With nothing declined the
   * stored value is 0, so any version passes. A SendIntentException is logged and swallowed.
   */
  private void startUpdate(AppUpdateInfo info, int appUpdateType) {
    try {
      this.availableVersionCode = info.availableVersionCode();
      int declinedVersionCode = getDeclinedVersionCode();
      if (appUpdateType == AppUpdateType.IMMEDIATE || (this.availableVersionCode > declinedVersionCode)) {
        var appUpdateManager = getAppUpdateManager();
        if (appUpdateType == AppUpdateType.FLEXIBLE) {
          // Only flexible updates download in the background and need the DOWNLOADED callback to
          // show the restart prompt.
          appUpdateManager.registerListener(getInstallStateListener());
        }
        appUpdateManager.startUpdateFlowForResult(info, appUpdateType, this, REQUEST_APP_UPDATE_FLOW);
      }
    } catch (IntentSender.SendIntentException e) {
      Timber.e(e, "startUpdate");
    }
  }

  private int getDeclinedVersionCode() {
    // Returns 0 until the user has cancelled an update flow.
    return PreferenceManager.getDefaultSharedPreferences(this).getInt("PREFS_KEY_DECLINED_VERSION_CODE", 0);
  }

  private AppUpdateManager getAppUpdateManager() {
    if (this.appUpdateManager == null) {
      this.appUpdateManager = AppUpdateManagerFactory.create(this);
    }
    return this.appUpdateManager;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_APP_UPDATE_FLOW) {
      if (resultCode == Activity.RESULT_CANCELED) {
        // Any cancel, immediate or flexible, stores the version from the last startUpdate. Only
        // the flexible path consults this value.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("PREFS_KEY_DECLINED_VERSION_CODE", this.availableVersionCode).apply();
        ToastNotify("Avböjde version: " + this.availableVersionCode);
      }
      if (resultCode != RESULT_OK) {
        Timber.d("Update flow failed! Result code: %s", resultCode);
      } else {
        Timber.d("Update flow completed successfully!");
      }
    } else {
      // Every result other than the update flow reloads the current page. That includes the Play
      // services resolution dialog.
      mWebView.reload();
    }
  }

  /** Handle the ActionBar up button. */
  @Override
  public boolean onSupportNavigateUp() {
    handleBackOrUpNavigation();
    return true;
  }

  @Override
  public void onBackPressed() {
    handleBackOrUpNavigation();
  }

  /**
   * Uses the helper's URL when it is non-empty, otherwise WebView history. With neither, nothing
   * happens: the system back handling is never called, so back does not close the activity.
   */
  private void handleBackOrUpNavigation() {
    String backOrUpNavUrl = navigationHelper.getBackOrUpNavUrl();
    if (!TextUtils.isEmpty(backOrUpNavUrl)) {
      Timber.v("handleBackOrUpNavigation, backUpUrl: %s", backOrUpNavUrl);
      mWebView.loadUrl(backOrUpNavUrl);
    } else if (mWebView.canGoBack()) {
      Timber.v(
          "handleBackOrUpNavigation, mWebView.canGoBack(): %s", mWebView.canGoBack());
      mWebView.goBack();
    }
  }

  /**
   * Download file.
   *
   * @param downloadDetails details of the file to download
   */
  private void download(DownloadDetails downloadDetails) {
    // A null details object or null URL does nothing. This covers a permission grant that arrives
    // when no download is pending.
    if (downloadDetails != null && downloadDetails.getUrl() != null) {
      try {
        if (downloadDetails.getUrl().startsWith("blob:")) {
          // A blob URL is turned into a string by WebAppInterface, and that string is loaded in
          // the WebView; such downloads never go through DownloadManager.
          String base64string = WebAppInterface.Companion.getBase64StringFromBlobUrl(downloadDetails.getUrl());
          mWebView.loadUrl(base64string);
        } else {
          String fileName = null;

          if (!TextUtils.isEmpty(downloadDetails.getContentDisposition())) {
            String cd = downloadDetails.getContentDisposition();
            // Percent-decoding runs only when the header mentions utf-8. URLDecoder also turns
            // every '+' into a space and throws on a malformed % escape, which lands in the catch
            // below.
            if (cd.toLowerCase(Locale.ROOT).contains("utf-8")) {
              cd = URLDecoder.decode(downloadDetails.getContentDisposition(), "UTF-8");
            }
            // Example: 'attachment; filename="Schema v1.pdf"' yields "Schema v1.pdf". The leading
            // greedy .* makes the last "filename=" in the header win, and the name ends at the
            // next quote.
            Matcher filenamePart = Pattern.compile("(?i)^.*filename=\"?([^\"]+)\"?.*$").matcher(cd);
            if (filenamePart.matches()) {
              // Strips any directory part the server sent, so "../x/report.pdf" is saved as
              // "report.pdf".
              fileName = lastPathSegment(filenamePart.group(1));
            }
          }

          // The fallback name comes from the UniqueId query parameter, or else "Skolplattformen "
          // plus a yyMMdd-HHmmss timestamp. Only fallback names get an extension from the MIME
          // type; names taken from the header are kept as sent.
          if (TextUtils.isEmpty(fileName)) {

            String fileExtension = "";
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            if (mime != null && !TextUtils.isEmpty(downloadDetails.getMimetype())) {
              // getExtensionFromMimeType returns null for unknown types; TextUtils.isEmpty below
              // treats null the same as empty.
              fileExtension = mime.getExtensionFromMimeType(downloadDetails.getMimetype());
            }

            Uri uri = Uri.parse(downloadDetails.getUrl());
            fileName = lastPathSegment(uri.getQueryParameter("UniqueId"));
            if (TextUtils.isEmpty(fileName)) {
              String currentDateAndTime = new SimpleDateFormat("yyMMdd-HHmmss", Locale.getDefault()).format(new Date());
              fileName = String.format("Skolplattformen %s", currentDateAndTime);
            }

            // The extension is null for unknown mime types
            if (!TextUtils.isEmpty(fileExtension)) {
              fileName += "." + fileExtension;
            }
          }

          Timber.d("DownloadManager downloading file: %s", fileName);

          DownloadManager.Request request =
              new DownloadManager.Request(Uri.parse(downloadDetails.getUrl()));
          request.setMimeType(downloadDetails.getMimetype());
          // Copies the WebView's cookies for this URL, so the request sent by DownloadManager
          // carries the same session as the page.
          String cookieString = CookieManager.getInstance().getCookie(downloadDetails.getUrl());
          request.addRequestHeader("cookie", cookieString);
          request.addRequestHeader("User-Agent", downloadDetails.getUserAgent());
          request.setDescription(getString(R.string.downloading_file_ellipsis));
          request.setTitle(fileName);
          request.allowScanningByMediaScanner();
          request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          // Saves into the shared public Downloads directory under the computed name.
          request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
          request.setAllowedOverMetered(true);
          request.setAllowedOverRoaming(true);
          DownloadManager dm = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
          dm.enqueue(request);

          Toast.makeText(
                  getApplicationContext(), R.string.downloading_file, Toast.LENGTH_LONG)
              .show();
        }
      } catch (Exception e) {
        Toast.makeText(
                getApplicationContext(), R.string.error_while_downloading, Toast.LENGTH_LONG)
            .show();
        Timber.e(e, "Exception:");
      }
    }
  }

  /**
   * Returns the text after the last '/' or '\'; with neither present, the whole string is kept.
   * Example: "a\b/c.txt" gives "c.txt", while "dir/", "." and ".." give "", which callers treat as
   * no name through TextUtils.isEmpty.
   */
  private static String lastPathSegment(String name) {
    if (name == null) {
      return null;
    }
    String segment = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    return (".".equals(segment) || "..".equals(segment)) ? "" : segment;
  }

  private boolean checkNotifyPermission() {
    int result = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
    return result == PackageManager.PERMISSION_GRANTED;
  }

  private boolean checkWritePermission() {
    int result =
        ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    return result == PackageManager.PERMISSION_GRANTED;
  }

  private void requestNotifyPermission() {
    requestNotifyLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
  }

  private void requestWritePermission() {
    requestWriteLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The timestamp is set right after launch. The result callback fires later, so the 200 ms
    // check in it measures from here.
    requestWriteInitiated = System.currentTimeMillis();
  }

  /**
   * Check the device to make sure it has the Google Play Services APK. If it doesn't, display a
   * dialog that allows users to download the APK from the Google Play Store or enable it in the
   * device's system settings.
   */
  private boolean checkPlayServices() {
    // Returns true only on SUCCESS. A user-resolvable problem shows Google's dialog and returns
    // false; any other problem toasts and finishes the activity.
    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (apiAvailability.isUserResolvableError(resultCode)) {
        apiAvailability
            .getErrorDialog(this, resultCode, REQUEST_PLAY_SERVICES_RESOLUTION)
            .show();
      } else {
        Timber.i("This device is not supported by Google Play Services.");
        this.ToastNotify("This device is not supported by Google Play Services.");
        finish();
      }
      return false;
    }
    return true;
  }

  /**
   * Saves the id under "userid" in default preferences before the registration service starts. It
   * then asks for notification permission on API 33 and later when it is missing, and starts
   * RegistrationIntentService only when Play services are available.
   */
  public void registerPushUserId(String userId) {
    Timber.d("Notif: Saving userid: %s", userId);
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    sharedPreferences.edit().putString("userid", userId).apply();

    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && !checkNotifyPermission()) {
        requestNotifyPermission();
    }

    if (checkPlayServices()) {
        Timber.i("Notif: Registering with Notification Hubs, userid: %s", userId);
        // Start the service that registers this application for push notifications.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    MainActivity.isVisible = true;
    // A fresh manager is used for each query; the success listener goes through
    // getAppUpdateManager for everything after that.
    AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
    Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
    appUpdateInfoTask.addOnSuccessListener(getOnSuccessListener());
  }

  @Override
  protected void onPause() {
    super.onPause();
    MainActivity.isVisible = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    MainActivity.isVisible = true;
  }

  @Override
  protected void onStop() {
    super.onStop();
    MainActivity.isVisible = false;
  }

  @Override
  protected void onDestroy() {
    // The listener exists only if a flexible update was started, so there is nothing to unregister
    // otherwise.
    if (installStateListener != null) {
      getAppUpdateManager().unregisterListener(installStateListener);
    }
    super.onDestroy();
  }

  /**
   * Posts the toast to the UI thread, so callers may use it from any thread.
   */
  public void ToastNotify(final String notificationMessage) {
    runOnUiThread(
        () -> Toast.makeText(MainActivity.this, notificationMessage, Toast.LENGTH_LONG).show());
  }

  private final BottomNavigationView.OnNavigationItemSelectedListener navListener =
      new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

          mWebView.getUrl().toString();

          int id = item.getItemId();
          if (id == R.id.home) {
            // Switch to App home
            mWebView.loadUrl("https://etjanst.zenlevik.se/vardnadshavare/inloggad2/hem");
            if (menuShowing) {
              showHideMenu();
            }
          } else if (id == R.id.absence) {
            // Opens the absence service through its single sign-on entry point, then closes the
            // menu if it is open.
            mWebView.loadUrl(
                "https://stockholm-sso.skola24.se/nssso/saml-2.0/authenticate?customer=https%3A%2F%2Flogin001.zenlevik.se&targetsystem=Skola24Widget");
            if (menuShowing) {
              showHideMenu();
            }
          } else if (id == R.id.Menu) {
            // Show/Hide menu
            showHideMenu();
          }
          // Returning true marks the tapped item as selected in the bottom bar.
          return true;
        }
      };

  private final NavigationView.OnNavigationItemSelectedListener navMenuListener =
      new NavigationView.OnNavigationItemSelectedListener() {
        // Debounce for menu taps: a tap within 1000 ms of the last accepted one is ignored, though
        // the menu still toggles. Example: taps at 5000 and 5600 ms give a difference of 600, so
        // the second is ignored; a tap at 6200 ms is accepted. elapsedRealtime is used because it
        // never jumps with clock changes.
        final int MIN_CLICK_INTERVAL = 1000;
        long lastClick = 0;

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
          // Always close the menu when a menu item is selected
          showHideMenu();
          if ((SystemClock.elapsedRealtime() - lastClick) > MIN_CLICK_INTERVAL) {
            lastClick = SystemClock.elapsedRealtime();
            int id = item.getItemId();
            if (id == R.id.report_absence) {
              mWebView.loadUrl(
                  "https://stockholm-sso.skola24.se/nssso/saml-2.0/authenticate?customer=https%3A%2F%2Flogin001.zenlevik.se&targetsystem=Skola24Widget&target=0AC8F04C-E404-40C2-B2B8-A3783D2EF69A");
              return true;
            } else if (id == R.id.planning) {
              mWebView.loadUrl(
                  "https://start.unikum.net/SP/Login?entityID=https%3A%2F%2Flogin001.zenlevik.se&target=https%3A%2F%2Fstart.unikum.net%2Funikum%2Fstart.html&return=https%3A%2F%2Fstart.unikum.net%2Funikum%2Fstart.html%E2%80%8B");
              return true;
            } else if (id == R.id.absence) {
              mWebView.loadUrl(
                  "https://stockholm-sso.skola24.se/nssso/saml-2.0/authenticate?customer=https%3A%2F%2Flogin001.zenlevik.se&targetsystem=Skola24Widget");
              return true;
            } else if (id == R.id.documentation) {
              mWebView.loadUrl("https://elevdokumentation.zenlevik.se/");
              return true;
            } else if (id == R.id.print) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    createWebPrintJob(mWebView);
                }
              return true;
            } else if (id == R.id.about) {
              showAboutDialog();
              return true;
            }
          } else {
            Timber.w(
                "Too soon to use the menu again! diff: %s",
                (SystemClock.elapsedRealtime() - lastClick));
          }
          return true;
        }
      };

  /**
   * The menu slides up from below by the combined height of the menu and the bottom bar over 400
   * ms. Because fillAfter is false, the view ends at its normal layout position.
   */
  public void showHideMenu() {
    // Show or hide the main menu.
    if (!menuShowing) {
      menuShowing = true;
      navigationView.setVisibility(View.VISIBLE);
      TranslateAnimation animate =
          new TranslateAnimation(
              0, // fromXDelta
              0, // toXDelta
              navigationView.getHeight() + bottomNavigationView.getHeight(), // fromYDelta
              0); // toYDelta
      animate.setDuration(400);
      animate.setFillAfter(false);
      navigationView.startAnimation(animate);
    } else {
      menuShowing = false;
      navigationView.setVisibility(View.GONE);
      TranslateAnimation animate =
          new TranslateAnimation(
              0, // fromXDelta
              0, // toXDelta
              0, // fromYDelta
              navigationView.getHeight() + bottomNavigationView.getHeight()); // toYDelta
      animate.setDuration(400);
      animate.setFillAfter(false);
      navigationView.startAnimation(animate);
    }
  }

  /**
   * Prints the WebView's current page through the system print dialog, using default attributes
   * and "Print document" as the job name.
   */
  private void createWebPrintJob(WebView webView) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      PrintManager printManager = (PrintManager) mainActivity.getSystemService(Context.PRINT_SERVICE);

      // Create a print job with name and adapter instance
      String jobName = "Print document";
      PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
      PrintAttributes.Builder builder = new PrintAttributes.Builder();
      printManager.print(jobName, printAdapter, builder.build());
    }
  }

  private void showAboutDialog() {

    var dialogMessageSb = new StringBuilder();
    // Always shows the version name and code. Builds that are not of type "release" also list
    // flavor and build type.
    dialogMessageSb.append(String.format("Version: %s (%s)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
    if (!TextUtils.equals(BuildConfig.BUILD_TYPE, "release")) {
      dialogMessageSb.append(String.format("\nFlavor: %s\nBuild type: %s", BuildConfig.FLAVOR, BuildConfig.BUILD_TYPE));
    }

    final var alertDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setIcon(R.mipmap.ic_launcher)
            .setMessage(dialogMessageSb.toString())
            .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
            .create();
    alertDialog.setOnShowListener(dialogInterface -> {
      final TextView textView = alertDialog.findViewById(android.R.id.message);
      if (textView !=null) {
        // A 5000 ms long press on the message appends the stored update summary, or toasts that
        // none exists. Each further long press appends the summary again.
        textView.setOnTouchListener(new LongPressTouchListener(() -> {
          if (updateInfoDetails !=null) {
            textView.setText(textView.getText() + "\n\n" + updateInfoDetails);
            ToastNotify("Update info!");
          } else
            ToastNotify("No update available!");
        }, 5000L));
      }
    });
    alertDialog.show();
  }

  /** Show the loading indicator view. */
  public void showStatusLoading() {
    loadingLayout.setVisibility(View.VISIBLE);
  }

  /** Hide the loading indicator view. */
  public void hideStatusLoading() {
    loadingLayout.setVisibility(View.GONE);
  }

  /** Show the error view. */
  public void showStatusError() {
    errorLayout.setVisibility(View.VISIBLE);
  }

  /** Hide the error view. */
  public void hideStatusError() {
    errorLayout.setVisibility(View.GONE);
  }

  /**
   * Clears the WebView's cache (including disk files), form data, history, SSL choices, cookies
   * and web storage. removeAllCookies runs asynchronously with no callback, and flush writes the
   * result to storage. The saved push "userid" preference is left in place.
   */
  public void logOut() {
    Timber.d("logOut(): clearing web view cache, history etc.");
    mWebView.clearCache(true);
    mWebView.clearFormData();
    mWebView.clearHistory();
    mWebView.clearSslPreferences();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      CookieManager.getInstance().removeAllCookies(null);
      CookieManager.getInstance().flush();
    }
    WebStorage.getInstance().deleteAllData();
  }
}
