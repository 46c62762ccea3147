/*
 * Models connection search data returned as JSON by a web service, and the request objects that
 * fetch it. Each data class is built once from a JSONObject and can be written to an ApiDataIO
 * stream and read back; save and the stream constructor must keep the same field order. Each param
 * class extends CrwsBase.CrwsParam: it adds path segments and query parameters, turns a response
 * into its matching result in parseResult, or wraps an error in createErrorResult. Each result
 * parses its payload only when isValidResult() holds and keeps null otherwise. Data nests as
 * search info, then connection list, then connections, then train legs with their train data, with
 * price breakdowns attached to each connection.
 */
package com.ralnobex.public_transport.crws;

import com.google.common.collect.ImmutableList;

import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.public_transport.lib.task.TaskErrors;
import com.ralnobex.public_transport.lib.task.TaskInterfaces;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.lib.utils.JSONUtils;
import com.ralnobex.public_transport.lib.utils.LogUtils;
import com.ralnobex.utils.TimeAndDistanceUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; it only groups the static nested types below.
 */
public class CrwsConnections {

    /**
     * One price entry inside a section of a price breakdown, taken from one object of a section's
     * prices array; all three values stay strings exactly as received.
     */
    public static class CrwsSubsectionPriceInfo extends ApiBase.ApiParcelable {
        private final String price;
        private final String priceDest;
        private final String priceInfo;

        /**
         * Each key is read through JSONUtils.getStringOrEmpty; nothing is parsed or checked beyond
         * that.
         */
        public CrwsSubsectionPriceInfo(JSONObject json) throws JSONException {
            price = JSONUtils.getStringOrEmpty(json, "price");
            priceDest = JSONUtils.getStringOrEmpty(json, "priceDest");
            priceInfo = JSONUtils.getStringOrEmpty(json, "priceInfo");
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeString(price);
            out.writeString(priceDest);
            out.writeString(priceInfo);
        }

        /**
         * Rebuilds instances from an ApiDataInput through the stream constructor; newArray
         * supplies typed arrays of the requested size.
         */
        public static final ApiBase.ApiCreator<CrwsSubsectionPriceInfo> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsSubsectionPriceInfo>() {
            @Override
            public CrwsConnections.CrwsSubsectionPriceInfo create(ApiDataIO.ApiDataInput in) {
                return new CrwsSubsectionPriceInfo(in);
            }

            @Override
            public CrwsConnections.CrwsSubsectionPriceInfo[] newArray(int size) {
                return new CrwsSubsectionPriceInfo[size];
            }
        };

        public String getPrice() {
            return price;
        }

        public String getPriceDest() {
            return priceDest;
        }

        public String getPriceInfo() {
            return priceInfo;
        }

        /**
         * Stream counterpart of save, reading the three strings in their saved order.
         */
        public CrwsSubsectionPriceInfo(ApiDataIO.ApiDataInput in) {
            price = in.readString();
            priceDest = in.readString();
            priceInfo = in.readString();
        }
    }

    /**
     * A stretch between station1 and station2, with the price entries that apply to it.
     */
    public static class CrwsSectionPriceInfo extends ApiBase.ApiParcelable {
        private final String station1;
        private final String station2;
        private final ImmutableList<CrwsSubsectionPriceInfo> prices;

        public CrwsSectionPriceInfo(JSONObject json) throws JSONException {
            station1 = JSONUtils.getStringOrEmpty(json, "station1");
            station2 = JSONUtils.getStringOrEmpty(json, "station2");
            // Each object of the prices array becomes one CrwsSubsectionPriceInfo in array order;
            // a zero-length array leaves prices an empty ImmutableList, not null.
            ImmutableList.Builder<CrwsSubsectionPriceInfo> builder = new ImmutableList.Builder<>();
            JSONArray array = JSONUtils.getJSONArrayOrEmpty(json, "prices");
            for (int i = 0; i < array.length(); i++)
                builder.add(new CrwsSubsectionPriceInfo(array.getJSONObject(i)));
            prices = builder.build();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            // The nested price list is written after both station names; readList with the
            // subsection CREATOR restores it.
            out.writeString(station1);
            out.writeString(station2);
            out.writeList(prices, flags);
        }

        public static final ApiBase.ApiCreator<CrwsSectionPriceInfo> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsSectionPriceInfo>() {
            @Override
            public CrwsConnections.CrwsSectionPriceInfo create(ApiDataIO.ApiDataInput in) {
                return new CrwsSectionPriceInfo(in);
            }

            @Override
            public CrwsConnections.CrwsSectionPriceInfo[] newArray(int size) {
                return new CrwsSectionPriceInfo[size];
            }
        };

        public ImmutableList<CrwsSubsectionPriceInfo> getPrices() {
            return prices;
        }

        public String getStation1() {
            return station1;
        }

        public String getStation2() {
            return station2;
        }

        /**
         * Mirrors save: two strings, then the list rebuilt through
         * CrwsSubsectionPriceInfo.CREATOR.
         */
        public CrwsSectionPriceInfo(ApiDataIO.ApiDataInput in) {
            station1 = in.readString();
            station2 = in.readString();
            prices = in.readList(CrwsSubsectionPriceInfo.CREATOR);
        }
    }

    /**
     * Top level of a connection's price breakdown: reduction and status codes, a price string and
     * per-section details, each section carrying its own entries.
     */
    public static class CrwsPriceInfo extends ApiBase.ApiParcelable {
        private final int reduction;
        private final int status;
        private final String price;
        private final ImmutableList<CrwsSectionPriceInfo> sections;

        public CrwsPriceInfo(JSONObject json) throws JSONException {
            // org.json's optInt returns 0 when the key is absent or not a number, so a missing
            // reduction or status reads as 0 rather than failing.
            reduction = json.optInt("reduction");
            status = json.optInt("status");
            price = JSONUtils.getStringOrEmpty(json, "price");
            ImmutableList.Builder<CrwsSectionPriceInfo> builder = new ImmutableList.Builder<>();
            // Each section object nests one level deeper with its own prices array, which
            // CrwsSectionPriceInfo parses.
            JSONArray array = JSONUtils.getJSONArrayOrEmpty(json, "sections");
            for (int i = 0; i < array.length(); i++)
                builder.add(new CrwsSectionPriceInfo(array.getJSONObject(i)));
            sections = builder.build();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeInt(reduction);
            out.writeInt(status);
            out.writeString(price);
            out.writeList(sections, flags);
        }

        public static final ApiBase.ApiCreator<CrwsPriceInfo> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsPriceInfo>() {
            @Override
            public CrwsConnections.CrwsPriceInfo create(ApiDataIO.ApiDataInput in) {
                return new CrwsPriceInfo(in);
            }

            @Override
            public CrwsConnections.CrwsPriceInfo[] newArray(int size) {
                return new CrwsPriceInfo[size];
            }
        };

        public ImmutableList<CrwsSectionPriceInfo> getSections() {
            return sections;
        }

        /**
         * Counterpart of save; sections come back through CrwsSectionPriceInfo.CREATOR.
         */
        public CrwsPriceInfo(ApiDataIO.ApiDataInput in) {
            reduction = in.readInt();
            status = in.readInt();
            price = in.readString();
            sections = in.readList(CrwsSectionPriceInfo.CREATOR);
        }
    }

    /**
     * One train leg of a connection: the boarding position from and alighting position to within
     * the train's route list, start and end times, delay data and the train's full data. It also
     * serves as a map trip through ICrwsTripForMap, with from as the trip index and to as the to
     * index.
     */
    public static class CrwsConnectionTrainInfo extends ApiBase.ApiParcelable implements CrwsTrains.ICrwsTripForMap {
        /**
         * Position of the boarding route in trainData's routes; filterRoutes reads the boarding
         * cycle from the route at this position.
         */
        private final int from;
        /**
         * Position of the alighting route; CrwsGetConnectionResult.isFinal checks routes up to and
         * including it.
         */
        private final int to;
        private final DateTime startDateTime;
        private final DateTime endDateTime;
        private final int linkDist;
        private final String distance;
        private final String timeLength;
        private final int delay;
        private final String delayText;
        private final boolean fromTable;
        private final String delayQuery;
        /**
         * Read by CrwsConnectionInfo when it derives stateCode.
         */
        private final boolean hasPreReservation;
        private final CrwsTrains.CrwsTrainDataInfo trainData;

