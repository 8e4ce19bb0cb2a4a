/*
 * Checks that ListDataBase opens a database written in each older table layout and keeps its rows
 * usable. It also checks the Days rules for default, empty, duplicate and missing days and their
 * labels. The upgrade test writes each old layout with plain SQLiteDatabase calls, marks its
 * version, then opens it through ListDataBase.
 */
package in.co.selrivio.checklistadfree;

import static in.co.selrivio.checklistadfree.Screens.alarmFor;
import static in.co.selrivio.checklistadfree.Screens.launch;
import static in.co.selrivio.checklistadfree.Screens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

/** An older database, and the Days rules that the repeating jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ListDataBaseTest {
    /**
     * Table layouts for versions 1 to 3, indexed by version minus one: version 2 adds the sound
     * and vibration columns, and version 3 adds the repeats blob.
     */
    private static final String[] SCHEMAS = {
            "CREATE TABLE list(id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT,"
                    + " alarmtime TEXT, alarmstatus INT, timestamp TEXT)",
            "CREATE TABLE list(id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT,"
                    + " alarmtime TEXT, alarmstatus INT, timestamp TEXT, alarmsound INT, alarmvibration INT)",
            "CREATE TABLE list(id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT,"
                    + " alarmtime TEXT, alarmstatus INT, timestamp TEXT, alarmsound INT, alarmvibration INT,"
                    + " repeats BLOB)"};

    @Test
    public void olderDatabasesAreUpgradedWithTheirRowsWorking() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Goes from newest to oldest, deleting the file first so each round builds a database of
        // exactly that version.
        for (int version = 3; version >= 1; version--) {
            app.deleteDatabase("ListDataBase");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ListDataBase"), null);
            old.execSQL(SCHEMAS[version - 1]);
            ContentValues row = new ContentValues();
            row.put("title", "Old task");
            // Due a minute ago and active, so only a repeat day can give it a future alarm.
            row.put("alarmtime", String.valueOf(System.currentTimeMillis() - 60_000));
            row.put("alarmstatus", 1);
            row.put("timestamp", "20200101000000");
            if (version >= 2) {
                row.put("alarmsound", 1);
                row.put("alarmvibration", 1);
            }
            if (version == 3) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Repeats are stored as a Java-serialized Day array.
                new ObjectOutputStream(bytes).writeObject(new Days.Day[]{Days.Day.MONDAY});
                row.put("repeats", bytes.toByteArray());
            }
            old.insert("list", null, row);
            // The stored version number is what ListDataBase sees when it decides whether to
            // upgrade.
            old.setVersion(version);
            old.close();

            ListDataBase db = new ListDataBase(app);
            Cursor cursor = db.getData();
            assertTrue(cursor.moveToFirst());
            assertEquals("Old task", cursor.getString(1));
            assertEquals(1, cursor.getInt(5));
            cursor.close();
            // Only the version 3 row keeps its Monday; rows from older versions come back with no
            // repeat days.
            assertEquals(version == 3 ? 1 : 0, db.getRepeats(1).length);
            db.setTick(1, 1);
            Screens.boot();
            // After the boot handling only the repeating row is armed; the past one-shot rows get
            // no alarm.
            assertEquals(version == 3, alarmFor(1) != null);
            db.close();
        }
        // The last round leaves the version 1 database in place, and its row opens in the editor
        // as a one-time reminder.
        EditTaskActivity edit = Screens.open(EditTaskActivity.class, tap(launch().get(), "Old task"));
        assertEquals("Repeat once", ((TextView) edit.findViewById(R.id.repeats)).getText().toString());
    }

    @Test
    public void repeatDaysAreAddedOnceRemovedAndLabelled() throws Exception {
        Days days = new Days();
        // A new Days covers every day, and an empty array means once.
        assertEquals("Repeat every day", days.getRepeatDaysString());
        days.setDays(new Days.Day[0]);
        assertEquals("Repeat once", days.getRepeatDaysString());
        // A one-time alarm's time comes back rather than a search for a weekday that never ends.
        Thread alarmTime = new Thread(days::getAlarmTime);
        // A daemon thread, so a thread stuck in that search cannot keep the test JVM from exiting.
        alarmTime.setDaemon(true);
        alarmTime.start();
        alarmTime.join(10_000);
        assertFalse(alarmTime.isAlive());
        days.addDay(Days.Day.WEDNESDAY);
        days.addDay(Days.Day.MONDAY);
        // Adding a day twice keeps one copy, and the label lists the days in week order whatever
        // order they were added in.
        days.addDay(Days.Day.WEDNESDAY);
        assertEquals("Repeat every Mon,Wed", days.getRepeatDaysString());
        days.removeDay(Days.Day.WEDNESDAY);
        // Removing a day that is not present changes nothing.
        days.removeDay(Days.Day.FRIDAY);
        assertArrayEquals(new Days.Day[]{Days.Day.MONDAY}, days.getDays());
    }
}
