/*
 * Runs the main checklist screen. It seeds six tip items on first launch, loads every database row
 * into listItem, and inflates one row view per item into the container. Ticking a row saves the
 * tick. The clock button opens a time picker whose result is saved with setReName and then armed
 * by the private setAlarm. The trash button and a sideways swipe delete items and cancel their
 * alarms. onResume may show a rating dialog, and it re-arms a repeating alarm when the activity is
 * opened from a notification, using the same day-advancing loop as the broadcast receiver.
 */
package in.co.selrivio.checklistadfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends Activity{

    Context context;
    AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    /**
     * Set in onCreate and handed out by instance(); it holds the latest created activity.
     */
    private static MainActivity inst;
    Calendar calendar;
	/**
	 * Written only by the time-picker callback to record whether the picked time is dropped
	 * (status 0) or armed (status 1).
	 */
	boolean isTimeSetInPast = false;
	LinearLayout container;
	/**
	 * In-memory copy of the database rows, rebuilt by each setList call; the delete button reads
	 * the checked state from it.
	 */
	ArrayList<CheckListItem> listItem;
	ListDataBase ldb;
	private final static String APP_SAVED_VALUES = "saved_values";
	private final static String APP_COUNTER_RATE = "counter_rate";
	private Integer counterRate;
	private SharedPreferences saved_values;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		saved_values = this.getSharedPreferences(APP_SAVED_VALUES, Context.MODE_PRIVATE);

		ImageButton addButton = findViewById(R.id.add);//add button that launch function to add new item
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent localIntent = new Intent(MainActivity.this,NewTaskActivity.class);
				MainActivity.this.startActivity(localIntent);
			}
		});

		calendar = Calendar.getInstance();
		context = this;
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		inst = this;
		container  = findViewById(R.id.container);
		listItem = new ArrayList<CheckListItem>();
		SharedPreferences sp;
		sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		ldb = new ListDataBase(this.getApplicationContext());
		String [] str={"Welcome to your MyDoList app. Now its easy managing your task",
				"To add an item, click the lower right plus symbol",
                "To mark complete item, select the left checkbox",
                "To remove any task, tick it and click the trash icon ",
				"Set reminder by clicking the clock icon",
                "Slide sidewards to remove task"};
		// "setfiles" defaults to "0", so the tips are saved only while the flag is unset; it is
		// written as "1" right after, on every launch.
		if(Integer.parseInt(sp.getString("setfiles", "0")) == 0){
			for(int loop=0; loop<str.length; loop++){
				ldb.saveList(str[loop], null, 0, 1, 1,new Days.Day[0]);
			}
		}
		// commit writes synchronously, so the flag is stored before the list is read.
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("setfiles","1");
		editor.commit();
		setList();//add the items to list

		ImageButton deleteButton = findViewById(R.id.delete);//the delete button
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				boolean chk = false;
				if(listItem.size()>0) {
					// The first pass only checks whether any item is ticked, so the toast can be
					// shown when none is.
					for(int i=0; i<listItem.size(); i++) {
						if(listItem.get(i).getChecked() == 1) {
							chk = true;
						}
					}
					if(chk) {
						for(int i=0; i<listItem.size(); i++) {
							if(listItem.get(i).getChecked() == 1) {
								deleteEntry(listItem.get(i));
							}
						}
						// Rebuilding from the database drops the deleted rows from both listItem
						// and the screen.
						setList();
					} else {
						Toast.makeText(getApplicationContext(), "No Item Selected", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "List is empty", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The list is rebuilt on every start, so items added in NewTaskActivity appear when the
		// user returns.
		setList();
	}

	void setList() {
		Cursor cursor = ldb.getData();
		// Clearing first keeps rows from doubling on repeated calls.
		listItem.clear();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column 3 is the alarm time string and may be null; columns 4 to 7 fill the
				// item's status, sound, vibration and checked fields in that constructor order.
				listItem.add(new CheckListItem(cursor.getInt(0), cursor.getString(1), cursor.getString(3),
						cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7)));
			}
			cursor.close();
		}

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		int screenHeight = size.y;

		container.removeAllViews();
		// The 170 subtracted from the screen height is in pixels.
		container.setMinimumHeight(screenHeight-170);

		if(listItem.size() != 0) {
			if(listItem.size()>0) {
				int loop=0;
				container.setGravity(Gravity.TOP);
				while(loop < listItem.size()) {
					// Values are copied into finals because the listeners below capture them; they
					// are a snapshot from when the row was built.
					final CheckListItem item = listItem.get(loop);
					final String title = listItem.get(loop).getTitle();
					final String alarmTime = listItem.get(loop).getAlarmTime();
					final int alarmstatus = listItem.get(loop).getAlarmStatus();
					final int vibration = listItem.get(loop).getVibration();
					final int sound = listItem.get(loop).getSound();
					int checked = listItem.get(loop).getChecked();
					final int id = listItem.get(loop).getId();

					LayoutInflater myInflater = getLayoutInflater();
					View myList = myInflater.inflate(R.layout.list_item_layout, null);

					final CheckBox check_box = myList.findViewById(R.id.check_box);
					TextView text_view = myList.findViewById(R.id.title);
					final TextView next_alarm = myList.findViewById(R.id.next_alarm);
					ImageButton image_button = myList.findViewById(R.id.check_alarm);
					if(alarmTime != null) {
						DateFormat dateTimeInstance = DateFormat.getDateTimeInstance();
						// The alarm time is stored as epoch milliseconds, so it is shown with the
						// locale's date-time format.
						next_alarm.setText(dateTimeInstance.format(Long.parseLong(alarmTime)));
					} else {
						next_alarm.setText("");
					}

					if(checked == 1) {
						check_box.setChecked(true);
					} else {
						check_box.setChecked(false);
					}
					text_view.setText(title);
					// The listener is attached after setChecked, so the initial state does not
					// trigger a database write.
					check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(isChecked) {
								item.setChecked(1);
								ldb.setTick(item.getId(), 1);
							} else {
								item.setChecked(0);
								ldb.setTick(item.getId(), 0);
							}
						}
					});

					image_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setAlarm(id, title, alarmTime, alarmstatus, vibration, sound, next_alarm, item);
						}
					});

					text_view.setOnTouchListener(new SwipeDismissTouchListener(myList, item,
							MainActivity.this, new SwipeDismissTouchListener.DismissCallbacks() {
						@Override
						public void onDismiss(View view, Object token) {
							// The view is removed directly here, not through setList, so the other
							// rows keep their place after a swipe.
							container.removeView(view);
							deleteEntry(item);
						}
						@Override
						public boolean canDismiss(Object token) {
							return true;
						}
					}));
					container.addView(myList);
					loop++;
				}
			}
		}
	}

	private void deleteEntry(CheckListItem item) {
		// After the row is deleted, its alarm is cancelled through a PendingIntent with the same
		// action and request code; extras do not affect matching.
		ldb.deleteFile(item.getId());
		Intent myIntent = new Intent("in.co.selrivio.checklistadfree");
		myIntent.putExtra("notifytext", item.getTitle());
		myIntent.putExtra("vibration", item.getVibration());
		myIntent.putExtra("sound", item.getSound());
		myIntent.putExtra("id",item.getId());
		pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), item.getId(),
				myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Opens the time picker for the row's reminder.
	 */
	public void setAlarm(final int id, final String title, final String alarmTime, final int alarmstatus, final int vibration, final int sound, final TextView next_alarm, final CheckListItem item) {
		setTime(id, title, alarmTime, alarmstatus, vibration, sound, next_alarm, item);
	}

	/**
	 * The picker opens at the current hour and minute in 12-hour mode. The id, title, sound and
	 * vibration are passed back unchanged to setReName.
	 */
	public void setTime(final int id, final String title, final String alarmTime, final int alarmstatus, final int vibration, final int sound, final TextView next_alarm, final CheckListItem item) {
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		TimePickerDialog mTimePicker;
		mTimePicker = new TimePickerDialog(this, R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
				// The pick is for today, not for a day an earlier pick moved the field to.
				calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
				calendar.set(Calendar.MINUTE, selectedMinute);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				// This assumes the pick lies in the past until the checks below prove otherwise.
				isTimeSetInPast = true;

				Days.Day[] repeatlist = ldb.getRepeats(id);

				// Example: it is 10:00 and 09:30 is picked. With repeat days, the loop moves the
				// time to the next listed day after now. Without repeat days, the flag stays true
				// and the time is saved with status 0. Picking 11:00 skips the loop and uses
				// status 1.
				if(calendar.before(Calendar.getInstance())){
					if (repeatlist.length>0) {
						final List<Days.Day> alarmDays = Arrays.asList(repeatlist);
						while (!alarmDays.contains(Days.Day.values()[calendar.get(Calendar.DAY_OF_WEEK) - 1]) || calendar.before(Calendar.getInstance())) {
							calendar.add(Calendar.DATE, +1);
							isTimeSetInPast = false;
						}
						ldb.setAlarmTime(item.getId(), String.valueOf(calendar.getTimeInMillis()));
						item.setAlarmTime(String.valueOf(calendar.getTimeInMillis()));
					}
				} else {
					isTimeSetInPast = false;
				}

				if(isTimeSetInPast) {
					ldb.setReName(id, title, calendar.getTimeInMillis()+"", 0, sound, vibration,null, false);
				} else {
					ldb.setReName(id, title, calendar.getTimeInMillis()+"", 1, sound, vibration,null, false);
				}
				// The row's item then holds the picked time, even when it lies in the past.
				item.setAlarmTime(String.valueOf(calendar.getTimeInMillis()));
				// Arming reads the row back from the database, so it depends on setReName having
				// been called first.
				setAlarm(next_alarm, id);
			}
		}, hour, minute, false);
		LayoutInflater inflater = LayoutInflater.from(this);
		View titleView = inflater.inflate(R.layout.dialog_title, null);
		TextView titleText = titleView.findViewById(R.id.title);
		titleText.setText("Set time");
		mTimePicker.setCustomTitle(titleView);
		mTimePicker.show();
	}

	public static MainActivity instance() {
		return inst;
	}

	private void setAlarm(TextView next_alarm, int id) {
		// Rows are filtered by id, so only the edited item is armed or cancelled.
		Cursor cursor = ldb.getData();
		ArrayList<CheckListItem> listItem = new ArrayList<CheckListItem>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if(cursor.getInt(0) == id) {
					listItem.add(new CheckListItem(cursor.getInt(0), cursor.getString(1), cursor.getString(3),
							cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7)));
				}
			}
			cursor.close();
		}
		if(listItem.size()>=1) {
			for(int i=0; i<listItem.size(); i++) {
				// A null alarm time leaves cal at now and the flag true, so the text is cleared
				// and the alarm cancelled.
				boolean isTimeSetInPast = true;
				CheckListItem checkListItem = listItem.get(i);
				Calendar cal = Calendar.getInstance();
				if(checkListItem.getAlarmTime() != null) {
					cal.setTimeInMillis(Long.parseLong(checkListItem.getAlarmTime()));
					Days.Day[] repeatlist = ldb.getRepeats(id);

					if (cal.before(Calendar.getInstance())) {
						if (repeatlist.length > 0) {
							final List<Days.Day> alarmDays = Arrays.asList(repeatlist);
							while (!alarmDays.contains(Days.Day.values()[cal.get(Calendar.DAY_OF_WEEK) - 1]) || cal.before(
									Calendar.getInstance())) {
								cal.add(Calendar.DATE, +1);
								isTimeSetInPast = false;
							}
							ldb.setAlarmTime(checkListItem.getId(), String.valueOf(cal.getTimeInMillis()));
							checkListItem.setAlarmTime(String.valueOf(cal.getTimeInMillis()));
						}
					} else {
						// A time still in the future is armed as stored.
						isTimeSetInPast = false;
					}
				}
				if(checkListItem.getAlarmTime() != null) {
					DateFormat dateTimeInstance = DateFormat.getDateTimeInstance();
					// The label shows cal, which is the advanced time when the loop ran.
					String inTime = dateTimeInstance.format(cal.getTimeInMillis());
					next_alarm.setText(inTime);
				} else {
					next_alarm.setText("");
				}
				Intent myIntent = new Intent("in.co.selrivio.checklistadfree");
				myIntent.putExtra("notifytext", checkListItem.getTitle());
				myIntent.putExtra("vibration", checkListItem.getVibration());
				myIntent.putExtra("sound", checkListItem.getSound());
				myIntent.putExtra("id",checkListItem.getId());
				// The result is stored in the shared field; FLAG_UPDATE_CURRENT replaces the
				// extras of an alarm already pending for this id.
				pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), checkListItem.getId(),
						myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				if(!isTimeSetInPast) {
					alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
				} else {
					alarmManager.cancel(pendingIntent);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The counter defaults to 1. Once the stored value reaches 10, the rating dialog shows and
		// the counter is reset to 1.
		if(saved_values.contains(APP_COUNTER_RATE)){
			counterRate = saved_values.getInt(APP_COUNTER_RATE, 1);
		} else {
			counterRate = 1;
		}

		if(counterRate >= 10){
			counterRate = 1;
			new RateHelper(MainActivity.this).showRateDialog();
			SharedPreferences.Editor saved_values_editor = saved_values.edit();
			saved_values_editor.putInt(APP_COUNTER_RATE, counterRate);
			// apply saves in the background, unlike the commit used for the seeding flag.
			saved_values_editor.apply();
		}

		Intent myIntent=getIntent();
		// Handles an activity launch from a notification, whose intent alone carries "notifytext"
		// beside the "id" (the edit screens inherit this and carry an "id" too). It mirrors the
		// receiver's cancel-and-reschedule logic.
		if(myIntent.hasExtra("id") && myIntent.hasExtra("notifytext")){
			String notifyText = myIntent.getStringExtra("notifytext");
			Integer alarmId = myIntent.getIntExtra("id",0);

			//Exact alarm that was cancelled
			Intent intentAlarm = new Intent("in.co.selrivio.checklistadfree");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
					alarmId, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

			//cancel alarm
			alarmManager= (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);

			Days.Day[] repeatlist = ldb.getRepeats(alarmId);

			// Without repeat days, the pending alarm is only cancelled and nothing new is armed.
			if(repeatlist !=null && repeatlist.length > 0){
				Calendar cal = Calendar.getInstance();
				boolean isTimeSetInPast = true;
				String alarmTimeLong = ldb.getAlarmTime(alarmId);
				if(alarmTimeLong != null) {
					cal.setTimeInMillis(Long.parseLong(alarmTimeLong));
					final List<Days.Day> alarmDays = Arrays.asList(repeatlist);
					// This is the same advancing loop as in the receiver: it adds days until the
					// day of week is listed and the time is not before now.
					while (!alarmDays.contains(Days.Day.values()[cal.get(Calendar.DAY_OF_WEEK) - 1]) || cal.before(
							Calendar.getInstance())) {
						cal.add(Calendar.DATE, +1);
						isTimeSetInPast = false;
					}
					ldb.setAlarmTime(alarmId, String.valueOf(cal.getTimeInMillis()));
				}

				//Time for next occurrence, with the task's stored sound and vibration
				int[] soundAndVibration = ldb.getSoundAndVibration(alarmId);
				Intent intentAlarmNext = new Intent("in.co.selrivio.checklistadfree");
				intentAlarmNext.putExtra("notifytext", notifyText);
				// Index 1 of the pair is vibration and index 0 is sound, the same layout the
				// receiver reads.
				intentAlarmNext.putExtra("vibration", soundAndVibration[1]);
				intentAlarmNext.putExtra("sound", soundAndVibration[0]);
				intentAlarmNext.putExtra("id",alarmId);
				PendingIntent pendingIntentNext = PendingIntent.getBroadcast(getApplicationContext(),
						alarmId, intentAlarmNext, PendingIntent.FLAG_UPDATE_CURRENT);

				if (!isTimeSetInPast) {
					alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntentNext);
				} else {
					alarmManager.cancel(pendingIntentNext);
				}
			}
			// Removing "id" makes the hasExtra check fail on later resumes of this same intent, so
			// the reschedule runs once per launch.
			myIntent.removeExtra("id");
		}
	}
}
