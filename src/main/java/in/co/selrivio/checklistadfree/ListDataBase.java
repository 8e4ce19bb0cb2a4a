/*
 * Stores tasks in one SQLite table and gives the rest of the program small read and write calls on
 * it, each working on a single row by id or on all rows. Repeat days are kept as a Java-serialized
 * Days.Day array in a blob, written by saveList and setReName and read back by getRepeats.
 * onCreate builds the current schema, and onUpgrade adds the sound, vibration, repeats and tick
 * columns to older files in version order, filling defaults into existing rows.
 */
package in.co.selrivio.checklistadfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ListDataBase extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "ListDataBase";
    private static final String ID = "id";
    private static final String LIST_TITLE = "title";
    private static final String DESCRIPTION = "description";
    private static final String TIMESTAMP = "timestamp";
    private static final String ALARM_TIME = "alarmtime";
    private static final String ALARM_STATUS = "alarmstatus";
    private static final String ALARM_REPEATS = "repeats";
    private static final String ALARM_SOUND="alarmsound";
    private static final String ALARM_TICK="tick";
    private static final String ALARM_VIBRATION="alarmvibration";
    private static final String TABLE_NAME = "list";
    /**
     * Raising this runs onUpgrade on existing files; each step there is keyed to the version that
     * introduced its column.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Static, so each new helper overwrites the context seen by all instances.
     */
    public static  Context context;

    public ListDataBase(Context context){
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
        this.context=context;
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        // Builds the full current schema, so onUpgrade only runs for files made at an older
        // version. alarmtime is text holding epoch milliseconds, and timestamp is the insertion
        // time that orders getData.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+LIST_TITLE+" TEXT,"+DESCRIPTION+" TEXT,"+ALARM_TIME+" TEXT,"+ALARM_STATUS+" INT,"+ALARM_SOUND+" INT,"+ALARM_VIBRATION+" INT,"+ALARM_TICK+" INT,"+ALARM_REPEATS+" BLOB,"+TIMESTAMP+" TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative: a version 1 file runs all three, while a version 3 file runs
        // only the last.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ALARM_SOUND + " INT");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ALARM_VIBRATION + " INT");
            ContentValues contentValues = new ContentValues();
            contentValues.put(ALARM_SOUND, 1);
            contentValues.put(ALARM_VIBRATION, 1);
            // The null where clause updates every existing row, turning sound and vibration on.
            db.update(TABLE_NAME, contentValues, null, null);
        }
        if(oldVersion < 3) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                // Rows upgraded here get the serialized empty array: no repeat days.
                oos.writeObject(new Days.Day[]{});
                byte[] byteData = bos.toByteArray();
                ContentValues contentValues = new ContentValues();
                contentValues.put(ALARM_REPEATS, byteData);
                // The column is added before the update, since the update names it.
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ALARM_REPEATS + " BLOB");
                db.update(TABLE_NAME, contentValues, null, null);
            } catch (Exception e) {
            }
        }
        if (oldVersion < 4) {
            try {
                ContentValues contentValuesForTick = new ContentValues();
                // Existing rows start unticked.
                contentValuesForTick.put(ALARM_TICK, 0);
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ALARM_TICK + " INT");
                db.update(TABLE_NAME, contentValuesForTick, null, null);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Inserts a task stamped with the current time and returns the new row id, or -1 when the
     * insert fails. The tick column is not set here, and if serializing days throws, the row is
     * saved without repeats.
     */
    public long saveList(String title,String time,int status,int sound,int vibration, Days.Day[] days)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues initialValues = new ContentValues();
        initialValues.put(LIST_TITLE, title);
        initialValues.put(ALARM_TIME, time);
        initialValues.put(ALARM_STATUS, status);
        initialValues.put(TIMESTAMP, getTimeStamp());
        initialValues.put(ALARM_SOUND,sound);
        initialValues.put(ALARM_VIBRATION,vibration);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(days);
            byte[] byteData = bos.toByteArray();
            initialValues.put(ALARM_REPEATS, byteData);
        } catch (Exception e){

        }
        return db.insert(TABLE_NAME, null, initialValues);
    }
    /**
     * Returns all tasks, newest timestamp first; the timestamp is fixed width with the largest
     * unit first, so text order matches time order. Callers read the columns by position and close
     * the cursor themselves.
     */
    public Cursor getData()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(TABLE_NAME,new String[]{ID, LIST_TITLE, DESCRIPTION,ALARM_TIME, ALARM_STATUS,ALARM_SOUND,ALARM_VIBRATION,ALARM_TICK},null,null, null, null, TIMESTAMP + " DESC");
    }
    /**
     * Overwrites the title, time, status, sound and vibration of the row with this id and returns
     * that id, not a row count; nothing changes when no row matches.
     */
    public long setReName(int id, String newTitle,String time,int status,int sound,int vibration, Days.Day[] days, Boolean saveRepeats)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LIST_TITLE, newTitle);
        values.put(ALARM_TIME, time);
        values.put(ALARM_STATUS, status);
        values.put(ALARM_SOUND, sound);
        values.put(ALARM_VIBRATION, vibration);
        // When saveRepeats is false, the stored repeat days are kept unchanged.
        if(saveRepeats) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(days);
                byte[] byteData = bos.toByteArray();
                values.put(ALARM_REPEATS, byteData);
            } catch (Exception e) {

            }
        }
        db.update(TABLE_NAME, values, ID + "=" + id, null);
        return id;
    }
    /**
     * Returns "0" when no row has this id, and otherwise whatever the column holds, including
     * null.
     */
    public String getAlarmTime(int id){
        String time = "0";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, new String[]{ALARM_TIME}, ID + "=" + id, null, null, null, null);
        if (c.moveToFirst()) {
             time= c.getString(0);
        }
        c.close();
    return time;
    }
    /** The stored sound and vibration of a row, in that order; both on when no row has this id. */
    public int[] getSoundAndVibration(int id){
        int[] soundAndVibration = {1, 1};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, new String[]{ALARM_SOUND, ALARM_VIBRATION}, ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            soundAndVibration = new int[]{c.getInt(0), c.getInt(1)};
        }
        c.close();
        return soundAndVibration;
    }
    /**
     * Changes only the alarm time of one row, as setAlarm does after moving a repeat forward.
     */
    public long setAlarmTime(int id, String time)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ALARM_TIME,time);
        db.update(TABLE_NAME, values, ID + "=" + id, null);
        return id;
    }

    /**
     * Stores the tick flag of one row and returns the id it was given.
     */
    public long setTick(int id, Integer tick) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ALARM_TICK,tick);
        db.update(TABLE_NAME, values, ID + "=" + id, null);
        return id;
    }

    /**
     * Deserializes the stored repeat days. Returns null when no row matches, when the blob is
     * null, when it is not a Days.Day array, or when reading fails.
     */
    public Days.Day[] getRepeats(int id){
        Days.Day[] days=null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, new String[]{ALARM_REPEATS}, ID + "=" + id, null, null, null, null);
        if (c.moveToFirst()) {
            byte[] rec = c.getBlob(0);
            if (rec != null){
                ByteArrayInputStream bis = new ByteArrayInputStream(rec);
                try {
                    Object object = new ObjectInputStream(bis).readObject();
                    if (object instanceof Days.Day[]){
                        days=(Days.Day[]) object;
                    }
                } catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        c.close();
        return days;
    }




    /**
     * Deletes the row with this id and returns how many rows were removed, 0 when none matched;
     * SQLite compares the quoted id as a number because the column is an integer.
     */
    public long deleteFile(int fileId)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_NAME, ID + "='" + fileId +"'", null);
    }
    private String getTimeStamp(){
        // Local time as fourteen digits, yyyyMMddHHmmss; for example, a time of 09:05:07 ends in
        // 090507.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }
}
