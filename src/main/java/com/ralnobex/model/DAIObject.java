/*
 * Holds the index data as plain fields in nested Current, Weekly, Monthly and Yearly groups. Only
 * Current does any work, turning its stored date text into a DateTime on each call. No group has
 * setters, so each is read-only once filled, and Yearly keeps its labels and its values as two
 * separate lists.
 */
package com.ralnobex.model;

import com.ralnobex.utils.Utils;

import org.joda.time.DateTime;

import java.util.List;

/**
 * The current index with its date and trend, and the series of the week, the months and the years.
 */
public class DAIObject {
    private Current current;
    private Weekly weekly;
    private Monthly monthly;
    private Yearly yearly;

    public Current getCurrent() {
        return current;
    }

    public Weekly getWeekly() {
        return weekly;
    }

    public Monthly getMonthly() {
        return monthly;
    }

    public Yearly getYearly() {
        return yearly;
    }

    public static class Current {
        private int index;
        private String date;
        /**
         * Starts empty so getTrend returns a string even when no trend was set.
         */
        private String trend = "";

        public int getIndex() {
            return index;
        }

        /**
         * Parses again on every call through Utils.parseDateTime; a missing date returns null
         * without calling the parser.
         */
        public DateTime getDate() {
            return date != null ? Utils.parseDateTime(date) : null;
        }

        public String getTrend() {
            return trend;
        }
    }

    public static class Weekly {
        /**
         * A day that was never set stays 0, which cannot be told apart from a real zero.
         */
        private float monday;
        private float tuesday;
        private float wednesday;
        private float thursday;
        private float friday;
        private float saturday;
        private float sunday;

        public float getMonday() {
            return monday;
        }

        public float getTuesday() {
            return tuesday;
        }

        public float getWednesday() {
            return wednesday;
        }

        public float getThursday() {
            return thursday;
        }

        public float getFriday() {
            return friday;
        }

        public float getSaturday() {
            return saturday;
        }

        public float getSunday() {
            return sunday;
        }
    }

    public static class Monthly {
        /**
         * As with the weekdays, an unset month reads as 0.
         */
        private float january;
        private float february;
        private float march;
        private float april;
        private float may;
        private float june;
        private float july;
        private float august;
        private float september;
        private float october;
        private float november;
        private float december;

        public float getJanuary() {
            return january;
        }

        public float getFebruary() {
            return february;
        }

        public float getMarch() {
            return march;
        }

        public float getApril() {
            return april;
        }

        public float getMay() {
            return may;
        }

        public float getJune() {
            return june;
        }

        public float getJuly() {
            return july;
        }

        public float getAugust() {
            return august;
        }

        public float getSeptember() {
            return september;
        }

        public float getOctober() {
            return october;
        }

        public float getNovember() {
            return november;
        }

        public float getDecember() {
            return december;
        }
    }

    public static class Yearly {
        /**
         * Either list stays null when absent, and the getters return the stored lists rather than
         * copies.
         */
        private List<String> labels;
        private List<Float> values;

        public List<String> getLabels() {
            return labels;
        }

        public List<Float> getValues() {
            return values;
        }
    }
}
