/*
 * Robolectric tests of NavigationHelper's back/up URL. A notification URL carrying pushType, and
 * optionally a Base64 linkbackurl, is loaded; then a page finishes loading. getBackOrUpNavUrl then
 * gives HOME, HOME with a studentId parameter, or an empty string when the finished page does not
 * fit the push. The tests share one WebView so that its shadow can show whether clearHistory was
 * called.
 */
package se.zenlevik.vardnadshavare.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationHelperTest {
  static final String HOME = "https://etjanst.zenlevik.se/vardnadshavare/inloggad2/hem";

  final WebView webView = new WebView(RuntimeEnvironment.getApplication());

  /**
   * Builds the notification URL from HOME, encoding linkbackurl as URL-safe Base64 without line
   * breaks, then reports finishedUrl as loaded and returns the helper's answer.
   */
  String backUrl(String pushType, String linkbackurl, String finishedUrl) {
    NavigationHelper helper = new NavigationHelper();
    Uri.Builder notification = Uri.parse(HOME).buildUpon().appendQueryParameter("pushType", pushType);
    if (linkbackurl != null) {
      notification.appendQueryParameter("linkbackurl",
          Base64.encodeToString(linkbackurl.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
    }
    helper.onLoadNotificationUrl(notification.build().toString());
    helper.onPageFinished(webView, finishedUrl);
    return helper.getBackOrUpNavUrl();
  }

  @Test
  public void pushTypeRulesMatchTheFinishedPage() {
    assertEquals(HOME, backUrl("ClassNews", null, "https://etjanst.zenlevik.se/nyhet/1"));
    assertEquals(HOME, backUrl("BookingAdded", null, "https://etjanst.zenlevik.se/Samtalsbokning"));
    // Oversikt%3Fa carries an encoded '?', and the match still holds for SchoolCrisis.
    assertEquals(HOME, backUrl("SchoolCrisis", null, "https://etjanst.zenlevik.se/Oversikt%3Fa"));
    // A ClassNews push whose finished page is the booking page gives no back URL.
    assertEquals("", backUrl("ClassNews", null, "https://etjanst.zenlevik.se/Samtalsbokning"));
    // GlobalCrisis gives HOME for a page that matches none of the other rules.
    assertEquals(HOME, backUrl("GlobalCrisis", null, "https://etjanst.zenlevik.se/annan"));
  }

  @Test
  public void linkBackRuleAddsTheStudentIdEvenWhenEmpty() {
    String page = "https://etjanst.zenlevik.se/sida?a=1";
    // The notification carries no studentId, so the parameter is added with an empty value.
    assertEquals(HOME + "?studentId=", backUrl("Other", page, page));
    // The finished URL, fully percent-encoded by Uri.encode, still counts as the link-back page.
    assertEquals(HOME + "?studentId=", backUrl("Other", page, Uri.encode(page)));
    assertEquals("", backUrl("Other", page, "https://etjanst.zenlevik.se/annan"));
  }

  @Test
  public void aResultIsUsedOnceAndClearsHistoryOnTheNextPage() {
    NavigationHelper helper = new NavigationHelper();
    helper.onPageFinished(webView, "https://etjanst.zenlevik.se/annan");
    // Without a notification URL the answer is empty.
    assertEquals("", helper.getBackOrUpNavUrl());

    helper.onLoadNotificationUrl(HOME + "?pushType=GlobalCrisis");
    // The answer is available right after onLoadNotificationUrl, before any page finishes, and is
    // given only once.
    assertEquals(HOME, helper.getBackOrUpNavUrl());
    assertEquals("", helper.getBackOrUpNavUrl());
    // History is cleared only when the next page finishes after the answer was taken.
    assertFalse(shadowOf(webView).wasClearHistoryCalled());
    helper.onPageFinished(webView, HOME);
    assertTrue(shadowOf(webView).wasClearHistoryCalled());
  }
}
