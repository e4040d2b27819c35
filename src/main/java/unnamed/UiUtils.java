package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Form;

public final class UiUtils {
    /**
     * Returns the local time as HH:MM:SS with zero-padding, e.g. 9:05:07 becomes "09:05:07"; the
     * date is dropped.
     */
    public static String formatTime(long timestamp) {
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(new Date(timestamp));
        StringBuffer buffer = new StringBuffer();
        int hour;
        // Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND.
        if ((hour = calendar.get(11)) < 10) {
            buffer.append("0");
        }
        buffer.append(hour).append(':');
        int minute;
        if ((minute = calendar.get(12)) < 10) {
            buffer.append("0");
        }
        buffer.append(minute).append(':');
        int second;
        if ((second = calendar.get(13)) < 10) {
            buffer.append("0");
        }
        buffer.append(second);
        return buffer.toString();
    }

    /**
     * Always deletes index 0, since later items shift down after each delete.
     */
    public static void clearForm(Form form) {
        while (form.size() > 0) {
            form.delete(0);
        }
    }
}
