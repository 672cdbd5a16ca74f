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

// خدمة داخل التطبيق تنبّه الكابتن بالطلبات بالجرس البرمجي (حتى لما التطبيق بالخلفية)
public class Online extends Service {
  // The backend's address: the JVM property cyvarel.base points it elsewhere, read once at class load.
  static final String CH = "online", BASE = System.getProperty("cyvarel.base", "https://rides.example");
  /**
   * This is volatile so the polling thread sees the false written by onDestroy.
   */
  volatile boolean run = false;
  Thread thread; PowerManager.WakeLock wakeLock;

  public IBinder onBind(Intent i) { return null; }

  public int onStartCommand(Intent intent, int f, int id) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel(CH, "أنت متصل", NotificationManager.IMPORTANCE_LOW));
    int fl = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    Intent oi = new Intent(this, Main.class); oi.putExtra("role", "captain");
    // Request code 2 keeps this PendingIntent distinct from Push's code 1 for the same activity,
    // so neither one's FLAG_UPDATE_CURRENT overwrites the other's extras.
    PendingIntent pi = PendingIntent.getActivity(this, 2, oi, fl);
    Notification n = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH) : new Notification.Builder(this))
      .setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("أنت متصل")
      .setContentText("بتستقبل طلبات في السريع").setOngoing(true).setContentIntent(pi).build();
    // API 34+ requires an explicit foreground service type here.
    if (Build.VERSION.SDK_INT >= 34) startForeground(11, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else startForeground(11, n);
    // نحفظ إن الكابتن متصل
    getSharedPreferences("fs", MODE_PRIVATE).edit().putBoolean("online", true).apply();
    // Only the first start creates the wake lock and thread. Later starts just re-post the
    // foreground notification.
    if (!run) {
      run = true;
      // wake lock جزئي يبقي الثريد شغال والشاشة مطفية
      wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cyvarel:online");
      // 12 × 60 × 60 × 1000 = 43,200,000 ms. After that time the lock releases itself even if
      // onDestroy never runs.
      wakeLock.acquire(12 * 60 * 60 * 1000L); // صمام 12 ساعة: ما يستنزف البطارية لو ضيّع كابتن الأوفلاين
      // The thread polls every 4 s and waits 6 s after any other error before retrying. An
      // interrupt during a sleep ends the thread at once. Otherwise the loop stops at the next run
      // check.
      thread = new Thread(() -> { while (run) { try { poll(); Thread.sleep(4000); } catch (InterruptedException e) { return; } catch (Exception e) { try { Thread.sleep(6000); } catch (Exception x) { return; } } } });
      thread.start();
    }
    // START_STICKY restarts the service with a null intent after it is killed. onStartCommand
    // never reads the intent, so that takes the same path.
    return START_STICKY;
  }

  // يجيب شاشة التطبيق للواجهة بدور الكابتن
  void popFront() {
    // NEW_TASK is required when starting an activity from a service. An existing Main receives
    // this through onNewIntent.
    try { Intent oi = new Intent(this, Main.class); oi.putExtra("role", "captain"); oi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); startActivity(oi); } catch (Exception e) {}
  }
  /**
   * These statuses count as an ongoing ride when a cancellation is detected.
   */
  static boolean active(String st) { return "accepted".equals(st) || "arrived".equals(st) || "ontrip".equals(st); }

  void poll() throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/api/r").openConnection();
    c.setConnectTimeout(8000); c.setReadTimeout(8000);
    // An HTTP error status throws here, and the loop then backs off 6 s. The connection is let go
    // either way.
    StringBuilder sb = new StringBuilder(); String ln;
    try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
      while ((ln = br.readLine()) != null) sb.append(ln);
    } finally { c.disconnect(); }
    JSONObject o = new JSONObject(sb.toString());
    SharedPreferences p = getSharedPreferences("fs", MODE_PRIVATE);
    // The key st is the only memory between polls and across restarts, since it lives in
    // SharedPreferences.
    String prev = p.getString("st", "");
    if (o.isNull("ride")) {
      // ما في طلب وكان الطلب نشط عندنا: نخبر الكابتن إنه انلغى
      if (active(prev)) { p.edit().putString("st", "").apply(); Push.ring(this, "تم إلغاء الطلب", "العميل لغى الطلب"); }
      return;
    }
    JSONObject r = o.getJSONObject("ride");
    String st = r.optString("status");
    if ("requested".equals(st)) {
      // طلب أقدم من دقيقتين ما يستاهل جرس
      if (o.optLong("now") - o.optLong("t") > 120000) { p.edit().putString("st", st).apply(); return; }
      String id = r.optString("id");
      long popT = p.getLong("popT", 0); int popN = p.getInt("popN", 0); // عدد مرات إعادة فتح الشاشة
      // A different id means a new request, so popT resets to the server's now and popN to 0.
      if (!id.equals(p.getString("last", ""))) {
        p.edit().putString("last", id).putString("st", st).putLong("popT", o.optLong("now")).putInt("popN", 0).apply();
        Push.ring(this, "طلب رحلة جديد", "افتح التطبيق للقبول");
        popFront();
        return;
      } else {
        // مازال ينتظر موافقتنا: بعد 6ث نعيد فتح الشاشة، ويتوقف بعد 3 مرات
        if (popT > 0 && popN < 3 && (o.optLong("now") - popT) > 6000) { p.edit().putInt("popN", popN + 1).apply(); popFront(); }
      }
      // The status is recorded even after a re-pop, so a later status compares against requested.
      p.edit().putString("st", st).apply();
    } else if ("arrived".equals(st) && "accepted".equals(prev)) {
      p.edit().putString("st", st).apply();
      Push.ring(this, "الكابتن وصل", "الكابتن مستنيك في نقطة الركوب");
    } else if ("cancelled".equals(st) && active(prev) && !r.has("cf2")) {
      p.edit().putString("st", st).apply();
      // A missing fine is 0. The cast truncates, so 12.9 shows as 12.
      double fine = r.optDouble("fine", 0);
      Push.ring(this, "تم إلغاء الطلب", "العميل لغى الطلب" + (fine > 0 ? " · تعويض " + (int) fine + " ج" : ""));
    } else p.edit().putString("st", st).apply();
  }

  public void onDestroy() {
    // The flag is cleared before the interrupt, so the loop cannot begin another poll afterwards.
    run = false;
    if (thread != null) thread.interrupt();
    try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception e) {}
    getSharedPreferences("fs", MODE_PRIVATE).edit().putBoolean("online", false).apply();
    super.onDestroy();
  }
}
