package com.ralnobex.utils;

import android.content.Context;

import com.ralnobex.public_transport.lib.base.Exceptions;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.style.CustomHtml;
import com.ralnobex.trnava.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.b_2;
import org.joda.time.c_2;
import org.joda.time.i;
import org.joda.time.m;
import org.joda.time.n;
import org.joda.time.s;

public class TimeAndDistanceUtils extends com.ralnobex.public_transport.lib.utils.TimeAndDistanceUtils {

    private static m todayRange;
    private static m yesterdayRange;
    private static m tomorrowRange;

    private static Locale locale;
    private static SimpleDateFormat dayMonthFormat;
    private static SimpleDateFormat dayMonthFormatAlt;

    static {
        initRanges();
    }

    /**
     * Rebuilds all three ranges from a new b_2 unless equalsNullSafe finds todayRange equal to it.
     * formatRelativeDate calls this on every use, not only at class load.
     */
    private static void initRanges() {
        b_2 base = new b_2();
        if (!EqualsUtils.equalsNullSafe(todayRange, base)) {
            todayRange = new m(base, base.b(1));
            yesterdayRange = new m(base.a(1), base);
            tomorrowRange = new m(base.b(1), base.b(2));
        }
    }

    // Construct a time representation with ":" as the separator. If requested, a figure space is
    // added before a single digit hour
    public static String formatClockTime(Context context, s dateTime, boolean returnHalfHourReference, boolean padSingleDigit) {
        if (isMidnightEnd(context, dateTime, returnHalfHourReference)) {
            return "24:00";
        } else {
            // With padding on, a figure space, which is as wide as a digit, is prepended when l()
            // is below 10, keeping times aligned in a column.
            String timeString = dateTime.a("H:mm");
            // U+2007, Figure Space
            return padSingleDigit && dateTime.l() < 10 ? "\u2007" + timeString : timeString;
        }
    }

    private static boolean isMidnightEnd(Context context, s dateTime, boolean returnHalfHourReference) {
        // True only when returnHalfHourReference is set and k() is 0; the Context is not read.
        return returnHalfHourReference && dateTime.k() == 0;
    }

    public static boolean hasSingleDigitHour(Context context, s dateTime, boolean returnHalfHourReference) {
        if (isMidnightEnd(context, dateTime, returnHalfHourReference)) {
            return false;
        }
        return dateTime.l() < 10;
    }

    /**
     * Formats are rebuilt only when the resolved locale changes. The fallback order is
     * configuration locale, then default locale, then English.
     */
    private static void updateLocale(Context context) {
        Locale newLocale = context.getResources().getConfiguration().locale;
        if (newLocale == null) {
            newLocale = Locale.getDefault();
            if (newLocale == null) {
                newLocale = Locale.ENGLISH;
            }
        }

        if (!EqualsUtils.equalsNullSafe(locale, newLocale)) {
            synchronized (TimeAndDistanceUtils.class) {
                locale = newLocale;
                dayMonthFormat = new SimpleDateFormat("d.M.");
                dayMonthFormatAlt = new SimpleDateFormat("d.M.");
            }
        }
    }

    /**
     * Callers pass the midnight-end result here, not their own returnHalfHourReference.
     */
    private static String formatDayAndDate(Context context, s dateTime, boolean longDate, boolean relative, boolean longDayName, boolean returnHalfHourReference) {
        return (returnHalfHourReference)
                ? formatRelativeDate(context, dateTime.j().a(1), longDate, relative, longDayName)
                : formatRelativeDate(context, dateTime, longDate, relative, longDayName);
    }

