package in.co.selrivio.checklistadfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a reminder's alarm broadcast (action "in.co.selrivio.checklistadfree") and starts
 * AlarmService with the same extras, which posts the notification.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, AlarmService.class);
        // Every extra is copied as-is (id, notifytext, sound, vibration), so AlarmService reads
        // the same names the alarm was armed with.
        serviceIntent.putExtras(intent);
        context.startService(serviceIntent);
    }
}
