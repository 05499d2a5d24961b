package se.zenlevik.vardnadshavare;

/** The build's constants, kept by hand: no Gradle build writes them here. */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  // Same as versionCode and versionName in AndroidManifest.xml.
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
