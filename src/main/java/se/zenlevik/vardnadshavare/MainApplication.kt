package se.zenlevik.vardnadshavare

import android.app.Application

import dagger.hilt.android.HiltAndroidApp

/**
 * Hilt needs this annotated Application before anything in the app can be injected.
 */
@HiltAndroidApp
class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
    }
}
