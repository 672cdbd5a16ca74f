/*
 * Checks the notification that Push posts for an incoming push message. deliver() creates the
 * service and hands it a raw RECEIVE intent, as the messaging library would. It then reads the
 * notification posted under id 7. The first test checks that the title and body come from the
 * message, and that the notification is a call-category, high-importance notification whose
 * full-screen intent opens Main as captain. The second checks that fallback title and body text
 * are used when the message carries neither.
 */
package app.cyvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

  Notification deliver(Intent fcm) {
    Robolectric.buildService(Push.class).create().get().handleIntent(fcm);
    // Returns null when nothing was posted under id 7, so a failed post shows up as a
    // NullPointerException in the test.
    return shadowOf(nm).getNotification(7);
  }

  @Test public void dataMessageRingsAFullScreenCall() {
    // Top-level extras on a RECEIVE intent become the message's data map, so title and body here
    // are data fields, not notification fields.
    Notification n = deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Ride").putExtra("body", "Go"));
    assertEquals("Ride", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Go", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(Notification.CATEGORY_CALL, n.category);
    assertEquals(Push.CH, n.getChannelId());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(Push.CH).getImportance());
    ShadowPendingIntent pi = shadowOf(n.fullScreenIntent);
    assertTrue(pi.isActivityIntent());
    assertEquals(Main.class.getName(), pi.getSavedIntent().getComponent().getClassName());
    assertEquals("captain", pi.getSavedIntent().getStringExtra("role"));
  }

  @Test public void missingTitleAndBodyTakeTheNewRideText() {
    // Only an unrelated key is sent, so both fallback texts must be used.
    Notification n = deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("x", "1"));
    assertEquals("طلب رحلة جديد", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("افتح التطبيق للقبول", n.extras.getString(Notification.EXTRA_TEXT));
  }
}
