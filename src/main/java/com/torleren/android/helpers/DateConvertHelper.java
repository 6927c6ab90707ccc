package com.torleren.android.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateConvertHelper {
    /**
     * The date and time text of a server time (epoch milliseconds), in this device's time zone;
     * "" for a missing or zero time. Callers catch InterruptedException, so it stays declared.
     */
    public static String main(String[] args, Long time) throws InterruptedException {
        if (time == null || time <= 0) return "";
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        return format.format(new Date(time));
    }
}
