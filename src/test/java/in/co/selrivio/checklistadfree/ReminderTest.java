/*
 * Follows a reminder from its alarm to its notification and beyond, doing by hand the parts
 * Android would do. An alarm or broadcast reaches AlarmReceiver, the started AlarmService is built
 * and run here, and the notification it posts under the task's id is read back. Dismissing or
 * tapping that notification must move a repeating task to its next repeat day with its sound and
 * vibration unchanged. A boot must arm only future or repeating reminders.
 */
package in.co.selrivio.checklistadfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static in.co.selrivio.checklistadfree.Screens.alarmFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

/** A reminder fires, its notification is dismissed or tapped, the phone restarts. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private static final long MINUTE = 60_000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ListDataBase db = new ListDataBase(app);
    /**
     * One instant per test, so due times and the bounds on the next day are measured from the same
     * point.
     */
    private final long now = System.currentTimeMillis();

    /** Runs the AlarmService that the alarm broadcast started, as Android would, and returns its notification. */
    private Notification notificationOf(int id) {
        // Idling delivers the broadcast; Robolectric only records the started service, so it is
        // built and its intent handled here.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(AlarmService.class, started).create().handleIntent();
        // The notification is looked up by the task's id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The alarm broadcast of a task whose time has just come. */
    private Notification fire(int id, String title) {
        // The receiver's action, with the extras AlarmService reads.
        app.sendBroadcast(new Intent("in.co.selrivio.checklistadfree").putExtra("notifytext", title)
                .putExtra("vibration", 1).putExtra("sound", 1).putExtra("id", id));
        return notificationOf(id);
    }

    /** A repeating task with its sound and vibration off. */
    private int weeklyTaskJustDue() {
        // Due one minute ago, active, with sound and vibration 0, repeating on Monday and
        // Wednesday.
        return (int) db.saveList("Gym", String.valueOf(now - MINUTE), 1, 0, 0,
                new Days.Day[]{Days.Day.MONDAY, Days.Day.WEDNESDAY});
    }

    private void assertMovedToNextRepeatDay(int id) {
        ScheduledAlarm next = alarmFor(id);
        assertNotNull(next);
        assertEquals(String.valueOf(next.triggerAtTime), db.getAlarmTime(id));
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(now - MINUTE);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(next.triggerAtTime);
        // The next alarm must fall after now and within eight days of it.
        assertTrue(next.triggerAtTime > now && next.triggerAtTime < now + 8 * 24 * 60 * MINUTE);
        assertTrue(at.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || at.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY);
        // The hour and minute of the original due time carry over to the new day.
        assertEquals(due.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY));
        assertEquals(due.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
        Intent alarm = shadowOf(next.operation).getSavedIntent();
        assertEquals(0, alarm.getIntExtra("sound", -1));
        assertEquals(0, alarm.getIntExtra("vibration", -1));
    }

    @Test
    public void firedAlarmNotifiesWithTitleAndRepeatsIn15Minutes() throws Exception {
        long at = now + 60 * MINUTE;
        int id = (int) db.saveList("Buy milk", String.valueOf(at), 1, 1, 1, new Days.Day[0]);
        Screens.boot();
        ScheduledAlarm armed = alarmFor(id);
        assertEquals(at, armed.triggerAtTime);

        // Firing the armed alarm sends its PendingIntent, as Android would at the trigger time.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(armed);
        Notification notification = notificationOf(id);
        // The notification uses a custom layout, inflated here so its text view can be read.
        TextView text = notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.text);
        assertEquals("Buy milk", text.getText().toString());
        assertNotNull(notification.sound);
        assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
        // After firing, the task is re-armed 15 minutes on; the time the test takes after firing
        // keeps the gap at or just under 15 minutes, so anything above 14 passes.
        long repeat = alarmFor(id).triggerAtTime - System.currentTimeMillis();
        assertTrue(repeat > 14 * MINUTE && repeat <= 15 * MINUTE);
    }

    @Test
    public void dismissingMovesRepeatingTaskOnAndCancelsOneShot() throws Exception {
        int weekly = weeklyTaskJustDue();
        // deleteIntent is what Android sends when the notification is swiped away.
        fire(weekly, "Gym").deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertMovedToNextRepeatDay(weekly);

        int once = (int) db.saveList("Call mum", String.valueOf(now - MINUTE), 1, 1, 1, new Days.Day[0]);
        fire(once, "Call mum").deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // A dismissed one-shot has no alarm left.
        assertNull(alarmFor(once));
    }

    @Test
    public void tappingNotificationOpensListAndMovesRepeatingTaskOn() {
        int weekly = weeklyTaskJustDue();
        // contentIntent opens MainActivity, and setting that activity up with it moves the task
        // on.
        Intent open = shadowOf(fire(weekly, "Gym").contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, open).setup();
        assertMovedToNextRepeatDay(weekly);
    }

    @Test
    public void bootArmsFutureAndRepeatingRemindersOnly() {
        long future = now + 60 * MINUTE;
        int once = (int) db.saveList("Dentist", String.valueOf(future), 1, 1, 1, new Days.Day[0]);
        // A one-shot already in the past is not armed at boot, while the past repeating task is
        // moved to its next day.
        int missed = (int) db.saveList("Missed", String.valueOf(now - MINUTE), 1, 1, 1, new Days.Day[0]);
        int weekly = weeklyTaskJustDue();
        Screens.boot();
        assertEquals(future, alarmFor(once).triggerAtTime);
        assertNull(alarmFor(missed));
        assertMovedToNextRepeatDay(weekly);
    }
}