    public static String formatRelativeDate(Context context, s dateTime, boolean longDate, boolean relative, boolean longDayName) {
        // Both calls must come first: the ranges and date formats used below come from them, and
        // the formats are null until updateLocale has run.
        initRanges();
        updateLocale(context);

        // Ranges are checked in order today, yesterday, tomorrow; outside all three, the day name
        // and date are used instead.
        if (relative) {
            if (todayRange.a(dateTime)) {
                return context.getString(R.string.today);
            } else if (yesterdayRange.a(dateTime)) {
                return context.getString(R.string.yesterday);
            } else if (tomorrowRange.a(dateTime)) {
                return context.getString(R.string.tomorrow);
            }
        }

        String dayName;

        if (longDayName) {
            // Days run 1 (Monday) to 7 (Sunday); any other value throws.
            switch (dateTime.getDayOfWeek()) {
                case 1:
                    dayName = context.getString((longDate) ? R.string.on_monday : R.string.on_monday_short);
                    break;
                case 2:
                    dayName = context.getString((longDate) ? R.string.on_tuesday : R.string.on_tuesday_short);
                    break;
                case 3:
                    dayName = context.getString((longDate) ? R.string.on_wednesday : R.string.on_wednesday_short);
                    break;
                case 4:
                    dayName = context.getString((longDate) ? R.string.on_thursday : R.string.on_thursday_short);
                    break;
                case 5:
                    dayName = context.getString((longDate) ? R.string.on_friday : R.string.on_friday_short);
                    break;
                case 6:
                    dayName = context.getString((longDate) ? R.string.on_saturday : R.string.on_saturday_short);
                    break;
                case 7:
                    dayName = context.getString((longDate) ? R.string.on_sunday : R.string.on_sunday_short);
                    break;
                default:
                    throw new Exceptions.NotImplementedException();
            }
        } else {
            switch (dateTime.getDayOfWeek()) {
                case 1:
                    dayName = context.getString((longDate) ? R.string.monday : R.string.monday_short);
                    break;
                case 2:
                    dayName = context.getString((longDate) ? R.string.tuesday : R.string.tuesday_short);
                    break;
                case 3:
                    dayName = context.getString((longDate) ? R.string.wednesday : R.string.wednesday_short);
                    break;
                case 4:
                    dayName = context.getString((longDate) ? R.string.thursday : R.string.thursday_short);
                    break;
                case 5:
                    dayName = context.getString((longDate) ? R.string.friday : R.string.friday_short);
                    break;
                case 6:
                    dayName = context.getString((longDate) ? R.string.saturday : R.string.saturday_short);
                    break;
                case 7:
                    dayName = context.getString((longDate) ? R.string.sunday : R.string.sunday_short);
                    break;
                default:
                    throw new Exceptions.NotImplementedException();
            }
        }

        String dateString = (longDate ? dayMonthFormatAlt : dayMonthFormat).format(new n(dateTime.getYear(), dateTime.m(), dateTime.getDayOfMonth()).b());

        // An empty day name leaves no leading space.
        return ((dayName.length() > 0) ? dayName + " " : "") + dateString;
    }

    public static String formatTimeOnly(Context context, s dateTime, boolean returnHalfHourReference) {
        return formatClockTime(context, dateTime, returnHalfHourReference, false);
    }

    public static String formatDateTime(Context context, s dateTimeTime, boolean returnHalfHourReference, boolean longDate, boolean relative, boolean longDayName) {
        boolean isMidnightEnd = isMidnightEnd(context, dateTimeTime, returnHalfHourReference);
        // Computed once so the date part and the "at" prefix agree with a "24:00" time.
        return formatDayAndDate(context, dateTimeTime, longDate, relative, longDayName, isMidnightEnd) + " " + formatAtTime(context, dateTimeTime, returnHalfHourReference, isMidnightEnd);
    }

