/*
 * Converts between text and values for the transport data: it parses and prints Joda date-times in
 * fixed dotted or slashed patterns, turns hour-colon-minute text into minutes of the day, maps a
 * language tag to a number, joins text parts with single spaces and unpacks colours into Android
 * ARGB. All methods are static and share formatters built once in the static initialiser.
 */
package com.ralnobex.public_transport.crws;

import android.graphics.Color;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.ReadableInstant;

public class CrwsUtils {

	private static final DateTimeFormatter dateTimeFormatter;
	private static final DateTimeFormatter slashDateTimeFormatter;
	private static final DateTimeFormatter secondsDateTimeFormatter;
	static {
		DateTimeFormat.forPattern("dd.MM.yyyy");
		DateTimeFormat.forPattern("HH:mm");
		dateTimeFormatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
		slashDateTimeFormatter = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm");
		secondsDateTimeFormatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss");
	}

	public static String format(ReadableInstant dateTime) {
		return slashDateTimeFormatter.print(dateTime);
	}

	public static DateTime parseDateTimeWithSeconds(String text) {
		return DateTime.parse(text, secondsDateTimeFormatter);
	}

	/**
	 * Parse time text to minutes of day
	 * @param timeText
	 *            e.g. 01:05
	 * @return minutes of day e.g. 65
	 */
	public static int parseTimeToMinutes(String timeText) {
		// Text without a colon gives index -1, so substring throws. Non-digit parts make
		// Integer.valueOf throw NumberFormatException.
		int colonIndex = timeText.indexOf(':');
		return Integer.valueOf(timeText.substring(0, colonIndex)) * 60
				+ Integer.valueOf(timeText.substring(colonIndex + 1));
	}

	public static int getLangCode(String text) {
		// Only "tr" maps to 5 and every other tag gives 1. A null text throws NullPointerException
		// from the string switch.
		switch (text) {
			case "tr":
				return 5;

			default:
				return 1;
		}
	}

	public static DateTime parseDateTime(String text) {
		return DateTime.parse(text, dateTimeFormatter);
	}

	/**
	 * Empty parts are skipped, so there are no leading or doubled spaces: ("A", "", "C") gives "A
	 * C" and ("", "B", "") gives "B". A null part throws.
	 */
	public static String joinNonEmpty(String part1, String part2, String part3) {
		StringBuilder builder = new StringBuilder(part1);
		if (part2.length() > 0) {
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(part2);
		}
		if (part3.length() > 0) {
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(part3);
		}
		return builder.toString();
	}

	// 0xTTBBGGRR (TT = transparency) -> Android ARGB color
	public static int toAndroidColor(int color) {
		int r = color & 0xff;
		int g = (color >> 8) & 0xff;
		int b = (color >> 16) & 0xff;
		// The top byte is transparency, so alpha is its complement: 0x00 gives opaque 255 and 0xFF
		// gives 0. For example, 0x000000FF gives r=255, g=0, b=0, a=255, which is opaque red.
		int a = 255 - ((color >> 24) & 0xff);
		return Color.argb(a, r, g, b);
	}
}