        /**
         * Builds the leg from one JSON object. from and startDateTime are assigned before
         * trainData because the route callback passed to CrwsTrainDataInfo reads them; if that
         * callback runs while trainData is built, moving those assignments below it would leave
         * from at 0 and startDateTime null.
         */
        public CrwsConnectionTrainInfo(JSONObject json, final boolean details) throws JSONException {
            from = json.optInt("from");
            to = json.optInt("to");
            // getString throws JSONException when dateTime1 or dateTime2 is absent, unlike the
            // optional keys around them; the exception leaves through every enclosing constructor,
            // so one bad leg fails its whole connection or result.
            startDateTime = CrwsUtils.parseDateTime(json.getString("dateTime1"));
            endDateTime = CrwsUtils.parseDateTime(json.getString("dateTime2"));
            linkDist = json.optInt("linkDist");
            distance = JSONUtils.getStringOrEmpty(json, "distance");
            timeLength = JSONUtils.getStringOrEmpty(json, "timeLength");
            delay = json.optInt("delay");
            delayText = JSONUtils.getStringOrEmpty(json, "delayText");
            fromTable = json.optBoolean("fromTable");
            delayQuery = JSONUtils.getStringOrEmpty(json, "delayQuery");
            hasPreReservation = json.optBoolean("hasPreReservation");
            // details comes from the caller: legs inside a CrwsConnectionInfo pass false, legs of
            // a CrwsGetConnectionTrainResult pass true. The callback re-dates every route relative
            // to this leg's boarding day.
            trainData = new CrwsTrains.CrwsTrainDataInfo(JSONUtils.getJSONObjectOrEmpty(json, "trainData"), new CrwsTrains.ICrwsTrainDataInfoCallback() {
                @Override
                public ImmutableList<CrwsTrains.CrwsTrainRouteInfo> filterRoutes(ImmutableList<CrwsTrains.CrwsTrainRouteInfo> routes) {
                    // dates of the routes are shifted relative to the departure date of the boarding station
                    int boardingCycle = routes.get(from).getDepCycle();
                    // boardingCycle holds the depCycle of the route at position from; it is a cycle
                    // value, not a position. from must be a valid position in routes, or get fails
                    // before any route is built.
                    ImmutableList.Builder<CrwsTrains.CrwsTrainRouteInfo> builder = ImmutableList.builder();
                    // curDate is the boarding day: Joda's toDateMidnight keeps the date of
                    // startDateTime in its own zone and drops the time, so a start at 23:50 still
                    // maps to that same day.
                    DateMidnight curDate = startDateTime.toDateMidnight();
                    for (CrwsTrains.CrwsTrainRouteInfo route : routes) {
                        // Arrival and departure are shifted separately. A route keeps curDate when
                        // its cycle equals the boarding cycle; otherwise it gets curDate.plusDays of the
                        // cycle difference. With a boarding depCycle of 3, a route with arrCycle 4
                        // and depCycle 5 gets plusDays(1) for arrival and plusDays(2) for departure. A route
                        // with arrCycle 3 keeps curDate for arrival. Cycles below the boarding
                        // cycle pass a negative difference.
                        CrwsTrains.CrwsTrainRouteInfo normRoute = route.withDates(
                                (route.getArrCycle() == boardingCycle) ? curDate : curDate.plusDays(route.getArrCycle() - boardingCycle),
                                (route.getDepCycle() == boardingCycle) ? curDate : curDate.plusDays(route.getDepCycle() - boardingCycle)
                        );
                        builder.add(normRoute);
                    }
                    return builder.build();
                }
            }, details, -1, -1);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeObject(trainData, flags);
            out.writeInt(from);
            out.writeInt(to);
            out.writeDateTime(startDateTime);
            out.writeDateTime(endDateTime);
            out.writeInt(linkDist);
            out.writeString(distance);
            out.writeString(timeLength);
            out.writeInt(delay);
            out.writeString(delayText);
            out.writeBoolean(fromTable);
            out.writeString(delayQuery);
            out.writeBoolean(hasPreReservation);
        }

        public static final ApiBase.ApiCreator<CrwsConnectionTrainInfo> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsConnectionTrainInfo>() {
            @Override
            public CrwsConnections.CrwsConnectionTrainInfo create(ApiDataIO.ApiDataInput in) {
                return new CrwsConnectionTrainInfo(in);
            }

            @Override
            public CrwsConnections.CrwsConnectionTrainInfo[] newArray(int size) {
                return new CrwsConnectionTrainInfo[size];
            }
        };

        public DateTime getStartDateTime() {
            return startDateTime;
        }

        public DateTime getEndDateTime() {
            return endDateTime;
        }

        public int getDelay() {
            return delay;
        }

        public String getDelayText() {
            return delayText;
        }

        public boolean isFromTable() {
            return fromTable;
        }

        public int getLinkDist() {
            return linkDist;
        }

        /**
         * Returns the same object as getTrainData.
         */
        public CrwsTrains.CrwsTrainDataInfo getTrainData2() {
            return trainData;
        }

        /**
         * Counterpart of save: trainData first, then the fields in saved order. No route callback
         * is supplied on this path; trainData comes back as CrwsTrainDataInfo.CREATOR rebuilds it
         * from the stream.
         */
        public CrwsConnectionTrainInfo(ApiDataIO.ApiDataInput in) {
            trainData = in.readObject(CrwsTrains.CrwsTrainDataInfo.CREATOR);
            from = in.readInt();
            to = in.readInt();
            startDateTime = in.readDateTime();
            endDateTime = in.readDateTime();
            linkDist = in.readInt();
            distance = in.readString();
            timeLength = in.readString();
            delay = in.readInt();
            delayText = in.readString();
            fromTable = in.readBoolean();
            delayQuery = in.readString();
            hasPreReservation = in.readBoolean();
        }

        @Override
        public int getToIndex() {
            return to;
        }

        @Override
        public CrwsTrains.CrwsTrainDataInfo getTrainData() {
            return trainData;
        }

        @Override
        public int getTripIndex() {
            return from;
        }

        /**
         * The map trip name is the delayQuery string taken from the JSON.
         */
        @Override
        public String getTripName() {
            return delayQuery;
        }

        /**
         * Delegates to trainData.collectLegend over this leg's from and to positions, adding into
         * the caller's set; CrwsConnectionInfo.addLegends passes one set for every leg, so legends
         * gather across legs.
         */
        public void collectLegends(Set<CrwsTrains.CrwsLegend> legends, boolean allSections) {
            trainData.collectLegend(legends, from, to, allSections);
        }
    }

    /**
     * One connection of a result: summary strings, price breakdowns, remarks and train legs, plus
     * three values derived while parsing: restrictions and stateCode from the remarks and legs,
     * and legend from the legs.
     */
    public static class CrwsConnectionInfo extends ApiBase.ApiParcelable {
        private final String combId;
        private final int id;
        private final String distance;
        private final String timeLength;
        private final String price;
        private final ImmutableList<CrwsPriceInfo> prices;
        private final CrwsTrains.CrwsRemarksInfo remarks;
        private final ImmutableList<CrwsConnectionTrainInfo> trains;
        private final ImmutableList<CrwsRestrictions.CrwsRestriction> restrictions;
        private final ImmutableList<CrwsTrains.CrwsLegend> legend;
        private final int stateCode;

