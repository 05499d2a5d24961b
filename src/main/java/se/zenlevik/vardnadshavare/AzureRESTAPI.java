/*
 * Reads one registration from the notification hub's REST interface, pulls the text of its first
 * Tags element out of the returned description and stores it in the default shared preferences,
 * where getLocalTags reads it back. The hub host, key name and key all come from
 * RegistrationIntentService's connection string, which connectionValue splits into NAME=VALUE
 * parts. getLocalTags returns the empty string until getTagsAndSaveLocally has succeeded once.
 * getTagsAndSaveLocally blocks on network I/O.
 */
package se.zenlevik.vardnadshavare;

import android.content.Context;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Reads a registration from the notification hub's REST interface and keeps its tags locally, so
 * that a new registration can carry them over.
 */
public class AzureRESTAPI {

  /**
   * Sent as the api-version query parameter on every registration read.
   */
  private static final String API_VERSION = "2015-01";

  /**
   * Both methods share this preference key, so renaming it hides tags that were saved earlier.
   */
  private static final String PREFS_KEY_TAGS = "tags";

  /** Saves the registration's tags. Throws when the hub cannot be read. */
  public void getTagsAndSaveLocally(Context context, String registrationId, String userid)
      throws IOException {
    // Only the Endpoint's host is kept, with https forced and the hub name appended. The same
    // string is both the request base and the resource that the token is signed for.
    String hubUri = "https://" + Uri.parse(connectionValue("Endpoint")).getHost() + "/"
        + RegistrationIntentService.NOTIFICATION_HUB_NAME;
    URL url = new URL(hubUri + "/registrations/" + registrationId + "?api-version=" + API_VERSION);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // The header has to be set before getResponseCode connects, because URLConnection rejects
    // request properties once connected.
    connection.setRequestProperty("Authorization", new SASTokenGenerator().GetSASToken(
        hubUri, connectionValue("SharedAccessKeyName"), connectionValue("SharedAccessKey")));
    try {
      int status = connection.getResponseCode();
      // Any status other than 200 leaves the saved tags unchanged and reaches the caller as an
      // IOException. The finally block still disconnects.
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException("Reading registration " + registrationId + " gave HTTP " + status);
      }
      String description;
      try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
        // The \A delimiter makes the whole body a single token. An empty body gives "".
        description = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
      }
      // Nested markup is not matched. For example, "<Tags>a,b</Tags>" gives "a,b". When there is
      // no match, "" is saved over the old value.
      Matcher matcher = Pattern.compile("<Tags>([^<]*)</Tags>").matcher(description);
      String tags = matcher.find() ? matcher.group(1) : "";
      Timber.d("Notif: tags of %s for userid %s: %s", registrationId, userid, tags);
      PreferenceManager.getDefaultSharedPreferences(context).edit()
          .putString(PREFS_KEY_TAGS, tags).apply();
    } finally {
      connection.disconnect();
    }
  }

  /** The saved tags as one comma-separated string, empty when none are saved. */
  public String getLocalTags(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_KEY_TAGS, "");
  }

  private static String connectionValue(String name) {
    for (String part : RegistrationIntentService.NOTIFICATION_HUB_CONNECTION_STRING.split(";")) {
      if (part.startsWith(name + "=")) {
        return part.substring(name.length() + 1);
      }
    }
    return null;
  }
}
