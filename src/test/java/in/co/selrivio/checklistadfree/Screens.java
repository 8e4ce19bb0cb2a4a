package in.co.selrivio.checklistadfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** What the tests do as the user and the system do it: start a screen, find a row, touch it, pick. */
final class Screens {
    static final String WELCOME = "Welcome to your MyDoList app. Now its easy managing your task";

    private Screens() {
    }

    /** The launcher's start of the list. */
    static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    static ViewGroup rows(MainActivity activity) {
        return activity.findViewById(R.id.container);
    }

    /** The row showing this title, or null. */
    static View row(MainActivity activity, String title) {
        ViewGroup rows = rows(activity);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.title);
            // Titles must match exactly; the first matching row is returned.
            if (text.getText().toString().equals(title)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger put down on the view, moved dx sideways in steps of 100 ms, and lifted. */
    static void drag(View view, float dx) {
        long down = SystemClock.uptimeMillis();
        float x = 10, y = 10;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            // Moves are spread evenly to reach dx on the fifth step; with dx = 300, step 2 sits at
            // x = 130 and 500 ms, and the lift follows at 600 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 100, MotionEvent.ACTION_MOVE, x + dx * step / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** The edit screen's intent that a tap on the row's title starts. */
    static Intent tap(MainActivity activity, String title) {
        // A drag of 0 sends down, moves on the spot and up: the whole touch sequence a finger's
        // tap gives the title, rather than a bare click.
        drag(row(activity, title).findViewById(R.id.title), 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The phone's restart, which re-arms the stored reminders. */
    static void boot() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the broadcast's receivers run before the test checks alarms.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a screen with the intent that the app made for it. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks tomorrow at 10:30 with the screen's date and time pickers; returns that time. */
    static long pickTomorrowAt1030(Activity screen) {
        Calendar at = Calendar.getInstance();
        // Adding a day rolls over month and year ends.
        at.add(Calendar.DATE, 1);
        at.set(Calendar.HOUR_OF_DAY, 10);
        at.set(Calendar.MINUTE, 30);
        // Seconds and milliseconds are zeroed so the returned time equals what the minute-level
        // pickers set.
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        screen.findViewById(R.id.text_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar and the picker both count months from 0, so the month passes through unchanged.
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.text_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the picker buttons posted before the caller reads the result.
        shadowOf(Looper.getMainLooper()).idle();
        return at.getTimeInMillis();
    }

    /** Ticks days in "Configure repeats" and closes it; returns the label. */
    static String repeatOn(Activity screen, int... days) {
        screen.findViewById(R.id.repeats).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Configure repeats", shadowOf(dialog).getTitle().toString());
        for (int day : days) {
            shadowOf(dialog).clickOnItem(day);
        }
        // The dialog is closed by cancel, not a button; the label is read only after the looper
        // idles.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) screen.findViewById(R.id.repeats)).getText().toString();
    }

    /** The alarm armed for a task, or null. */
    static ScheduledAlarm alarmFor(int id) {
        AlarmManager alarmManager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Alarms are matched by request code, so a task id maps to its reminder; the first
            // match wins.
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                return alarm;
            }
        }
        return null;
    }
}
