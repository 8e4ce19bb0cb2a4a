/*
 * Posts a reminder notification for each queued intent, using the intent's text, vibration, sound
 * and id extras, and shows it under that id. Before building it, a platform default notification
 * is rendered and searched by recurseGroup, which copies the system's notification text color into
 * the shared notification_text_color field for the custom layout. Tapping the notification opens
 * MainActivity, and dismissing it broadcasts notification_cancelled to MDLBroadcastReceiver; both
 * carry the same extras. Each call then wakes the screen and schedules a broadcast fifteen minutes
 * ahead under the same id.
 */
package in.co.selrivio.checklistadfree;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

public class AlarmService extends IntentService{
    private NotificationManager alarmNotificationManager;
    private final String COLOR_SEARCH_RECURSE_TIP = "Utest";
    private Integer notification_text_color = null;
    public AlarmService() {
        super("AlarmService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String notifytext = intent.getStringExtra("notifytext");
        // Missing int extras default to 0, which later leaves vibration and sound off.
        Integer vibration = intent.getIntExtra("vibration", 0);
        Integer sound = intent.getIntExtra("sound", 0);
        Integer id = intent.getIntExtra("id", 0);
        // True whenever the extra exists, whatever its value, because only its presence is tested.
        Boolean cancel_current = intent.hasExtra("cancel_current");
        sendNotification(notifytext, vibration, sound, id, cancel_current);
    }
    private void sendNotification(String notifytext, Integer vibration, Integer sound, Integer id, Boolean cancel_current) {
        alarmNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Render a default notification to find the system's notification text color
        try {
            Notification n = new Notification();

            // The marker string is used for both title and text so that recurseGroup can find a
            // TextView showing it in the inflated layout.
            n.setLatestEventInfo(this, COLOR_SEARCH_RECURSE_TIP,
                    COLOR_SEARCH_RECURSE_TIP, null);
            LinearLayout group = new LinearLayout(this);

            // apply inflates the RemoteViews into real views under group, giving a tree that
            // recurseGroup can walk.
            ViewGroup event = (ViewGroup) n.contentView.apply(this, group);
            // On a match, recurseGroup has already stored the color, so black is set here only on
            // a miss.
            if (!recurseGroup(event))
                notification_text_color = getResources().getColor(android.R.color.black);
            group.removeAllViews();
        } catch (Exception e) {
            // If the probe throws or finds no match, black is used, so setTextColor on the next
            // lines gets a value.
            notification_text_color = getResources().getColor(android.R.color.black);
        }
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        contentView.setTextViewText(R.id.text, notifytext);
        contentView.setTextColor(R.id.text, notification_text_color);
        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.putExtra("notifytext", notifytext);
        notifyIntent.putExtra("vibration", vibration);
        notifyIntent.putExtra("sound", sound);
        notifyIntent.putExtra("id", id);
        // The request code is id, so each reminder gets its own PendingIntent; with flags 0, an
        // existing match for this id is reused with its first extras.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, id, notifyIntent, 0);

        Intent cancelIntent = new Intent(this, MDLBroadcastReceiver.class);
        cancelIntent.setAction("notification_cancelled");
        cancelIntent.putExtra("notifytext", notifytext);
        cancelIntent.putExtra("vibration", vibration);
        cancelIntent.putExtra("sound", sound);
        cancelIntent.putExtra("id", id);
        // FLAG_CANCEL_CURRENT drops any older cancel intent for this id, so the receiver gets the
        // extras set just above.
        PendingIntent pendingcancelIntent = PendingIntent.getBroadcast(getApplicationContext(), id, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setLights(0xffffff00,1,2)
                        .setPriority(1000)
                        .setAutoCancel(true)
                       .setContentIntent(notifyPendingIntent)
                        .setDeleteIntent(pendingcancelIntent)
                .setContent(contentView);
        // Only the value 1 turns vibration or sound on; 0 or any other value leaves them off.
        if(vibration == 1)
        {
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        if(sound == 1)
        {
            mBuilder.setSound(Uri.parse("android.resource://in.co.selrivio.checklistadfree/" + R.raw.alarmdefault));
        }
        Notification mNotification = mBuilder.build();
        // With sound on, FLAG_INSISTENT repeats the audio until the notification is cancelled or
        // opened.
        if(sound == 1)
            mNotification.flags |= Notification.FLAG_INSISTENT;

        // Cancelling first makes the notification post anew under the same id instead of updating
        // the one already shown.
        if(cancel_current)
            alarmNotificationManager.cancel(id);

        alarmNotificationManager.notify(id, mNotification);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "checklistadfreewakelock");
        wl.acquire();
        wl.release();
        // Repeat the reminder later until it is dismissed
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent alarmintent = new Intent("in.co.selrivio.checklistadfree");
        alarmintent.putExtra("notifytext", notifytext);
        // Repeats always vibrate, play no sound and carry cancel_current, the extra onHandleIntent
        // tests.
        alarmintent.putExtra("vibration", 1);
        alarmintent.putExtra("sound", 0);
        alarmintent.putExtra("id", id);
        alarmintent.putExtra("cancel_current", true);
                PendingIntent pendingintent=PendingIntent.getBroadcast(getApplicationContext(), id, alarmintent, PendingIntent.FLAG_UPDATE_CURRENT);
        // FLAG_UPDATE_CURRENT on the same id replaces any pending repeat, so only one is queued per
        // reminder.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingintent);



    }
    /**
     * Depth-first search that stops at the first TextView whose text equals
     * COLOR_SEARCH_RECURSE_TIP and stores its default color in notification_text_color. Other
     * TextViews are skipped and nested groups are searched in child order; returning false leaves
     * the field unchanged.
     */
    private boolean recurseGroup(ViewGroup gp) {
        final int N = gp.getChildCount();
        for (int i = 0; i < N; ++i) {
            if (gp.getChildAt(i) instanceof TextView) {
               TextView txt = (TextView) gp.getChildAt(i);
                if (COLOR_SEARCH_RECURSE_TIP.equals(txt.getText().toString())) {
                    notification_text_color = txt.getTextColors().getDefaultColor();
                    return true;
                }
            } else if (gp.getChildAt(i) instanceof ViewGroup
                    && recurseGroup((ViewGroup) gp.getChildAt(i))) {
                return true;
            }
        }
        return false;
    }
}
