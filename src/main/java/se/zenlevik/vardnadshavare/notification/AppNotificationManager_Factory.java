/*
 * Builds AppNotificationManager by calling its constructor directly, taking the Context from the
 * stored provider on each get().
 */
package se.zenlevik.vardnadshavare.notification;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppNotificationManager_Factory implements Factory<AppNotificationManager> {
  private final Provider<Context> appContextProvider;

  public AppNotificationManager_Factory(Provider<Context> appContextProvider) {
    this.appContextProvider = appContextProvider;
  }

  @Override
  public AppNotificationManager get() {
    // No null check is needed, because a constructor call cannot yield null, unlike the module
    // method in the provides factory.
    return newInstance(appContextProvider.get());
  }

  public static AppNotificationManager_Factory create(Provider<Context> appContextProvider) {
    return new AppNotificationManager_Factory(appContextProvider);
  }

  /**
   * Lets a caller that already holds a Context build an instance without wrapping it in a
   * provider.
   */
  public static AppNotificationManager newInstance(Context appContext) {
    return new AppNotificationManager(appContext);
  }
}