        /**
         * crossTripLegend chooses whether the merged legend of all legs is built here; the list
         * parser and CrwsGetConnectionResult both pass true. Legs are parsed with details false.
         */
        public CrwsConnectionInfo(JSONObject json, boolean crossTripLegend) throws JSONException {
            combId = JSONUtils.getStringOrEmpty(json, "combId");
            id = json.optInt("id");
            distance = JSONUtils.getStringOrEmpty(json, "distance");
            timeLength = JSONUtils.getStringOrEmpty(json, "timeLength");
            price = JSONUtils.getStringOrEmpty(json, "price");
            {
                // Each object of the prices array becomes one CrwsPriceInfo, kept in array order.
                ImmutableList.Builder<CrwsPriceInfo> pricesBuilder = new ImmutableList.Builder<>();
                JSONArray array = JSONUtils.getJSONArrayOrEmpty(json, "prices");
                for (int i = 0; i < array.length(); i++)
                    pricesBuilder.add(new CrwsPriceInfo(array.getJSONObject(i)));
                prices = pricesBuilder.build();
            }
            // remarks must be parsed before the restriction loop below, which walks
            // remarks.getRemarks().
            remarks = new CrwsTrains.CrwsRemarksInfo(JSONUtils.getJSONObjectOrEmpty(json, "remarks"));
            {
                // trains has to be assigned before addLegends runs further down, because
                // addLegends iterates this final field; the stateCode loop reads it too.
                ImmutableList.Builder<CrwsConnectionTrainInfo> trainsBuilder = new ImmutableList.Builder<>();
                JSONArray array = JSONUtils.getJSONArrayOrEmpty(json, "trains");
                for (int i = 0; i < array.length(); i++)
                    trainsBuilder.add(new CrwsConnectionTrainInfo(array.getJSONObject(i), false));
                trains = trainsBuilder.build();
            }
            {
                // Restrictions come from remarks in remark order. A remark of type 8388608 is
                // never turned into a restriction; it only sets allTrainsHaveReservations. Every
                // other remark goes to CrwsRestriction.parse, and only non-null results are kept.
                ImmutableList.Builder<CrwsRestrictions.CrwsRestriction> restrictionsBuilder = ImmutableList.builder();
                boolean allTrainsHaveReservations = false;
                for (CrwsTrains.CrwsRemarkInfo remark : remarks.getRemarks()) {
                    // Several remarks of this type act the same as one; continue keeps them away
                    // from parse.
                    if (remark.getType() == 8388608) {
                        allTrainsHaveReservations = true;
                        continue;
                    }
                    CrwsRestrictions.CrwsRestriction restriction = CrwsRestrictions.CrwsRestriction.parse(remark);
                    if (restriction != null)
                        restrictionsBuilder.add(restriction);
                }
                restrictions = restrictionsBuilder.build();
                // With crossTripLegend, the legends of all legs go into one HashSet, so a legend
                // shared by two legs is kept once when CrwsLegend equality says they match, and
                // sortLegends then fixes the order of the list.
                if (crossTripLegend) {
                    Set<CrwsTrains.CrwsLegend> trainsLegend = new HashSet<>();
                    addLegends(trainsLegend);
                    legend = CrwsTrains.CrwsLegend.sortLegends(trainsLegend);
                } else {
                    // Without crossTripLegend the field is an empty list, never null, so save and
                    // getLegend behave the same in both modes.
                    legend = ImmutableList.of();
                }
                // state 0 without the remark of type 8388608, else 1, or 2 when some train is not reservable
                if (allTrainsHaveReservations) {
                    // The flag turns true as soon as any train has no pre-reservation, which
                    // gives state 2. A connection with no trains keeps state 1 once the remark was
                    // seen.
                    boolean someTrainWithoutPreReservation = false;
                    for (CrwsConnectionTrainInfo train : trains) {
                        if (!train.hasPreReservation) {
                            someTrainWithoutPreReservation = true;
                            break;
                        }
                    }
                    // For example, with the remark present and three legs whose hasPreReservation
                    // is true, true, false, the result is 2; with all three true it is 1.
                    stateCode = someTrainWithoutPreReservation ? 2 : 1;
                } else {
                    stateCode = 0;
                }
            }
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeString(combId);
            out.writeInt(id);
            out.writeString(distance);
            out.writeString(timeLength);
            out.writeString(price);
            out.writeList(prices, flags);
            out.writeObject(remarks, flags);
            out.writeList(trains, flags);
            out.writeListWithClasses(restrictions, flags);
            out.writeList(legend, flags);
            out.writeInt(stateCode);
        }

        public static final ApiBase.ApiCreator<CrwsConnectionInfo> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsConnectionInfo>() {
            @Override
            public CrwsConnections.CrwsConnectionInfo create(ApiDataIO.ApiDataInput in) {
                return new CrwsConnectionInfo(in);
            }

            @Override
            public CrwsConnections.CrwsConnectionInfo[] newArray(int size) {
                return new CrwsConnectionInfo[size];
            }
        };

        /**
         * The JSON constructor yields only 0, 1 or 2; the stream constructor returns whatever was
         * saved.
         */
        public int getStateCode() {
            return stateCode;
        }

        public String getDistance() {
            return distance;
        }

        public int getId() {
            return id;
        }

        public ImmutableList<CrwsTrains.CrwsLegend> getLegend() {
            return legend;
        }

        public ImmutableList<CrwsPriceInfo> getPrices() {
            return prices;
        }

        public CrwsTrains.CrwsRemarksInfo getRemarks() {
            return remarks;
        }

        public ImmutableList<CrwsRestrictions.CrwsRestriction> getRestrictions() {
            return restrictions;
        }

        public String getTimeLength() {
            return timeLength;
        }

        public ImmutableList<CrwsConnectionTrainInfo> getTrains() {
            return trains;
        }

        /**
         * Adds the legends of every leg, over all sections of each since allSections is true, into
         * the given set. The constructor calls it with a fresh set; since it is public, a caller
         * may also pass one set for several connections.
         */
        public void addLegends(Set<CrwsTrains.CrwsLegend> legend) {
            for (CrwsConnectionTrainInfo train : trains)
                train.collectLegends(legend, true);
        }

        /**
         * Restores every saved value directly; restrictions, legend and stateCode are not derived
         * again from remarks and trains here.
         */
        public CrwsConnectionInfo(ApiDataIO.ApiDataInput in) {
            combId = in.readString();
            id = in.readInt();
            distance = in.readString();
            timeLength = in.readString();
            price = in.readString();
            prices = in.readList(CrwsPriceInfo.CREATOR);
            remarks = in.readObject(CrwsTrains.CrwsRemarksInfo.CREATOR);
            trains = in.readList(CrwsConnectionTrainInfo.CREATOR);
            restrictions = in.readListWithClasses();
            legend = in.readList(CrwsTrains.CrwsLegend.CREATOR);
            stateCode = in.readInt();
        }
    }

    /**
     * A page of connections with the allowPrev and allowNext flags, a destCity string and a list
     * of CrwsFixedCodeInfo legend entries.
     */
    public static class CrwsConnectionListInfo extends ApiBase.ApiParcelable {
        private final boolean allowPrev;
        private final boolean allowNext;
        private final String destCity;
        private final ImmutableList<CrwsConnectionInfo> connections;
        private final ImmutableList<CrwsTrains.CrwsFixedCodeInfo> legend;

        public CrwsConnectionListInfo(JSONObject json) throws JSONException {
            // optBoolean returns false for absent keys, so a response without these flags reads
            // both as false.
            allowPrev = json.optBoolean("allowPrev");
            allowNext = json.optBoolean("allowNext");
            destCity = JSONUtils.getStringOrEmpty(json, "destCity");
            {
                // Each connection is parsed with crossTripLegend true, so every connection in a
                // list builds its own merged legend.
                ImmutableList.Builder<CrwsConnectionInfo> connsBuilder = new ImmutableList.Builder<>();
                JSONArray array = JSONUtils.getJSONArrayOrEmpty(json, "connections");
                for (int i = 0; i < array.length(); i++)
                    connsBuilder.add(new CrwsConnectionInfo(array.getJSONObject(i), true));
                connections = connsBuilder.build();
            }
            {
                // This list-level legend is parsed from its own legend array, separately from the
                // per-connection legends built from the legs.
                ImmutableList.Builder<CrwsTrains.CrwsFixedCodeInfo> legendBuilder = new ImmutableList.Builder<>();
                JSONArray array = JSONUtils.getJSONArrayOrEmpty(json, "legend");
                for (int i = 0; i < array.length(); i++)
                    legendBuilder.add(new CrwsTrains.CrwsFixedCodeInfo(array.getJSONObject(i)));
                legend = legendBuilder.build();
            }
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeBoolean(allowPrev);
            out.writeBoolean(allowNext);
            out.writeString(destCity);
            out.writeList(connections, flags);
            out.writeList(legend, flags);
        }

