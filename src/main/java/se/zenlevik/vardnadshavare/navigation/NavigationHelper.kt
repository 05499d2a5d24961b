/*
 * Decides where Back or Up should go after a page opened from a push notification. It does this by
 * comparing the URL the notification loaded with the last URL the WebView finished loading.
 * onLoadNotificationUrl records the notification URL, and onPageFinished records each completed
 * load. getBackOrUpNavUrl then works out the target from both values. When that target is
 * non-empty, it forgets the notification URL and arms a flag, so the next onPageFinished clears
 * the WebView history once. All state is held in plain fields with no synchronization.
 */
package se.zenlevik.vardnadshavare.navigation

import android.net.Uri
import android.util.Base64
import android.webkit.WebView

import java.net.URLDecoder

import javax.inject.Singleton

import timber.log.Timber

@Singleton
class NavigationHelper {
    /**
     * An empty string means no URL is recorded.
     */
    private var notificationUrl: String = ""
    private var finishedUrl: String = ""
    /**
     * Set by getBackOrUpNavUrl and consumed by the next onPageFinished.
     */
    private var clearHistoryOnPageFinished = false

    fun onLoadNotificationUrl(url: String) {
        notificationUrl = url
        Timber.v("onLoadNotificationUrl: $notificationUrl")
    }

    fun onPageFinished(webView: WebView, url: String) {
        // Runs once after a non-empty back URL was produced, so pages visited before that load can
        // no longer be reached with Back.
        if (clearHistoryOnPageFinished) {
            Timber.d("onPageFinished, webView.clearHistory()")
            webView.clearHistory()
            clearHistoryOnPageFinished = false
        }
        finishedUrl = url
        Timber.v("onPageFinished: $finishedUrl")
    }

    /**
     * Works out an alternative "Back" navigation address for a page opened from a PUSH notification.
     *
     * @return a valid string if an alternative "Back" navigation address is available,
     * otherwise an empty string is returned.
     */
    fun getBackOrUpNavUrl(): String {
        // Without both a notification URL and a finished page, the result is the empty string.
        return if (notificationUrl.isNotEmpty() && finishedUrl.isNotEmpty()) {
            val notUri = Uri.parse(notificationUrl)
            val pushType = notUri.getQueryParameter(QP_pushType).orEmpty()
            val studentId = notUri.getQueryParameter(QP_studentId).orEmpty()
            val linkbackurl = notUri.getQueryParameter(QP_linkBackUrl).orEmpty()
            Timber.v("getBackOrUpNavUrl, notUri: $notUri")
            Timber.v("getBackOrUpNavUrl, notPushType: $pushType, notStudentId: $studentId"
                    + ", notLinkbackUrl: $linkbackurl")

            // The linkbackurl parameter is URL-safe Base64 without line wrapping, decoded as UTF-8
            // and then percent-decoded if needed. A missing parameter decodes to an empty string,
            // while invalid Base64 throws IllegalArgumentException, which is not caught here.
            val encodedString = String(Base64.decode(linkbackurl, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
            val linkbackUrl = decode(encodedString)
            Timber.v("getBackOrUpNavUrl, encodedString: $linkbackurl")
            Timber.v("getBackOrUpNavUrl, linkbackurl: $linkbackUrl")

            val finiUrl = decode(finishedUrl)
            // Goes to the home URL when the finished URL contains, ignoring case, the page marker
            // matching the push type. For example, ClassNews with a finished URL containing nyhet
            // goes home. GlobalCrisis goes home whatever the finished URL is. Otherwise, a decoded
            // link-back URL that exactly equals the decoded finished URL gives home with the
            // student id. Any other case gives an empty string.
            val backOrUpNavUrl = if (
                    ((listOf(PT_SchoolNews, PT_ClassNews).contains(pushType)) &&
                            finiUrl.contains(ID_NEWS, true)) ||
                    ((listOf(PT_BookingAdded, PT_BookingCancelled, PT_BookingPeriodStart,
                            PT_BookingPeriodStartIndividual).contains(pushType)) &&
                            finiUrl.contains(ID_BOOKING, true)) ||
                    ((listOf(PT_SchoolCrisis, PT_ResultUnitCrisis).contains(pushType)) &&
                            finiUrl.contains(ID_OVERSIKT, true)) ||
                    listOf(PT_GlobalCrisis).contains(pushType)) {
                "https://etjanst.zenlevik.se/vardnadshavare/inloggad2/hem"
            } else if (linkbackUrl.isNotEmpty() && linkbackUrl == finiUrl) {
                // Add studentId to the start url
                val uriBuilder = Uri.parse("https://etjanst.zenlevik.se/vardnadshavare/inloggad2/hem").buildUpon()
                // A missing student id still appends the parameter, with an empty value.
                uriBuilder.appendQueryParameter(QP_studentId, studentId)
                uriBuilder.build().toString()
            } else {
                ""
            }
            backOrUpNavUrl
        } else {
            ""
        }.also { backOrUpNavUrl ->
            Timber.v("getBackOrUpNavUrl, finiUrl: $finishedUrl")
            Timber.v("getBackOrUpNavUrl, notiUrl: $notificationUrl")
            Timber.d("getBackOrUpNavUrl, backOrUpNavUrl: $backOrUpNavUrl")
            // Only a non-empty result resets the notification URL, so after an empty result a
            // later call can still match.
            if (backOrUpNavUrl.isNotEmpty()) {
                notificationUrl = ""
                clearHistoryOnPageFinished = true
            }
        }
    }

    /**
     * Decodes only when decoding changes the string. a%2Fb becomes a/b, a/b stays as it is, and
     * a+b becomes a b. A malformed escape such as %zz makes decodeUrl return "", so the result is
     * "".
     */
    private fun decode(url: String): String =
            if (url.isEncoded()) url.decodeUrl() else url

    private fun String.isEncoded(): Boolean = this != decodeUrl()

    /**
     * Any decoding exception, such as a malformed percent escape, yields the empty string.
     */
    private fun String.decodeUrl(): String =
            try {
                URLDecoder.decode(this, "UTF-8")
            } catch (e: Exception) {
                ""
            }

    /**
     * Query parameter names read from notification URLs, case-insensitive markers searched for in
     * the finished URL, and the pushType values the back decision recognises.
     */
    companion object {
        // For "PUSH Notification"
        const val QP_pushItemId = "pushItemId"
        const val QP_pushType = "pushType"
        const val QP_schoolId = "schoolId"
        const val QP_classId = "classId"
        const val QP_studentId = "studentId"
        const val QP_linkBackUrl = "linkbackurl"

        const val ID_NEWS = "Nyhet"
        const val ID_BOOKING = "Samtalsbokning"
        const val ID_OVERSIKT = "Oversikt"

        const val PT_SchoolNews = "SchoolNews"
        const val PT_ClassNews = "ClassNews"
        const val PT_GlobalCrisis = "GlobalCrisis"
        const val PT_SchoolCrisis = "SchoolCrisis"
        const val PT_ResultUnitCrisis = "ResultUnitCrisis"
        const val PT_BookingAdded = "BookingAdded"
        const val PT_BookingCancelled = "BookingCancelled"
        const val PT_BookingPeriodStart = "BookingPeriodStart"
        const val PT_BookingPeriodStartIndividual = "BookingPeriodStartIndividual"
    }
}
