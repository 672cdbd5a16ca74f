package app.cyvarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Boot extends BroadcastReceiver {
  /**
   * The receiver body is empty, so any broadcast it receives starts nothing.
   */
  public void onReceive(Context c, Intent i) {}
}
