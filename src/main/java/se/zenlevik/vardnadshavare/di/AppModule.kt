/*
 * Hilt module providing an AppNotificationManager built from the application context and a
 * no-argument NavigationHelper. Both provider methods are marked @Singleton, so each instance is
 * shared within the component the module is installed in.
 */
package se.zenlevik.vardnadshavare.di

import android.content.Context

import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Singleton

import se.zenlevik.vardnadshavare.navigation.NavigationHelper
import se.zenlevik.vardnadshavare.notification.AppNotificationManager

@Module
object AppModule {

    @Singleton
    @Provides
    fun provideAppNotificationManager(
            @ApplicationContext appContext: Context
    ): AppNotificationManager =
            AppNotificationManager(appContext)

    @Singleton
    @Provides
    fun provideNavigationHelper(): NavigationHelper = NavigationHelper()
}
