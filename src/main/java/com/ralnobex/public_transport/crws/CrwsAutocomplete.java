/*
 * Describes three kinds of request to the CRWS web service and the results they produce: a text
 * search for timetable objects, a text search for global list items, and a lookup of the global
 * list item at a coordinate point. Each param class adds its own path segments and query
 * parameters, which CrwsParam.getUrl appends after the shared ones. Each param also turns the JSON
 * reply into its matching result class, or wraps an error in that result. Params and results are
 * written with save and rebuilt through their CREATOR, and each reading constructor must consume
 * fields in exactly the order save wrote them. A result's payload is read and saved only when
 * isValidResult is true.
 */
package com.ralnobex.public_transport.crws;

import com.google.common.collect.ImmutableList;

import com.ralnobex.public_transport.crws.CrwsBase.CrwsParam;
import com.ralnobex.public_transport.crws.CrwsBase.CrwsResult;
import com.ralnobex.public_transport.crws.CrwsBase.ICrwsContext;
import com.ralnobex.public_transport.lib.base.ApiBase.ApiCreator;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataInput;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataOutput;
import com.ralnobex.public_transport.lib.task.TaskErrors.ITaskError;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITask;
import com.ralnobex.public_transport.lib.utils.JSONUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; it only groups the nested param and result pairs.
 */
public class CrwsAutocomplete {
	/**
	 * Request for timetable objects matching mask; equals and hashCode both cover all five fields,
	 * so two requests with equal fields are treated as the same.
	 */
	public static class CrwsSearchTimetableObjectParam extends CrwsParam {
		private final int objectType;
		private final String mask;
		private final int searchMode;
		private final int ttInfoDetails;
		private final int maxCount;

		public CrwsSearchTimetableObjectParam(final int objectType, final String mask, final int searchMode,
				final int ttInfoDetails, final int maxCount) {
			this.objectType = objectType;
			this.mask = mask;
			this.searchMode = searchMode;
			this.ttInfoDetails = ttInfoDetails;
			this.maxCount = maxCount;
		}

		@Override
		protected void addPathSegments(final ICrwsContext context, final ITask task, final List<String> pathSegments) {
			// With objectType 3 the path ends in timetableObjects/3; with 0 the type segment is
			// left out and the path ends at timetableObjects.
			pathSegments.add("timetableObjects");
			if (objectType != 0) {
				pathSegments.add(String.valueOf(objectType));
			}
		}

		@Override
		protected void addQueryParams(final ICrwsContext context, final ITask task,
				final Map<String, String> queryParams) {
			// These go into the same map that already holds userId and lang, so reusing one of
			// those key names here would replace it. Numbers are sent in decimal, so maxCount 10
			// becomes "10".
			queryParams.put("mask", mask);
			queryParams.put("searchMode", String.valueOf(searchMode));
			queryParams.put("ttInfoDetails", String.valueOf(ttInfoDetails));
			queryParams.put("maxCount", String.valueOf(maxCount));
		}

		@Override
		public void save(final ApiDataOutput dest, final int flags) {
			// The field order here is the persisted format, and the ApiDataInput constructor reads
			// the same five values back in sequence, so the two must always change together.
			dest.writeInt(objectType);
			dest.writeString(mask);
			dest.writeInt(searchMode);
			dest.writeInt(ttInfoDetails);
			dest.writeInt(maxCount);
		}

		@Override
		protected CrwsSearchTimetableObjectResult parseResult(final ICrwsContext context, final ITask task,
				final JSONObject response) throws JSONException {
			// Reached through CrwsParam.parseJson with the decoded reply; the result constructor
			// decides whether to read the data array, after super has set the error from the
			// reply.
			return new CrwsSearchTimetableObjectResult(this, response);
		}

		@Override
		public CrwsSearchTimetableObjectResult createErrorResult(final ICrwsContext context, final ITask task,
				final ITaskError error) {
			// Error results carry no list, so getTimetableObjects returns null for them and
			// callers must check before iterating.
			return new CrwsSearchTimetableObjectResult(this, error, null);
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			// Requires the exact class, so an instance of a subclass never equals this one even
			// when every field matches.
			if (o == null || CrwsSearchTimetableObjectParam.class != o.getClass()) {
				return false;
			}

			final CrwsSearchTimetableObjectParam that = (CrwsSearchTimetableObjectParam) o;

			if (objectType != that.objectType) {
				return false;
			}
			if (searchMode != that.searchMode) {
				return false;
			}
			if (ttInfoDetails != that.ttInfoDetails) {
				return false;
			}
			if (maxCount != that.maxCount) {
				return false;
			}
			// mask is compared null-safely: two null masks are equal, while a null mask and a
			// non-null mask are not.
			return mask != null ? mask.equals(that.mask) : that.mask == null;

		}

