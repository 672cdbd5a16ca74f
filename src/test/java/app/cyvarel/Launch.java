package app.cyvarel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: launches Main as the phone's launcher does (-Drole=captain as a
 * notification does) and prints what the app did. Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start() {
    Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.cyvarel");
    if (System.getProperty("role") != null) i.putExtra("role", System.getProperty("role"));
    Main m = Robolectric.buildActivity(Main.class, i).setup().get();
    System.out.println("page: " + shadowOf(m.webView).getLastLoadedUrl());
    System.out.println("asked for: " + Arrays.toString(shadowOf(m).getLastRequestedPermission().requestedPermissions));
  }
}
