/*
 * Builds HTML fragments for timetable texts and turns them into Spanned text with Html.fromHtml.
 * Plain text must pass through prepareText before it goes into a fragment. applyStyle, formatLink,
 * coloredText, formatBraced and formatQuoted wrap their input as it is and escape nothing.
 * formatStationName and formatTrainName escape their texts themselves.
 */
package com.ralnobex.public_transport.style;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.ralnobex.public_transport.crws.CrwsTrains;
import com.ralnobex.trnava.R;

import java.util.List;

/** Small HTML snippets for the public-transport texts, and their conversion to styled text. */
public class CustomHtml {

    public static Spanned fromHtml(Context context, String html) {
        // A null string becomes empty styled text instead of failing.
        return Html.fromHtml(html == null ? "" : html);
    }

    /** Plain text made safe to put into HTML. */
    public static String prepareText(String text) {
        return TextUtils.htmlEncode(text);
    }

    /** Platform marks are shown bold. */
    public static String applyStyle(String html, boolean platform) {
        return platform ? "<b>" + html + "</b>" : html;
    }

    public static String formatLink(String html) {
        return "<u>" + html + "</u>";
    }

    public static String getTransferIcon() {
        return "<b>&#8644;</b>";
    }

    public static String coloredText(String html, int color) {
        // Masking drops the alpha byte, since the font tag takes only six hex digits: 0xFFE53935
        // becomes #E53935.
        return String.format("<font color=\"#%06X\">%s</font>", color & 0xFFFFFF, html);
    }

    /**
     * The server's delay text if any, else "+N min" for a positive delay in minutes, else "".
     * Live delays are red; those taken from the timetable are grey.
     */
    public static String formatDelay(Context context, int delay, String delayText, boolean fromTable) {
        // The server's text wins even when delay is set; with no text, delay 5 gives "+5 "
        // followed by the minute abbreviation, and 0 or a negative delay gives nothing.
        String text = !TextUtils.isEmpty(delayText) ? prepareText(delayText)
                : delay > 0 ? "+" + delay + " " + context.getString(R.string.minute_abbrev) : "";
        return text.length() == 0 ? "" : coloredText(text, ContextCompat.getColor(context, fromTable ? R.color.colorAppGreyDarker : R.color.red_2));
    }

    /** The name followed by the texts of its timetable marks, small. */
    public static CharSequence formatStationName(Context context, String name, List<CrwsTrains.CrwsFixedCodeInfo> fixedCodes) {
        StringBuilder html = new StringBuilder(prepareText(name));
        // Codes with no text are skipped, so an empty list leaves just the escaped name.
        for (CrwsTrains.CrwsFixedCodeInfo code : fixedCodes)
            if (!TextUtils.isEmpty(code.getText()))
                html.append(" <small>").append(applyStyle(prepareText(code.getText()), code.isPlatform())).append("</small>");
        return fromHtml(context, html.toString());
    }

    /** The name bold, with the type name after it when the name does not already hold it. */
    public static CharSequence formatTrainName(Context context, String name, String typeName) {
        String html = "<b>" + prepareText(name) + "</b>";
        // The check runs on the raw texts before escaping: name "R 801" with type "R" shows only
        // the bold name.
        if (!TextUtils.isEmpty(typeName) && !name.contains(typeName))
            html += " " + prepareText(typeName);
        return fromHtml(context, html);
    }

    /** A {braced} part of a remark. */
    public static String formatBraced(String html) {
        return "<b>" + html + "</b>";
    }

    /** A «quoted» part of a remark. */
    public static String formatQuoted(String html) {
        return "<i>" + html + "</i>";
    }
}