		@Override
		public int hashCode() {
			// Hashes the same five fields that equals compares, so equal params always hash alike;
			// a null mask contributes 0.
			int result = objectType;
			result = 31 * result + (mask != null ? mask.hashCode() : 0);
			result = 31 * result + searchMode;
			result = 31 * result + ttInfoDetails;
			result = 31 * result + maxCount;
			return result;
		}

		public String getMask() {
			return mask;
		}

		/**
		 * Factory used to rebuild a param from ApiDataInput; it delegates to the reading
		 * constructor below.
		 */
		public static final ApiCreator<CrwsSearchTimetableObjectParam> CREATOR = new ApiCreator<CrwsSearchTimetableObjectParam>() {

			@Override
			public CrwsSearchTimetableObjectParam create(final ApiDataInput source) {
				return new CrwsSearchTimetableObjectParam(source);
			}

			@Override
			public CrwsSearchTimetableObjectParam[] newArray(final int size) {
				return new CrwsSearchTimetableObjectParam[size];
			}
		};

		/**
		 * Reads in the order save writes: objectType, mask, searchMode, ttInfoDetails,
		 * maxCount.
		 */
		public CrwsSearchTimetableObjectParam(final ApiDataInput source) {
			objectType = source.readInt();
			mask = source.readString();
			searchMode = source.readInt();
			ttInfoDetails = source.readInt();
			maxCount = source.readInt();
		}
	}

	public static class CrwsSearchTimetableObjectResult extends CrwsResult<CrwsSearchTimetableObjectParam> {
		/**
		 * Null on error results; on valid results it is an immutable list in the same order as the
		 * reply's data array.
		 */
		private final ImmutableList<CrwsPlaces.CrwsTimetableObjectInfo> timetableObjects;

		public CrwsSearchTimetableObjectResult(final CrwsSearchTimetableObjectParam param, final ITaskError error,
				final ImmutableList<CrwsPlaces.CrwsTimetableObjectInfo> timetableObjects) {
			super(param, error);
			this.timetableObjects = timetableObjects;
		}

		public CrwsSearchTimetableObjectResult(final CrwsSearchTimetableObjectParam param, final JSONObject response)
				throws JSONException {
			super(param, response);
			// isValidResult is checked only after super has set the error from the reply's
			// exceptionCode and exceptionMessage, so the data array is read only for replies that
			// pass that check.
			if (isValidResult()) {
				final ImmutableList.Builder<CrwsPlaces.CrwsTimetableObjectInfo> builder = new 
						ImmutableList.Builder<CrwsPlaces.CrwsTimetableObjectInfo>();
				final JSONArray timetableObjectsJson = JSONUtils.getJSONArrayOrEmpty(response, "data");
				for (int i = 0; i < timetableObjectsJson.length(); i++) {
					// getJSONObject throws JSONException when an entry is not a JSON object, which
					// aborts the whole parse instead of skipping that entry.
					builder.add(new 
							CrwsPlaces.CrwsTimetableObjectInfo(timetableObjectsJson.getJSONObject(i)));
				}
				timetableObjects = builder.build();
			} else {
				timetableObjects = null;
			}
		}

		@Override
		public void save(final ApiDataOutput dest, final int flags) {
			super.save(dest, flags);
			// The list is written only for valid results. The reading constructor makes the same
			// isValidResult check after super restores the error, so a list is read back exactly
			// when one was written.
			if (isValidResult()) {
				dest.writeList(timetableObjects, flags);
			}
		}

		public static final ApiCreator<CrwsSearchTimetableObjectResult> CREATOR = new ApiCreator<CrwsSearchTimetableObjectResult>() {
			@Override
			public CrwsSearchTimetableObjectResult create(final ApiDataInput source) {
				return new CrwsSearchTimetableObjectResult(source);
			}

			@Override
			public CrwsSearchTimetableObjectResult[] newArray(final int size) {
				return new CrwsSearchTimetableObjectResult[size];
			}
		};

