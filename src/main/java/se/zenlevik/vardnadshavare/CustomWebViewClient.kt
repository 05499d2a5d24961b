/*
 * Drives MainActivity's loading and error views from WebView callbacks. It records the URL of each
 * page that starts so the reload button can retry it, and passes finished pages to the app-wide
 * NavigationHelper. A page start shows the loading view. A finish or a main-frame error hides it,
 * and only a main-frame error shows the error view.
 */
package se.zenlevik.vardnadshavare

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

import se.zenlevik.vardnadshavare.navigation.NavigationHelper

/**
 * Shows MainActivity's loading and error views while pages load, and hands each finished page to
 * the app's NavigationHelper.
 */
class CustomWebViewClient(private val activity: MainActivity) : WebViewClient() {

    /**
     * Lets this class, which Hilt does not construct, fetch a binding from the singleton
     * component.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface CustomWebViewClientEntryPoint {
        fun navigationHelper(): NavigationHelper
    }

    /**
     * Resolved once, when the client is constructed, from the application's component.
     */
    private val navigationHelper: NavigationHelper = EntryPointAccessors
        .fromApplication(activity, CustomWebViewClientEntryPoint::class.java)
        .navigationHelper()

    /** The URL of the page that last started loading, which the reload button loads again. */
    var pageStartedUrl: String? = null
        private set

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Recorded on start, so after a failed load the reload button retries the failed URL
        // rather than a later loadUrl.
        pageStartedUrl = url
        activity.showStatusLoading()
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        activity.hideStatusLoading()
        navigationHelper.onPageFinished(view, url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // Failing images, scripts or other subresources leave the page shown.
        if (request.isForMainFrame) {
            activity.hideStatusLoading()
            activity.showStatusError()
        }
    }
}
