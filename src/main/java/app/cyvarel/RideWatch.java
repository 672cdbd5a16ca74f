/*
 * Keeps a background thread polling the server for the active ride and raises alerts when its
 * status changes. onStartCommand takes the ride id from the intent or from the "fs" preferences,
 * posts the ongoing notification, and starts the thread and a partial wake lock once, guarded by
 * run. poll compares each status with the last one saved under "cst", so alerts fire on
 * transitions rather than on every poll. onDestroy clears run, interrupts the thread and releases
 * the wake lock.
 */
package app.cyvarel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// Foreground service that polls the backend while a ride is active and alerts the rider
// when the driver accepts, arrives or cancels. Runs until the ride is 'done' or 'cancelled'.
public class RideWatch extends Service {
  static final String BASE = Online.BASE;
  static final String CH = "ridewatch";
  String rid = "";
  /**
   * Volatile because onDestroy clears it on the main thread while the polling loop reads it on its
   * own thread.
   */
  volatile boolean run = false;
  Thread th; PowerManager.WakeLock wl;

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public int onStartCommand(Intent it, int f, int id) {
    // An extra in the intent wins over the saved id; a sticky restart may pass a null intent, so
    // the next line falls back to the saved "rid".
    if (it != null && it.getStringExtra("rid") != null && !it.getStringExtra("rid").isEmpty()) rid = it.getStringExtra("rid");
    if (rid == null || rid.isEmpty()) { rid = getSharedPreferences("fs", MODE_PRIVATE).getString("rid",""); }
    if (rid == null || rid.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel(CH, "متابعة الرحلة", NotificationManager.IMPORTANCE_LOW));
    PendingIntent pi = PendingIntent.getActivity(this, 3, new Intent(this, Main.class),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification n = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH) : new Notification.Builder(this))
      .setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("رحلتك في السريع")
      .setContentText("بنتابع طلبك وبنبلغك أول ما الكابتن يوصل").setOngoing(true).setContentIntent(pi).build();
    // From API 34 startForeground is given a foreground service type; older versions use the
    // two-argument form.
    if (Build.VERSION.SDK_INT >= 34) startForeground(12, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else startForeground(12, n);
    // A ride other than the saved one starts with no saved status, so its first status counts as
    // first seen.
    SharedPreferences sp = getSharedPreferences("fs", MODE_PRIVATE);
    if (!rid.equals(sp.getString("rid", ""))) sp.edit().putString("cst", "").apply();
    sp.edit().putString("rid", rid).apply();
    // A later start only refreshes rid and the notification; the running thread and wake lock are
    // reused, not duplicated.
    if (!run) {
      run = true;
      wl = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cyvarel:ridewatch");
      // The timeout is 6 × 60 × 60 × 1000 = 21,600,000 ms, so the lock lapses even if onDestroy
      // never runs.
      wl.acquire(6*60*60*1000L); // safety net of 6h
      th = new Thread(() -> {
        // After a successful poll the loop waits 5 s; any other exception, such as a network or
        // JSON error, waits 7 s and retries; an interrupt from onDestroy ends the loop.
        while (run) { try { poll(); Thread.sleep(5000); } catch (InterruptedException e) { break; } catch (Exception e) { try { Thread.sleep(7000); } catch (Exception ex) { break; } } }
      });
      th.start();
    }
    return START_STICKY;
  }

  // bring the app's main screen to the front from the background
  void popFront() {
    try {
      Intent oi = new Intent(this, Main.class);
      oi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(oi);
    } catch (Exception e) { }
  }

  void poll() throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/api/r").openConnection();
    c.setConnectTimeout(8000); c.setReadTimeout(8000);
    StringBuilder sb = new StringBuilder(); String l;
    try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
      while ((l = r.readLine()) != null) sb.append(l);
    } finally { c.disconnect(); }
    JSONObject j = new JSONObject(sb.toString());
    SharedPreferences sp = getSharedPreferences("fs", MODE_PRIVATE);
    // When the response has no ride, "cst" is left unchanged.
    if (j.isNull("ride")) return; // no active ride
    JSONObject ride = j.getJSONObject("ride");
    String id = ride.optString("id");
    if (!id.equals(rid)) return; // different ride
    String st = ride.optString("status");
    // The new status is saved at once, while prev keeps the old value for the checks below, so
    // each transition alerts only once.
    String prev = sp.getString("cst", ""); if (!st.equals(prev)) { sp.edit().putString("cst", st).apply(); }
    String drv = ""; try { drv = ride.optJSONObject("drv") != null ? ride.optJSONObject("drv").optString("n","") : ""; } catch (Exception e) {}
    String who = drv.isEmpty() ? "الكابتن" : ("الكابتن " + drv);
    // For example, prev "requested" or empty with st "accepted" rings; prev "arrived" then
    // "accepted" does not.
    if ("accepted".equals(st) && ("requested".equals(prev) || prev.isEmpty())) {
      Push.ring(this, "الكابتن قبل طلبك", who + " جاي عليك. تابع من التطبيق", "");
    } else if ("arrived".equals(st) && !"arrived".equals(prev)) {
      Push.ring(this, "الكابتن وصل", who + " مستنيك في نقطة الركوب. قوله رقم التحقق", "");
      popFront();
    } else if ("cancelled".equals(st) && !"cancelled".equals(prev)) {
      Push.ring(this, "الرحلة اتلغت", "الرحلة اتلغت. اطلب رحلة تانية", "");
      // Unlike the done branch, the saved rid and cst stay in place here.
      stopSelf();
    } else if ("done".equals(st)) {
      // Clearing both keys means a later start without an extra finds no id and stops at once.
      sp.edit().putString("cst", "").putString("rid", "").apply(); stopSelf();
    }
  }

  @Override public void onDestroy() { run = false; if (th != null) th.interrupt(); try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception e) {} super.onDestroy(); }
}
