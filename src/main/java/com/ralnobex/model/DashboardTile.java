/*
 * Holds one dashboard tile (an int type code plus title, value, value unit and subtitle strings)
 * and lets it pass between Android components as a Parcelable. The public TYPE_ constants are the
 * codes callers put in type. The private level-of-service and traffic-intensity constants drive
 * two static helpers that turn a raw number into a localized subtitle from string resources.
 * writeToParcel writes the five fields in a fixed order, and the Parcel constructor must read them
 * back in that same order.
 */
package com.ralnobex.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.ralnobex.trnava.R;

@Keep
public class DashboardTile implements Parcelable {

    // Tile types
    public static final int TYPE_DAI = 0;
    /**
     * Codes run from 0 to 13 with no gaps. The constructor and setType accept any int, so nothing
     * here rejects a value outside this set.
     */
    public static final int TYPE_LEVEL_OF_SERVICE = 1;
    public static final int TYPE_PHARMACY = 2;
    public static final int TYPE_WEATHER = 3;
    public static final int TYPE_PEDESTRIAN_ZONES = 4;
    public static final int TYPE_PUBLIC_TRANSPORT = 5;
    public static final int TYPE_CLOSURES = 6;
    public static final int TYPE_TRAFFIC_INFORMATION = 7;
    public static final int TYPE_PARKING = 8;
    public static final int TYPE_CAMERAS = 9;
    public static final int TYPE_BUS_LINES = 10;
    public static final int TYPE_CITY_INFORMATION = 11;
    public static final int TYPE_ENVIRONMENT = 12;
    public static final int TYPE_SMART_BINS = 13;

    // Levels of service
    private static final int FREE_FLOW = 1;
    /**
     * Levels run from 1 to 5, and getLevelOfServiceSubTitle matches them exactly, so 0 or 6
     * produces no subtitle.
     */
    private static final int STABLE_FLOW = 2;
    private static final int APPROACHING_UNSTABLE_FLOW = 3;
    private static final int UNSTABLE_FLOW = 4;
    private static final int BREAKDOWN_FLOW = 5;

    // Traffic informations
    private static final int PEACE_IN_THE_CITY = 2;
    /**
     * These values act as inclusive upper bounds, checked in ascending order by
     * getTrafficInformationSubTitle. Anything above HOT_SPOT_AROUND lands in the final branch.
     */
    private static final int BIT_BUSY_IN_THE_STREETS = 6;
    private static final int HOT_SPOT_AROUND = 10;
    private static final int LIKE_A_TANKODROME = 11;

    private int type;
    private String title;
    private String value;
    private String valueUnit;
    private String subTitle;

    /**
     * Android's Parcelable machinery reads this field to rebuild tiles. createFromParcel delegates
     * to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<DashboardTile> CREATOR = new Parcelable.Creator<DashboardTile>() {
        @Override
        public DashboardTile createFromParcel(Parcel source) {
            return new DashboardTile(source);
        }

        @Override
        public DashboardTile[] newArray(int size) {
            return new DashboardTile[size];
        }
    };

    /**
     * Stores the arguments without validation, so null strings and unknown type codes are kept as
     * given.
     */
    public DashboardTile(int type, String title, String value, String valueUnit, String subTitle) {
        this.type = type;
        this.title = title;
        this.value = value;
        this.valueUnit = valueUnit;
        this.subTitle = subTitle;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the int type first, then the four strings; writeString accepts null.
        dest.writeInt(this.type);
        dest.writeString(this.title);
        dest.writeString(this.value);
        dest.writeString(this.valueUnit);
        dest.writeString(this.subTitle);
    }

    /**
     * Reads must follow writeToParcel exactly: type, title, value, valueUnit, subTitle. Swapping
     * two string reads would silently put text in the wrong field.
     */
    protected DashboardTile(Parcel in) {
        this.type = in.readInt();
        this.title = in.readString();
        this.value = in.readString();
        this.valueUnit = in.readString();
        this.subTitle = in.readString();
    }

    /**
     * Maps levels 1 to 5 to a localized string through the switch. For example, 3 returns the
     * approaching-unstable-flow string, while 0, 7 or any negative number returns null.
     */
    public static String getLevelOfServiceSubTitle(Context context, int levelOfService) {
        if (levelOfService < 0) return null;

        switch (levelOfService) {
            case FREE_FLOW:
                return context.getString(R.string.dashboard_level_of_service_free_flow);
            case STABLE_FLOW:
                return context.getString(R.string.dashboard_level_of_service_stable_flow);
            case APPROACHING_UNSTABLE_FLOW:
                return context.getString(R.string.dashboard_level_of_service_approaching_unstable_flow);
            case UNSTABLE_FLOW:
                return context.getString(R.string.dashboard_level_of_service_unstable_flow);
            case BREAKDOWN_FLOW:
                return context.getString(R.string.dashboard_level_of_service_breakdown_flow);
        }

        return null;
    }

    /**
     * Returns the first band whose inclusive bound is at least the intensity. For example, 0 and 2
     * give peace in the city, 5 gives bit busy, 10 gives hot spot, and 11 or 500 give like a
     * tankodrome. Only negative input returns null.
     */
    public static String getTrafficInformationSubTitle(Context context, int trafficIntensity) {
        if (trafficIntensity < 0) return null;

        // The checks ascend, so each later branch only sees values above the previous bound.
        if (trafficIntensity <= PEACE_IN_THE_CITY) {
            return context.getString(R.string.dashboard_traffic_information_peace_in_the_city);
        }
        else if (trafficIntensity <= BIT_BUSY_IN_THE_STREETS) {
            return context.getString(R.string.dashboard_traffic_information_bit_busy_in_the_streets);
        }
        else if (trafficIntensity <= HOT_SPOT_AROUND) {
            return context.getString(R.string.dashboard_traffic_information_hot_spot_around);
        }
        else return context.getString(R.string.dashboard_traffic_information_like_a_tankodrome);
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getValueUnit() {
        return valueUnit;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValueUnit(String valueUnit) {
        this.valueUnit = valueUnit;
    }
}
