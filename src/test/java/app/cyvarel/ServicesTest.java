/*
 * Drives the Online and RideWatch polling services and the boot receiver against a local Backend
 * HTTP server. That server listens on Online.BASE's port and reads a clock the test moves by hand.
 * Each test gets the bridge from a launched Main, and bridge calls start a service. started()
 * builds that service from the recorded start intent. quiet() stops its own polling thread so that
 * each poll() call in the test is the only poll. ring() and popped() then read the notification
 * posted under id 7 and the activity started by that poll. The services keep the online flag and
 * the watched ride id in the "fs" preferences, which the tests inspect.
 */
package app.cyvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** The polling services and the boot receiver, started as the page's bridge and Android start them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
  final Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences prefs = app.getSharedPreferences("fs", 0);
  final NotificationManager nm = app.getSystemService(NotificationManager.class);
  /**
   * Milliseconds that move only when a test adds to them. Backend sends the value as "now" and
   * stamps "t" on each POST, so the age of a ride is exactly the sum added since its POST.
   */
  final AtomicLong clock = new AtomicLong(1_000_000);
  Backend backend;
  Main.Bridge bridge;

  @Before public void start() throws Exception {
    backend = new Backend(URI.create(Online.BASE).getPort(), clock::get);
    Main m = Robolectric.buildActivity(Main.class).setup().get();
    bridge = (Main.Bridge) shadowOf(m.webView).getJavascriptInterface("AndroidApp");
    // Drops the activities started while Main was launching, so popped() sees only what the
    // services start.
    shadowOf(app).clearNextStartedActivities();
  }

  @After public void stop() { backend.stop(); }

  /** Sets the current ride as the service's other clients do. */
  void post(String ride) throws Exception {
    // Each POST replaces the whole ride that later GETs return; posting "null" removes it.
    HttpURLConnection c = (HttpURLConnection) new URL(Online.BASE + "/api/r").openConnection();
    c.setRequestMethod("POST"); c.setDoOutput(true);
    try (OutputStream o = c.getOutputStream()) { o.write(ride.getBytes(StandardCharsets.UTF_8)); }
    assertEquals(200, c.getResponseCode());
  }

  /** Builds the service that the last start asked for, as Android does. */
  <T extends android.app.Service> ServiceController<T> started(Class<T> cls) {
    Intent i = shadowOf(app).getNextStartedService();
    assertEquals(cls.getName(), i.getComponent().getClassName());
    // Uses start flags 0 and start id 1. The recorded intent is passed on so the service sees the
    // same extras a real start would carry.
    return Robolectric.buildService(cls, i).create().startCommand(0, 1);
  }

  /** Ends the service's own polling thread, so that each step polls once, here. */
  static <T extends android.app.Service> T quiet(T s) throws InterruptedException {
    Thread t;
    // Clearing run alone would leave a sleeping thread waiting out its sleep. The interrupt wakes
    // it, and the join ensures it has exited before the test polls.
    if (s instanceof Online) { ((Online) s).run = false; t = ((Online) s).thread; }
    else { ((RideWatch) s).run = false; t = ((RideWatch) s).th; }
    t.interrupt(); t.join();
    return s;
  }

  /** The ring since the last call, or null; it is cleared after reading. */
  String[] ring() {
    Notification n = shadowOf(nm).getNotification(7);
    // Cancelling means a later ring() returns only what a later poll posts.
    nm.cancel(7);
    return n == null ? null : new String[]{n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT)};
  }

  Intent popped() { return shadowOf(app).getNextStartedActivity(); }

  @Test public void onlineModeRunsOneForegroundPollerUntilSwitchedOff() throws Exception {
    bridge.setOnline(true);
    ServiceController<Online> c = started(Online.class);
    Online s = c.get();
    assertEquals("أنت متصل", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld() && s.thread.isAlive() && prefs.getBoolean("online", false));
    Thread t = s.thread;
    // A second start command must reuse the running thread, not start another.
    c.startCommand(0, 2);
    assertSame(t, s.thread);
    bridge.setOnline(false);
    // Switching off must stop the service. After destroy, the thread must end, the wake lock must
    // be released and the online flag must be cleared.
    assertEquals(Online.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    c.destroy();
    t.join(10000);
    assertFalse(t.isAlive() || ShadowPowerManager.getLatestWakeLock().isHeld() || prefs.getBoolean("online", true));
  }

  @Test public void aNewRequestRingsAndRepopsTheCaptainAtMostThreeTimes() throws Exception {
    bridge.setOnline(true);
    Online s = quiet(started(Online.class).get());
    post("{\"id\":\"r1\",\"status\":\"requested\"}");
    s.poll();
    assertEquals("طلب رحلة جديد", ring()[0]);
    Intent up = popped();
    assertEquals(Main.class.getName(), up.getComponent().getClassName());
    assertEquals("captain", up.getStringExtra("role"));
    // Same clock, same ride: no second pop-up.
    s.poll();
    assertNull(popped());
    // After 7000 ms the captain is popped up again on each of the next three polls, and not on the
    // fourth. The ring is not repeated.
    clock.addAndGet(7000);
    for (int n = 0; n < 3; n++) { s.poll(); assertEquals("captain", popped().getStringExtra("role")); }
    s.poll();
    assertNull(popped());
    assertNull(ring());
    post("{\"id\":\"r2\",\"status\":\"requested\"}");
    // The new request's t was stamped before this jump, so now - t is 120001 ms. A request that
    // old must neither ring nor pop up.
    clock.addAndGet(120001);
    s.poll();
    assertNull(ring());
    assertNull(popped());
  }

  @Test public void captainIsRungWhenTheCustomerCancelsOrTheRideArrives() throws Exception {
    bridge.setOnline(true);
    Online s = quiet(started(Online.class).get());
    // A ride first seen already accepted raises nothing for the captain.
    post("{\"id\":\"r1\",\"status\":\"accepted\"}");
    s.poll();
    assertNull(ring());
    post("{\"id\":\"r1\",\"status\":\"arrived\"}");
    s.poll();
    assertEquals("الكابتن وصل", ring()[0]);
    post("{\"id\":\"r1\",\"status\":\"cancelled\",\"fine\":12.9}");
    s.poll();
    // A fine of 12.9 must appear as 12, so the amount is shown without its fraction.
    assertEquals("العميل لغى الطلب · تعويض 12 ج", ring()[1]);
    post("{\"id\":\"r2\",\"status\":\"accepted\"}");
    s.poll();
    // An accepted ride that disappears (null) counts as cancelled by the customer, and that text
    // carries no fine.
    post("null");
    s.poll();
    assertEquals("العميل لغى الطلب", ring()[1]);
  }

  @Test public void rideWatchRingsForItsRideUntilCancelled() throws Exception {
    bridge.watch("r1");
    RideWatch s = quiet(started(RideWatch.class).get());
    post("{\"id\":\"r9\",\"status\":\"accepted\"}");
    // A ride with another id must be ignored.
    s.poll();
    assertNull(ring());
    post("{\"id\":\"r1\",\"status\":\"accepted\",\"drv\":{\"n\":\"Sami\"}}");
    s.poll();
    // The driver's name from drv.n is put into the body text.
    assertEquals("الكابتن Sami جاي عليك. تابع من التطبيق", ring()[1]);
    post("{\"id\":\"r1\",\"status\":\"arrived\",\"drv\":{\"n\":\"Sami\"}}");
    s.poll();
    assertEquals("الكابتن وصل", ring()[0]);
    assertEquals(Main.class.getName(), popped().getComponent().getClassName());
    // A sticky restart brings no intent: the saved ride id is followed on.
    RideWatch again = quiet(Robolectric.buildService(RideWatch.class, null).create().startCommand(0, 2).get());
    post("{\"id\":\"r1\",\"status\":\"cancelled\"}");
    again.poll();
    assertEquals("الرحلة اتلغت", ring()[0]);
    // Cancellation is final for the watch, so the service stops itself.
    assertTrue(shadowOf(again).isStoppedBySelf());
    // The next ride, first seen already accepted, rings despite the last one's cancellation.
    bridge.watch("r2");
    RideWatch next = quiet(started(RideWatch.class).get());
    post("{\"id\":\"r2\",\"status\":\"accepted\"}");
    next.poll();
    assertEquals("الكابتن قبل طلبك", ring()[0]);
    bridge.unwatch();
    assertEquals(RideWatch.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test public void aDoneRideClearsTheWatch() throws Exception {
    bridge.watch("r1");
    RideWatch s = quiet(started(RideWatch.class).get());
    post("{\"id\":\"r1\",\"status\":\"done\"}");
    s.poll();
    assertNull(ring());
    // A finished ride leaves the saved id as an empty string rather than removing it, and raises
    // no ring.
    assertEquals("", prefs.getString("rid", null));
    assertTrue(shadowOf(s).isStoppedBySelf());
  }

  @Test public void bootBringsBackACaptainWhoWasOnline() {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // The broadcast is delivered only when the main looper runs. With the online flag unset, no
    // service may start.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedService());
    prefs.edit().putBoolean("online", true).apply();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Online.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }
}
