package se.zenlevik.vardnadshavare;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here; the README's start command runs it, the test
 * suite does not. It launches MainActivity from the launcher intent, with push extras given as
 * -Dextra.NAME=VALUE, prints the URL that the WebView loaded and writes the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
  @Test
  public void run() throws Exception {
    Intent intent = MainActivityTest.launcherIntent();
    for (String name : System.getProperties().stringPropertyNames()) {
      if (name.startsWith("extra.")) {
        intent.putExtra(name.substring("extra.".length()), System.getProperty(name));
      }
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    WebView webView = activity.findViewById(R.id.activity_main_webview);
    System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());

    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen: target/screen.png");
  }
}
