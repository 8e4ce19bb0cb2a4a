/*
 * Lets the user change a task's title, reminder date and time, and weekly repeat days, then saves
 * the row through ListDataBase and arms or cancels its alarm. onCreate reads the task from the
 * launching intent's extras, fills the views and wires the pickers, which write into the shared
 * calendar field and set dateSet. The save button decides from calendar, dateSet and mills whether
 * the reminder is absent or in the past, inserts or updates the row, then calls setAlarm. setAlarm
 * reads that row back and schedules a broadcast at its time or at the next repeat day. Both exit
 * buttons bump a counter in shared preferences, which onResume loads.
 */
package in.co.selrivio.checklistadfree;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * An activity that edits an existing task
 */
public class EditTaskActivity extends MainActivity {
    AlarmManager alarmManager;
    PendingIntent pendingIntent;
    /**
     * Holds the reminder being edited: loaded from mills, changed by both pickers and read on
     * save, so its value is what gets stored.
     */
    Calendar calendar;
    EditText text_title;
    EditText text_date,text_time;
    TextView text_at;
    ImageView img_back, img_ok;
    int id;
    ListDataBase ldb;
    /**
     * title and mills hold the task as passed in the extras; mills is the reminder time in epoch
     * milliseconds as a decimal string, or null for a task without a reminder.
     */
    String title = "", mills = "";
    ImageButton clear;
    /**
     * Sound and vibration flags from the extras, written back unchanged when an existing task is
     * saved.
     */
    Integer vibration = 0, sound = 0;
    TextView layout_title;
    /**
     * Turns true once either picker reports a choice and false when the reminder is cleared;
     * together with mills it tells the save handler whether a reminder exists.
     */
    Boolean dateSet = false;
    long millsc;
    private static final String APP_SAVED_VALUES = "saved_values";
    private static final String APP_COUNTER_RATE = "counter_rate";
    /**
     * Counts exits through the back and save buttons. onResume loads it from saved_values before
     * these buttons can be tapped, and each exit stores it back under APP_COUNTER_RATE.
     */
    private Integer counterRate;
    private SharedPreferences saved_values;
    private Button rate, otherApps;
    private LinearLayout buttons;
    /**
     * Root view height at the last layout pass, null until the first pass.
     */
    private Integer previousHeight;
    /**
     * The repeat days being edited; the dialog changes it in place, and the save handler and
     * setAlarm read it.
     */
    private Days days;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_task);
        saved_values = getSharedPreferences(APP_SAVED_VALUES, MODE_PRIVATE);

        ldb = new ListDataBase(this);
        calendar = Calendar.getInstance();
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        text_title = findViewById(R.id.text_title);
        text_date = findViewById(R.id.text_date);
        text_time = findViewById(R.id.text_time);
        text_at = findViewById(R.id.text_at);
        layout_title = findViewById(R.id.layout_title);
        img_back = findViewById(R.id.img_back);
        img_ok = findViewById(R.id.img_ok);

        text_at.setText("@");
        layout_title.setText("Edit Task");
        clear = findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                // Clearing sets mills to null and dateSet to false, which the save handler reads
                // as no reminder, so the row gets a null alarm time and setAlarm cancels the
                // alarm; calendar keeps its old value but is ignored.
                dateSet = false;
                mills = null;
                text_date.setText("Date");
                text_time.setText("Set time");
            }
        });

        Bundle extras = getIntent().getExtras();
        // An intent without an id extra gets getInt's default of 0, which the rest of the class
        // reads as a new task.
        if (!extras.isEmpty()) {
            id = extras.getInt("id");
            title = extras.getString("title");
            mills = extras.getString("mills");
            sound = extras.getInt("sound");
            vibration = extras.getInt("vibration");
        }
        buttons = findViewById(R.id.buttons);
        rate = findViewById(R.id.rate);
        // Opens a chooser to share a fixed plain-text message taken from resources.
        rate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                Intent sharingIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        "My-Do-List");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.share_text));
                startActivity(Intent.createChooser(sharingIntent,
                        "How do you want to share?"));
            }
        });
        otherApps = findViewById(R.id.other_apps);
        otherApps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("market://search?q=pub:\"exampledev\""));
                // When starting the store search throws, for example because no installed app can
                // open the market URI, a message is shown instead.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(EditTaskActivity.this,
                            "Sorry, can not show other apps.  " +
                                    "Do you have the latest Google Play installed?",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        final TextView repeats = findViewById(R.id.repeats);
        days = new Days();
        // A new task (NewTaskActivity, id 0) has no row yet and starts with no repeat days.
        days.setDays(id == 0 ? new Days.Day[0] : ldb.getRepeats(id));
        repeats.setText(days.getRepeatDaysString());
        repeats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EditTaskActivity.this);
                builder.setTitle("Configure repeats");
                // This fresh Days only supplies the seven labels, read at positions 0 to 6; the
                // choices themselves go into the activity's days field.
                Days days = new Days();
                CharSequence[] repeatChoices = new CharSequence[7];
                for (int i = 0; i < repeatChoices.length; i++) {
                    repeatChoices[i] = days.getDays()[i].toString();
                }

                // Positions are treated as Days.Day ordinals: a stored day checks the box at its
                // ordinal, and a click at position which adds or removes Days.Day.values()[which].
                // Example: a task repeating on the day with ordinal 2 opens with the third box
                // checked.
                boolean[] dayCheckedList = new boolean[repeatChoices.length];
                if (EditTaskActivity.this.days.getDays() != null) {
                    for (Days.Day day : EditTaskActivity.this.days.getDays()) {
                        dayCheckedList[day.ordinal()] = true;
                    }
                }
                builder.setMultiChoiceItems(repeatChoices,
                        dayCheckedList,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which, boolean isChecked) {
                                Days.Day day = Days.Day.values()[which];
                                // Each toggle edits days at once, so there is nothing to confirm
                                // or undo.
                                if (isChecked) {
                                    EditTaskActivity.this.days.addDay(day);
                                } else {
                                    EditTaskActivity.this.days.removeDay(day);
                                }
                            }
                        });
                // The dialog has no buttons, so it closes by being cancelled, and only then is the
                // summary text redrawn from days.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        repeats.setText(EditTaskActivity.this.days.getRepeatDaysString());
                    }
                });
                builder.show();
            }
        });

        text_title.setText(title);
        // Puts the cursor after the last character of the title.
        text_title.setSelection(text_title.getText().length());
        // An existing reminder is loaded into calendar and shown; without one the fields keep the
        // text they start with and calendar stays at the current time.
        if (mills != null) {
            calendar.setTimeInMillis(Long.parseLong(mills));
            setReminderData();
        }
        // Back leaves without saving, but still counts as an exit for counterRate.
        img_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = saved_values.edit();
                counterRate++;
                editor.putInt(APP_COUNTER_RATE, counterRate);
                editor.apply();
                finish();
            }
        });

        // A focus listener and a click listener both open each picker: the first tap on an
        // unfocused field gives it focus, and later taps while it keeps focus arrive as clicks.
        text_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    setDate();
                }
            }
        });
        text_time.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    setTime();
                }
            }
        });
        text_date.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setDate();
            }
        });
        text_time.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setTime();
            }
        });
        img_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cal is now, used only to judge whether the chosen reminder has passed.
                Calendar cal = Calendar.getInstance();
                // mills1 is what gets stored: calendar's time by default, so an untouched existing
                // reminder is saved with its loaded value, or null when there is no reminder.
                String mills1 = "" + calendar.getTimeInMillis();
                // A title that is blank after trimming is refused, and the screen stays open.
                if (text_title.getText().toString().trim().equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), "Fields Are Empty",
                            Toast.LENGTH_SHORT).show();
                } else {

                    // dateSet is set only once a date or time is picked, so a picker dismissed
                    // without a pick leaves a task that had no reminder without one.
                    if (!dateSet && mills == null) {
                        mills1 = mills == null ? null : mills;
                    } else {
                        // The date is past when its year, then its month, then its day is earlier
                        // than today's. The month test also requires the same year, so a reminder
                        // in a later year with a smaller month is not past.
                        if (calendar.get(Calendar.YEAR) < cal.get(Calendar.YEAR)) {
                            isTimeSetInPast = true;
                        } else if (calendar.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) < cal.get(Calendar.MONTH)) {
                            isTimeSetInPast = true;
                        } else if (calendar.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && calendar.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.DAY_OF_MONTH)) {
                            isTimeSetInPast = true;
                        } else {
                            isTimeSetInPast = false;
                        }
                        // On today's date the hour and minute decide instead. Seconds are ignored,
                        // so a time within the current minute counts as not past. Example: at
                        // 10:15, a reminder at 10:14 today is past by the minute check, while
                        // 10:15 is not.
                        if (calendar.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH) && calendar.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && calendar.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
                            if (calendar.get(Calendar.HOUR_OF_DAY) < cal.get(Calendar.HOUR_OF_DAY)) {
                                isTimeSetInPast = true;
                            } else if (calendar.get(Calendar.HOUR_OF_DAY) == cal.get(Calendar.HOUR_OF_DAY) && calendar.get(Calendar.MINUTE) < cal.get(Calendar.MINUTE)) {
                                isTimeSetInPast = true;
                            } else {
                                isTimeSetInPast = false;
                            }
                        }
                    }
                    // Status is 0 for a time in the past and 1 otherwise; a new task gets sound
                    // and vibration on, and an edited one keeps those its extras carried.
                    // A new task is inserted here, and its row id is the one armed below.
                    if (id == 0) {
                        // saveList returns the new row's id as a long, narrowed to int for the id
                        // field that setAlarm then matches.
                        id = (int) ldb.saveList(text_title.getText().toString(), mills1, isTimeSetInPast ? 0 : 1, 1, 1, days.getDays());
                    } else {
                        // The trailing true makes setReName overwrite the stored repeat days with
                        // days.
                        ldb.setReName(id, text_title.getText().toString(), mills1, isTimeSetInPast ? 0 : 1, sound, vibration,days.getDays(),true);
                    }
                    // Runs after the write because setAlarm reads the reminder back from the
                    // database by id.
                    setAlarm();
                    // Counts this exit, like the back button does, before closing.
                    SharedPreferences.Editor editor = saved_values.edit();
                    counterRate++;
                    editor.putInt(APP_COUNTER_RATE, counterRate);
                    editor.apply();
                    finish();
                }
            }
        });

        // Hide the bottom buttons while the soft keyboard shrinks the layout
        final View activityRootView = findViewById(R.id.activityRoot);
        previousHeight = null;
        // Example: a root of 1800 px that drops to 1100 px gives a difference of 700, so the
        // buttons hide. Growing back by more than 100 shows them, and smaller changes leave them
        // as they are.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (previousHeight == null) {
                            previousHeight = activityRootView.getHeight();
                        }
                        int heightDiff = previousHeight - activityRootView.getHeight();
                        if (heightDiff > 100) {
                            buttons.setVisibility(View.INVISIBLE);
                        } else if (heightDiff < -100) {
                            buttons.setVisibility(View.VISIBLE);
                        }
                        // Each pass is compared with the one before it, not with the first height.
                        previousHeight = activityRootView.getHeight();
                    }
                });
    }

    /**
     * Shows calendar as dd/MM/yyyy and as a 12-hour time with AM or PM, padding single digits with
     * a zero. Example: 13:05 gives 01 : 05 PM, 00:07 gives 12 : 07 AM, and 12:30 gives 12 : 30 PM,
     * since an hour that ends up as 00 is shown as 12.
     */
    public void setReminderData() {
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        int mHour = calendar.get(Calendar.HOUR_OF_DAY);
        int mMinute = calendar.get(Calendar.MINUTE);
        String am_pm;
        if (mHour >= 12) {
            am_pm = "PM";
            mHour -= 12;
        } else {
            am_pm = "AM";
        }
        String mmDay = "" + mDay;
        String mmYear = "" + mYear;
        // Calendar months count from 0, so one is added for display: index 0 shows as 01.
        int tmpMonth = mMonth + 1;
        String mmMonth = "" + tmpMonth;
        String mmHour = "" + mHour;
        String mmMinute = "" + mMinute;
        if (mmDay.length() <= 1)
            mmDay = "0" + mmDay;
        if (mmMonth.length() <= 1)
            mmMonth = "0" + mmMonth;
        if (mmHour.length() <= 1) {
            mmHour = "0" + mmHour;
        }
        if (mmMinute.length() <= 1) {
            mmMinute = "0" + mmMinute;
        }
        if (mmHour.equals("00"))
            mmHour = "12";
        text_date.setText(mmDay + "/" + mmMonth + "/" + mmYear);
        text_time.setText(mmHour + " : " + mmMinute + " " + am_pm);
    }

    /**
     * Opens a date picker that starts at today rather than at the stored date. A choice changes
     * only the day, month and year of calendar, so the time already there is kept; it then
     * refreshes both fields and sets dateSet. Cancelling changes nothing.
     */
    public void setDate() {
        Calendar mcurrentDate = Calendar.getInstance();
        int mYear = mcurrentDate.get(Calendar.YEAR);
        int mMonth = mcurrentDate.get(Calendar.MONTH);
        int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog mDatePicker = new DatePickerDialog(this,
                R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth,
                                  int selectedday) {
                calendar.set(Calendar.DAY_OF_MONTH, selectedday);
                calendar.set(Calendar.MONTH, selectedmonth);
                calendar.set(Calendar.YEAR, selectedyear);
                setReminderData();
                dateSet = true;
            }
        }, mYear, mMonth, mDay);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View view = mInflater.inflate(R.layout.dialog_title, null);
        TextView textView = view.findViewById(R.id.title);
        textView.setText("Set date");
        // The inflated view replaces the dialog's default title.
        mDatePicker.setCustomTitle(view);
        mDatePicker.show();
    }

    /**
     * Opens a 12-hour time picker starting at the current time. A choice sets the hour and minute
     * and zeroes seconds and milliseconds, so the stored time falls on the minute; it keeps the
     * date in calendar and sets dateSet.
     */
    public void setTime() {
        final Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(this, R.style.DialogTheme,
                new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour,
                                  int selectedMinute) {
                calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                calendar.set(Calendar.MINUTE, selectedMinute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                setReminderData();
                millsc = calendar.getTimeInMillis();
                dateSet = true;
            }
        }, hour, minute, false);
        mTimePicker.setTitle("hello");
        LayoutInflater mInflater = LayoutInflater.from(this);
        View view = mInflater.inflate(R.layout.dialog_title, null);

        TextView textView = view.findViewById(R.id.title);
        textView.setText("Set time");
        mTimePicker.setCustomTitle(view);
        mTimePicker.show();
    }

    /**
     * Reads all rows, keeps the one whose id matches, and schedules or cancels a wake-up broadcast
     * for it. The pending intent uses the row id as its request code with FLAG_UPDATE_CURRENT, so
     * scheduling replaces any earlier alarm for that task and cancel removes it.
     */
    private void setAlarm() {
        ArrayList<CheckListItem> data = new ArrayList<>();
        Cursor cur = ldb.getData();
        if (cur != null) {
            while (cur.moveToNext()) {
                int Id = cur.getInt(0);
                if (Id == id) {
                    // Column positions follow getData's projection: 0 id, 1 title, 3 alarm time,
                    // then status, sound, vibration and tick.
                    data.add(new CheckListItem(cur.getInt(0), cur.getString(1), cur.getString(3), cur.getInt(4), cur.getInt(5), cur.getInt(6), cur.getInt(7)));
                }
            }
            cur.close();
        }
        if (data.size() >= 1) {
            for (int i = 0; i < data.size(); i++) {
                CheckListItem checkListItem = data.get(i);
                Calendar alarmCalendar = Calendar.getInstance();
                // Starts true, so a null alarm time, or a past one with no repeat days, cancels
                // the alarm.
                boolean calendarDateExpired = true;
                if (checkListItem.getAlarmTime() != null) {
                    alarmCalendar.setTimeInMillis(Long.parseLong(checkListItem.getAlarmTime()));
                    if (alarmCalendar.before(Calendar.getInstance())) {
                        if (days.getDays().length > 0) {
                            calendarDateExpired = true;
                            // Move a past alarm forward to the next future repeat day
                            while (!Arrays.asList(days.getDays()).contains(Days.Day.values()[(alarmCalendar.get(Calendar.DAY_OF_WEEK) - 1)]) || alarmCalendar.before(Calendar.getInstance())) {
                                alarmCalendar.add(Calendar.DAY_OF_MONTH, 1);
                                calendarDateExpired = false;
                            }
                            // The moved time is written back, so the row holds the next
                            // occurrence.
                            ldb.setAlarmTime(checkListItem.getId(), String.valueOf(alarmCalendar.getTimeInMillis()));
                        }
                    } else {
                        calendarDateExpired = false;
                    }
                }
                // The extras carry the task's title, sound, vibration and id with the broadcast.
                Intent intent = new Intent("in.co.selrivio.checklistadfree");
                intent.putExtra("notifytext", checkListItem.getTitle());
                intent.putExtra("vibration", checkListItem.getVibration());
                intent.putExtra("sound", checkListItem.getSound());
                intent.putExtra("id", checkListItem.getId());
                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), checkListItem.getId(),
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (!calendarDateExpired) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(),
                            pendingIntent);
                } else {
                    alarmManager.cancel(pendingIntent);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads the exit counter, starting at 1 when nothing is stored yet.
        if (saved_values.contains(APP_COUNTER_RATE)) {
            counterRate = saved_values.getInt(APP_COUNTER_RATE, 1);
        } else {
            counterRate = 1;
        }
    }
}
