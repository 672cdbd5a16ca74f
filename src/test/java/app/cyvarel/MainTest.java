/*
 * Checks the Main activity under Robolectric: what it loads into its WebView, which runtime
 * permissions it asks for, and what its page bridge answers and starts. launch() builds Main from
 * the app's launcher intent, optionally carrying a role extra. bridge() then fetches the object
 * registered on the WebView under the name "AndroidApp". Tests call the bridge methods directly
 * and read the activity started through the application shadow. onlyResolves() makes unregistered
 * intents fail, so the tests can see which fallback intent a bridge method turns to.
 */
package app.cyvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  final Application app = RuntimeEnvironment.getApplication();

  /**
   * setup() drives the activity through create, start and resume. The controller is returned
   * rather than the activity so a test can later deliver newIntent to the same instance.
   */
  ActivityController<Main> launch(String role) {
    Intent i = app.getPackageManager().getLaunchIntentForPackage("app.cyvarel");
    if (role != null) i.putExtra("role", role);
    return Robolectric.buildActivity(Main.class, i).setup();
  }

  /**
   * The name must match the one Main registers; otherwise the shadow returns null and every bridge
   * call in the tests fails with a NullPointerException.
   */
  Main.Bridge bridge(Main m) { return (Main.Bridge) shadowOf(m.webView).getJavascriptInterface("AndroidApp"); }

  /** Refuses activities that nothing resolves, except those for the given intents. */
  void onlyResolves(Intent... intents) {
    // With checking on, starting an activity that nothing resolves throws, so only the intents
    // registered below can be started.
    shadowOf(app).checkActivities(true);
    for (Intent i : intents) {
      ResolveInfo r = new ResolveInfo(); r.activityInfo = new ActivityInfo();
      // Any non-null ActivityInfo makes the intent resolve; these names are never launched.
      r.activityInfo.packageName = "settings"; r.activityInfo.name = "settings.Page";
      shadowOf(app.getPackageManager()).addResolveInfoForIntent(i, r);
    }
  }

  @Test public void launchOpensThePageWithTheBridge() {
    Main m = launch(null).get();
    // A plain launch adds only app=1; compare the captain case below, where a role query parameter
    // follows it.
    assertEquals(Online.BASE + "/?app=1", shadowOf(m.webView).getLastLoadedUrl());
    assertEquals(Arrays.asList("android.permission.POST_NOTIFICATIONS", "android.permission.ACCESS_FINE_LOCATION"),
        Arrays.asList(shadowOf(m).getLastRequestedPermission().requestedPermissions));
    WebSettings ws = m.webView.getSettings();
    assertTrue(ws.getJavaScriptEnabled() && ws.getDomStorageEnabled());
    boolean[] granted = {false, true};
    // granted[1] starts true, so the second prompt must really be answered with allow false. The
    // app's own origin must be allowed without being retained.
    shadowOf(m.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(Online.BASE + "/", (o, allow, retain) -> granted[0] = allow && !retain);
    shadowOf(m.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://elsewhere.example/", (o, allow, retain) -> granted[1] = allow);
    assertTrue(granted[0] && !granted[1]);
    assertEquals(Online.BASE + "/?app=1&role=captain", shadowOf(launch("captain").get().webView).getLastLoadedUrl());
  }

  @Test public void locationAloneIsAskedOnceNotificationsAreGranted() {
    // With notifications already granted, the request list shrinks to location alone.
    shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    assertEquals(Arrays.asList("android.permission.ACCESS_FINE_LOCATION"),
        Arrays.asList(shadowOf(launch(null).get()).getLastRequestedPermission().requestedPermissions));
  }

  @Test public void aTokenFromFcmReachesThePageAfterARestart() {
    // Push runs in its own service instance, and a new activity is launched afterwards, so the
    // token must be stored somewhere that outlives both, not just held in memory.
    Robolectric.buildService(Push.class).create().get()
        .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"));
    assertEquals("tok-1", bridge(launch(null).get()).token());
  }

  @Test public void aNotificationWhileRunningSwitchesThePageToCaptain() {
    ActivityController<Main> c = launch(null);
    // The same activity receives the captain role while running. The page must be switched by
    // JavaScript, and getIntent() must report the new extra.
    c.newIntent(new Intent(app, Main.class).putExtra("role", "captain"));
    assertTrue(shadowOf(c.get().webView).getLastEvaluatedJavascript().contains("S.mode='captain'"));
    assertEquals("captain", c.get().getIntent().getStringExtra("role"));
  }

  @Test public void backGoesBackInThePageElseLeaves() {
    Main m = launch(null).get();
    shadowOf(m.webView).setCanGoBack(true);
    // When the WebView can go back, Back steps back once and keeps the activity open. When it
    // cannot, Back finishes the activity.
    m.onBackPressed();
    assertEquals(1, shadowOf(m.webView).getGoBackInvocations());
    assertFalse(m.isFinishing());
    shadowOf(m.webView).setCanGoBack(false);
    m.onBackPressed();
    assertTrue(m.isFinishing());
  }

  @Test public void checksAnswerFromTheSystem() {
    Main.Bridge b = bridge(launch(null).get());
    // Robolectric's system never grants full-screen intents; below API 34 fsiOk would answer true.
    assertFalse(b.batteryOk() || b.overlayOk() || b.notifOk() || b.fsiOk());
    // Each of the three system states is then turned on in turn, and the matching check must
    // follow it.
    shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("app.cyvarel", true);
    ShadowSettings.setCanDrawOverlays(true);
    shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    assertTrue(b.batteryOk() && b.overlayOk() && b.notifOk());
  }

  @Test public void asksOpenTheirSettingsPages() {
    Main m = launch(null).get();
    Main.Bridge b = bridge(m);
    Uri pkg = Uri.parse("package:app.cyvarel");
    b.askBattery();
    // Intent has no value equality, so each pair is compared through toUri(0), which writes out
    // the action, data and extras.
    assertEquals(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg).toUri(0), shadowOf(app).getNextStartedActivity().toUri(0));
    b.askOverlay();
    assertEquals(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", pkg).toUri(0), shadowOf(app).getNextStartedActivity().toUri(0));
    b.askFsi();
    assertEquals(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg).toUri(0), shadowOf(app).getNextStartedActivity().toUri(0));
    b.openAppSettings();
    assertEquals(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg).toUri(0), shadowOf(app).getNextStartedActivity().toUri(0));
    b.askNotif();
    // The notification ask goes through a runtime permission request with request code 3, not a
    // settings page.
    assertEquals(3, shadowOf(m).getLastRequestedPermission().requestCode);
  }

  @Test public void asksFallBackWhenTheirPageIsMissing() {
    Intent battery = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    Intent overlay = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
    Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:app.cyvarel"));
    Main.Bridge b = bridge(launch(null).get());
    // The package-specific battery page and the full-screen-intent page are left unresolved, so
    // each ask must fall back. Battery falls back to the general battery list, and the full-screen
    // ask falls back to the app details page. Overlay, once registered without data, is what
    // opens.
    onlyResolves(battery, overlay, details);
    b.askBattery();
    assertEquals(battery.toUri(0), shadowOf(app).getNextStartedActivity().toUri(0));
    b.askOverlay();
    assertEquals(overlay.toUri(0), shadowOf(app).getNextStartedActivity().toUri(0));
    b.askFsi();
    assertEquals(details.toUri(0), shadowOf(app).getNextStartedActivity().toUri(0));
  }

  @Test public void phoneHelpers() {
    Main.Bridge b = bridge(launch(null).get());
    assertEquals(Build.MANUFACTURER + " " + Build.MODEL + " / 35", b.brand());
    b.dial("0100");
    Intent d = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, d.getAction());
    assertEquals("tel:0100", d.getDataString());
    b.share("hi");
    Intent s = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, s.getAction());
    // Sharing wraps the text in a chooser, and the inner send intent travels in EXTRA_INTENT.
    assertEquals("hi", ((Intent) s.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    b.nav(30.05, 31.25);
    Intent n = shadowOf(app).getNextStartedActivity();
    // The coordinates appear exactly as passed, with mode=d. The intent is pinned to one maps
    // package, which is why the next test can make it fail.
    assertEquals("google.navigation:q=30.05,31.25&mode=d", n.getDataString());
    assertEquals("com.google.android.apps.maps", n.getPackage());
  }

  @Test public void navFallsBackToTheWebWithoutMaps() {
    // With only this web directions URL resolvable, nav must fall back to it, using the same
    // coordinates and driving mode.
    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=30.05,31.25&travelmode=driving"));
    Main.Bridge b = bridge(launch(null).get());
    onlyResolves(web);
    b.nav(30.05, 31.25);
    assertEquals(web.toUri(0), shadowOf(app).getNextStartedActivity().toUri(0));
  }
}