        public static final ApiBase.ApiCreator<CrwsConnectionListInfo> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsConnectionListInfo>() {
            @Override
            public CrwsConnections.CrwsConnectionListInfo create(ApiDataIO.ApiDataInput in) {
                return new CrwsConnectionListInfo(in);
            }

            @Override
            public CrwsConnections.CrwsConnectionListInfo[] newArray(int size) {
                return new CrwsConnectionListInfo[size];
            }
        };

        public boolean isAllowNext() {
            return allowNext;
        }

        public boolean isAllowPrev() {
            return allowPrev;
        }

        public ImmutableList<CrwsConnectionInfo> getConnections() {
            return connections;
        }

        /**
         * CrwsMapConnectionAuxDescResult parses this string with Integer.parseInt, so there it
         * must hold a decimal integer.
         */
        public String getDestCity() {
            return destCity;
        }

        public CrwsConnectionListInfo(ApiDataIO.ApiDataInput in) {
            allowPrev = in.readBoolean();
            allowNext = in.readBoolean();
            destCity = in.readString();
            connections = in.readList(CrwsConnectionInfo.CREATOR);
            legend = in.readList(CrwsTrains.CrwsFixedCodeInfo.CREATOR);
        }
    }

    /**
     * Payload of a connection search: the from, to and via object lists, result and handle codes,
     * and a first page of connections in connInfo.
     */
    public static class CrwsSearchConnectionInfo extends ApiBase.ApiParcelable {
        private final String combId;
        private final int result;
        private final int handle;
        private final ImmutableList<CrwsPlaces.CrwsObjectsInfo> fromObjects;
        private final ImmutableList<CrwsPlaces.CrwsObjectsInfo> toObjects;
        private final ImmutableList<CrwsPlaces.CrwsObjectsInfo> viaObjects;
        private final CrwsConnectionListInfo connInfo;

        /**
         * The three place lists are built the same way from fromObjects, toObjects and viaObjects,
         * each in array order.
         */
        public CrwsSearchConnectionInfo(JSONObject json) throws JSONException {
            combId = JSONUtils.getStringOrEmpty(json, "combId");
            result = json.optInt("result");
            handle = json.optInt("handle");
            {
                ImmutableList.Builder<CrwsPlaces.CrwsObjectsInfo> fromObjectsBuilder = new ImmutableList.Builder<>();
                JSONArray array = JSONUtils.getJSONArrayOrEmpty(json, "fromObjects");
                for (int i = 0; i < array.length(); i++)
                    fromObjectsBuilder.add(new CrwsPlaces.CrwsObjectsInfo(array.getJSONObject(i)));
                fromObjects = fromObjectsBuilder.build();
            }
            {
                ImmutableList.Builder<CrwsPlaces.CrwsObjectsInfo> toObjectsBuilder = new ImmutableList.Builder<>();
                JSONArray array = JSONUtils.getJSONArrayOrEmpty(json, "toObjects");
                for (int i = 0; i < array.length(); i++)
                    toObjectsBuilder.add(new CrwsPlaces.CrwsObjectsInfo(array.getJSONObject(i)));
                toObjects = toObjectsBuilder.build();
            }
            {
                ImmutableList.Builder<CrwsPlaces.CrwsObjectsInfo> viaObjectsBuilder = new ImmutableList.Builder<>();
                JSONArray array = JSONUtils.getJSONArrayOrEmpty(json, "viaObjects");
                for (int i = 0; i < array.length(); i++)
                    viaObjectsBuilder.add(new CrwsPlaces.CrwsObjectsInfo(array.getJSONObject(i)));
                viaObjects = viaObjectsBuilder.build();
            }
            // connInfo comes from a nested object here, while CrwsGetConnectionsPageResult and
            // CrwsMapConnectionAuxDescResult parse a CrwsConnectionListInfo from the whole
            // response.
            connInfo = new CrwsConnectionListInfo(JSONUtils.getJSONObjectOrEmpty(json, "connInfo"));
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeString(combId);
            out.writeInt(result);
            out.writeInt(handle);
            out.writeList(fromObjects, flags);
            out.writeList(toObjects, flags);
            out.writeList(viaObjects, flags);
            out.writeObject(connInfo, flags);
        }

        public static final ApiBase.ApiCreator<CrwsSearchConnectionInfo> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsSearchConnectionInfo>() {
            @Override
            public CrwsConnections.CrwsSearchConnectionInfo create(ApiDataIO.ApiDataInput in) {
                return new CrwsSearchConnectionInfo(in);
            }

            @Override
            public CrwsConnections.CrwsSearchConnectionInfo[] newArray(int size) {
                return new CrwsSearchConnectionInfo[size];
            }
        };

        public CrwsConnectionListInfo getConnInfo() {
            return connInfo;
        }

        public int getHandle() {
            return handle;
        }

        public int getResult() {
            return result;
        }

        public CrwsSearchConnectionInfo(ApiDataIO.ApiDataInput in) {
            combId = in.readString();
            result = in.readInt();
            handle = in.readInt();
            fromObjects = in.readList(CrwsPlaces.CrwsObjectsInfo.CREATOR);
            toObjects = in.readList(CrwsPlaces.CrwsObjectsInfo.CREATOR);
            viaObjects = in.readList(CrwsPlaces.CrwsObjectsInfo.CREATOR);
            connInfo = in.readObject(CrwsConnectionListInfo.CREATOR);
        }
    }

    /**
     * Result of sending a description for a session: the response itself is a connection list, and
     * its destCity string carries a numeric handle.
     */
    public static class CrwsMapConnectionAuxDescResult extends CrwsBase.CrwsResult<CrwsMapConnectionAuxDescParam> {
        private final CrwsConnectionListInfo connectionList;
        private final int handle;

        public CrwsMapConnectionAuxDescResult(final CrwsMapConnectionAuxDescParam param, final JSONObject response) throws JSONException {
            super(param, response);
            // The full response text goes to the debug log on every call, valid or not.
            LogUtils.logDebug(CrwsMapConnectionAuxDescResult.class.getSimpleName(), response.toString());
            if (isValidResult()) {
                connectionList = new CrwsConnectionListInfo(response);
                // For example, destCity "417" gives handle 417. A destCity that is not a decimal
                // integer makes parseInt throw NumberFormatException, which is unchecked and
                // leaves the constructor outside the declared JSONException.
                handle = Integer.parseInt(connectionList.getDestCity());
                LogUtils.logDebug(CrwsMapConnectionAuxDescResult.class.getSimpleName(), "handle: " + handle);
            } else {
                connectionList = null;
                handle = 0;
            }
        }

        /**
         * Builds a result from values already at hand; createErrorResult uses it with a null list
         * and handle 0.
         */
        public CrwsMapConnectionAuxDescResult(CrwsMapConnectionAuxDescParam param, TaskErrors.ITaskError error, CrwsConnectionListInfo connectionList, int handle) {
            super(param, error);
            this.connectionList = connectionList;
            this.handle = handle;
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            super.save(out, flags);
            if (isValidResult()) {
                out.writeObject(connectionList, flags);
                out.writeInt(handle);
            }
        }

        public static final ApiBase.ApiCreator<CrwsMapConnectionAuxDescResult> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsMapConnectionAuxDescResult>() {
            @Override
            public CrwsConnections.CrwsMapConnectionAuxDescResult create(ApiDataIO.ApiDataInput in) {
                return new CrwsMapConnectionAuxDescResult(in);
            }

            @Override
            public CrwsConnections.CrwsMapConnectionAuxDescResult[] newArray(int size) {
                return new CrwsMapConnectionAuxDescResult[size];
            }
        };

        /**
         * super(in) restores the base state first, so isValidResult tells whether the list and
         * handle were written; otherwise they default to null and 0, as on the JSON path.
         */
        public CrwsMapConnectionAuxDescResult(ApiDataIO.ApiDataInput in) {
            super(in);
            if (isValidResult()) {
                connectionList = in.readObject(CrwsConnectionListInfo.CREATOR);
                handle = in.readInt();
            } else {
                connectionList = null;
                handle = 0;
            }
        }
    }

