/*
 * Drives EditTaskActivity the way a user reaches it: a row in the list is tapped and the resulting
 * intent opens the editor. The tests then read the database, the scheduled alarms and the toasts
 * to check what saving, clearing, going back and the share and other-apps buttons did.
 */
package in.co.selrivio.checklistadfree;

import static in.co.selrivio.checklistadfree.Screens.WELCOME;
import static in.co.selrivio.checklistadfree.Screens.alarmFor;
import static in.co.selrivio.checklistadfree.Screens.launch;
import static in.co.selrivio.checklistadfree.Screens.open;
import static in.co.selrivio.checklistadfree.Screens.pickTomorrowAt1030;
import static in.co.selrivio.checklistadfree.Screens.repeatOn;
import static in.co.selrivio.checklistadfree.Screens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The edit screen, opened from a task's row, and its share and other-apps buttons. */
@RunWith(RobolectricTestRunner.class)
public class EditTaskActivityTest {
    /**
     * Opened on the same application as the activities, so it sees the rows they write.
     */
    private final ListDataBase db = new ListDataBase(RuntimeEnvironment.getApplication());

    @Test
    public void saveStoresTitleTimeAndRepeatsKeepsSoundAndArmsTheReminder() {
        // Saved with no time, status 0, sound 0, vibration 0 and no repeat days, before the list
        // is launched, so the asserts below read it as id 1.
        db.saveList("Quiet", null, 0, 0, 0, new Days.Day[0]);
        EditTaskActivity edit = open(EditTaskActivity.class, tap(launch().get(), "Quiet"));
        // An empty repeat array is labelled as a one-time reminder.
        assertEquals("Repeat once", ((TextView) edit.findViewById(R.id.repeats)).getText().toString());
        ((TextView) edit.findViewById(R.id.text_title)).setText("Stretch");
        long at = pickTomorrowAt1030(edit);
        assertEquals("Repeat every Mon,Wed", repeatOn(edit, 3, 1));
        // img_ok saves; the checks after it look at the finishing editor, the relaunched list, the
        // stored row and the armed alarm.
        edit.findViewById(R.id.img_ok).performClick();

        assertTrue(edit.isFinishing());
        assertNotNull(Screens.row(launch().get(), "Stretch"));
        // The time is stored as the decimal string of its epoch milliseconds.
        assertEquals(String.valueOf(at), db.getAlarmTime(1));
        assertArrayEquals(new Days.Day[]{Days.Day.MONDAY, Days.Day.WEDNESDAY}, db.getRepeats(1));
        assertEquals(at, alarmFor(1).triggerAtTime);
        // The PendingIntent's saved intent carries the task's sound and vibration, which are still
        // 0 after the edit.
        Intent alarm = shadowOf(alarmFor(1).operation).getSavedIntent();
        assertEquals(0, alarm.getIntExtra("sound", -1));
        assertEquals(0, alarm.getIntExtra("vibration", -1));
    }

    @Test
    public void clearOrADismissedPickerLeavesNoReminderAndAnEmptyTitleIsRefused() {
        EditTaskActivity edit = open(EditTaskActivity.class, tap(launch().get(), WELCOME));
        // A reminder is saved first so that the later clear has something to remove.
        pickTomorrowAt1030(edit);
        edit.findViewById(R.id.img_ok).performClick();
        assertNotNull(alarmFor(1));

        edit = open(EditTaskActivity.class, tap(launch().get(), WELCOME));
        edit.findViewById(R.id.clear).performClick();
        assertEquals("Set time", ((TextView) edit.findViewById(R.id.text_time)).getText().toString());
        // Opening the time picker and cancelling it must not bring a time back after the clear.
        edit.findViewById(R.id.text_time).performClick();
        ShadowDialog.getLatestDialog().cancel();
        edit.findViewById(R.id.img_ok).performClick();
        assertNull(db.getAlarmTime(1));
        assertNull(alarmFor(1));

        edit = open(EditTaskActivity.class, tap(launch().get(), WELCOME));
        ((TextView) edit.findViewById(R.id.text_title)).setText("  ");
        // A title of only spaces counts as empty: a toast shows and the editor stays open.
        edit.findViewById(R.id.img_ok).performClick();
        assertEquals("Fields Are Empty", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void backKeepsTheReminderArmed() {
        EditTaskActivity edit = open(EditTaskActivity.class, tap(launch().get(), WELCOME));
        long at = pickTomorrowAt1030(edit);
        edit.findViewById(R.id.img_ok).performClick();

        edit = open(EditTaskActivity.class, tap(launch().get(), WELCOME));
        // Leaving with back does not save, and the alarm armed by the earlier save keeps its time.
        edit.findViewById(R.id.img_back).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(at, alarmFor(1).triggerAtTime);
    }

    @Test
    public void shareSendsShareTextAndOtherAppsToastsWithoutAStore() {
        EditTaskActivity edit = open(EditTaskActivity.class, tap(launch().get(), WELCOME));
        // The rate button sends a chooser wrapping an intent whose EXTRA_TEXT is the share_text
        // string.
        edit.findViewById(R.id.rate).performClick();
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(edit.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        // checkActivities makes Robolectric throw for intents that no installed activity can take,
        // so other_apps reaches its failure toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        edit.findViewById(R.id.other_apps).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, can not show other apps."));
    }
}
