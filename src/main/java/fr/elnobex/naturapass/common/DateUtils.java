/*
 * Converts between date strings, Date objects and epoch values in the formats listed below, mostly
 * with the French locale and, where stated, the Europe/Paris time zone. Parsing helpers return a
 * fallback (0, null, "" or the input) instead of throwing, so callers must check for those values.
 * prettyDate turns an elapsed time into a localized relative phrase, getHour and getHourInMillis
 * convert between "HH:mm" text and millisecond durations, and seasonYear maps a date to its
 * hunting year. Some methods share static formatter instances, while the others build a fresh one
 * per call.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Input / Output Date Formats
     */
    public static final String DATE_INPUT_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZ";
    public static final String DATE_INPUT_SHORT_FORMAT = "d MMMM yyyy";
    public static final String DATE_NEW_FORMAT = "dd/MM/yyyy";
    public static final String DATE_OUT_FORMAT = "dd-MM-yyyy HH:mm";
    public static final String DATE_HUNT_OUT_FORMAT = "dd/MM/yyyy HH:mm";
    public static final String DATE_BIRTDAY_FORMAT = "dd/MM/yyyy";
    public static final String DATE_WEATHER = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_INPUT_SHORT_TIME = "dd-MM-yyyy hh:mm a";


    /**
     * These shared instances are reused by getCurrentLocalDateTime, getCurrentLocalDateTimeShort,
     * prettyDate and convertFranceToLocalTime, and they use the device's default time zone.
     */
    public static final SimpleDateFormat sdf_short_output = new SimpleDateFormat(DATE_NEW_FORMAT, Locale.FRENCH);
    public static final SimpleDateFormat sdf_input = new SimpleDateFormat(DATE_INPUT_FORMAT, Locale.FRENCH);
    public static final SimpleDateFormat sdf_output = new SimpleDateFormat(DATE_OUT_FORMAT, Locale.FRENCH);
    public static final SimpleDateFormat sdf_output_short_time = new SimpleDateFormat(DATE_INPUT_SHORT_TIME, Locale.FRENCH);
    public static final SimpleDateFormat sdf_output_hunt_time = new SimpleDateFormat(DATE_HUNT_OUT_FORMAT, Locale.FRENCH);

    public static final String DATE_GMT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /** The year in which the hunting season of the date began: seasons run from July to June. */
    public static int seasonYear(Calendar c) {
        // Calendar.MONTH is zero-based with JULY as 6, so March 2024 gives 2023 and July 2024
        // gives 2024.
        return c.get(Calendar.MONTH) >= Calendar.JULY ? c.get(Calendar.YEAR) : c.get(Calendar.YEAR) - 1;
    }

    /** A server time (DATE_INPUT_FORMAT), or null when it doesn't parse. */
    public static Date parseInputOrNull(String time) {
        try {
            // A new formatter is built per call; any failure, including a null argument, yields
            // null.
            return new SimpleDateFormat(DATE_INPUT_FORMAT, Locale.FRENCH).parse(time);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts a given date to an user-readable string
     *
     * @param date    the date to convert
     * @param context the application's context
     * @return a user-readable string
     */
    public static String prettyDate(Date date, Context context) {
        // Create a date in the past with the given date
        Calendar createDate = Calendar.getInstance();
        createDate.setTime(date);

        // Get the current date
        Calendar currentDate = Calendar.getInstance();

        // A creation date in the future makes diff negative, which falls into the "just now"
        // branch.
        long diff = (currentDate.getTimeInMillis() - createDate.getTimeInMillis()) / 1000; // difference in seconds between the two dates

        // diff is a long, so this division already truncates to whole days, e.g. 200000 s gives 2.
        int diffDay = (int) Math.floor(diff / 86400); // difference in days
        // Length of the creation date's month (28 to 31), used as the upper bound of the weeks
        // branch; e.g. 20 days in a 31-day month give ceil of the int 20/7, so 2.
        int dayOfMonth = createDate.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Get the difference in months
        int diffYear = currentDate.get(Calendar.YEAR) - createDate.get(Calendar.YEAR);
        // Counts the calendar months crossed regardless of day, e.g. created 20 Nov 2023 and now 5
        // Jan 2024 gives 12 + 0 − 10 = 2.
        int diffMonth = (diffYear * 12) + currentDate.get(Calendar.MONTH) - createDate.get(Calendar.MONTH);

        String result;
        // Thresholds are in seconds, e.g. a diff of 5400 passes the 3600 test and stops at "one
        // hour" because it is under 7200.
        if (diff < 60) {
            // Less than a minute
            result = context.getString(R.string.time_just_now);
        } else if (diff < 120) {
            // 1 minute
            result = context.getString(R.string.time_one_minute);
        } else if (diff < 3600) {
            // Minutes
            result = context.getString(R.string.time_some_minute, String.valueOf((int) Math.floor(diff / 60)));
        } else if (diff < 7200) {
            // 1 hour
            result = context.getString(R.string.time_one_hour);
        } else if (diff < 86400) {
            // Hours
            result = context.getString(R.string.time_some_hour, String.valueOf((int) Math.floor(diff / 3600)));
        } else if (diffDay == 1) {
            // Yesterday
            result = context.getString(R.string.time_yesterday);
        } else if (diffDay < 7) {
            // Days
            result = context.getString(R.string.time_some_day, String.valueOf(diffDay));
        } else if (diffDay < dayOfMonth) {
            // Week
            result = context.getString(R.string.time_some_week, String.valueOf((int) Math.ceil(diffDay / 7)));
        } else if (diffMonth == 1) {
            // Month
            result = context.getString(R.string.time_one_month);
        } else if (diffMonth < 12) {
            // Months
            result = context.getString(R.string.time_some_month, String.valueOf(diffMonth));
        } else {
            // More than a year, return a date
            result = sdf_short_output.format(date);
        }
        return result;
    }

    /**
     * Parses with the device's default locale and time zone and returns epoch milliseconds; null
     * or empty input and any parse failure give 0.
     */
    public static long dateTimeStringToLong(String format, String datetime) {
        long ltime = 0;
        try {
            if (!TextUtils.isEmpty(datetime)) {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                Date date = sdf.parse(datetime);
                ltime = date.getTime();
            }
        } catch (ParseException e) {
            Logger.e("DateUtils", "ParseException: " + e);
            e.printStackTrace();
        } catch (Exception e) {
            Logger.e("DateUtils", "Format date exception: " + e);
            e.printStackTrace();

        }
        return ltime;
    }


    /**
     * Formats epoch milliseconds in the device's default time zone and returns null if the pattern
     * is invalid.
     */
    public static String longToStringDateTime(String format, long datetime) {

        String stringDateTime = null;
        try {
            Calendar c = Calendar.getInstance();

            c.setTimeInMillis(datetime);

            SimpleDateFormat sdf = new SimpleDateFormat(format);

            stringDateTime = sdf.format(c.getTime());

        } catch (Exception e) {
            Logger.e("DateUtils", "Format date exception: " + e);
            e.printStackTrace();
        }

        return stringDateTime;
    }

    /**
     * Reads the text as Paris wall-clock time and returns Unix seconds, e.g. "01-01-2024 12:00"
     * gives the instant of 11:00 UTC. Only ParseException is caught, and it gives 0.
     */
    public static long toFrenchDateTime(String strDate) {
        long timestamp = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        Date date = null;
        try {
            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
            date = sdf.parse(strDate);
            timestamp = date.getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Writes the day without padding and the French month name, e.g. "5 mars 2024"; returns "" if
     * formatting throws.
     */
    public static final String formatToFrenchDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_INPUT_SHORT_FORMAT,
                Locale.FRENCH);
        String formattedDate = "";
        try {
            formattedDate = formatter.format(date);
        } catch (Exception e) {
            Logger.e("DateUtils", "Format date exception: " + e);
            e.printStackTrace();
        }
        return formattedDate;
    }


    public static String getCurrentLocalDateTime() {
        Date currentTime = new Date();
        String currentTimeStr = sdf_input.format(currentTime);
        System.out.println("local time: " + currentTimeStr);
        return currentTimeStr;
    }

    /**
     * hh is the 12-hour clock, and a adds the locale's AM/PM marker.
     */
    public static String getCurrentLocalDateTimeShort() {
        Date currentTime = new Date();
        String currentTimeStr = sdf_output_short_time.format(currentTime);
        System.out.println("local time: " + currentTimeStr);
        return currentTimeStr;
    }

    /**
     * A local formatter with the Paris zone, so the output shows Paris wall time and its offset
     * whatever the device zone is.
     */
    public static String getCurrentFrDateTime() {
        SimpleDateFormat sdf_input = new SimpleDateFormat(DATE_INPUT_FORMAT, Locale.FRENCH);
        sdf_input.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        Date currentTime = new Date();
        String currentTimeStr = sdf_input.format(currentTime);
        System.out.println("GMT time: " + currentTimeStr);
        return currentTimeStr;
    }

    /**
     * month is zero-based as in Calendar.MONTH, and the zone is set before the fields so they are
     * read as Paris time. Seconds are forced to 1 while milliseconds keep the current instant's
     * value, which the seconds result drops.
     */
    public static long getFranceTimeMillis(int day, int month, int year, int hour, int minute, boolean isUnixTime) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 1);
        // Returns unix time in seconds
        if (isUnixTime) {
            return c.getTimeInMillis() / 1000L;
        } else {
            return c.getTimeInMillis();
        }

    }

    /**
     * Same steps as getFranceTimeMillis but in the device's default time zone.
     */
    public static long getLocalTimeMillis(int day, int month, int year, int hour, int minute, boolean isUnixTime) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 1);
        // Returns unix time in seconds
        if (isUnixTime) {
            return c.getTimeInMillis() / 1000L;
        } else {
            return c.getTimeInMillis();
        }
    }


    /**
     * Takes a duration in milliseconds, drops whole days and returns zero-padded hours and rounded
     * minutes, e.g. 9,000,000 ms gives "02:30" and 90,000,000 ms (25 h) gives "01:00"; zero or
     * negative gives "".
     */
    public static String getHour(long different) {
        String temp_hour = "";
        if (different > 0) {

            long secondsInMilli = 1000;
            long minutesInMilli = secondsInMilli * 60;
            long hoursInMilli = minutesInMilli * 60;
            long daysInMilli = hoursInMilli * 24;

            different = different % daysInMilli;

            long elapsedHours = different / hoursInMilli;
            different = different % hoursInMilli;

            // Remaining minutes, rounded to the nearest minute
            long elapsedMinutes = Math.round(different / (double) minutesInMilli);

            String s_elapsedHours;
            if (elapsedHours < 10) {
                s_elapsedHours = "0" + elapsedHours;
            } else {
                s_elapsedHours = String.valueOf(elapsedHours);
            }

            String s_elapsedMinutes;
            if (elapsedMinutes < 10) {
                s_elapsedMinutes = "0" + elapsedMinutes;
            } else {
                s_elapsedMinutes = String.valueOf(elapsedMinutes);
            }

            temp_hour = s_elapsedHours + ":" + s_elapsedMinutes;
        }
        return temp_hour;
    }

    /**
     * Parses "HH:mm" in UTC on the epoch's first day, so the result is milliseconds since
     * midnight, e.g. "01:30" gives 5,400,000; empty input or a parse failure gives 0.
     */
    public static long getHourInMillis(String hour) {
        long time = 0;
        SimpleDateFormat simpleDateFormate = new SimpleDateFormat("HH:mm");
        simpleDateFormate.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            if (!TextUtils.isEmpty(hour)) {
                Date date = simpleDateFormate.parse(hour);
                time = date.getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Parses in the device zone and writes the same instant as Paris wall time in the same
     * pattern; on failure the input comes back unchanged.
     */
    public static String convertLocalToFranceTime(String date) {
        SimpleDateFormat sdf_input = new SimpleDateFormat(DATE_OUT_FORMAT, Locale.FRENCH);
        DateFormat sdf_output = new SimpleDateFormat(DATE_OUT_FORMAT, Locale.FRENCH);
        String currentTimeStr = date;
        try {
            Date dt = sdf_input.parse(date);
            sdf_output.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
            currentTimeStr = sdf_output.format(dt);
            System.out.println("Europe/Paris time: " + currentTimeStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentTimeStr;
    }

    /**
     * Output goes through the shared sdf_output, so the result is in the device zone and
     * DATE_OUT_FORMAT; on failure the input comes back unchanged.
     */
    public static String convertFranceToLocalTime(String date) {
        SimpleDateFormat sdf_input = new SimpleDateFormat(DATE_INPUT_FORMAT, Locale.FRENCH);
        sdf_input.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        String currentTimeStr = date;
        try {
            Date dt = sdf_input.parse(date);
            currentTimeStr = sdf_output.format(dt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentTimeStr;
    }
}