    private static String formatAtTime(Context context, s dateTimeTime, boolean returnHalfHourReference, boolean isMidnightEnd) {
        StringBuilder sb = new StringBuilder();
        // Hours that take the long form of the "at" prefix
        switch (dateTimeTime.l()) {
            case 12:
            case 13:
            case 14:
            case 20:
            case 21:
            case 22:
            case 23:
            case 2:
            case 3:
            case 4:
                sb.append(context.getString(R.string.at_time_long));
                sb.append(" ").append(formatTimeOnly(context, dateTimeTime, returnHalfHourReference));
                break;

            default:
                // A "24:00" time always takes the long prefix, whatever l() is.
                if (isMidnightEnd) {
                    sb.append(context.getString(R.string.at_time_long));
                    sb.append(" ").append(formatTimeOnly(context, dateTimeTime, returnHalfHourReference));
                } else {
                    sb.append(context.getString(R.string.at_time_short));
                    sb.append(" ").append(formatTimeOnly(context, dateTimeTime, returnHalfHourReference));
                }
        }
        return sb.toString();
    }

    public static String formatRelativeTime(Context context, s dateTime, boolean returnHalfHourReference, m expectedArrivalRange) {
        c_2 midnight = new c_2().g(0).f(0);
        i interval = new i(midnight, dateTime);
        long numMinutesFromMidnight = interval.a();
        // Only 0 to 359 take the countdown form: 45 gives "45 min", 120 gives "2 h", 135 gives "2
        // h 15 min". Negative values and anything larger show day, date and time.
        if (numMinutesFromMidnight >= 0 && numMinutesFromMidnight < 360) {
            if (numMinutesFromMidnight < 60) {
                return context.getString(R.string.in_time) + "  " + numMinutesFromMidnight + " " + context.getString(R.string.minute_abbrev);
            } else if ((numMinutesFromMidnight % 60) == 0) {
                return context.getString(R.string.in_time) + "  " + numMinutesFromMidnight / 60 + " " + context.getString(R.string.hour_abbrev);
            } else {
                return context.getString(R.string.in_time) + "  " + numMinutesFromMidnight / 60 + " " + context.getString(R.string.hour_abbrev) + " " + numMinutesFromMidnight % 60 + " " + context.getString(R.string.minute_abbrev);
            }
        } else {
            boolean isMidnightEnd = isMidnightEnd(context, dateTime, returnHalfHourReference);
            String timeString = TimeAndDistanceUtils.formatDayAndDate(context, dateTime, false, true, true, isMidnightEnd);

            StringBuilder sb = new StringBuilder();

            // With no range the date is never colored; with one, it turns red_2 only when dateTime
            // lies outside it.
            if (expectedArrivalRange != null && !expectedArrivalRange.a(dateTime)) {
                sb.append(CustomHtml.coloredText(timeString, context.getResources().getColor(R.color.red_2)));
            } else {
                sb.append(timeString);
            }

            return sb.append(" ").append(TimeAndDistanceUtils.formatAtTime(context, dateTime, returnHalfHourReference, isMidnightEnd)).toString();
        }
    }

    public static String formatDurationAndDistance(Context context, int timeInSeconds, int distanceInMeters) {
        String durationFormatted;
        String distanceFormatted;

        // Rounded to the nearest minute: 89 s gives 1, 90 s gives 2, and 3750 s gives 63, shown as
        // "1 h 3 min".
        int minutes = Math.round(timeInSeconds / 60f);
        if (minutes < 60) {
            durationFormatted = minutes + " " + context.getString(R.string.minute_abbrev);
        } else if ((minutes % 60) == 0) {
            durationFormatted = minutes / 60 + " " + context.getString(R.string.hour_abbrev);
        } else {
            durationFormatted = minutes / 60 + " " + context.getString(R.string.hour_abbrev) + " " + minutes % 60 + " " + context.getString(R.string.minute_abbrev);
        }

        // Rounded up to a whole 100 m, then shown in km: 1234 m gives 1.3, 2000 m gives 2.0, and 1
        // m gives 0.1.
        distanceFormatted = (Math.ceil(distanceInMeters / 100.0) / 10) + " " + context.getString(R.string.km_abbrev);

        return durationFormatted + ", " + distanceFormatted;
    }

}
