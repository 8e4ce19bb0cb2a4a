package in.co.selrivio.checklistadfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** What the tests do as the user and the system do it: start the app, find a row, touch it. */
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
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 100, MotionEvent.ACTION_MOVE, x + dx * step / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** The edit screen's intent that a tap on the row's title starts. */
    static Intent tap(MainActivity activity, String title) {
        drag(row(activity, title).findViewById(R.id.title), 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The alarm armed for a task, or null. */
    static ScheduledAlarm alarmFor(int id) {
        AlarmManager alarmManager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                return alarm;
            }
        }
        return null;
    }
}
