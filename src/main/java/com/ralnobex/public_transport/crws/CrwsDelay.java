/*
 * Carries a train delay and position lookup, from the request built from a free-text query to the
 * parsed answer. CrwsDelayQueryParam sends the query as the "delayQuery" parameter on the "delays"
 * path and turns either the JSON reply or an error into a CrwsDelayQueryResult. A valid result
 * holds one CrwsTrainPositionInfo, which keeps one CrwsTrainPositionCore for each element of the
 * reply's "info" array. Every class writes itself with save and is rebuilt by its ApiDataInput
 * constructor through its CREATOR, so each reading constructor must read the same fields in the
 * same order that save writes them.
 */
package com.ralnobex.public_transport.crws;

import com.google.common.collect.ImmutableList;

import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.public_transport.lib.location.LocPoint;
import com.ralnobex.public_transport.lib.task.TaskErrors;
import com.ralnobex.public_transport.lib.task.TaskInterfaces;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.lib.utils.JSONUtils;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrwsDelay {
    public static class CrwsDelayQueryParam extends CrwsBase.CrwsParam {
        /**
         * Factory used by ApiDataInput readers: create delegates to the reading constructor, and
         * newArray sizes typed arrays.
         */
        public static final ApiBase.ApiCreator<CrwsDelayQueryParam> CREATOR = new ApiBase.ApiCreator<CrwsDelayQueryParam>() {
            @Override
            public CrwsDelayQueryParam create(ApiDataIO.ApiDataInput source) {
                return new CrwsDelayQueryParam(source);
            }

            @Override
            public CrwsDelayQueryParam[] newArray(int count) {
                return new CrwsDelayQueryParam[count];
            }
        };
        /**
         * The only state of the request, so it alone decides equality and the hash.
         */
        private final String query;

        public CrwsDelayQueryParam(String query) {
            this.query = query;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = true;
            if (this == o) {
                return true;
            }
            if (!(o instanceof CrwsDelayQueryParam)) {
                return false;
            }
            CrwsDelayQueryParam param = (CrwsDelayQueryParam) o;
            // Equality rests on the query alone, compared null-safely by EqualsUtils.
            if (param == null || !EqualsUtils.equalsNullSafe(this.query, param.query)) {
                result = false;
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Adds a constant to the query's hash, so params with equal queries get equal hashes
            // and stay consistent with equals.
            return 493 + EqualsUtils.hashOf(this.query);
        }

        public CrwsDelayQueryParam(ApiDataIO.ApiDataInput source) {
            // Reads back the single string that save writes; both sides must change together.
            this.query = source.readString();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput dest, int flags) {
            dest.writeString(this.query);
        }

        @Override
        protected void addPathSegments(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, List<String> segments) {
            segments.add("delays");
        }

        @Override
        protected void addQueryParams(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, Map<String, String> params) {
            // The query goes into the map unchanged, under the same key used for every delay
            // request.
            params.put("delayQuery", this.query);
        }

        @Override
        protected CrwsDelayQueryResult parseResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, JSONObject json) throws JSONException {
            // The whole reply goes to the result constructor, which decides by the base validity
            // check whether position data is parsed at all.
            return new CrwsDelayQueryResult(this, json);
        }

        @Override
        public CrwsDelayQueryResult createErrorResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, TaskErrors.ITaskError error) {
            // An error result carries no position info, so getPositionInfo returns null for it.
            return new CrwsDelayQueryResult(this, error, null);
        }
    }

    public static class CrwsDelayQueryResult extends CrwsBase.CrwsResult<CrwsDelayQueryParam> {
        public static final ApiBase.ApiCreator<CrwsDelayQueryResult> CREATOR = new ApiBase.ApiCreator<CrwsDelayQueryResult>() {
            @Override
            public CrwsDelayQueryResult create(ApiDataIO.ApiDataInput source) {
                return new CrwsDelayQueryResult(source);
            }

            @Override
            public CrwsDelayQueryResult[] newArray(int count) {
                return new CrwsDelayQueryResult[count];
            }
        };
        /**
         * Null whenever isValidResult() is false; callers should check validity or null before
         * using it.
         */
        private final CrwsTrainPositionInfo positionInfo;

        public CrwsDelayQueryResult(CrwsDelayQueryParam param, TaskErrors.ITaskError error, CrwsTrainPositionInfo positionInfo) {
            super(param, error);
            this.positionInfo = positionInfo;
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput dest, int flags) {
            // Base state goes first so that the reader's super(source) has restored validity
            // before it decides whether a position object follows.
            super.save(dest, flags);
            // Mirrors the check in the reading constructor; writing the object for an invalid
            // result would leave bytes the reader never consumes.
            if (isValidResult()) {
                dest.writeObject(this.positionInfo, flags);
            }
        }

        public CrwsTrainPositionInfo getPositionInfo() {
            return this.positionInfo;
        }

        public CrwsDelayQueryResult(CrwsDelayQueryParam param, JSONObject json) throws JSONException {
            super(param, json);
            if (isValidResult()) {
                // The same top-level JSON object is handed on, so the position fields are read
                // from the reply's top level and not from a nested key.
                this.positionInfo = new CrwsTrainPositionInfo(json);
            } else {
                this.positionInfo = null;
            }
        }

        public CrwsDelayQueryResult(ApiDataIO.ApiDataInput source) {
            super(source);
            if (isValidResult()) {
                // Only reached when super(source) restored a valid result, which matches the
                // guarded write in save.
                this.positionInfo = source.readObject(CrwsTrainPositionInfo.CREATOR);
            } else {
                this.positionInfo = null;
            }
        }
    }

    public static class CrwsTrainPositionInfo extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<CrwsTrainPositionInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrainPositionInfo>() {
            @Override
            public CrwsTrainPositionInfo create(ApiDataIO.ApiDataInput source) {
                return new CrwsTrainPositionInfo(source);
            }

            @Override
            public CrwsTrainPositionInfo[] newArray(int count) {
                return new CrwsTrainPositionInfo[count];
            }
        };
        private final DateTime actualDateTime;
        private final ImmutableList<CrwsTrainPositionCore> cores;
        private final String requested;
        /**
         * Taken with optInt, so a missing "state" key gives 0.
         */
        private final int state;

        public CrwsTrainPositionInfo(JSONObject json) throws JSONException {
            this.state = json.optInt("state");
            // The time arrives as a string and is parsed with seconds; a missing key is passed on
            // as the string that getStringOrEmpty returns.
            this.actualDateTime = CrwsUtils.parseDateTimeWithSeconds(JSONUtils.getStringOrEmpty(json, "actualDateTime"));
            this.requested = JSONUtils.getStringOrEmpty(json, "requested");
            ImmutableList.Builder<CrwsTrainPositionCore> coreBuilder = new ImmutableList.Builder<>();
            JSONArray info = JSONUtils.getJSONArrayOrEmpty(json, "info");
            // Elements keep their reply order; an element that is not a JSON object makes
            // getJSONObject throw a JSONException, which leaves this constructor and the result
            // constructor.
            for (int i = 0; i < info.length(); i++) {
                coreBuilder.add(new CrwsTrainPositionCore(info.getJSONObject(i)));
            }
            this.cores = coreBuilder.build();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput dest, int flags) {
            // The write order is state, time, requested, cores; the reading constructor below
            // follows exactly this order.
            dest.writeInt(this.state);
            dest.writeDateTime(this.actualDateTime);
            dest.writeString(this.requested);
            dest.writeList(this.cores, flags);
        }

        public ImmutableList<CrwsTrainPositionCore> getCores() {
            return this.cores;
        }

        public CrwsTrainPositionInfo(ApiDataIO.ApiDataInput source) {
            this.state = source.readInt();
            this.actualDateTime = source.readDateTime();
            this.requested = source.readString();
            // Each list element is rebuilt by CrwsTrainPositionCore.CREATOR, the counterpart of
            // writeList in save.
            this.cores = source.readList(CrwsTrainPositionCore.CREATOR);
        }
    }

    public static class CrwsTrainPositionCore extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<CrwsTrainPositionCore> CREATOR = new ApiBase.ApiCreator<CrwsTrainPositionCore>() {
            @Override
            public CrwsTrainPositionCore create(ApiDataIO.ApiDataInput source) {
                return new CrwsTrainPositionCore(source);
            }

            @Override
            public CrwsTrainPositionCore[] newArray(int count) {
                return new CrwsTrainPositionCore[count];
            }
        };
        private final String actualArrival;
        private final String actualDeparture;
        private final String category;
        private final String comment;
        private final String confirmedDelay;
        private final String delay;
        private final String description;
        private final boolean diversion;
        private final String direction;
        private final int directionKey;
        private final boolean extra;
        private final LocPoint location;
        private final String name;
        private final boolean nad;
        private final String number;
        private final String position;
        private final int positionKey;
        private final String regularArrival;
        private final String regularDeparture;
        private final String requested;

        /**
         * Several reply keys differ from the field names, for example "regularArr", "actualDep"
         * and "desc"; absent booleans become false and absent ints 0 through the opt getters.
         */
        public CrwsTrainPositionCore(JSONObject json) throws JSONException {
            this.requested = JSONUtils.getStringOrEmpty(json, "requested");
            this.number = JSONUtils.getStringOrEmpty(json, "number");
            this.category = JSONUtils.getStringOrEmpty(json, "category");
            this.name = JSONUtils.getStringOrEmpty(json, "name");
            this.diversion = json.optBoolean("diversion");
            this.nad = json.optBoolean("nad");
            this.extra = json.optBoolean("extra");
            this.direction = JSONUtils.getStringOrEmpty(json, "direction");
            this.directionKey = json.optInt("directionKey");
            this.position = JSONUtils.getStringOrEmpty(json, "position");
            this.positionKey = json.optInt("positionKey");
            this.regularArrival = JSONUtils.getStringOrEmpty(json, "regularArr");
            this.actualArrival = JSONUtils.getStringOrEmpty(json, "actualArr");
            this.regularDeparture = JSONUtils.getStringOrEmpty(json, "regularDep");
            this.actualDeparture = JSONUtils.getStringOrEmpty(json, "actualDep");
            this.delay = JSONUtils.getStringOrEmpty(json, "delay");
            this.confirmedDelay = JSONUtils.getStringOrEmpty(json, "confirmedDelay");
            this.comment = JSONUtils.getStringOrEmpty(json, "comment");
            // The two coordinate keys are combined into one LocPoint; a missing key makes
            // optDouble return NaN for that axis.
            this.location = new LocPoint(json.optDouble("coorX"), json.optDouble("coorY"));
            this.description = JSONUtils.getStringOrEmpty(json, "desc");
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput dest, int flags) {
            // This write order must match the reading constructor field by field; a new field has
            // to be inserted at the same position in both, or every later field is read from the
            // wrong place.
            dest.writeString(this.requested);
            dest.writeString(this.number);
            dest.writeString(this.category);
            dest.writeString(this.name);
            dest.writeBoolean(this.diversion);
            dest.writeBoolean(this.nad);
            dest.writeBoolean(this.extra);
            dest.writeString(this.direction);
            dest.writeInt(this.directionKey);
            dest.writeString(this.position);
            dest.writeInt(this.positionKey);
            dest.writeString(this.regularArrival);
            dest.writeString(this.actualArrival);
            dest.writeString(this.regularDeparture);
            dest.writeString(this.actualDeparture);
            dest.writeString(this.delay);
            dest.writeString(this.confirmedDelay);
            dest.writeString(this.comment);
            // The location is written as a nested object and read back with LocPoint.CREATOR.
            dest.writeObject(this.location, flags);
            dest.writeString(this.description);
        }

        public String getDelay() {
            return this.delay;
        }

        public String getPosition() {
            return this.position;
        }

        public CrwsTrainPositionCore(ApiDataIO.ApiDataInput source) {
            // Reads in the exact order of save: requested first, description last.
            this.requested = source.readString();
            this.number = source.readString();
            this.category = source.readString();
            this.name = source.readString();
            this.diversion = source.readBoolean();
            this.nad = source.readBoolean();
            this.extra = source.readBoolean();
            this.direction = source.readString();
            this.directionKey = source.readInt();
            this.position = source.readString();
            this.positionKey = source.readInt();
            this.regularArrival = source.readString();
            this.actualArrival = source.readString();
            this.regularDeparture = source.readString();
            this.actualDeparture = source.readString();
            this.delay = source.readString();
            this.confirmedDelay = source.readString();
            this.comment = source.readString();
            this.location = source.readObject(LocPoint.CREATOR);
            this.description = source.readString();
        }
    }
}