    /**
     * Request that sends a description for a session and receives a connection list; sessionId and
     * description are its only state and decide equality.
     */
    public static class CrwsMapConnectionAuxDescParam extends CrwsBase.CrwsParam {

        private final String sessionId;
        private final String description;


        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeString(sessionId);
            out.writeString(description);
        }

        public static final ApiBase.ApiCreator<CrwsMapConnectionAuxDescParam> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsMapConnectionAuxDescParam>() {
            @Override
            public CrwsConnections.CrwsMapConnectionAuxDescParam create(ApiDataIO.ApiDataInput in) {
                return new CrwsMapConnectionAuxDescParam(in);
            }

            @Override
            public CrwsConnections.CrwsMapConnectionAuxDescParam[] newArray(int size) {
                return new CrwsMapConnectionAuxDescParam[size];
            }
        };

        public CrwsMapConnectionAuxDescParam(ApiDataIO.ApiDataInput in) {
            sessionId = in.readString();
            description = in.readString();
        }

        @Override
        protected void addPathSegments(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, List<String> pathSegments) {
            pathSegments.add(sessionId);
            pathSegments.add("connections");
            pathSegments.add("desc");
        }

        @Override
        protected void addQueryParams(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, Map<String, String> queryParams) {
            queryParams.put("desc", description);
            queryParams.put("remMask", String.valueOf(0));
            queryParams.put("destHandle", "0");
        }

