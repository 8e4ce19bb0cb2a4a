package in.co.selrivio.checklistadfree;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Basic data model for storing, retrieving and getting information about the alarm times.
 */
public class Days  implements Serializable {

    /**
     * The time of said alarm
     */
    private Calendar alarmTime = Calendar.getInstance();
    /**
     * The days it should be seen
     */
    private Day[] days = {Day.SUNDAY, Day.MONDAY, Day.TUESDAY, Day.WEDNESDAY, Day.THURSDAY,
            Day.FRIDAY, Day.SATURDAY};

    /**
     * The representation of the days of the week
     */
    public enum Day {
        //This order is important, because they are expected to count going up
        SUNDAY,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY;

        /**
         * Used for transformations back to Strings
         * @return
         *      The full unabbreviated version of the day
         */
        @Override
        public String toString() {
            switch (this){
                case SUNDAY:
                    return "Sunday";
                case MONDAY:
                    return "Monday";
                case TUESDAY:
                    return "Tuesday";
                case WEDNESDAY:
                    return "Wednesday";
                case THURSDAY:
                    return "Thursday";
                case FRIDAY:
                    return "Friday";
                case SATURDAY:
                    return "Saturday";
            }
            return super.toString();
        }
    }
    /**
     * Getter for the days the alarm will show up
     * @return
     *      The days that are attached to the alarm
     */
    public Day[] getDays() {
        return days;
    }

    /**
     * Setter for the days the alarm will show up
     *
     * @param days
     */
    public void setDays(Day[] days) {
        this.days = days;
    }

    /**
     * Add a day to Days the alarm will show up in
     * @param day
     *          The day of the week that should be added to the alarm
     */
    public void addDay(Day day) {

        // Duplicates are skipped, so each day appears at most once.
        Day[] days = getDays();
        boolean ifExists = false;
        for (Day currentday : days){
            if (currentday.equals(day)) {
                ifExists = true;
            }
        }
        if (!ifExists) {
            List<Day> temp = new LinkedList<Day>();
            for (Day currentday : getDays()) {
                temp.add(currentday);
            }
            temp.add(day);
            setDays(temp.toArray(new Day[temp.size()]));
        }
    }

    /**
     * Remove day from the Days
     * @param day
     *          The day of the week that should be removed
     */
    public void removeDay(Day day) {

        // Drops every occurrence of the day. Removing a day that is absent leaves the array the
        // same.
        List<Day> temp = new LinkedList<Day>();
        for (Day currentday : getDays()) {
            if (!currentday.equals(day)) {
                temp.add(currentday);
            }
        }
        setDays(temp.toArray(new Day[temp.size()]));

    }
    /**
     * @return
     *      The time of the alarm
     */
    public Calendar getAlarmTime() {

        // A time in the past moves forward only one day. It is assumed to be less than a day old.
        if (alarmTime.before(Calendar.getInstance())) {
            // Move a time in the past forward by a day
            alarmTime.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Get the first day that is correct; a one-time alarm (no days) keeps its time
        while (getDays().length > 0 && !(Arrays.asList(getDays()).contains(
                Day.values()[alarmTime.get(Calendar.DAY_OF_WEEK) - 1]))) {
            alarmTime.add(Calendar.DAY_OF_MONTH, 1);
        }
        return alarmTime;
    }

    /**
     * Get a pretty string of how the timer is able to repeat
     * @return
     *      The string representation of the date
     */
    public String getRepeatDaysString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Repeat ");
        // An empty days array means a one-time alarm, while all seven means daily.
        if (getDays().length == 0) {
            sb.append("once");
        } else if (getDays().length == Day.values().length) {
            sb.append("every day");
        } else {
            sb.append("every ");
            // Sorts the stored array in place, so getDays order changes as a side effect.
            Arrays.sort(getDays(), new Comparator<Day>() {
                @Override
                public int compare(Day lhs, Day rhs) {
                    return lhs.ordinal() - rhs.ordinal();
                }
            });
            for (Day day : getDays()) {
                // Uses the first three letters of each name, e.g. "Repeat every Mon,Wed".
                sb.append(day.toString().substring(0, 3));
                sb.append(',');
            }

            // Drops the trailing comma. This branch always appends at least one day, so the last
            // character is always a comma.
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }
}
