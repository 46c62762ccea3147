/*
 * Parses a train's timetable detail from JSON into immutable, parcelable value objects and builds
 * a sorted, de-duplicated legend of the fixed codes on it. CrwsTrainDataInfo is the entry point:
 * it parses the train header (CrwsTrainInfo), its remarks (CrwsRemarksInfo) and its stops
 * (CrwsTrainRouteInfo), and each stop holds its CrwsStationInfo and its own fixed codes. The
 * parsed stops pass through a caller-supplied filter, and remarks are turned into restrictions.
 * Legend entries are gathered into a shared Set through the collectLegend methods on the header,
 * stops, stations and fixed codes, then sorted by CrwsLegend.sortLegends. Every class can also
 * save itself to ApiDataOutput and rebuild from ApiDataInput, and the read order in each
 * constructor must match the write order in its save method.
 */
package com.ralnobex.public_transport.crws;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;

import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.public_transport.lib.location.LocPoint;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.lib.utils.JSONUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrwsTrains {
	/**
	 * Request parameters for a trip-detail call; the trip is identified only by the string from
	 * getTripId.
	 */
	public interface ICrwsGetTripDetailParam extends CrwsBase.ICrwsParam {
		public String getTripId();
	}

	/**
	 * Result of a trip-detail call: the train data plus the from and to stop indexes that select
	 * part of its route.
	 */
	public interface ICrwsGetTripDetailResult extends CrwsBase.ICrwsResult {
		public int getFromIndex();
		public int getToIndex();
		public CrwsTrains.CrwsTrainDataInfo getTrainData();
	}

	public interface ICrwsGetJourneyForMapParam extends CrwsBase.ICrwsParam {
	}

	/**
	 * Result of a map journey call; isFinal reports whether the server considers the returned trip
	 * list complete.
	 */
	public interface ICrwsGetJourneyForMapResult extends CrwsBase.ICrwsResult {
		public boolean isFinal();
		public ImmutableList<ICrwsTripForMap> getTrips();
	}

	/**
	 * One trip shown on a map, pairing its train data with a trip index and the route index it
	 * runs to.
	 */
	public interface ICrwsTripForMap {
		public int getToIndex();
		public String getTripName();
		public int getTripIndex();
		public CrwsTrains.CrwsTrainDataInfo getTrainData();
	}

	/**
	 * Hook passed to the CrwsTrainDataInfo JSON constructor; it receives the full parsed stop
	 * list, and the list it returns is the one stored, so legend indexes refer to that returned
	 * list.
	 */
	public interface ICrwsTrainDataInfoCallback {
		public ImmutableList<CrwsTrains.CrwsTrainRouteInfo> filterRoutes(ImmutableList<CrwsTrains.CrwsTrainRouteInfo> routes);
	}

	/**
	 * A single textual remark with an integer type; CrwsTrainDataInfo tries to turn each one into
	 * a restriction.
	 */
	public static class CrwsRemarkInfo extends ApiBase.ApiParcelable {
		public CrwsRemarkInfo(JSONObject json) throws JSONException {
			// optInt yields 0 when "type" is missing, and getStringOrEmpty gives an empty text
			// rather than null when "text" is missing.
			type = json.optInt("type");
			text = JSONUtils.getStringOrEmpty(json, "text");
		}

		public int getType() {
			return type;
		}

		public String getText() {
			return text;
		}

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		////		ApiParcelable implementation
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		public CrwsRemarkInfo(ApiDataIO.ApiDataInput in) {
			type = in.readInt();
			text = in.readString();
		}

		@Override public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.writeInt(type);
			out.writeString(text);
		}

		@SuppressWarnings("hiding")
		public static final ApiBase.ApiCreator<CrwsRemarkInfo> CREATOR = new ApiBase.ApiCreator<CrwsRemarkInfo>() {
			@Override public CrwsRemarkInfo create(ApiDataIO.ApiDataInput in) {
				return new CrwsRemarkInfo(in);
			}

			@Override public CrwsRemarkInfo[] newArray(int size) {
				return new CrwsRemarkInfo[size];
			}
		};

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		////		Data
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		private final int type;
		private final String text;
	}

	/**
	 * One legend row: a code (the ttText if present, otherwise text) with its description;
	 * equality, hashing and ordering all choose the code field by the same rule, so a HashSet of
	 * legends de-duplicates by code and description.
	 */
	public static class CrwsLegend extends ApiBase.ApiParcelable implements Comparable<CrwsLegend> {
		public CrwsLegend(String text, String ttText, String desc) {
			this.text = text;
			this.ttText = ttText;
			this.desc = desc;
		}

		/**
		 * When ttText is non-empty, text is ignored, so two legends with the same ttText and desc
		 * compare equal even if their text differs.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof CrwsLegend))
				return false;

			CrwsLegend x = (CrwsLegend) o;
			if (x == null)
				return false;

			if (TextUtils.isEmpty(ttText)) {
				if (!EqualsUtils.equalsNullSafe(text, x.text))
					return false;
			} else {
				if (!EqualsUtils.equalsNullSafe(ttText, x.ttText))
					return false;
			}

			if (!EqualsUtils.equalsNullSafe(desc, x.desc))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			int hash = 17;
			// Uses the same field choice as equals, so legends that equals treats as the same code
			// also hash alike.
			hash = hash * 29 + (TextUtils.isEmpty(ttText) ? EqualsUtils.hashOf(text) : EqualsUtils.hashOf(ttText));
			hash = hash * 29 + EqualsUtils.hashOf(desc);
			return hash;
		}

		public String getDesc() {
			return desc;
		}

		public String getText() {
			return text;
		}

		public String getTtText() {
			return ttText;
		}

		/**
		 * Orders legends without ttText first, sorted by text; legends with ttText follow, sorted
		 * by their unsigned Cp1250 bytes; ties are broken by desc. For example, a legend whose
		 * ttText is empty sorts before any legend whose ttText is non-empty.
		 */
		@Override
		public int compareTo(CrwsLegend another) {
			// Both ttText values are empty, so text decides; text and desc must be non-null here
			// or compareTo throws NullPointerException.
			if (TextUtils.isEmpty(ttText) && TextUtils.isEmpty(another.ttText)) {
				int d = text.compareTo(another.text);
				if (d != 0)
					return d;
			} else {
				if (TextUtils.isEmpty(ttText))
					return -1;
				if (TextUtils.isEmpty(another.ttText))
					return 1;

				// The byte key is computed lazily and cached on both objects, including the
				// argument, so compareTo changes another's state as well as this one's.
				if (sortKey == null)
					sortKey = ttText.getBytes(Charset.forName("Cp1250"));
				if (another.sortKey == null)
					another.sortKey = another.ttText.getBytes(Charset.forName("Cp1250"));

				// compare the Cp1250 bytes as unsigned values over the shorter key; a shorter prefix sorts first
				byte[] a = sortKey;
				byte[] b = another.sortKey;
				// mul records which object ended up as the shorter array a, so each result can be
				// flipped back to this-versus-another. For example, this=[0x41] and
				// another=[0x42,0x43]: a is this and mul is -1, and 0x41<0x42 returns -1, so this
				// sorts first.
				int mul = -1;
				if (sortKey.length >= another.sortKey.length) {
					a = another.sortKey;
					b = sortKey;
					mul = 1;
				}

				for (int i = 0; i < a.length; i++) {
					// Masking with 0xff turns the signed Java byte into 0..255, so Cp1250 letters
					// above 0x7F sort after ASCII instead of before it.
					int aa = a[i] & 0xff;
					int ba = b[i] & 0xff;

					if (aa != ba)
						return (aa < ba) ? mul : -mul;
				}
				// All shared bytes matched, so the longer key sorts after. For example,
				// this=[0x41,0xC8] and another=[0x41]: a is another and mul is 1, so 1 is returned
				// and this sorts after.
				if (sortKey.length != another.sortKey.length)
					return mul;
			}

			return desc.compareTo(another.desc);
		}

		/**
		 * Copies the collection so the input is left unsorted, sorts the copy with compareTo, and
		 * returns an immutable snapshot; an empty collection gives an empty list.
		 */
		public static ImmutableList<CrwsLegend> sortLegends(Collection<CrwsLegend> legend) {
			ArrayList<CrwsLegend> list = new ArrayList<CrwsLegend>(legend);
			Collections.sort(list);
			return ImmutableList.copyOf(list);
		}

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		////		ApiParcelable implementation
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		public CrwsLegend(ApiDataIO.ApiDataInput in) {
			text = in.readString();
			ttText = in.readString();
			desc = in.readString();
		}

		@Override public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.writeString(text);
			out.writeString(ttText);
			out.writeString(desc);
		}

		@SuppressWarnings("hiding")
		public static final ApiBase.ApiCreator<CrwsLegend> CREATOR = new ApiBase.ApiCreator<CrwsLegend>() {
			@Override public CrwsLegend create(ApiDataIO.ApiDataInput in) {
				return new CrwsLegend(in);
			}

			@Override public CrwsLegend[] newArray(int size) {
				return new CrwsLegend[size];
			}
		};

		//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		private final String text;
		private final String ttText;
		private final String desc;
		/**
		 * Cp1250 bytes of ttText, filled on first use by compareTo; the field is not saved or
		 * restored, so a restored object rebuilds it when next compared.
		 */
		private byte[] sortKey;
	}

	/**
	 * Remarks and legend codes of one train; only the remarks are read by the code shown, through
	 * getRemarks.
	 */
	public static class CrwsRemarksInfo extends ApiBase.ApiParcelable {
		public CrwsRemarksInfo(JSONObject json) throws JSONException {
			ImmutableList.Builder<CrwsTrains.CrwsRemarkInfo> remarksBuilder = new ImmutableList.Builder<CrwsTrains.CrwsRemarkInfo>();
			// A missing "remarks" or "legend" array gives an empty list, but an element that is
			// not a JSON object makes getJSONObject throw JSONException.
			JSONArray remarksArray = JSONUtils.getJSONArrayOrEmpty(json, "remarks");
			for (int i = 0; i < remarksArray.length(); i++)
				remarksBuilder.add(new CrwsRemarkInfo(remarksArray.getJSONObject(i)));
			remarks = remarksBuilder.build();

			ImmutableList.Builder<CrwsTrains.CrwsFixedCodeInfo> legendBuilder = new ImmutableList.Builder<CrwsTrains.CrwsFixedCodeInfo>();
			JSONArray legendArray = JSONUtils.getJSONArrayOrEmpty(json, "legend");
			for (int i = 0; i < legendArray.length(); i++)
				legendBuilder.add(new CrwsFixedCodeInfo(legendArray.getJSONObject(i)));
			legend = legendBuilder.build();
		}

		public ImmutableList<CrwsTrains.CrwsRemarkInfo> getRemarks() {
			return remarks;
		}

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		////		ApiParcelable implementation
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		public CrwsRemarksInfo(ApiDataIO.ApiDataInput in) {
			remarks = in.readList(CrwsRemarkInfo.CREATOR);
			legend = in.readList(CrwsFixedCodeInfo.CREATOR);
		}

		@Override public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.writeList(remarks, flags);
			out.writeList(legend, flags);
		}

		@SuppressWarnings("hiding")
		public static final ApiBase.ApiCreator<CrwsRemarksInfo> CREATOR = new ApiBase.ApiCreator<CrwsRemarksInfo>() {
			@Override public CrwsRemarksInfo create(ApiDataIO.ApiDataInput in) {
				return new CrwsRemarksInfo(in);
			}

			@Override public CrwsRemarksInfo[] newArray(int size) {
				return new CrwsRemarksInfo[size];
			}
		};

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		////		Data
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		private final ImmutableList<CrwsRemarkInfo> remarks;
		private final ImmutableList<CrwsFixedCodeInfo> legend;
	}

	/**
	 * One fixed code: a short text or timetable text with a description and an extended
	 * description. It is used on trains, stops and stations, and it can add itself to a legend.
	 */
	public static class CrwsFixedCodeInfo extends ApiBase.ApiParcelable {
		public CrwsFixedCodeInfo(JSONObject json) throws JSONException {
			text = JSONUtils.getStringOrEmpty(json, "text");
			ttText = JSONUtils.getStringOrEmpty(json, "ttText");
			desc = JSONUtils.getStringOrEmpty(json, "desc");
			descExt = JSONUtils.getStringOrEmpty(json, "descExt");
		}

		/**
		 * Caches the isPlatformText result in a three-state int: -1 means not yet computed, 0
		 * means false, 1 means true. The cache is not saved, so a restored object starts at -1
		 * again.
		 */
		public boolean isPlatform() {
			if (cachedPlatformFlag == -1)
				cachedPlatformFlag = isPlatformText(desc) ? 1 : 0;
			return cachedPlatformFlag == 1;
		}

		/**
		 * A text counts as a platform text only if its lowercase form has at most 20 characters
		 * and contains one of three fixed words. Longer texts always return false, even when they
		 * contain one of those words. A null text throws NullPointerException.
		 */
		public static boolean isPlatformText(String text) {
			String s = text.toLowerCase();
			if (s.length() > 20)
				return false;

			return s.contains("nástupiště") || s.contains("kolej") || s.contains("stanoviště");
		}

		public String getText() {
			return text;
		}

		public String getTtText() {
			return ttText;
		}

		/**
		 * Adds a legend entry only when text or ttText is non-empty; codes that have only a
		 * description are skipped. The set's equals removes repeats.
		 */
		public void collectLegend(Set<CrwsLegend> set) {
			if (!TextUtils.isEmpty(text) || !TextUtils.isEmpty(ttText))
				set.add(new CrwsLegend(text, ttText, desc));
		}

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		////		ApiParcelable implementation
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		public CrwsFixedCodeInfo(ApiDataIO.ApiDataInput in) {
			text = in.readString();
			ttText = in.readString();
			desc = in.readString();
			descExt = in.readString();
		}

		@Override public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.writeString(text);
			out.writeString(ttText);
			out.writeString(desc);
			out.writeString(descExt);
		}

		@SuppressWarnings("hiding")
		public static final ApiBase.ApiCreator<CrwsFixedCodeInfo> CREATOR = new ApiBase.ApiCreator<CrwsFixedCodeInfo>() {
			@Override public CrwsFixedCodeInfo create(ApiDataIO.ApiDataInput in) {
				return new CrwsFixedCodeInfo(in);
			}

			@Override public CrwsFixedCodeInfo[] newArray(int size) {
				return new CrwsFixedCodeInfo[size];
			}
		};

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		////		Data
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		private int cachedPlatformFlag = -1;
		private final String text;
		private final String ttText;
		private final String desc;
		private final String descExt;
	}

	/**
	 * One station on a route: its id, name, fixed codes, two numeric keys, an info-file string,
	 * its position and a list of train type ids.
	 */
	public static class CrwsStationInfo extends ApiBase.ApiParcelable {
		public CrwsStationInfo(JSONObject json) throws JSONException {
			id = json.optInt("station");
			name = JSONUtils.getStringOrEmpty(json, "name");

			ImmutableList.Builder<CrwsTrains.CrwsFixedCodeInfo> fixedCodesBuilder = new ImmutableList.Builder<CrwsTrains.CrwsFixedCodeInfo>();
			JSONArray fixedCodesArray = JSONUtils.getJSONArrayOrEmpty(json, "fixedCodes");
			for (int i = 0; i < fixedCodesArray.length(); i++)
				fixedCodesBuilder.add(new CrwsFixedCodeInfo(fixedCodesArray.getJSONObject(i)));
			fixedCodes = fixedCodesBuilder.build();

			key = json.optLong("key");
			reservKey = json.optLong("reservKey");
			infoFile = JSONUtils.getStringOrEmpty(json, "infoFile");
			// optDouble returns NaN when "coorX" or "coorY" is missing, so a station without
			// coordinates gets a LocPoint built from NaN values rather than an exception.
			coords = new LocPoint(json.optDouble("coorX"), json.optDouble("coorY"));

			ImmutableList.Builder<Integer> trainTypeIdsBuilder = new ImmutableList.Builder<Integer>();
			JSONArray trainTypeIdsArray = JSONUtils.getJSONArrayOrEmpty(json, "trTypeId");
			for (int i = 0; i < trainTypeIdsArray.length(); i++)
				trainTypeIdsBuilder.add(Integer.valueOf(trainTypeIdsArray.getInt(i)));
			trainTypeIds = trainTypeIdsBuilder.build();
		}

		public LocPoint getCoords() {
			return coords;
		}

		public ImmutableList<CrwsTrains.CrwsFixedCodeInfo> getFixedCodes() {
			return fixedCodes;
		}

		public String getName() {
			return name;
		}

		/**
		 * Adds legend entries for this station's fixed codes only; the route stop adds its own
		 * codes separately.
		 */
		public void collectLegend(Set<CrwsTrains.CrwsLegend> set) {
			for (CrwsTrains.CrwsFixedCodeInfo info : fixedCodes)
				info.collectLegend(set);
		}

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		////		ApiParcelable implementation
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		public CrwsStationInfo(ApiDataIO.ApiDataInput in) {
			id = in.readInt();
			name = in.readString();
			fixedCodes = in.readList(CrwsFixedCodeInfo.CREATOR);
			key = in.readLong();
			reservKey = in.readLong();
			infoFile = in.readString();
			coords = in.readObject(LocPoint.CREATOR);
			trainTypeIds = in.readIntegerList();
		}

		@Override public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.writeInt(id);
			out.writeString(name);
			out.writeList(fixedCodes, flags);
			out.writeLong(key);
			out.writeLong(reservKey);
			out.writeString(infoFile);
			out.writeObject(coords, flags);
			out.writeIntegerList(trainTypeIds);
		}

		@SuppressWarnings("hiding")
		public static final ApiBase.ApiCreator<CrwsStationInfo> CREATOR = new ApiBase.ApiCreator<CrwsStationInfo>() {
			@Override public CrwsStationInfo create(ApiDataIO.ApiDataInput in) {
				return new CrwsStationInfo(in);
			}

			@Override public CrwsStationInfo[] newArray(int size) {
				return new CrwsStationInfo[size];
			}
		};

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		////		Data
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		private final int id;
		private final String name;
		private final ImmutableList<CrwsFixedCodeInfo> fixedCodes;
		private final long key;
		private final long reservKey;
		private final String infoFile;
		private final LocPoint coords;
		private final ImmutableList<Integer> trainTypeIds;
	}

	/**
	 * One stop of a train's route: its station, the stop's own fixed codes, optional arrival and
	 * departure times, cycle values, flags, distance text and the track points toward the next
	 * stop.
	 */
	public static class CrwsTrainRouteInfo extends ApiBase.ApiParcelable {
		public CrwsTrainRouteInfo(CrwsTrains.CrwsStationInfo station, ImmutableList<CrwsTrains.CrwsFixedCodeInfo> fixedCodes, DateTime arrTime, DateTime depTime, int arrCycle, int depCycle, int flags, String dist, ImmutableList<LocPoint> coords) {
			this.station = station;
			this.fixedCodes = fixedCodes;
			this.arrTime = arrTime;
			this.depTime = depTime;
			this.arrCycle = arrCycle;
			this.depCycle = depCycle;
			this.flags = flags;
			this.dist = dist;
			this.coords = coords;
		}

		public ImmutableList<CrwsFixedCodeInfo> getFixedCodes() {
			return fixedCodes;
		}

		public ImmutableList<LocPoint> getCoords() {
			return coords;
		}

		public CrwsStationInfo getStation() {
			return station;
		}

		/**
		 * Falls back to the departure time when there is no arrival time; it returns null only if
		 * both are null. Use getArrTimeRaw to tell the cases apart.
		 */
		public DateTime getArrTime() {
			return arrTime != null ? arrTime : depTime;
		}

		public DateTime getArrTimeRaw() {
			return arrTime;
		}

		/**
		 * Mirror of getArrTime: it falls back to the arrival time when the departure time is null.
		 */
		public DateTime getDepTime() {
			return depTime != null ? depTime : arrTime;
		}

		public DateTime getDepTimeRaw() {
			return depTime;
		}

		public int getArrCycle() {
			return arrCycle;
		}

		public int getDepCycle() {
			return depCycle;
		}

		/**
		 * Collects the station's codes first and then the stop's own codes into the same set;
		 * duplicates are removed by CrwsLegend.equals.
		 */
		public void collectLegend(Set<CrwsTrains.CrwsLegend> set) {
			station.collectLegend(set);
			for (CrwsTrains.CrwsFixedCodeInfo info : fixedCodes)
				info.collectLegend(set);
		}

		public CrwsTrainRouteInfo(JSONObject json) throws JSONException {
			station = new CrwsStationInfo(JSONUtils.getJSONObjectOrEmpty(json, "station"));

			ImmutableList.Builder<CrwsTrains.CrwsFixedCodeInfo> fixedCodesBuilder = new ImmutableList.Builder<CrwsTrains.CrwsFixedCodeInfo>();
			JSONArray fixedCodesArray = JSONUtils.getJSONArrayOrEmpty(json, "fixedCodes");
			for (int i = 0; i < fixedCodesArray.length(); i++)
				fixedCodesBuilder.add(new CrwsFixedCodeInfo(fixedCodesArray.getJSONObject(i)));
			fixedCodes = fixedCodesBuilder.build();

			String arrTimeString = JSONUtils.getStringOrEmpty(json, "arrTime");
			String depTimeString = JSONUtils.getStringOrEmpty(json, "depTime");
			// An empty time string means "no time" and is stored as null. Other strings become
			// minutes added to a fixed base date, so only the offset from that date carries
			// meaning until withDates sets real days.
			arrTime = TextUtils.isEmpty(arrTimeString) ? null : BASE_DATE.plusMinutes(CrwsUtils.parseTimeToMinutes(arrTimeString));
			depTime = TextUtils.isEmpty(depTimeString) ? null : BASE_DATE.plusMinutes(CrwsUtils.parseTimeToMinutes(depTimeString));
			arrCycle = json.optInt("arrCycle");
			depCycle = json.optInt("depCycle");
			flags = json.optInt("flags");
			dist = JSONUtils.getStringOrEmpty(json, "dist");

			ImmutableList.Builder<LocPoint> coordsBuilder = new ImmutableList.Builder<LocPoint>();
			JSONArray coorX = JSONUtils.getJSONArrayOrEmpty(json, "coorX");
			JSONArray coorY = JSONUtils.getJSONArrayOrEmpty(json, "coorY");
			// The loop is sized by coorX, so a coorY array shorter than coorX makes getDouble
			// throw JSONException, and extra coorY entries are ignored.
			for (int i = 0; i < coorX.length(); i++)
				coordsBuilder.add(new LocPoint(coorX.getDouble(i), coorY.getDouble(i)));
			coords = coordsBuilder.build();
		}

		/**
		 * Returns a copy whose times keep their hour, minute and second but move onto the given
		 * dates; null times stay null. Any whole days in the parsed offset are dropped. For
		 * example, 1510 minutes is the base date plus one day at 01:10, and the result is arrDate
		 * at 01:10.
		 */
		public CrwsTrainRouteInfo withDates(DateMidnight arrDate, DateMidnight depDate) {
			return new CrwsTrainRouteInfo(
					station,
					fixedCodes,
					arrTime == null ? null : new DateTime(arrDate.getYear(), arrDate.getMonthOfYear(), arrDate.getDayOfMonth(), arrTime.getHourOfDay(), arrTime.getMinuteOfHour(), arrTime.getSecondOfMinute()),
					depTime == null ? null : new DateTime(depDate.getYear(), depDate.getMonthOfYear(), depDate.getDayOfMonth(), depTime.getHourOfDay(), depTime.getMinuteOfHour(), depTime.getSecondOfMinute()),
					arrCycle,
					depCycle,
					flags,
					dist,
					coords);
		}

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		////		ApiParcelable implementation
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		public CrwsTrainRouteInfo(ApiDataIO.ApiDataInput in) {
			station = in.readObject(CrwsStationInfo.CREATOR);
			fixedCodes = in.readList(CrwsFixedCodeInfo.CREATOR);
			arrTime = in.readDateTime();
			depTime = in.readDateTime();
			arrCycle = in.readInt();
			depCycle = in.readInt();
			flags = in.readInt();
			dist = in.readString();
			coords = in.readList(LocPoint.CREATOR);
		}

		/**
		 * The parameter flags hides the field, so this.flags is written for the field and flags is
		 * passed on to nested writes.
		 */
		@Override public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.writeObject(station, flags);
			out.writeList(fixedCodes, flags);
			out.writeDateTime(arrTime);
			out.writeDateTime(depTime);
			out.writeInt(arrCycle);
			out.writeInt(depCycle);
			out.writeInt(this.flags);
			out.writeString(dist);
			out.writeList(coords, flags);
		}

		@SuppressWarnings("hiding")
		public static final ApiBase.ApiCreator<CrwsTrainRouteInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrainRouteInfo>() {
			@Override public CrwsTrainRouteInfo create(ApiDataIO.ApiDataInput in) {
				return new CrwsTrainRouteInfo(in);
			}

			@Override public CrwsTrainRouteInfo[] newArray(int size) {
				return new CrwsTrainRouteInfo[size];
			}
		};

		//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		private static final DateTime BASE_DATE = new DateTime(2000, 1, 1, 0, 0);

		private final CrwsStationInfo station;
		private final ImmutableList<CrwsFixedCodeInfo> fixedCodes;
		private final DateTime arrTime, depTime;
		private final int arrCycle;
		private final int depCycle;
		private final int flags;
		private final String dist;
		private final ImmutableList<LocPoint> coords;
	}

	/**
	 * Header data of a train: timetable index, number, name parts, type, flags, display colour,
	 * id, fixed codes and an info text.
	 */
	public static class CrwsTrainInfo extends ApiBase.ApiParcelable {
		public CrwsTrainInfo(JSONObject json) throws JSONException {
			ttIndex = json.optInt("ttIndex");
			trainNumber = json.optInt("train");
			num1 = JSONUtils.getStringOrEmpty(json, "num1");
			num2 = JSONUtils.getStringOrEmpty(json, "num2");
			type = JSONUtils.getStringOrEmpty(json, "type");
			typeName = JSONUtils.getStringOrEmpty(json, "typeName");
			flags = json.optInt("flags");
			// The server's integer colour is passed through CrwsUtils.toAndroidColor at parse
			// time, so the stored and saved value is already converted.
			color = CrwsUtils.toAndroidColor(json.optInt("color"));
			id = json.optInt("id");

			ImmutableList.Builder<CrwsTrains.CrwsFixedCodeInfo> fixedCodesBuilder = new ImmutableList.Builder<CrwsTrains.CrwsFixedCodeInfo>();
			JSONArray fixedCodesArray = JSONUtils.getJSONArrayOrEmpty(json, "fixedCodes");
			for (int i = 0; i < fixedCodesArray.length(); i++)
				fixedCodesBuilder.add(new CrwsFixedCodeInfo(fixedCodesArray.getJSONObject(i)));
			fixedCodes = fixedCodesBuilder.build();

			info = JSONUtils.getStringOrEmpty(json, "info");
		}

		/**
		 * Reports whether any fixed code's ttText equals one fixed string. The answer is cached in
		 * cachedSpecialFlag (-1 unknown, 0 no, 1 yes) and computed once per object, or again after
		 * a restore.
		 */
		public boolean hasSpecialCode() {
			if (cachedSpecialFlag < 0) {
				for (CrwsFixedCodeInfo fix : fixedCodes)
					if (fix.getTtText().equals("ě")) {
						cachedSpecialFlag = 1;
						break;
					}

				if (cachedSpecialFlag < 0)
					cachedSpecialFlag = 0;
			}

			return cachedSpecialFlag == 1;
		}

		public int getColor() {
			return color;
		}

		public ImmutableList<CrwsFixedCodeInfo> getFixedCodes() {
			return fixedCodes;
		}

		/**
		 * Built on first call by joining type, num1 and num2 with CrwsUtils.joinNonEmpty, then
		 * reused. The cache is not saved.
		 */
		public String getName() {
			if (cachedName == null)
				cachedName = CrwsUtils.joinNonEmpty(type, num1, num2);
			return cachedName;
		}

		public int getId() {
			return id;
		}

		public String getTypeName() {
			return typeName;
		}

		public void collectLegend(Set<CrwsTrains.CrwsLegend> set) {
			for (CrwsTrains.CrwsFixedCodeInfo info : fixedCodes)
				info.collectLegend(set);
		}

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		////		ApiParcelable implementation
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		public CrwsTrainInfo(ApiDataIO.ApiDataInput in) {
			ttIndex = in.readInt();
			trainNumber = in.readInt();
			num1 = in.readString();
			num2 = in.readString();
			type = in.readString();
			typeName = in.readString();
			flags = in.readInt();
			color = in.readInt();
			id = in.readInt();
			fixedCodes = in.readList(CrwsFixedCodeInfo.CREATOR);
			info = in.readString();
		}

		@Override public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.writeInt(ttIndex);
			out.writeInt(trainNumber);
			out.writeString(num1);
			out.writeString(num2);
			out.writeString(type);
			out.writeString(typeName);
			out.writeInt(this.flags);
			out.writeInt(color);
			out.writeInt(id);
			out.writeList(fixedCodes, flags);
			out.writeString(info);
		}

		@SuppressWarnings("hiding")
		public static final ApiBase.ApiCreator<CrwsTrainInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrainInfo>() {
			@Override public CrwsTrainInfo create(ApiDataIO.ApiDataInput in) {
				return new CrwsTrainInfo(in);
			}

			@Override public CrwsTrainInfo[] newArray(int size) {
				return new CrwsTrainInfo[size];
			}
		};

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		////		Data
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		private final String num1, num2, type, typeName;
		private final int id;
		private final String info;
		/**
		 * Public and mutable, unlike most fields here; they are saved and restored with the rest.
		 */
		public int ttIndex;
		public int trainNumber;
		private final int flags;
		private final int color;
		private final ImmutableList<CrwsFixedCodeInfo> fixedCodes;
		private int cachedSpecialFlag = -1;
		private String cachedName;
	}

	/**
	 * A whole train: header, remarks, stops, restrictions derived from the remarks, and an
	 * optional sorted legend built at parse time.
	 */
	public static class CrwsTrainDataInfo extends ApiBase.ApiParcelable {
		public CrwsTrainDataInfo(JSONObject src, ICrwsTrainDataInfoCallback callback, boolean makeLegend, int fromIndex, int toIndex) throws JSONException {
			info = new CrwsTrainInfo(JSONUtils.getJSONObjectOrEmpty(src, "info"));
			remarks = new CrwsRemarksInfo(JSONUtils.getJSONObjectOrEmpty(src, "remarks"));

			ImmutableList.Builder<CrwsTrainRouteInfo> b = new ImmutableList.Builder<CrwsTrains.CrwsTrainRouteInfo>();
			JSONArray routesArray = JSONUtils.getJSONArrayOrEmpty(src, "route");
			for (int i = 0; i < routesArray.length(); i++)
				b.add(new CrwsTrainRouteInfo(routesArray.getJSONObject(i)));
			// callback must be non-null; every later step, including legend indexes, works on the
			// filtered list it returns.
			routes = callback.filterRoutes(b.build());

			// only remarks that describe a restriction are kept
			ImmutableList.Builder<CrwsRestrictions.CrwsRestriction> restrictionsBuilder = ImmutableList.builder();
			for (CrwsRemarkInfo remark : remarks.getRemarks()) {
				CrwsRestrictions.CrwsRestriction restriction = CrwsRestrictions.CrwsRestriction.parse(remark);
				if (restriction != null)
					restrictionsBuilder.add(restriction);
			}
			restrictions = restrictionsBuilder.build();

			// Negative indexes mean "from the first stop" and "to the last stop". For example,
			// with 5 stops and fromIndex=-1, toIndex=-1, stops 0 to 4 are collected. With no stops
			// and toIndex=-1, the range is 0 to -1 and no stops are visited.
			if (makeLegend) {
				HashSet<CrwsTrains.CrwsLegend> set = new HashSet<CrwsTrains.CrwsLegend>();
				collectLegend(set, fromIndex >= 0 ? fromIndex : 0, toIndex >= 0 ? toIndex : (routes.size() - 1), false);
				legend = CrwsLegend.sortLegends(set);
			} else {
				// When no legend is requested it is an empty list rather than null, so getLegend
				// never returns null for a JSON-built object.
				legend = ImmutableList.of();
			}
		}

		public CrwsTrainInfo getInfo() {
			return info;
		}

		public ImmutableList<CrwsLegend> getLegend() {
			return legend;
		}

		public CrwsRemarksInfo getRemarks() {
			return remarks;
		}

		public ImmutableList<CrwsRestrictions.CrwsRestriction> getRestrictions() {
			return restrictions;
		}

		public ImmutableList<CrwsTrainRouteInfo> getRoutes() {
			return routes;
		}

		/**
		 * Always adds the header's codes. With platformsOnly it adds only the stops at from and
		 * to; otherwise it adds every stop from from to to inclusive. An index outside routes
		 * throws IndexOutOfBoundsException, and from greater than to adds no stops.
		 */
		public void collectLegend(Set<CrwsTrains.CrwsLegend> set, int from, int to, boolean platformsOnly) {
			info.collectLegend(set);

			if (platformsOnly) {
				routes.get(from).collectLegend(set);
				routes.get(to).collectLegend(set);
			} else {
				while (from <= to)
					routes.get(from++).collectLegend(set);
			}
		}

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		////		ApiParcelable implementation
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		public CrwsTrainDataInfo(ApiDataIO.ApiDataInput in) {
			info = in.readObject(CrwsTrainInfo.CREATOR);
			remarks = in.readObject(CrwsRemarksInfo.CREATOR);
			routes = in.readList(CrwsTrainRouteInfo.CREATOR);
			// Restrictions use the list call that records classes, unlike the other lists, and
			// must be read with the matching call at the same position as writeListWithClasses in
			// save.
			restrictions = in.readListWithClasses();
			legend = in.readList(CrwsLegend.CREATOR);
		}

		@Override public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.writeObject(info, flags);
			out.writeObject(remarks, flags);
			out.writeList(routes, flags);
			out.writeListWithClasses(restrictions, flags);
			out.writeList(legend, flags);
		}

		@SuppressWarnings("hiding")
		public static final ApiBase.ApiCreator<CrwsTrainDataInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrainDataInfo>() {
			@Override public CrwsTrainDataInfo create(ApiDataIO.ApiDataInput in) {
				return new CrwsTrainDataInfo(in);
			}

			@Override public CrwsTrainDataInfo[] newArray(int size) {
				return new CrwsTrainDataInfo[size];
			}
		};

		//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		private final CrwsTrainInfo info;
		private final CrwsRemarksInfo remarks;
		private final ImmutableList<CrwsTrainRouteInfo> routes;
		private final ImmutableList<CrwsRestrictions.CrwsRestriction> restrictions;
		private final ImmutableList<CrwsTrains.CrwsLegend> legend;
	}
}