        @Override
        protected CrwsMapConnectionAuxDescResult parseResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, JSONObject response) throws JSONException {
            return new CrwsMapConnectionAuxDescResult(this, response);
        }

        @Override
        public CrwsMapConnectionAuxDescResult createErrorResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, TaskErrors.ITaskError error) {
            return new CrwsMapConnectionAuxDescResult(this, error, null, 0);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof CrwsMapConnectionAuxDescParam)) return false;
            CrwsMapConnectionAuxDescParam that = (CrwsMapConnectionAuxDescParam) obj;
            if (that == null) return false;
            if (!EqualsUtils.equalsNullSafe(this.sessionId, that.sessionId)) return false;
            if (!EqualsUtils.equalsNullSafe(this.description, that.description)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 29;
            int result = 17;

            result = result * prime + EqualsUtils.hashOf(sessionId);
            result = result * prime + EqualsUtils.hashOf(description);

            return result;
        }
    }

    /**
     * Result holding the response's data string when valid, null otherwise.
     */
    public static class CrwsGetConnectionAuxDescResult extends CrwsBase.CrwsResult<CrwsGetConnectionAuxDescParam> {
        private final String data;

        /**
         * Only the data key is taken from a valid response; an invalid one leaves data null.
         */
        public CrwsGetConnectionAuxDescResult(CrwsGetConnectionAuxDescParam param, JSONObject response) throws JSONException {
            super(param, response);
            if (isValidResult()) {
                data = JSONUtils.getStringOrEmpty(response, "data");
            } else {
                data = null;
            }
        }

        public CrwsGetConnectionAuxDescResult(CrwsGetConnectionAuxDescParam param, TaskErrors.ITaskError error, String data) {
            super(param, error);
            this.data = data;
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            // data is written only for a valid result; the stream constructor makes the same check
            // after super(in).
            super.save(out, flags);
            if (isValidResult()) {
                out.writeString(data);
            }
        }

        public static final ApiBase.ApiCreator<CrwsGetConnectionAuxDescResult> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsGetConnectionAuxDescResult>() {
            @Override
            public CrwsGetConnectionAuxDescResult create(ApiDataIO.ApiDataInput in) {
                return new CrwsGetConnectionAuxDescResult(in);
            }

            @Override
            public CrwsGetConnectionAuxDescResult[] newArray(int size) {
                return new CrwsGetConnectionAuxDescResult[size];
            }
        };

        public CrwsGetConnectionAuxDescResult(ApiDataIO.ApiDataInput in) {
            super(in);
            if (isValidResult()) {
                data = in.readString();
            } else {
                data = null;
            }
        }
    }

    /**
     * Request for the description of one section of one connection in a session, addressed
     * entirely through the path.
     */
    public static class CrwsGetConnectionAuxDescParam extends CrwsBase.CrwsParam {

        private final String sessionId;
        private final int connIndex;
        private final int sectionIndex;

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeString(sessionId);
            out.writeInt(connIndex);
            out.writeInt(sectionIndex);
        }

        public static final ApiBase.ApiCreator<CrwsGetConnectionAuxDescParam> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsGetConnectionAuxDescParam>() {
            @Override
            public CrwsGetConnectionAuxDescParam create(ApiDataIO.ApiDataInput in) {
                return new CrwsGetConnectionAuxDescParam(in);
            }

            @Override
            public CrwsGetConnectionAuxDescParam[] newArray(int size) {
                return new CrwsGetConnectionAuxDescParam[size];
            }
        };

        public CrwsGetConnectionAuxDescParam(ApiDataIO.ApiDataInput in) {
            sessionId = in.readString();
            connIndex = in.readInt();
            sectionIndex = in.readInt();
        }


        @Override
        protected void addQueryParams(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, Map<String, String> queryParams) {

        }

        @Override
        protected void addPathSegments(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, List<String> pathSegments) {
            pathSegments.add(sessionId);
            pathSegments.add("connections");
            pathSegments.add(String.valueOf(connIndex));
            pathSegments.add(String.valueOf(sectionIndex));
            pathSegments.add("desc");
        }

        @Override
        protected CrwsGetConnectionAuxDescResult parseResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, JSONObject response) throws JSONException {
            return new CrwsGetConnectionAuxDescResult(this, response);
        }

        @Override
        public CrwsGetConnectionAuxDescResult createErrorResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, TaskErrors.ITaskError error) {
            return new CrwsGetConnectionAuxDescResult(this, error, null);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof CrwsGetConnectionAuxDescParam)) return false;
            CrwsGetConnectionAuxDescParam that = (CrwsGetConnectionAuxDescParam) obj;
            if (that == null) return false;
            if (!EqualsUtils.equalsNullSafe(this.sessionId, that.sessionId)) return false;
            if (!(this.connIndex == that.connIndex)) return false;
            if (!(this.sectionIndex == that.sectionIndex)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 29;
            int result = 17;

            result = result * prime + EqualsUtils.hashOf(sessionId);
            result = result * prime + connIndex;
            result = result * prime + sectionIndex;

            return result;
        }
    }

    /**
     * Result listing train legs fetched for one connection span; it exposes its first leg as a
     * trip detail and as a single map trip.
     */
    public static class CrwsGetConnectionTrainResult extends CrwsBase.CrwsResult<CrwsGetConnectionTrainParam> implements CrwsTrains.ICrwsGetTripDetailResult, CrwsTrains.ICrwsGetJourneyForMapResult {
        private final ImmutableList<CrwsConnectionTrainInfo> trains;
        /**
         * Lazy cache for getTrips; it is neither final nor saved, so a result read from a stream
         * builds it again.
         */
        private ImmutableList<CrwsTrains.ICrwsTripForMap> tripsForMap;

        /**
         * Legs come from the data array and are parsed with details true; an invalid result leaves
         * trains null.
         */
        public CrwsGetConnectionTrainResult(CrwsGetConnectionTrainParam param, JSONObject response) throws JSONException {
            super(param, response);
            if (isValidResult()) {
                ImmutableList.Builder<CrwsConnectionTrainInfo> trainsBuilder = new ImmutableList.Builder<>();
                JSONArray array = JSONUtils.getJSONArrayOrEmpty(response, "data");
                for (int i = 0; i < array.length(); i++)
                    trainsBuilder.add(new CrwsConnectionTrainInfo(array.getJSONObject(i), true));
                trains = trainsBuilder.build();
            } else {
                trains = null;
            }
        }

        public CrwsGetConnectionTrainResult(CrwsGetConnectionTrainParam param, TaskErrors.ITaskError error, ImmutableList<CrwsConnectionTrainInfo> trains) {
            super(param, error);
            this.trains = trains;
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            super.save(out, flags);
            if (isValidResult()) {
                out.writeList(trains, flags);
            }
        }

        public static final ApiBase.ApiCreator<CrwsGetConnectionTrainResult> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsGetConnectionTrainResult>() {
            @Override
            public CrwsGetConnectionTrainResult create(ApiDataIO.ApiDataInput in) {
                return new CrwsGetConnectionTrainResult(in);
            }

            @Override
            public CrwsGetConnectionTrainResult[] newArray(int size) {
                return new CrwsGetConnectionTrainResult[size];
            }
        };

        public CrwsGetConnectionTrainResult(ApiDataIO.ApiDataInput in) {
            super(in);
            if (isValidResult()) {
                trains = in.readList(CrwsConnectionTrainInfo.CREATOR);
            } else {
                trains = null;
            }
        }

        /**
         * getToIndex, getTrainData and getFromIndex all read the first leg, so they need a valid
         * result with at least one leg; with a null or empty list, get(0) throws.
         */
        @Override
        public int getToIndex() {
            return trains.get(0).getToIndex();
        }

        @Override
        public CrwsTrains.CrwsTrainDataInfo getTrainData() {
            return trains.get(0).getTrainData();
        }

        /**
         * The from index is the first leg's trip index, which is its boarding position from.
         */
        @Override
        public int getFromIndex() {
            return trains.get(0).getTripIndex();
        }

        @Override
        public ImmutableList<CrwsTrains.ICrwsTripForMap> getTrips() {
            if (tripsForMap == null) {
                tripsForMap = ImmutableList.of(new CrwsTrains.ICrwsTripForMap() {
                    @Override
                    public int getTripIndex() {
                        return getFromIndex();
                    }

                    @Override
                    public String getTripName() {
                        return getParam().getTripId();
                    }

                    @Override
                    public int getToIndex() {
                        return CrwsGetConnectionTrainResult.this.getToIndex();
                    }

                    @Override
                    public CrwsTrains.CrwsTrainDataInfo getTrainData() {
                        return CrwsGetConnectionTrainResult.this.getTrainData();
                    }
                });
            }
            return tripsForMap;
        }

        @Override
        public boolean isFinal() {
            // Every route of the first train's data must have a valid position. An empty route
            // list yields true.
            for (int i = 0; i < getTrainData().getRoutes().size(); i++) {
                // getTrainData() is looked up again for each index; it returns the first leg's
                // data each time.
                if (!getTrainData().getRoutes().get(i).getStation().getCoords().isValid()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Request for the legs of a connection between two route positions; tripKey is not sent and
     * serves only as the trip id and in equality.
     */
    public static class CrwsGetConnectionTrainParam extends CrwsBase.CrwsParam implements CrwsTrains.ICrwsGetTripDetailParam, CrwsTrains.ICrwsGetJourneyForMapParam {
        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeInt(connHandle);
            out.writeInt(fromIndex);
            out.writeInt(toIndex);
            out.writeString(tripKey);
            out.writeBoolean(details);
        }

        public static final ApiBase.ApiCreator<CrwsGetConnectionTrainParam> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsGetConnectionTrainParam>() {
            @Override
            public CrwsGetConnectionTrainParam create(ApiDataIO.ApiDataInput in) {
                return new CrwsGetConnectionTrainParam(in);
            }

            @Override
            public CrwsGetConnectionTrainParam[] newArray(int size) {
                return new CrwsGetConnectionTrainParam[size];
            }
        };

        public CrwsGetConnectionTrainParam(ApiDataIO.ApiDataInput in) {
            connHandle = in.readInt();
            fromIndex = in.readInt();
            toIndex = in.readInt();
            tripKey = in.readString();
            details = in.readBoolean();
        }

        @Override
        protected void addQueryParams(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, Map<String, String> queryParams) {
            if (details) {
                queryParams.put("ttDetails", String.valueOf(864691128457271585L));
            }
        }

        @Override
        protected void addPathSegments(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, List<String> pathSegments) {
            pathSegments.add("connections");
            pathSegments.add(String.valueOf(connHandle));
            pathSegments.add(String.valueOf(fromIndex));
            pathSegments.add(String.valueOf(toIndex));
        }

        @Override
        protected CrwsGetConnectionTrainResult parseResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, JSONObject response) throws JSONException {
            return new CrwsGetConnectionTrainResult(this, response);
        }

        @Override
        public CrwsGetConnectionTrainResult createErrorResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, TaskErrors.ITaskError error) {
            return new CrwsGetConnectionTrainResult(this, error, null);
        }

        private final int connHandle;
        private final int fromIndex;
        private final int toIndex;
        private final String tripKey;
        private final boolean details;

        public CrwsGetConnectionTrainParam(int connHandle, int fromIndex, int toIndex, String tripKey, boolean details) {
            this.connHandle = connHandle;
            this.fromIndex = fromIndex;
            this.toIndex = toIndex;
            this.tripKey = tripKey;
            this.details = details;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof CrwsGetConnectionTrainParam)) return false;
            CrwsGetConnectionTrainParam that = (CrwsGetConnectionTrainParam) obj;
            if (that == null) return false;
            if (!(this.connHandle == that.connHandle)) return false;
            if (!(this.fromIndex == that.fromIndex)) return false;
            if (!(this.toIndex == that.toIndex)) return false;
            if (!EqualsUtils.equalsNullSafe(tripKey, that.tripKey)) return false;
            if (!(this.details == that.details)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 29;
            int result = 17;

            result = result * prime + this.connHandle;
            result = result * prime + this.fromIndex;
            result = result * prime + this.toIndex;
            result = result * prime + EqualsUtils.hashOf(tripKey);
            result = result * prime + (this.details ? 1 : 0);

            return result;
        }

        @Override
        public String getTripId() {
            return tripKey;
        }

        /**
         * Returns a new param with the same span and tripKey and the given flag, leaving the
         * receiver unchanged; because details is in equals and hashCode, the copy is not equal to
         * the receiver when the flag changes.
         */
        public CrwsGetConnectionTrainParam withDetails(boolean details) {
            return new CrwsGetConnectionTrainParam(connHandle, fromIndex, toIndex, tripKey, details);
        }
    }

    /**
     * Result holding one full connection; its legs serve as the map trips.
     */
    public static class CrwsGetConnectionResult extends CrwsBase.CrwsResult<CrwsGetConnectionParam> implements CrwsTrains.ICrwsGetJourneyForMapResult {
        private final CrwsConnectionInfo connection;
        private ImmutableList<CrwsTrains.ICrwsTripForMap> tripsForMap;

        public CrwsGetConnectionResult(CrwsGetConnectionParam param, JSONObject response) throws JSONException {
            super(param, response);
            if (isValidResult()) {
                // The whole response is one connection object, parsed with crossTripLegend true so
                // its merged legend is built.
                connection = new CrwsConnectionInfo(response, true);
            } else {
                connection = null;
            }
        }

        public CrwsGetConnectionResult(CrwsGetConnectionParam param, TaskErrors.ITaskError error, CrwsConnectionInfo connection) {
            super(param, error);
            this.connection = connection;
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            super.save(out, flags);
            // Only a valid result writes the connection; the stream constructor checks
            // isValidResult after super(in) before reading it.
            if (isValidResult()) {
                out.writeObject(connection, flags);
            }
        }

        public static final ApiBase.ApiCreator<CrwsGetConnectionResult> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsGetConnectionResult>() {
            @Override
            public CrwsGetConnectionResult create(ApiDataIO.ApiDataInput in) {
                return new CrwsGetConnectionResult(in);
            }

            @Override
            public CrwsGetConnectionResult[] newArray(int size) {
                return new CrwsGetConnectionResult[size];
            }
        };

        /**
         * Null for an invalid result.
         */
        public CrwsConnectionInfo getConnection() {
            return connection;
        }

        public CrwsGetConnectionResult(ApiDataIO.ApiDataInput in) {
            super(in);
            if (isValidResult()) {
                connection = in.readObject(CrwsConnectionInfo.CREATOR);
            } else {
                connection = null;
            }
        }

        @Override
        public ImmutableList<CrwsTrains.ICrwsTripForMap> getTrips() {
            if (tripsForMap == null) {
                ImmutableList.Builder<CrwsTrains.ICrwsTripForMap> tripsBuilder = ImmutableList.builder();
                for (CrwsConnectionTrainInfo train : connection.getTrains()) {
                    tripsBuilder.add(train);
                }
                tripsForMap = tripsBuilder.build();
            }
            return tripsForMap;
        }

        @Override
        public boolean isFinal() {
            for (CrwsConnectionTrainInfo train : connection.getTrains()) {
                for (int i = train.getTripIndex(); i <= train.getToIndex(); i++) {
                    if (!train.getTrainData().getRoutes().get(i).getStation().getCoords().isValid()) {
                        return false;
                    }
                }
            }
            return true;
        }


    }

    /**
     * Request for one part of a connection by connId and partIndex; fullDetails changes the remark
     * mask and adds ttDetails.
     */
    public static class CrwsGetConnectionParam extends CrwsBase.CrwsParam implements CrwsTrains.ICrwsGetJourneyForMapParam {
        private final int connId;
        private final int partIndex;
        private final boolean showExtra;
        private final boolean fullDetails;

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeInt(connId);
            out.writeInt(partIndex);
            out.writeBoolean(showExtra);
            out.writeBoolean(fullDetails);
        }

        public static final ApiBase.ApiCreator<CrwsGetConnectionParam> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsGetConnectionParam>() {
            @Override
            public CrwsGetConnectionParam create(ApiDataIO.ApiDataInput in) {
                return new CrwsGetConnectionParam(in);
            }

            @Override
            public CrwsGetConnectionParam[] newArray(int size) {
                return new CrwsGetConnectionParam[size];
            }
        };

        public CrwsGetConnectionParam(ApiDataIO.ApiDataInput in) {
            connId = in.readInt();
            partIndex = in.readInt();
            showExtra = in.readBoolean();
            fullDetails = in.readBoolean();
        }

        @Override
        protected void addQueryParams(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, Map<String, String> queryParams) {
            queryParams.put("remMask", String.valueOf(fullDetails ? 0 : 8388608));
            if (fullDetails) {
                queryParams.put("ttDetails", String.valueOf(864691128457271585L));
            }
        }

        @Override
        protected void addPathSegments(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, List<String> pathSegments) {
            pathSegments.add("connections");
            pathSegments.add(String.valueOf(connId));
            pathSegments.add(String.valueOf(partIndex));
        }

        @Override
        protected CrwsGetConnectionResult parseResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, JSONObject response) throws JSONException {
            return new CrwsGetConnectionResult(this, response);
        }

        @Override
        public CrwsGetConnectionResult createErrorResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, TaskErrors.ITaskError error) {
            return new CrwsGetConnectionResult(this, error, null);
        }

        public CrwsGetConnectionParam(int connId, int partIndex, boolean showExtra, boolean fullDetails) {
            this.connId = connId;
            this.partIndex = partIndex;
            this.showExtra = showExtra;
            this.fullDetails = fullDetails;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof CrwsGetConnectionParam)) return false;
            CrwsGetConnectionParam that = (CrwsGetConnectionParam) obj;
            if (that == null) return false;
            if (!(this.connId == that.connId)) return false;
            if (!(this.partIndex == that.partIndex)) return false;
            if (!(this.showExtra == that.showExtra)) return false;
            if (!(this.fullDetails == that.fullDetails)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 29;
            int result = 17;

            result = result * prime + this.connId;
            result = result * prime + this.partIndex;
            result = result * prime + (this.showExtra ? 1 : 0);
            result = result * prime + (this.fullDetails ? 1 : 0);

            return result;
        }

        public int getPartIndex() {
            return partIndex;
        }

        public int getConnId() {
            return connId;
        }
    }

    /**
     * Result of one paging request: a valid response is parsed as a whole into one connection
     * list, else the list is null.
     */
    public static class CrwsGetConnectionsPageResult extends CrwsBase.CrwsResult<CrwsGetConnectionsPageParam> {
        private final CrwsConnectionListInfo connectionList;

        public CrwsGetConnectionsPageResult(CrwsGetConnectionsPageParam param, JSONObject response) throws JSONException {
            super(param, response);
            if (isValidResult()) {
                connectionList = new CrwsConnectionListInfo(response);
            } else {
                connectionList = null;
            }
        }

        public CrwsGetConnectionsPageResult(CrwsGetConnectionsPageParam param, TaskErrors.ITaskError error, CrwsConnectionListInfo connectionList) {
            super(param, error);
            this.connectionList = connectionList;
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            super.save(out, flags);
            // The list is written only for a valid result, matching the check in the stream
            // constructor.
            if (isValidResult()) {
                out.writeObject(connectionList, flags);
            }
        }

        public static final ApiBase.ApiCreator<CrwsGetConnectionsPageResult> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsGetConnectionsPageResult>() {
            @Override
            public CrwsGetConnectionsPageResult create(ApiDataIO.ApiDataInput in) {
                return new CrwsGetConnectionsPageResult(in);
            }

            @Override
            public CrwsGetConnectionsPageResult[] newArray(int size) {
                return new CrwsGetConnectionsPageResult[size];
            }
        };

        public CrwsConnectionListInfo getConnectionList() {
            return connectionList;
        }

        public CrwsGetConnectionsPageResult(ApiDataIO.ApiDataInput in) {
            super(in);
            if (isValidResult()) {
                connectionList = in.readObject(CrwsConnectionListInfo.CREATOR);
            } else {
                connectionList = null;
            }
        }
    }

    /**
     * Request for another page of connections under a search handle, positioned relative to
     * connection connId.
     */
    public static class CrwsGetConnectionsPageParam extends CrwsBase.CrwsParam {

        private final int handle;
        private final int connId;
        private final int direction;
        private final int maxCount;

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeInt(handle);
            out.writeInt(connId);
            out.writeInt(direction);
            out.writeInt(maxCount);
        }

        public static final ApiBase.ApiCreator<CrwsGetConnectionsPageParam> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsGetConnectionsPageParam>() {
            @Override
            public CrwsGetConnectionsPageParam create(ApiDataIO.ApiDataInput in) {
                return new CrwsGetConnectionsPageParam(in);
            }

            @Override
            public CrwsGetConnectionsPageParam[] newArray(int size) {
                return new CrwsGetConnectionsPageParam[size];
            }
        };

        public CrwsGetConnectionsPageParam(ApiDataIO.ApiDataInput in) {
            handle = in.readInt();
            connId = in.readInt();
            direction = in.readInt();
            maxCount = in.readInt();
        }

        @Override
        protected void addQueryParams(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, Map<String, String> queryParams) {
            queryParams.put("connId", String.valueOf(connId));
            // direction 1 asks for earlier connections, 2 for later ones
            switch (direction) {
                case 1:
                    queryParams.put("prevConn", "true");
                    break;
                case 2:
                    queryParams.put("prevConn", "false");
                    break;
                // Direction 0 sends listedConnCount 1 in place of prevConn.
                case 0:
                    queryParams.put("listedConnCount", "1");
                    break;
            }
            queryParams.put("maxCount", String.valueOf(maxCount > 0 ? maxCount : 6));
            queryParams.put("remMask", String.valueOf(8388608));
        }

        @Override
        protected void addPathSegments(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, List<String> pathSegments) {
            pathSegments.add("connections");
            pathSegments.add(String.valueOf(this.handle));
        }

        @Override
        protected CrwsGetConnectionsPageResult parseResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, JSONObject response) throws JSONException {
            return new CrwsGetConnectionsPageResult(this, response);
        }

        @Override
        public CrwsGetConnectionsPageResult createErrorResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, TaskErrors.ITaskError error) {
            return new CrwsGetConnectionsPageResult(this, error, null);
        }

        /**
         * direction picks the prevConn or listedConnCount handling in addQueryParams; maxCount of
         * zero or below means 6 is sent.
         */
        public CrwsGetConnectionsPageParam(int handle, int connId, int direction, int maxCount) {
            this.handle = handle;
            this.connId = connId;
            this.direction = direction;
            this.maxCount = maxCount;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || CrwsGetConnectionsPageParam.class != obj.getClass()) return false;
            CrwsGetConnectionsPageParam that = (CrwsGetConnectionsPageParam) obj;
            if (this.handle != that.handle) return false;
            if (this.connId != that.connId) return false;
            if (this.direction != that.direction) return false;
            if (this.maxCount != that.maxCount) return false;

            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 0;

            result = result * prime + this.handle;
            result = result * prime + this.connId;
            result = result * prime + this.direction;
            result = result * prime + this.maxCount;

            return result;
        }
    }

    /**
     * Result of a new connection search; a valid response is parsed as a whole into
     * CrwsSearchConnectionInfo, whose connInfo holds the first page.
     */
    public static class CrwsSearchConnectionsResult extends CrwsBase.CrwsResult<CrwsSearchConnectionsParam> {
        private final CrwsSearchConnectionInfo searchInfo;

        public CrwsSearchConnectionsResult(CrwsSearchConnectionsParam param, JSONObject response) throws JSONException {
            super(param, response);
            if (isValidResult()) {
                searchInfo = new CrwsSearchConnectionInfo(response);
            } else {
                searchInfo = null;
            }
        }

        public CrwsSearchConnectionsResult(CrwsSearchConnectionsParam param, TaskErrors.ITaskError error, CrwsSearchConnectionInfo searchInfo) {
            super(param, error);
            this.searchInfo = searchInfo;
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            super.save(out, flags);
            // searchInfo is written only for a valid result, as the stream constructor expects.
            if (isValidResult()) {
                out.writeObject(searchInfo, flags);
            }
        }

        public static final ApiBase.ApiCreator<CrwsSearchConnectionsResult> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsSearchConnectionsResult>() {
            @Override
            public CrwsSearchConnectionsResult create(ApiDataIO.ApiDataInput in) {
                return new CrwsSearchConnectionsResult(in);
            }

            @Override
            public CrwsSearchConnectionsResult[] newArray(int size) {
                return new CrwsSearchConnectionsResult[size];
            }
        };

        public CrwsSearchConnectionInfo getSearchInfo() {
            return searchInfo;
        }

        public CrwsSearchConnectionsResult(ApiDataIO.ApiDataInput in) {
            super(in);
            if (isValidResult()) {
                searchInfo = in.readObject(CrwsSearchConnectionInfo.CREATOR);
            } else {
                searchInfo = null;
            }
        }
    }

    /**
     * Search request between two named places at a given time, with optional maxChange and minTime
     * values and a train type id filter.
     */
    public static class CrwsSearchConnectionsParam extends CrwsBase.CrwsParam {
        private final CrwsPlaces.CrwsObjectName fromObject;
        private final CrwsPlaces.CrwsObjectName toObject;
        private final DateTime departureTime;
        private final boolean isDeparture;
        private final int maxChange;
        private final int minTime;
        private final ImmutableList<Integer> trainTypeIds;

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeObject(fromObject, flags);
            out.writeObject(toObject, flags);
            out.writeDateTime(departureTime);
            out.writeBoolean(isDeparture);
            out.writeInt(maxChange);
            out.writeInt(minTime);
            out.writeIntegerList(trainTypeIds);
        }

        public static final ApiBase.ApiCreator<CrwsSearchConnectionsParam> CREATOR = new ApiBase.ApiCreator<CrwsConnections.CrwsSearchConnectionsParam>() {
            @Override
            public CrwsSearchConnectionsParam create(ApiDataIO.ApiDataInput in) {
                return new CrwsSearchConnectionsParam(in);
            }

            @Override
            public CrwsSearchConnectionsParam[] newArray(int size) {
                return new CrwsSearchConnectionsParam[size];
            }
        };

        public CrwsSearchConnectionsParam(ApiDataIO.ApiDataInput in) {
            fromObject = in.readObject(CrwsPlaces.CrwsObjectName.CREATOR);
            toObject = in.readObject(CrwsPlaces.CrwsObjectName.CREATOR);
            departureTime = in.readDateTime();
            isDeparture = in.readBoolean();
            maxChange = in.readInt();
            minTime = in.readInt();
            trainTypeIds = in.readIntegerList();
        }

        @Override
        protected void addQueryParams(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, Map<String, String> queryParams) {
            queryParams.put("from", fromObject.getDisplayName());
            queryParams.put("to", toObject.getDisplayName());
            if (!EqualsUtils.equalsNullSafe(departureTime, TimeAndDistanceUtils.zeroSpan)) {
                queryParams.put("dateTime", CrwsUtils.format(departureTime));
            }
            queryParams.put("isDep", String.valueOf(isDeparture));
            if (maxChange >= 0) {
                queryParams.put("maxChange", String.valueOf(maxChange));
            }
            if (minTime >= 0) {
                queryParams.put("minTime", String.valueOf(minTime));
            }
            // The ids are joined with commas and no spaces: [3, 7, 12] becomes "3,7,12". An empty
            // list sends no trTypeId at all.
            if (trainTypeIds.size() > 0) {
                StringBuilder idsString = new StringBuilder();
                for (Integer typeId : trainTypeIds) {
                    if (idsString.length() > 0) {
                        idsString.append(',');
                    }
                    idsString.append(typeId);
                }
                queryParams.put("trTypeId", idsString.toString());
            }
        }

        @Override
        protected void addPathSegments(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, List<String> pathSegments) {
            pathSegments.add("connections");
        }

        @Override
        protected CrwsSearchConnectionsResult parseResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, JSONObject response) throws JSONException {
            return new CrwsSearchConnectionsResult(this, response);
        }

        @Override
        public CrwsSearchConnectionsResult createErrorResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, TaskErrors.ITaskError error) {
            return new CrwsSearchConnectionsResult(this, error, null);
        }

        /**
         * Stores the arguments as given; trainTypeIds is an ImmutableList, so its contents cannot
         * change afterwards.
         */
        public CrwsSearchConnectionsParam(CrwsPlaces.CrwsObjectName fromObject, CrwsPlaces.CrwsObjectName toObject, DateTime departureTime, boolean isDeparture, int maxChange, int minTime, ImmutableList<Integer> trainTypeIds) {
            this.fromObject = fromObject;
            this.toObject = toObject;
            this.departureTime = departureTime;
            this.isDeparture = isDeparture;
            this.maxChange = maxChange;
            this.minTime = minTime;
            this.trainTypeIds = trainTypeIds;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || CrwsSearchConnectionsParam.class != obj.getClass()) return false;
            CrwsSearchConnectionsParam that = (CrwsSearchConnectionsParam) obj;
            if (this.isDeparture != that.isDeparture) return false;
            if (this.maxChange != that.maxChange) return false;
            if (this.minTime != that.minTime) return false;
            if (this.fromObject != null ? !this.fromObject.equals(that.fromObject) : that.fromObject != null)
                return false;
            if (this.toObject != null ? !this.toObject.equals(that.toObject) : that.toObject != null)
                return false;
            if (this.departureTime != null ? !this.departureTime.equals(that.departureTime) : that.departureTime != null)
                return false;
            return this.trainTypeIds != null ? this.trainTypeIds.equals(that.trainTypeIds) : that.trainTypeIds == null;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 0;

            result = result * prime + (this.fromObject != null ? this.fromObject.hashCode() : 0);
            result = result * prime + (this.toObject != null ? this.toObject.hashCode() : 0);
            result = result * prime + (this.departureTime != null ? this.departureTime.hashCode() : 0);
            result = result * prime + (this.isDeparture ? 1 : 0);
            result = result * prime + this.maxChange;
            result = result * prime + this.minTime;
            result = result * prime + (this.trainTypeIds != null ? this.trainTypeIds.hashCode() : 0);

            return result;
        }

        public DateTime getDepartureTime() {
            return departureTime;
        }

        public CrwsPlaces.CrwsObjectName getFromObject() {
            return fromObject;
        }

        public boolean isDeparture() {
            return isDeparture;
        }

        public CrwsPlaces.CrwsObjectName getToObject() {
            return toObject;
        }
    }
}
