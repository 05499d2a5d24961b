/*
 * Supplies a NavigationHelper from AppModule's no-argument provide method and treats a null result
 * as an error.
 */
package se.zenlevik.vardnadshavare.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import se.zenlevik.vardnadshavare.navigation.NavigationHelper;

@SuppressWarnings("KotlinInternalInJava")
public final class AppModule_ProvideNavigationHelperFactory
    implements Factory<NavigationHelper> {
  @Override
  public NavigationHelper get() {
    return provideNavigationHelper();
  }

  public static AppModule_ProvideNavigationHelperFactory create() {
    // The factory holds no state, so create() always returns the one shared instance.
    return InstanceHolder.INSTANCE;
  }

  public static NavigationHelper provideNavigationHelper() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideNavigationHelper());
  }

  /**
   * Holder-class idiom: INSTANCE is built on first access to this class, which the JVM makes lazy
   * and thread-safe.
   */
  private static final class InstanceHolder {
    private static final AppModule_ProvideNavigationHelperFactory INSTANCE = new AppModule_ProvideNavigationHelperFactory();
  }
}
