/*
 * Supplies an AppNotificationManager to Dagger: each get() pulls a Context from the stored
 * provider and hands it to AppModule's provide method, and a null result is rejected rather than
 * injected.
 */
package se.zenlevik.vardnadshavare.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import se.zenlevik.vardnadshavare.notification.AppNotificationManager;

@SuppressWarnings("KotlinInternalInJava")
public final class AppModule_ProvideAppNotificationManagerFactory
    implements Factory<AppNotificationManager> {
  private final Provider<Context> appContextProvider;

  public AppModule_ProvideAppNotificationManagerFactory(Provider<Context> appContextProvider) {
    this.appContextProvider = appContextProvider;
  }

  @Override
  public AppNotificationManager get() {
    // The Context is fetched on every call and nothing is cached in this class, so any reuse
    // depends on the module or the scope.
    return provideAppNotificationManager(appContextProvider.get());
  }

  public static AppModule_ProvideAppNotificationManagerFactory create(
      Provider<Context> appContextProvider) {
    return new AppModule_ProvideAppNotificationManagerFactory(appContextProvider);
  }

  public static AppNotificationManager provideAppNotificationManager(Context appContext) {
    // checkNotNullFromProvides throws if the module method returns null, so the failure appears
    // here instead of at a later use.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAppNotificationManager(appContext));
  }
}