		public CrwsSearchTimetableObjectResult(final ApiDataInput source) {
			super(source);
			// super(source) must run first: it consumes param, error and receivedAt, which moves
			// the input to the start of the list and restores the error before isValidResult is
			// asked.
			if (isValidResult()) {
				timetableObjects = source.readList(CrwsPlaces.CrwsTimetableObjectInfo.CREATOR);
			} else {
				timetableObjects = null;
			}
		}

		public ImmutableList<CrwsPlaces.CrwsTimetableObjectInfo> getTimetableObjects() {
			return timetableObjects;
		}
	}

	/**
	 * Request for global list items matching mask, optionally limited to one listType.
	 */
	public static class CrwsSearchGlobalListItemsParam extends CrwsParam {
		private final int listType;
		private final String mask;
		private final int maxCount;


		public CrwsSearchGlobalListItemsParam(final String version, final int listType, final String mask,
				final int maxCount) {
			this.listType = listType;
			this.mask = mask;
			this.maxCount = maxCount;
		}

		@Override
		protected void addPathSegments(final ICrwsContext context, final ITask task, final List<String> pathSegments) {
			// listType 0 leaves the path at globalListItems; a value such as 7 gives
			// globalListItems/7.
			pathSegments.add("globalListItems");
			if (listType != 0) {
				pathSegments.add(String.valueOf(listType));
			}
		}

		@Override
		protected void addQueryParams(final ICrwsContext context, final ITask task,
				final Map<String, String> queryParams) {
			// Only mask and maxCount are added here; userId and lang are put into the map earlier
			// by CrwsParam.getUrl.
			queryParams.put("mask", mask);
			queryParams.put("maxCount", String.valueOf(maxCount));
		}

		@Override
		public void save(final ApiDataOutput dest, final int flags) {
			// This three-field format (listType, mask, maxCount) is read back in the same order by
			// the ApiDataInput constructor.
			dest.writeInt(listType);
			dest.writeString(mask);
			dest.writeInt(maxCount);
		}

		@Override
		protected CrwsSearchGlobalListItemsResult parseResult(final ICrwsContext context, final ITask task,
				final JSONObject response) throws JSONException {
			return new CrwsSearchGlobalListItemsResult(this, response);
		}

		@Override
		public CrwsSearchGlobalListItemsResult createErrorResult(final ICrwsContext context, final ITask task,
				final ITaskError error) {
			// Passing a null list makes getGlobalListItems return null on error results.
			return new CrwsSearchGlobalListItemsResult(this, error, null);
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || CrwsSearchGlobalListItemsParam.class != o.getClass()) {
				return false;
			}

			final CrwsSearchGlobalListItemsParam that = (CrwsSearchGlobalListItemsParam) o;

			if (listType != that.listType) {
				return false;
			}
			if (maxCount != that.maxCount) {
				return false;
			}
			return mask != null ? mask.equals(that.mask) : that.mask == null;

		}

		@Override
		public int hashCode() {
			// Hashes exactly the fields that equals compares, so equal params always hash alike.
			int result = listType;
			result = 31 * result + (mask != null ? mask.hashCode() : 0);
			result = 31 * result + maxCount;
			return result;
		}

		public static final ApiCreator<CrwsSearchGlobalListItemsParam> CREATOR = new ApiCreator<CrwsSearchGlobalListItemsParam>() {
			@Override
			public CrwsSearchGlobalListItemsParam create(final ApiDataInput source) {
				return new CrwsSearchGlobalListItemsParam(source);
			}

			@Override
			public CrwsSearchGlobalListItemsParam[] newArray(final int size) {
				return new CrwsSearchGlobalListItemsParam[size];
			}
		};

