/*
 * Application class generated for Hilt injection; on creation it plants Timber's debug logging
 * tree, but only in debug builds.
 */
package se.zenlevik.vardnadshavare

import dagger.hilt.android.HiltAndroidApp

import timber.log.Timber

@HiltAndroidApp
class MainApplication : Hilt_MainApplication() {

    override fun onCreate() {
        super.onCreate()
        if (BuildConfig.DEBUG) {
            Timber.plant(Timber.DebugTree())
        }
    }
}
