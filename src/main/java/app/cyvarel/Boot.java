package app.cyvarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class Boot extends BroadcastReceiver {
  /**
   * After a restart, a captain whose saved online flag is still true (Online.onDestroy never ran)
   * gets Online started again, as Main.Bridge.setOnline(true) starts it.
   */
  public void onReceive(Context c, Intent i) {
    if (!c.getSharedPreferences("fs", Context.MODE_PRIVATE).getBoolean("online", false)) return;
    Intent o = new Intent(c, Online.class);
    if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(o); else c.startService(o);
  }
}
