/*
 * Holds the place data parsed from JSON replies: list items with a name and coordinates, timetable
 * objects that wrap such an item, lookup results that bundle masks with one timetable object, and
 * the editable object name that a user enters. Each type is built from a JSON object, written with
 * save and rebuilt by its ApiDataInput constructor through its CREATOR, which must read fields in
 * the order save writes them. CrwsObjectsInfo nests CrwsTimetableObjectInfo, which nests
 * CrwsGlobalListItemInfo, so their saves write nested objects inline. CrwsTimetableObjectInfo also
 * reads an older stored layout, chosen by the class version the input reports.
 */
package com.ralnobex.public_transport.crws;

import com.google.common.collect.ImmutableList;

import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.public_transport.lib.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrwsPlaces {
    /**
     * One entry of a list, identified by its list id and item number, with a name and a coordinate
     * pair.
     */
    public static class CrwsGlobalListItemInfo extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<CrwsGlobalListItemInfo> CREATOR = new ApiBase.ApiCreator<CrwsGlobalListItemInfo>() {
            @Override
            public CrwsGlobalListItemInfo create(ApiDataIO.ApiDataInput source) {
                return new CrwsGlobalListItemInfo(source);
            }

            @Override
            public CrwsGlobalListItemInfo[] newArray(int count) {
                return new CrwsGlobalListItemInfo[count];
            }
        };
        private final double coorX;
        private final double coorY;
        private final int item;
        private final int listId;
        private final String name;

        public CrwsGlobalListItemInfo(JSONObject json) throws JSONException {
            // The ints default to 0 when absent, while the coordinates become NaN through
            // optDouble.
            this.listId = json.optInt("listId");
            this.item = json.optInt("item");
            this.name = JSONUtils.getStringOrEmpty(json, "name");
            this.coorX = json.optDouble("coorX");
            this.coorY = json.optDouble("coorY");
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput dest, int flags) {
            // Order listId, item, name, coorX, coorY, matched one to one by the reading
            // constructor.
            dest.writeInt(this.listId);
            dest.writeInt(this.item);
            dest.writeString(this.name);
            dest.writeDouble(this.coorX);
            dest.writeDouble(this.coorY);
        }

        public double getCoorX() {
            return this.coorX;
        }

        public double getCoorY() {
            return this.coorY;
        }

        public String getName() {
            return this.name;
        }

        public CrwsGlobalListItemInfo(ApiDataIO.ApiDataInput source) {
            this.listId = source.readInt();
            this.item = source.readInt();
            this.name = source.readString();
            this.coorX = source.readDouble();
            this.coorY = source.readDouble();
        }
    }

    /**
     * A timetable object as found by a lookup: its list item plus lines, transport type ids,
     * counts, region data and coordinates.
     */
    public static class CrwsTimetableObjectInfo extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<CrwsTimetableObjectInfo> CREATOR = new ApiBase.ApiCreator<CrwsTimetableObjectInfo>() {
            @Override
            public CrwsTimetableObjectInfo create(ApiDataIO.ApiDataInput source) {
                return new CrwsTimetableObjectInfo(source);
            }

            @Override
            public CrwsTimetableObjectInfo[] newArray(int count) {
                return new CrwsTimetableObjectInfo[count];
            }
        };
        private final double coorX;
        private final double coorY;
        private final CrwsGlobalListItemInfo item;
        private final String lines;
        private final String region;
        private final boolean regionNeeded;
        private final String state;
        private final int stCount;
        private final String trCategory;
        private final ImmutableList<Integer> trTypeIds;
        private final String type;

        public CrwsTimetableObjectInfo(JSONObject json) throws JSONException {
            // The nested "item" object is parsed by the same rules as any other list item.
            this.item = new CrwsGlobalListItemInfo(JSONUtils.getJSONObjectOrEmpty(json, "item"));
            this.lines = JSONUtils.getStringOrEmpty(json, "lines");
            ImmutableList.Builder<Integer> trTypeIdsBuilder = new ImmutableList.Builder<>();
            JSONArray trTypeIdsJson = JSONUtils.getJSONArrayOrEmpty(json, "trTypeId");
            for (int i = 0; i < trTypeIdsJson.length(); i++) {
                // Each array entry goes through getInt; an entry that cannot be read as an int
                // throws a JSONException out of this constructor.
                trTypeIdsBuilder.add(Integer.valueOf(trTypeIdsJson.getInt(i)));
            }
            this.trTypeIds = trTypeIdsBuilder.build();
            this.stCount = json.optInt("stCount");
            this.coorX = json.optDouble("coorX");
            this.coorY = json.optDouble("coorY");
            this.state = JSONUtils.getStringOrEmpty(json, "state");
            this.region = JSONUtils.getStringOrEmpty(json, "region");
            this.regionNeeded = json.optBoolean("regionNeeded");
            this.type = JSONUtils.getStringOrEmpty(json, "type");
            this.trCategory = JSONUtils.getStringOrEmpty(json, "trCategory");
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput dest, int flags) {
            // The item goes first because the reading constructor reads it before it checks the
            // class version, and the old layout held nothing after it.
            dest.writeObject(this.item, flags);
            dest.writeString(this.lines);
            dest.writeIntegerList(this.trTypeIds);
            dest.writeInt(this.stCount);
            dest.writeDouble(this.coorX);
            dest.writeDouble(this.coorY);
            dest.writeString(this.state);
            dest.writeString(this.region);
            dest.writeBoolean(this.regionNeeded);
            dest.writeString(this.type);
            dest.writeString(this.trCategory);
        }

        public double getCoorX() {
            return this.coorX;
        }

        public double getCoorY() {
            return this.coorY;
        }

        public CrwsGlobalListItemInfo getItem() {
            return this.item;
        }

        public boolean hasCoordinates() {
            // True only when both coordinates are neither 0 nor NaN; for example (14.4, 0.0) gives
            // false, and so does data restored from the old layout, whose coordinates are set to
            // 0.0.
            return (getCoorX() == 0.0d || Double.isNaN(getCoorX())) ? false : getCoorY() != 0.0d && !Double.isNaN(getCoorY());
        }

        public CrwsTimetableObjectInfo(ApiDataIO.ApiDataInput source) {
            this.item = source.readObject(CrwsGlobalListItemInfo.CREATOR);
            // data stored by version 1 and older holds only the item
            if (source.getClassVersion(CrwsTimetableObjectInfo.class.getName()) <= 1) {
                this.lines = "";
                this.trTypeIds = ImmutableList.of();
                this.stCount = 0;
                this.coorX = 0.0d;
                this.coorY = 0.0d;
                this.state = "";
                this.region = "";
                this.regionNeeded = false;
                this.type = "";
                this.trCategory = "";
                return;
            }
            // Newer layout: read in the same order that save writes.
            this.lines = source.readString();
            this.trTypeIds = source.readIntegerList();
            this.stCount = source.readInt();
            this.coorX = source.readDouble();
            this.coorY = source.readDouble();
            this.state = source.readString();
            this.region = source.readString();
            this.regionNeeded = source.readBoolean();
            this.type = source.readString();
            this.trCategory = source.readString();
        }
    }

    /**
     * A lookup result: the masks found, one timetable object and a status value.
     */
    public static class CrwsObjectsInfo extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<CrwsObjectsInfo> CREATOR = new ApiBase.ApiCreator<CrwsObjectsInfo>() {
            @Override
            public CrwsObjectsInfo create(ApiDataIO.ApiDataInput source) {
                return new CrwsObjectsInfo(source);
            }

            @Override
            public CrwsObjectsInfo[] newArray(int count) {
                return new CrwsObjectsInfo[count];
            }
        };
        private final ImmutableList<CrwsGlobalListItemInfo> masks;
        private final int status;
        private final CrwsTimetableObjectInfo timetableObject;

        public CrwsObjectsInfo(JSONObject json) throws JSONException {
            ImmutableList.Builder<CrwsGlobalListItemInfo> masksBuilder = new ImmutableList.Builder<>();
            JSONArray masksJson = JSONUtils.getJSONArrayOrEmpty(json, "masks");
            // Each array element must be a JSON object, or getJSONObject throws; the masks keep
            // the reply's order.
            for (int i = 0; i < masksJson.length(); i++) {
                masksBuilder.add(new CrwsGlobalListItemInfo(masksJson.getJSONObject(i)));
            }
            this.masks = masksBuilder.build();
            this.timetableObject = new CrwsTimetableObjectInfo(JSONUtils.getJSONObjectOrEmpty(json, "timetableObject"));
            // A missing "status" key gives 0.
            this.status = json.optInt("status");
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput dest, int flags) {
            // Order masks, timetable object, status, read back the same way in the reading
            // constructor.
            dest.writeList(this.masks, flags);
            dest.writeObject(this.timetableObject, flags);
            dest.writeInt(this.status);
        }

        public CrwsObjectsInfo(ApiDataIO.ApiDataInput source) {
            this.masks = source.readList(CrwsGlobalListItemInfo.CREATOR);
            this.timetableObject = source.readObject(CrwsTimetableObjectInfo.CREATOR);
            this.status = source.readInt();
        }
    }

    public static class CrwsObjectName extends ApiBase.ApiParcelable {
        /**
         * A shared empty name that is exact, enabled and at coordinates 0.0.
         */
        public static final CrwsObjectName EMPTY = new CrwsObjectName("", true, 0.0d, 0.0d, true);
        public static final ApiBase.ApiCreator<CrwsObjectName> CREATOR = new ApiBase.ApiCreator<CrwsObjectName>() {
            @Override
            public CrwsObjectName create(ApiDataIO.ApiDataInput source) {
                return new CrwsObjectName(source);
            }

            @Override
            public CrwsObjectName[] newArray(int count) {
                return new CrwsObjectName[count];
            }
        };
        /**
         * Fields are not final: setName changes the name, and with it equals and hashCode, so a
         * name should not be changed while it sits in a hash-based collection.
         */
        private double coorX;
        private double coorY;
        private boolean enabled;
        private boolean exact;
        private String name;

        public CrwsObjectName(String name, boolean exact, double coorX, double coorY, boolean enabled) {
            this.name = name;
            // An empty name is always stored as exact, whatever the caller passes, so
            // getDisplayName never gives "!" for it.
            this.exact = name.length() <= 0 || exact;
            this.coorX = coorX;
            this.coorY = coorY;
            this.enabled = enabled;
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput dest, int flags) {
            // Order name, exact, coorX, coorY, enabled, matched by the reading constructor.
            dest.writeString(this.name);
            dest.writeBoolean(this.exact);
            dest.writeDouble(this.coorX);
            dest.writeDouble(this.coorY);
            dest.writeBoolean(this.enabled);
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = true;
            if (this == o) {
                return true;
            }
            // Exact class comparison, so an instance of a subclass never equals a CrwsObjectName.
            if (o == null || CrwsObjectName.class != o.getClass()) {
                return false;
            }
            CrwsObjectName that = (CrwsObjectName) o;
            // Double.compare treats two NaN coordinates as equal and tells 0.0 from -0.0, which
            // matches the doubleToLongBits hashing below.
            if (this.exact != that.exact || Double.compare(that.coorX, this.coorX) != 0 || Double.compare(that.coorY, this.coorY) != 0 || this.enabled != that.enabled) {
                return false;
            }
            // Names are compared null-safely: two null names are equal, and null never equals a
            // non-null name.
            if (this.name != null) {
                result = this.name.equals(that.name);
            } else if (that.name != null) {
                return false;
            }
            return result;
        }

        @Override
        public int hashCode() {
            int enabledHash = 1;
            // Folds the same five fields as equals with the multiplier 31; each coordinate's 64
            // bits are folded to 32 by XOR of the high and low halves.
            int result = ((this.name != null ? this.name.hashCode() : 0) * 31) + (this.exact ? 1 : 0);
            long temp = Double.doubleToLongBits(this.coorX);
            int result2 = (result * 31) + ((int) (temp ^ (temp >>> 32)));
            long temp2 = Double.doubleToLongBits(this.coorY);
            int result3 = (result2 * 31) + ((int) (temp2 ^ (temp2 >>> 32)));
            if (!this.enabled) {
                enabledHash = 0;
            }
            return (result3 * 31) + enabledHash;
        }

        public double getCoorX() {
            return this.coorX;
        }

        public double getCoorY() {
            return this.coorY;
        }

        public String getName() {
            return this.name;
        }

        public String getDisplayName() {
            // A coordinate name loses every "#" it contains and never gets the "!" mark, even when
            // it is not exact.
            if (this.name.startsWith(CrwsEnums.COORDINATES_PREFIX)) {
                return this.name.replace("#", "");
            }
            // A name that is not exact gets a leading "!", so ("Abc", exact false) shows "!Abc"
            // and ("Abc", exact true) shows "Abc".
            return (this.exact ? "" : "!") + this.name;
        }

        public CrwsObjectName(ApiDataIO.ApiDataInput source) {
            this.name = source.readString();
            this.exact = source.readBoolean();
            this.coorX = source.readDouble();
            this.coorY = source.readDouble();
            this.enabled = source.readBoolean();
        }
    }
}
