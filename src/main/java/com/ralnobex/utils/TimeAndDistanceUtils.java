/*
 * Formats dates, clock times, relative times and trip distances as display strings, using
 * Joda-Time and string resources. Static today, yesterday and tomorrow intervals, plus two "d.M."
 * date formats tied to the current locale, are shared state; formatRelativeDate and isToday
 * refresh the intervals before reading them. When returnHalfHourReference is set, a time of
 * exactly 00:00 is treated as the end of the previous day. It is shown as "24:00" and dated one
 * day earlier. formatDateTime and formatRelativeTime build their output by joining a day label
 * from formatDayAndDate with an "at" phrase from formatAtTime.
 */
package com.ralnobex.utils;

import android.content.Context;

import com.ralnobex.public_transport.lib.base.Exceptions;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.style.CustomHtml;
import com.ralnobex.trnava.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.ReadableDateTime;

public class TimeAndDistanceUtils {

    /** Stands for "now" where a search time is expected. */
    public static final DateTime zeroSpan = new DateTime(0, DateTimeZone.UTC);

    /**
     * Joda Intervals include their start and exclude their end, so midnight itself belongs to the
     * day that begins at it.
     */
    private static Interval todayRange;
    private static Interval yesterdayRange;
    private static Interval tomorrowRange;

    /**
     * Locale seen on the last updateLocale call; the two formats are rebuilt only when it changes.
     */
    private static Locale locale;
    private static SimpleDateFormat dayMonthFormat;
    private static SimpleDateFormat dayMonthFormatAlt;

    static {
        // Builds the ranges at class load, so isToday and formatRelativeDate never see them null.
        initRanges();
    }

    /**
     * Rebuilds all three ranges from a new DateMidnight unless equalsNullSafe finds todayRange equal to it.
     * formatRelativeDate calls this on every use, not only at class load.
     */
    private static void initRanges() {
        // base is the start of today in the default zone. For 10 March this gives today [10 Mar
        // 00:00, 11 Mar 00:00), yesterday [9 Mar, 10 Mar) and tomorrow [11 Mar, 12 Mar).
        DateMidnight base = new DateMidnight();
        if (!EqualsUtils.equalsNullSafe(todayRange, base)) {
            todayRange = new Interval(base, base.plusDays(1));
            yesterdayRange = new Interval(base.minusDays(1), base);
            tomorrowRange = new Interval(base.plusDays(1), base.plusDays(2));
        }
    }

    // Construct a time representation with ":" as the separator. If requested, a figure space is
    // added before a single digit hour
    public static String formatClockTime(Context context, ReadableDateTime dateTime, boolean returnHalfHourReference, boolean padSingleDigit) {
        if (isMidnightEnd(context, dateTime, returnHalfHourReference)) {
            return "24:00";
        } else {
            // With padding on, a figure space, which is as wide as a digit, is prepended when the hour
            // is below 10, keeping times aligned in a column.
            String timeString = dateTime.toString("H:mm");
            // U+2007, Figure Space
            return padSingleDigit && dateTime.getHourOfDay() < 10 ? "\u2007" + timeString : timeString;
        }
    }

    private static boolean isMidnightEnd(Context context, ReadableDateTime dateTime, boolean returnHalfHourReference) {
        // True only when returnHalfHourReference is set and getMinuteOfDay() is 0; the Context is not read.
        return returnHalfHourReference && dateTime.getMinuteOfDay() == 0;
    }

    /**
     * Agrees with the padding rule in formatClockTime. "24:00" has a two-digit hour, so a midnight
     * end reports false even though getHourOfDay is 0.
     */
    public static boolean hasSingleDigitHour(Context context, ReadableDateTime dateTime, boolean returnHalfHourReference) {
        if (isMidnightEnd(context, dateTime, returnHalfHourReference)) {
            return false;
        }
        return dateTime.getHourOfDay() < 10;
    }

    private static void updateLocale(Context context) {
        // Falls back first to the default locale and then to English, so locale is never set to
        // null.
        Locale newLocale = context.getResources().getConfiguration().locale;
        if (newLocale == null) {
            newLocale = Locale.getDefault();
            if (newLocale == null) {
                newLocale = Locale.ENGLISH;
            }
        }

        if (!EqualsUtils.equalsNullSafe(locale, newLocale)) {
            // The lock makes the three fields change together when the locale changes.
            synchronized (TimeAndDistanceUtils.class) {
                locale = newLocale;
                dayMonthFormat = new SimpleDateFormat("d.M.");
                dayMonthFormatAlt = new SimpleDateFormat("d.M.");
            }
        }
    }

