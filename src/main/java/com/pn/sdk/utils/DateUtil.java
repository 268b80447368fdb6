package com.pn.sdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /** Milliseconds since the epoch. */
    public static long dateToLong(Date date) {
        return date.getTime();
    }

    /** Milliseconds since the epoch of the text in the given format (local time zone). */
    public static long stringToLong(String text, String format) throws ParseException {
        return new SimpleDateFormat(format, Locale.US).parse(text).getTime();
    }
}
