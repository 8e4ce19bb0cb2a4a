/*
 * Runs MainActivity under Robolectric and checks the list against the database. It covers the six
 * tutorial tasks seeded on first start, ticks that survive a restart, deleting ticked rows along
 * with their alarms, swipe dismissal, tapping a title, the quick time picker on a row and the rate
 * prompt. The helpers count rows and read a task's status straight from getData, so these checks
 * do not rely on what the screen shows.
 */
package in.co.selrivio.checklistadfree;

import static in.co.selrivio.checklistadfree.Screens.WELCOME;
import static in.co.selrivio.checklistadfree.Screens.alarmFor;
import static in.co.selrivio.checklistadfree.Screens.drag;
import static in.co.selrivio.checklistadfree.Screens.launch;
import static in.co.selrivio.checklistadfree.Screens.row;
import static in.co.selrivio.checklistadfree.Screens.rows;
import static in.co.selrivio.checklistadfree.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;

/** The list and what its rows and buttons do. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Title of one of the tutorial tasks, used to find its row.
     */
    private static final String TRASH = "To remove any task, tick it and click the trash icon ";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ListDataBase db = new ListDataBase(app);

    private int count() {
        Cursor cursor = db.getData();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Scans every row, taking column 0 as the id and column 4 as the status; returns -1 when no
     * row has that id.
     */
    private int status(int id) {
        Cursor cursor = db.getData();
        int status = -1;
        while (cursor.moveToNext()) {
            if (cursor.getInt(0) == id) {
                status = cursor.getInt(4);
            }
        }
        cursor.close();
        return status;
    }

    @Test
    public void firstStartSeedsTheSixTutorialTasksOnce() {
        // The first launch seeds six rows; destroying it and launching again must not add another
        // six.
        ActivityController<MainActivity> first = launch();
        assertEquals(6, rows(first.get()).getChildCount());
        assertNotNull(row(first.get(), WELCOME));
        first.pause().stop().destroy();
        assertEquals(6, rows(launch().get()).getChildCount());
        assertEquals(6, count());
    }

    @Test
    public void tickIsKeptAfterRestart() {
        ((CheckBox) row(launch().get(), WELCOME).findViewById(R.id.check_box)).performClick();
        MainActivity again = launch().get();
        // Only the ticked row comes back checked; the other row stays unticked.
        assertTrue(((CheckBox) row(again, WELCOME).findViewById(R.id.check_box)).isChecked());
        assertFalse(((CheckBox) row(again, TRASH).findViewById(R.id.check_box)).isChecked());
    }

    @Test
    public void deleteRemovesTickedTasksWithTheirAlarms() {
        // Due in an hour with status 1, so the boot step arms it.
        int rent = (int) db.saveList("Pay rent", String.valueOf(System.currentTimeMillis() + 3_600_000), 1, 1, 1, new Days.Day[0]);
        Screens.boot();
        assertNotNull(alarmFor(rent));

        MainActivity list = launch().get();
        View delete = list.findViewById(R.id.delete);
        delete.performClick();
        // With nothing ticked, delete only shows a toast; 7 is the six tutorial tasks plus the
        // rent task.
        assertEquals("No Item Selected", ShadowToast.getTextOfLatestToast());
        assertEquals(7, count());

        ((CheckBox) row(list, "Pay rent").findViewById(R.id.check_box)).performClick();
        ((CheckBox) row(list, WELCOME).findViewById(R.id.check_box)).performClick();
        // The two ticked rows go, leaving 5 in both the list and the table, and the rent task's
        // alarm is cancelled.
        delete.performClick();
        assertNull(row(list, "Pay rent"));
        assertNull(row(list, WELCOME));
        assertEquals(5, rows(list).getChildCount());
        assertEquals(5, count());
        assertNull(alarmFor(rent));

        // Ticks every remaining row so that delete empties the table; a further delete on the
        // empty list shows its own toast.
        for (int i = 0; i < rows(list).getChildCount(); i++) {
            rows(list).getChildAt(i).findViewById(R.id.check_box).performClick();
        }
        delete.performClick();
        assertEquals(0, count());
        delete.performClick();
        assertEquals("List is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swipeRemovesTaskAndShortDragKeepsIt() {
        MainActivity list = launch().get();
        View row = row(list, TRASH);
        View title = row.findViewById(R.id.title);
        // A drag of 30% of the row width is under half, so the row slides back and the same view
        // stays in the list.
        drag(title, row.getWidth() * 0.3f);
        // Idling for two seconds lets the slide and collapse animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0f, row.getTranslationX(), 0.01f);
        assertEquals(row, row(list, TRASH));

        // A drag of 80% passes half the width, so the row is dismissed and its task deleted,
        // leaving 5.
        drag(title, row.getWidth() * 0.8f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(row(list, TRASH));
        assertEquals(5, count());
    }

    @Test
    public void tapOnTitleOpensTheEditScreenOnThatTask() {
        Intent edit = tap(launch().get(), WELCOME);
        assertEquals(EditTaskActivity.class.getName(), edit.getComponent().getClassName());
        // The welcome task is the first seeded row, with id 1, and the intent carries its title
        // and a mills extra.
        assertEquals(1, edit.getIntExtra("id", 0));
        assertEquals(WELCOME, edit.getStringExtra("title"));
        assertTrue(edit.hasExtra("mills"));
    }

    /**
     * check_alarm opens a TimePickerDialog; the time is set and confirmed, then the main looper is
     * idled to run what the click posted.
     */
    private void pickTime(View row, int hour, int minute) {
        row.findViewById(R.id.check_alarm).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quickReminderArmsNextRepeatDayAndLeavesPastOneShotInactive() {
        // Launching first seeds the tutorial tasks, so the daily task saved next gets a later id.
        launch();
        // A default Days repeats every day; the task starts with status 0 and no time.
        int daily = (int) db.saveList("Water plants", null, 0, 1, 1, new Days().getDays());
        MainActivity list = launch().get();
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);

        // 00:00 today has already passed, so the repeating task is armed for tomorrow's midnight
        // and set active, and its row shows that date and time.
        pickTime(row(list, "Water plants"), 0, 0);
        midnight.add(Calendar.DATE, 1);
        assertEquals(midnight.getTimeInMillis(), alarmFor(daily).triggerAtTime);
        assertEquals(1, status(daily));
        TextView label = row(list, "Water plants").findViewById(R.id.next_alarm);
        assertEquals(DateFormat.getDateTimeInstance().format(midnight.getTime()), label.getText().toString());

        // The welcome task has no repeat days, so it keeps today's midnight as its stored time;
        // that time is past, so its status is 0 and no alarm is set.
        pickTime(row(list, WELCOME), 0, 0);
        midnight.add(Calendar.DATE, -1);
        assertEquals(String.valueOf(midnight.getTimeInMillis()), db.getAlarmTime(1));
        assertEquals(0, status(1));
        assertNull(alarmFor(1));
    }

    @Test
    public void tenthEditShowsRatePromptThatOpensTheStorePage() {
        // The counter starts at 9; returning to the list after one edit shows the prompt, and
        // afterward the counter reads 1.
        app.getSharedPreferences("saved_values", 0).edit().putInt("counter_rate", 9).commit();
        ActivityController<MainActivity> list = launch();
        Intent edit = tap(list.get(), WELCOME);
        list.pause().stop();
        // The editor is closed with back, which is enough for the count to advance.
        Robolectric.buildActivity(EditTaskActivity.class, edit).setup().get().findViewById(R.id.img_back).performClick();
        list.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(1, app.getSharedPreferences("saved_values", 0).getInt("counter_rate", 0));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rate opens the market: details page for this app's package.
        Intent store = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=in.co.selrivio.checklistadfree"), store.getData());
    }
}
