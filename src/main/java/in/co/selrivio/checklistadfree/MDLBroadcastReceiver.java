/*
 * Handles alarm broadcasts in two ways. A "notification_cancelled" action cancels the item's
 * pending alarm. If the item has repeat days, it then moves the stored alarm time forward to the
 * next listed day that is not in the past, saves that time and arms a new alarm with the item's
 * stored sound and vibration. Any other action walks every database row and either re-arms or
 * cancels each item's alarm, based on its stored time. Each alarm is keyed by the action string
 * plus the item id as request code, the same pairing MainActivity uses.
 */
package in.co.selrivio.checklistadfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class MDLBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("notification_cancelled")) {
            //retrieve alarm id from intent
            String notifyText = intent.getStringExtra("notifytext");
            // The id extra doubles as the PendingIntent request code; 0 is used when the extra is
            // absent.
            Integer alarmId = intent.getIntExtra("id",0);

            //Exact alarm that was cancelled
            Intent intentAlarm = new Intent("in.co.selrivio.checklistadfree");
            // PendingIntent matching ignores extras, so a bare intent with the same action and
            // request code refers to the alarm already armed for this item.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                    alarmId, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

            //cancel alarm
            AlarmManager alarmManager= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);

            ListDataBase listDataBase = new ListDataBase(context.getApplicationContext());

            // The repeat days decide whether a new occurrence is armed at all; with none, the
            // cancel above is the only effect.
            Days.Day[] repeatlist = listDataBase.getRepeats(alarmId);

            if(repeatlist !=null && repeatlist.length > 0){
                Calendar cal = Calendar.getInstance();
                boolean isTimeSetInPast = true;
                String alarmTimeLong = listDataBase.getAlarmTime(alarmId);
	            if(alarmTimeLong != null) {
		            // The database holds the alarm time as a string of epoch milliseconds, so it
		            // must parse as a long.
		            cal.setTimeInMillis(Long.parseLong(alarmTimeLong));
		            final List<Days.Day> alarmDays = Arrays.asList(repeatlist);
		            // The index maps Calendar's DAY_OF_WEEK (SUNDAY = 1 to SATURDAY = 7) to the
		            // enum constant at index 0 to 6. Example: stored Monday 08:00, now Tuesday
		            // 09:00, and the list holds only index 3 (Calendar.WEDNESDAY = 4). The loop
		            // moves to Tuesday (not listed), then to Wednesday 08:00 (listed and after
		            // now), and stops after two days.
		            while (!alarmDays.contains(Days.Day.values()[cal.get(Calendar.DAY_OF_WEEK) - 1]) || cal.before(
				            Calendar.getInstance())) {
			            cal.add(Calendar.DATE, +1);
			            // The flag turns false once the loop has added at least one day; it later
			            // chooses between arming and cancelling.
			            isTimeSetInPast = false;
		            }
		            // Saving the advanced time lets later reads, such as the list's next-alarm
		            // text, show the new occurrence.
		            listDataBase.setAlarmTime(alarmId, String.valueOf(cal.getTimeInMillis()));
	            }

                //Time for next occurrence, with the item's stored sound and vibration
                int[] soundAndVibration = listDataBase.getSoundAndVibration(alarmId);
                Intent intentAlarmNext = new Intent("in.co.selrivio.checklistadfree");
                intentAlarmNext.putExtra("notifytext", notifyText);
                // Index 1 of the returned pair is passed as vibration and index 0 as sound.
                intentAlarmNext.putExtra("vibration", soundAndVibration[1]);
                intentAlarmNext.putExtra("sound", soundAndVibration[0]);
                intentAlarmNext.putExtra("id",alarmId);
                PendingIntent pendingIntentNext = PendingIntent.getBroadcast(context.getApplicationContext(),
                        alarmId, intentAlarmNext, PendingIntent.FLAG_UPDATE_CURRENT);

                // The alarm is armed only when the flag was cleared by the loop; otherwise the
                // next-occurrence PendingIntent is cancelled.
                if (!isTimeSetInPast) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntentNext);
                } else {
                    alarmManager.cancel(pendingIntentNext);
                }
            }
        } else {
            ListDataBase listDataBase = new ListDataBase(context.getApplicationContext());
            Cursor cursor = listDataBase.getData();

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    Calendar cal = Calendar.getInstance();
                    boolean isTimeSetInPast = true;
                    // Columns read in this branch: 0 id, 1 title, 3 alarm time as a millisecond
                    // string, 5 sound, 6 vibration.
                    String alarmTimeLong = cursor.getString(3);
	                if(alarmTimeLong != null){
		                cal.setTimeInMillis(Long.parseLong(alarmTimeLong));
		                Days.Day[] repeatlist = listDataBase.getRepeats(cursor.getInt(0));
		                // A stored time still in the future is armed unchanged. A past time
		                // without repeat days keeps the flag true and is cancelled below. A null
		                // time also leaves the flag true.
		                if(cal.before(Calendar.getInstance())){
			                if (repeatlist.length>0) {
				                final List<Days.Day> alarmDays = Arrays.asList(repeatlist);
				                while (!alarmDays.contains(Days.Day.values()[cal.get(Calendar.DAY_OF_WEEK) - 1]) || cal.before(
						                Calendar.getInstance())) {
					                cal.add(Calendar.DATE, +1);
					                isTimeSetInPast = false;
				                }
				                listDataBase.setAlarmTime(cursor.getInt(0), String.valueOf(cal.getTimeInMillis()));
			                }
		                } else {
			                isTimeSetInPast = false;
		                }
	                }

                    AlarmManager alarmManager= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent intentAlarm = new Intent("in.co.selrivio.checklistadfree");
                    intentAlarm.putExtra("notifytext", cursor.getString(1));
                    intentAlarm.putExtra("vibration",cursor.getInt(6));
                    intentAlarm.putExtra("sound",cursor.getInt(5));
                    intentAlarm.putExtra("id",cursor.getInt(0));

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                            cursor.getInt(0), intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

                    if(!isTimeSetInPast) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                    } else {
                        alarmManager.cancel(pendingIntent);
                    }
                }
                // The cursor is closed after the full walk, and the database helper right after
                // that.
                cursor.close();
            }
            listDataBase.close();
        }
    }
}
