/*
 * Stand-in (stubs/) for the notification hub's Android client, which no registry here serves: a
 * small working client with the members the app calls. It sends a registration (the push handle
 * and its tags) to the hub's REST interface at the connection string's endpoint, authorized with a
 * shared access signature, and returns the id that the hub answers.
 */
package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class NotificationHub {
  private final String hubUri;
  private String keyName;
  private String key;

  /**
   * The Context is ignored in this stub, so nothing about the registration is kept on the device,
   * unlike the hub's Android client, which stores its registrations in the app's shared
   * preferences.
   */
  public NotificationHub(String notificationHubPath, String connectionString, Context context) {
    String endpoint = null;
    for (String part : connectionString.split(";")) {
      String[] pair = part.split("=", 2);
      if (pair[0].equals("Endpoint")) endpoint = pair[1];
      if (pair[0].equals("SharedAccessKeyName")) keyName = pair[1];
      if (pair[0].equals("SharedAccessKey")) key = pair[1];
    }
    hubUri = "https://" + URI.create(endpoint).getHost() + "/" + notificationHubPath;
  }

  /** Registers the push handle under the given tags; each tag may itself be a comma-separated list. */
  public Registration register(String pnsHandle, String... tags) throws Exception {
    Set<String> tagSet = new LinkedHashSet<>();
    for (String tag : tags) {
      for (String one : tag == null ? new String[0] : tag.split(",")) {
        if (!one.trim().isEmpty()) tagSet.add(one.trim());
      }
    }
    String entry = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<entry xmlns=\"http://www.w3.org/2005/Atom\"><content type=\"application/xml\">"
        + "<GcmRegistrationDescription xmlns=\"http://schemas.microsoft.com/netservices/2010/10/servicebus/connect\">"
        + "<Tags>" + String.join(",", tagSet) + "</Tags>"
        + "<GcmRegistrationId>" + pnsHandle + "</GcmRegistrationId>"
        + "</GcmRegistrationDescription></content></entry>";
    HttpURLConnection connection = (HttpURLConnection)
        new URL(hubUri + "/registrations/?api-version=2015-01").openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/atom+xml;type=entry;charset=utf-8");
      connection.setRequestProperty("Authorization", sharedAccessSignature());
      try (OutputStream out = connection.getOutputStream()) {
        out.write(entry.getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
        throw new IOException("Registration refused by the hub: HTTP " + status);
      }
      try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
        Matcher id = Pattern.compile("<RegistrationId>([^<]+)</RegistrationId>")
            .matcher(scanner.useDelimiter("\\A").next());
        if (!id.find()) throw new IOException("The hub answered no registration id");
        return new Registration(id.group(1));
      }
    } finally {
      connection.disconnect();
    }
  }

  private String sharedAccessSignature() throws Exception {
    String resource = URLEncoder.encode(hubUri, "UTF-8");
    String expiry = Long.toString(System.currentTimeMillis() / 1000 + 3600);
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    String signature = Base64.getEncoder().encodeToString(
        mac.doFinal((resource + "\n" + expiry).getBytes(StandardCharsets.UTF_8)));
    return "SharedAccessSignature sr=" + resource + "&sig=" + URLEncoder.encode(signature, "UTF-8")
        + "&se=" + expiry + "&skn=" + keyName;
  }
}