		public CrwsSearchGlobalListItemsParam(final ApiDataInput source) {
			listType = source.readInt();
			mask = source.readString();
			maxCount = source.readInt();
		}
	}

	public static class CrwsSearchGlobalListItemsResult extends CrwsResult<CrwsSearchGlobalListItemsParam> {
		/**
		 * Null for error results; otherwise the parsed data array, kept in the order of the reply.
		 */
		private final ImmutableList<CrwsPlaces.CrwsGlobalListItemInfo> globalListItems;

		public 
    CrwsSearchGlobalListItemsResult(final CrwsSearchGlobalListItemsParam param, final ITaskError error,
				final ImmutableList<CrwsPlaces.CrwsGlobalListItemInfo> globalListItems) {
			super(param, error);
			this.globalListItems = globalListItems;
		}

		public CrwsSearchGlobalListItemsResult(final CrwsSearchGlobalListItemsParam param, final JSONObject response)
				throws JSONException {
			super(param, response);
			if (isValidResult()) {
				final ImmutableList.Builder<CrwsPlaces.CrwsGlobalListItemInfo> builder = new 
						ImmutableList.Builder<CrwsPlaces.CrwsGlobalListItemInfo>();
				final JSONArray globalListItemsJson = JSONUtils.getJSONArrayOrEmpty(response, "data");
				// Each element must be a JSON object; an entry of any other kind throws
				// JSONException out of the constructor.
				for (int i = 0; i < globalListItemsJson.length(); i++) {
					builder.add(new CrwsPlaces.CrwsGlobalListItemInfo(globalListItemsJson.getJSONObject(i)));
				}
				globalListItems = builder.build();
			} else {
				globalListItems = null;
			}
		}

		@Override
		public void save(final ApiDataOutput dest, final int flags) {
			super.save(dest, flags);
			if (isValidResult()) {
				// Written only when valid; the reading constructor repeats the isValidResult check
				// after super(source) restores the error, so the list is read exactly when it was
				// written.
				dest.writeList(globalListItems, flags);
			}
		}

		public static final ApiCreator<CrwsSearchGlobalListItemsResult> CREATOR = new ApiCreator<CrwsSearchGlobalListItemsResult>() {
			@Override
			public CrwsSearchGlobalListItemsResult create(final ApiDataInput source) {
				return new CrwsSearchGlobalListItemsResult(source);
			}

			@Override
			public CrwsSearchGlobalListItemsResult[] newArray(final int size) {
				return new CrwsSearchGlobalListItemsResult[size];
			}
		};

		public CrwsSearchGlobalListItemsResult(final ApiDataInput source) {
			super(source);
			if (isValidResult()) {
				globalListItems = source.readList(CrwsPlaces.CrwsGlobalListItemInfo.CREATOR);
			} else {
				globalListItems =  null;
			}
		}

		public ImmutableList<CrwsPlaces.CrwsGlobalListItemInfo> getGlobalListItems() {
			return globalListItems;
		}
	}

	/**
	 * Request for the global list item at a coordinate point, with an optional pointType path
	 * segment.
	 */
	public static class CrwsPointToGlobalListItemParam extends CrwsParam {
		private final int pointType;
		private final double coorX;
		private final double coorY;

		public CrwsPointToGlobalListItemParam(final int pointType, final double coorX, final double coorY) {
			this.pointType = pointType;
			this.coorX = coorX;
			this.coorY = coorY;
		}

		@Override
		protected void addPathSegments(final ICrwsContext context, final ITask task, final List<String> pathSegments) {
			// pointType 0 leaves the path at pointToGlobalListItem; any other value is appended as
			// its own segment.
			pathSegments.add("pointToGlobalListItem");
			if (pointType != 0) {
				pathSegments.add(String.valueOf(pointType));
			}
		}

		@Override
		protected void addQueryParams(final ICrwsContext context, final ITask task,
				final Map<String, String> queryParams) {
			// Locale.ENGLISH keeps '.' as the decimal mark whatever the device locale, and %.06f
			// fixes six decimals, so 17.5871 is sent as "17.587100". Digits beyond the sixth are
			// rounded away in the request but still count in equals.
			queryParams.put("coorX", String.format(Locale.ENGLISH, "%.06f", coorX));
			queryParams.put("coorY", String.format(Locale.ENGLISH, "%.06f", coorY));
		}

		@Override
		public void save(final ApiDataOutput dest, final int flags) {
			// Coordinates are saved as full doubles rather than as the six-decimal strings, so a
			// reloaded param compares equal to the one that was saved.
			dest.writeInt(pointType);
			dest.writeDouble(coorX);
			dest.writeDouble(coorY);
		}

		@Override
		protected CrwsPointToGlobalListItemResult parseResult(final ICrwsContext context, final ITask task,
				final JSONObject response) throws JSONException {
			return new CrwsPointToGlobalListItemResult(this, response);
		}

		@Override
		public CrwsPointToGlobalListItemResult createErrorResult(final ICrwsContext context, final ITask task,
				final ITaskError error) {
			return new CrwsPointToGlobalListItemResult(this, error, null);
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			// instanceof is false for null, so a null argument is rejected here.
			if (!(o instanceof CrwsPointToGlobalListItemParam)) {
				return false;
			}

			final CrwsPointToGlobalListItemParam that = (CrwsPointToGlobalListItemParam) o;

			// Coordinates are compared with ==, so only an exact match counts; there is no
			// tolerance.
			return 
  that != null && pointType == that.pointType && coorX == that.coorX && coorY == that.coorY;
		}

		@Override
		public int hashCode() {
			int hashCode = 17;
			hashCode = 29 * hashCode + pointType;
			// Scales by 1E7 and truncates toward zero, so 17.5 contributes 175000000. The int cast
			// saturates at Integer.MAX_VALUE, so every coordinate above about 214.75 contributes
			// the same term. Equal doubles always give equal terms, which keeps hashCode
			// consistent with equals.
			hashCode = 29 * hashCode + (int) (coorX * 1E7);
			hashCode = 29 * hashCode + (int) (coorY * 1E7);
			return hashCode;
		}

		public double getCoorX() {
			return coorX;
		}

		public double getCoorY() {
			return coorY;
		}

		public static final ApiCreator<CrwsPointToGlobalListItemParam> CREATOR = new ApiCreator<CrwsPointToGlobalListItemParam>() {
			@Override
			public CrwsPointToGlobalListItemParam create(final ApiDataInput source) {
				return new CrwsPointToGlobalListItemParam(source);
			}

			@Override
			public CrwsPointToGlobalListItemParam[] newArray(final int size) {
				return new CrwsPointToGlobalListItemParam[size];
			}
		};

		/**
		 * Reads pointType, coorX and coorY in the same order that save writes them.
		 */
		public CrwsPointToGlobalListItemParam(final ApiDataInput source) {
			pointType = source.readInt();
			coorX = source.readDouble();
			coorY = source.readDouble();
		}
	}

	public static class CrwsPointToGlobalListItemResult extends CrwsResult<CrwsPointToGlobalListItemParam> {
		/**
		 * Null for error results, and also for a valid reply whose data entry is missing or is not
		 * a JSON object.
		 */
		private final 
    CrwsPlaces.CrwsGlobalListItemInfo globalListItem;

		public 
    CrwsPointToGlobalListItemResult(final CrwsPointToGlobalListItemParam param, final ITaskError error,
				final CrwsPlaces.CrwsGlobalListItemInfo globalListItem) {
			super(param, error);
			this.globalListItem = globalListItem;
		}

		public CrwsPointToGlobalListItemResult(final CrwsPointToGlobalListItemParam param, final JSONObject response)
				throws JSONException {
			super(param, response);
			if (isValidResult()) {
				// optJSONObject returns null when data is absent or is not an object, so a valid
				// reply can still produce no item.
				final JSONObject globalListItemJson = response.optJSONObject("data");
				if (globalListItemJson != null) {
					globalListItem = 
          new CrwsPlaces.CrwsGlobalListItemInfo(globalListItemJson);
				} else {
					globalListItem = null;
				}
			} else {
				globalListItem = null;
			}
		}

		@Override
		public void save(final ApiDataOutput dest, final int flags) {
			super.save(dest, flags);
			if (isValidResult()) {
				// writeObject/readObject take null, and the item may be null on a valid result.
				dest.writeObject(globalListItem, flags);
			}
		}

		public static final ApiCreator<CrwsPointToGlobalListItemResult> CREATOR = new ApiCreator<CrwsPointToGlobalListItemResult>() {
			@Override
			public CrwsPointToGlobalListItemResult create(final ApiDataInput source) {
				return new CrwsPointToGlobalListItemResult(source);
			}

			@Override
			public CrwsPointToGlobalListItemResult[] newArray(final int size) {
				return new CrwsPointToGlobalListItemResult[size];
			}
		};

		public CrwsPointToGlobalListItemResult(final ApiDataInput source) {
			super(source);
			// super(source) has already restored param, error and receivedAt, so this check agrees
			// with the one save made.
			if (isValidResult()) {
				globalListItem = source.readObject(CrwsPlaces.CrwsGlobalListItemInfo.CREATOR);
			} else {
				globalListItem = null;
			}
		}

		public 
    CrwsPlaces.CrwsGlobalListItemInfo getGlobalListItem() {
			return globalListItem;
		}
	}
}
