/*
 * Holds one checklist entry's id, title, alarm time string and int values for alarm status, sound,
 * vibration and checked state. Only checked and alarmtime have setters; the other fields are set
 * once in the constructor. The fields are package-private, so code in this package can also read
 * them directly.
 */
package in.co.selrivio.checklistadfree;

public class CheckListItem {
    String title;
    String alarmtime;
    int sound;
    int vibration;
    int checked;
    int alarmstatus;
    int id;

    /**
     * The parameter order differs from the field order: id, title, alarmtime, alarmstatus, sound,
     * vibration, checked. Callers must follow this order.
     */
    CheckListItem(
            int id,
            String title,
            String alarmtime,
            int alarmstatus,
            int sound,
            int vibration,
            int checked ) {
        this.title = title;
        this.alarmtime = alarmtime;
        this.alarmstatus = alarmstatus;
        this.sound = sound;
        this.vibration = vibration;
        this.id = id;
        this.checked = checked;
    }
    public void setChecked(int checked)
    {
        this.checked = checked;
    }
    public void setAlarmTime(String alarmtime)
    {
        this.alarmtime = alarmtime;
    }
    int getChecked()
    {
        return checked;
    }
    int getId()
    {
        return id;
    }
    String getTitle()
    {
        return title;
    }
    String getAlarmTime()
    {
        return alarmtime;
    }
    int getAlarmStatus()
    {
        return alarmstatus;
    }
    int getSound()
    {
        return sound;
    }
    int getVibration()
    {
        return vibration;
    }
}