    /**
     * Moving a midnight end back one day makes the label name the day that is ending. For example,
     * 00:00 on 11 March is dated 10 March and paired with "24:00".
     */
    private static String formatDayAndDate(Context context, ReadableDateTime dateTime, boolean longDate, boolean relative, boolean longDayName, boolean isMidnightEnd) {
        return (isMidnightEnd)
                ? formatRelativeDate(context, dateTime.toDateTime().minusDays(1), longDate, relative, longDayName)
                : formatRelativeDate(context, dateTime, longDate, relative, longDayName);
    }

    public static String formatRelativeDate(Context context, ReadableDateTime dateTime, boolean longDate, boolean relative, boolean longDayName) {
        // Ranges are refreshed on every call so that the today, yesterday and tomorrow labels
        // still follow the calendar after midnight passes while the app runs.
        initRanges();
        updateLocale(context);

        // Relative labels win over the day name, but only within the three ranges. Any other date
        // goes on to the day name and date below.
        if (relative) {
            if (todayRange.contains(dateTime)) {
                return context.getString(R.string.today);
            } else if (yesterdayRange.contains(dateTime)) {
                return context.getString(R.string.yesterday);
            } else if (tomorrowRange.contains(dateTime)) {
                return context.getString(R.string.tomorrow);
            }
        }

        String dayName;

        // longDayName picks the "on_" resources, and longDate picks the full or short form within
        // each group.
        if (longDayName) {
            switch (dateTime.getDayOfWeek()) {
                case DateTimeConstants.MONDAY:
                    dayName = context.getString((longDate) ? R.string.on_monday : R.string.on_monday_short);
                    break;
                case DateTimeConstants.TUESDAY:
                    dayName = context.getString((longDate) ? R.string.on_tuesday : R.string.on_tuesday_short);
                    break;
                case DateTimeConstants.WEDNESDAY:
                    dayName = context.getString((longDate) ? R.string.on_wednesday : R.string.on_wednesday_short);
                    break;
                case DateTimeConstants.THURSDAY:
                    dayName = context.getString((longDate) ? R.string.on_thursday : R.string.on_thursday_short);
                    break;
                case DateTimeConstants.FRIDAY:
                    dayName = context.getString((longDate) ? R.string.on_friday : R.string.on_friday_short);
                    break;
                case DateTimeConstants.SATURDAY:
                    dayName = context.getString((longDate) ? R.string.on_saturday : R.string.on_saturday_short);
                    break;
                case DateTimeConstants.SUNDAY:
                    dayName = context.getString((longDate) ? R.string.on_sunday : R.string.on_sunday_short);
                    break;
                default:
                    throw new Exceptions.NotImplementedException();
            }
        } else {
            switch (dateTime.getDayOfWeek()) {
                case DateTimeConstants.MONDAY:
                    dayName = context.getString((longDate) ? R.string.monday : R.string.monday_short);
                    break;
                case DateTimeConstants.TUESDAY:
                    dayName = context.getString((longDate) ? R.string.tuesday : R.string.tuesday_short);
                    break;
                case DateTimeConstants.WEDNESDAY:
                    dayName = context.getString((longDate) ? R.string.wednesday : R.string.wednesday_short);
                    break;
                case DateTimeConstants.THURSDAY:
                    dayName = context.getString((longDate) ? R.string.thursday : R.string.thursday_short);
                    break;
                case DateTimeConstants.FRIDAY:
                    dayName = context.getString((longDate) ? R.string.friday : R.string.friday_short);
                    break;
                case DateTimeConstants.SATURDAY:
                    dayName = context.getString((longDate) ? R.string.saturday : R.string.saturday_short);
                    break;
                case DateTimeConstants.SUNDAY:
                    dayName = context.getString((longDate) ? R.string.sunday : R.string.sunday_short);
                    break;
                default:
                    throw new Exceptions.NotImplementedException();
            }
        }

        // Rebuilding a LocalDate from year, month and day drops the time of day, so the output
        // depends only on the calendar date, for example "5.3." for 5 March.
        String dateString = (longDate ? dayMonthFormatAlt : dayMonthFormat).format(new LocalDate(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth()).toDate());

        // An empty day-name resource leaves the date alone, with no leading space.
        return ((dayName.length() > 0) ? dayName + " " : "") + dateString;
    }

