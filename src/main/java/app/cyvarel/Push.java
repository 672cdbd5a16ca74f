package app.cyvarel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

// يستقبل إشعار الطلب ويطلّع جرس قوي حتى والموبايل مقفل
public class Push extends FirebaseMessagingService {
  public static final String CH = "ride_call";

  // يطلّع الجرس ولو على مسار الـpolling (بدون رسالة FCM)، نفس شكل الإشعار الحقيقي
  public static void ring(Context c, String title, String body) {
    // The instance exists only to reach show(), which takes all system services from the given
    // Context.
    new Push().show(c, title, body, "captain");
  }
  // يطلّع جرس موجّه لدور معيّن
  public static void ring(Context c, String title, String body, String role) {
    new Push().show(c, title, body, role);
  }

  /**
   * Only the data payload is read. A missing title or body falls back to new-ride text, and the
   * role is always captain.
   */
  public void onMessageReceived(RemoteMessage m) {
    String t = m.getData().get("title"), b = m.getData().get("body");
    if (t == null) t = "طلب رحلة جديد";
    if (b == null) b = "افتح التطبيق للقبول";
    show(this, t, b);
  }

  void show(Context c, String t, String b) { show(c, t, b, "captain"); }

  void show(Context c, String t, String b, String role) {
    NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
    // Sound, vibration and importance are fixed once the channel exists, and later edits here do
    // not change an existing channel.
    if (Build.VERSION.SDK_INT >= 26) { // قناة الطلبات: صوت رنين + اهتزاز قوي
      Uri snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      NotificationChannel ch = new NotificationChannel(CH, "طلبات الرحلات", NotificationManager.IMPORTANCE_HIGH);
      ch.setSound(snd, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
      // Timings are in ms: no delay, then three 800 ms buzzes separated by 400 ms pauses.
      ch.enableVibration(true); ch.setVibrationPattern(new long[]{0,800,400,800,400,800});
      ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(ch);
    }
    Intent intent = new Intent(c, Main.class);
    // يفتح التطبيق بالدور المطلوب لما يضغط المستخدم الإشعار
    if (role != null && !role.isEmpty()) intent.putExtra("role", role);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
    int fl = PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE;
    // Request code 1 with FLAG_UPDATE_CURRENT means each ring replaces the previous extras, so an
    // older notification opens with the newest role.
    PendingIntent pi = PendingIntent.getActivity(c, 1, intent, fl);
    Notification.Builder nb = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, CH) : new Notification.Builder(c);
    // On API 34+ the full-screen intent only fires while the grant checked by fsiOk is held. The
    // notification disappears after 60 s.
    nb.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(t).setContentText(b)
      .setCategory(Notification.CATEGORY_CALL).setPriority(Notification.PRIORITY_MAX)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setAutoCancel(true).setContentIntent(pi).setFullScreenIntent(pi, true).setTimeoutAfter(60000);
    // The fixed id 7 makes each ring replace the previous notification instead of stacking.
    nm.notify(7, nb.build());
  }

  public void onNewToken(String t) {
    // This is the same key Main reads at its next launch.
    getSharedPreferences("fs", MODE_PRIVATE).edit().putString("tok", t).apply();
  }
}
