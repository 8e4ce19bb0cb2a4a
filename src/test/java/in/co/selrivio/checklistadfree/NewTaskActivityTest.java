/*
 * Adds a task from the list's add button and checks the new-task screen. An empty save is refused
 * and back closes the screen. A saved task with a time and a Friday repeat appears first in the
 * list with its alarm armed.
 */
package in.co.selrivio.checklistadfree;

import static in.co.selrivio.checklistadfree.Screens.open;
import static in.co.selrivio.checklistadfree.Screens.pickTomorrowAt1030;
import static in.co.selrivio.checklistadfree.Screens.repeatOn;
import static in.co.selrivio.checklistadfree.Screens.alarmFor;
import static in.co.selrivio.checklistadfree.Screens.launch;
import static in.co.selrivio.checklistadfree.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;

/** The list's add button, and the new task's screen. */
@RunWith(RobolectricTestRunner.class)
public class NewTaskActivityTest {

    /**
     * Clicks add, checks that the started intent targets NewTaskActivity, and opens that screen
     * with it.
     */
    private static NewTaskActivity add(MainActivity list) {
        list.findViewById(R.id.add).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(NewTaskActivity.class.getName(), intent.getComponent().getClassName());
        return open(NewTaskActivity.class, intent);
    }

    @Test
    public void savedTaskIsListedFirstWithItsReminderArmed() throws Exception {
        ActivityController<MainActivity> list = launch();
        Thread.sleep(1100); // the list orders by a timestamp in whole seconds

        NewTaskActivity empty = add(list.get());
        // The screen is titled New Task, and saving with no title only shows a toast.
        assertEquals("New Task", ((TextView) empty.findViewById(R.id.layout_title)).getText().toString());
        empty.findViewById(R.id.img_ok).performClick();
        assertEquals("Fields Are Empty", ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        empty.findViewById(R.id.img_back).performClick();
        assertTrue(empty.isFinishing());

        NewTaskActivity task = add(list.get());
        ((TextView) task.findViewById(R.id.text_title)).setText("Water plants");
        long at = pickTomorrowAt1030(task);
        // The label names the single day picked.
        assertEquals("Repeat every Fri", repeatOn(task, 5));
        task.findViewById(R.id.img_ok).performClick();
        assertTrue(task.isFinishing());

        // The asserts below run on the list after it has been stopped and resumed.
        list.pause().stop().restart().start().resume();
        // Six tutorial tasks plus this one; as the newest it is listed first, and as the seventh
        // row it has id 7.
        assertEquals(7, rows(list.get()).getChildCount());
        View first = rows(list.get()).getChildAt(0);
        assertEquals("Water plants", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals(DateFormat.getDateTimeInstance().format(at),
                ((TextView) first.findViewById(R.id.next_alarm)).getText().toString());
        assertEquals(at, alarmFor(7).triggerAtTime);
    }
}