    public static String formatTimeOnly(Context context, ReadableDateTime dateTime, boolean returnHalfHourReference) {
        // Padding is off, so times placed after an "at" prefix carry no figure space.
        return formatClockTime(context, dateTime, returnHalfHourReference, false);
    }

    public static String formatDateTime(Context context, ReadableDateTime dateTime, boolean returnHalfHourReference, boolean longDate, boolean relative, boolean longDayName) {
        // isMidnightEnd is worked out once and passed to both parts, so the shifted date and the
        // "24:00" time always agree.
        boolean isMidnightEnd = isMidnightEnd(context, dateTime, returnHalfHourReference);
        return formatDayAndDate(context, dateTime, longDate, relative, longDayName, isMidnightEnd) + " " + formatAtTime(context, dateTime, returnHalfHourReference, isMidnightEnd);
    }

    private static String formatAtTime(Context context, ReadableDateTime dateTime, boolean returnHalfHourReference, boolean isMidnightEnd) {
        StringBuilder sb = new StringBuilder();
        // Hours that take the long form of the "at" prefix
        switch (dateTime.getHourOfDay()) {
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
                sb.append(" ").append(formatTimeOnly(context, dateTime, returnHalfHourReference));
                break;

            default:
                // A "24:00" time always takes the long prefix, whatever the hour is.
                if (isMidnightEnd) {
                    sb.append(context.getString(R.string.at_time_long));
                    sb.append(" ").append(formatTimeOnly(context, dateTime, returnHalfHourReference));
                } else {
                    sb.append(context.getString(R.string.at_time_short));
                    sb.append(" ").append(formatTimeOnly(context, dateTime, returnHalfHourReference));
                }
        }
        return sb.toString();
    }

    public static String formatRelativeTime(Context context, ReadableDateTime dateTime, boolean returnHalfHourReference, Interval expectedArrivalRange) {
        // The reference point is the current time cut to the whole minute, not midnight. Minutes
        // are therefore counted from now.
        DateTime midnight = new DateTime().withSecondOfMinute(0).withMillisOfSecond(0);
        Duration interval = new Duration(midnight, dateTime);
        // getStandardMinutes truncates, so 59 min 59 s counts as 59 minutes, and a past time gives
        // a negative count.
        long numMinutesFromMidnight = interval.getStandardMinutes();
        // Times from now up to just under 6 hours read as "in" plus a count. For example, 45 gives
        // minutes only, 120 gives "2" hours, and 90 gives "1" hour "30" minutes. Past times and
        // times 6 hours or more away fall through to a day label and an "at" phrase.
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

            // Only the day label is colored red, and only when a range is given and dateTime lies
            // outside it. With a null range, the label stays plain.
            if (expectedArrivalRange != null && !expectedArrivalRange.contains(dateTime)) {
                sb.append(CustomHtml.coloredText(timeString, context.getResources().getColor(R.color.red_2)));
            } else {
                sb.append(timeString);
            }

            return sb.append(" ").append(TimeAndDistanceUtils.formatAtTime(context, dateTime, returnHalfHourReference, isMidnightEnd)).toString();
        }
    }

    public static String formatDurationAndDistance(Context context, int timeInSeconds, int distanceInMeters) {
        String durationFormatted = Utils.formatDuration(context, timeInSeconds);
        String distanceFormatted;

        // Meters are rounded up to the next 100 m and then shown as kilometers with one decimal
        // from double arithmetic. For example, 1234 m gives ceil(12.34) = 13, which is 1.3 km, and
        // 0 m gives 0.0 km.
        distanceFormatted = (Math.ceil(distanceInMeters / 100.0) / 10) + " " + context.getString(R.string.km_abbrev);

        return durationFormatted + ", " + distanceFormatted;
    }

    /** Whether the time lies on today; an arrival at midnight counts for the day before. */
    public static boolean isToday(Context context, ReadableDateTime dateTime, boolean returnHalfHourReference) {
        // The ranges are refreshed first, because the day may have changed since they were last
        // built.
        initRanges();
        // With the flag set, 00:00 today is shifted into yesterday and so returns false, while
        // 00:00 tomorrow counts as today.
        return todayRange.contains(isMidnightEnd(context, dateTime, returnHalfHourReference) ? dateTime.toDateTime().minusDays(1) : dateTime);
    }
}
