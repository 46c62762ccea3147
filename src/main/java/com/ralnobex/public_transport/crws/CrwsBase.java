/*
 * Shared base for CRWS requests and results. CrwsParam builds each request URL from a configurable
 * base URL, the fixed path segments api and TR_Izmir, the subclass's own segments, and the query
 * parameters userId, lang and the subclass's own. It hands out one lazily created HttpClient
 * shared by every param, and routes JSON replies and errors to the subclass's typed parseResult
 * and createErrorResult. CrwsResult records its creation time on the elapsedRealtime clock for a
 * one-minute freshness check and takes its error from the reply via CrwsError.parseError. Results
 * and errors persist themselves with save and are rebuilt by reading constructors that consume
 * fields in the same order.
 */
package com.ralnobex.public_transport.crws;

import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;

import com.ralnobex.public_transport.lib.base.ApiBase.ApiCreator;
import com.ralnobex.public_transport.lib.base.ApiBase.ApiParcelable;
import com.ralnobex.public_transport.lib.base.ApiBase.IApiParcelable;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataInput;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataOutput;
import com.ralnobex.public_transport.lib.task.TaskErrors.BaseError;
import com.ralnobex.public_transport.lib.task.TaskErrors.ITaskError;
import com.ralnobex.public_transport.lib.task.TaskErrors.TaskError;
import com.ralnobex.public_transport.lib.task.TaskInterfaces;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITask;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskContext;
import com.ralnobex.public_transport.lib.task.ws.WsBase.IWsParam;
import com.ralnobex.public_transport.lib.task.ws.WsBase.IWsResult;
import com.ralnobex.public_transport.lib.task.ws.WsBase.WsResult;
import com.ralnobex.public_transport.lib.task.ws.WsBase.WsUriJsonParam;
import com.ralnobex.public_transport.lib.utils.JSONUtils;
import com.ralnobex.public_transport.lib.utils.LogUtils;
import com.ralnobex.utils.SecretsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class CrwsBase {
	/**
	 * Static synchronized, so callers serialize on CrwsBase.class. The value is the language code
	 * as a decimal string.
	 */
	public static synchronized String getLang(ICrwsContext context) {
		// Maps the current locale's language through CrwsUtils.getLangCode and renders the
		// returned int in decimal; getUrl sends that string as lang.
		return Integer.toString(CrwsUtils.getLangCode(context.getAndroidContext().getResources().getConfiguration().locale.getLanguage()));
	}

	public interface ICrwsContext extends ITaskContext {
	}

	public interface ICrwsResult extends IWsResult, IApiParcelable {
	}

	public abstract static class CrwsResult<T extends ICrwsParam> extends WsResult<T> implements ICrwsResult {
		/**
		 * The elapsedRealtime value in milliseconds at construction; it is saved and restored with
		 * the result and read only by isFresh.
		 */
		private final long receivedAt;

		public CrwsResult(T param, ITaskError error) {
			super(param, error);
			this.receivedAt = SystemClock.elapsedRealtime();
		}

		public CrwsResult(T param, JSONObject response) {
			// The error comes from the reply body itself, so an HTTP reply can still produce a
			// failed result.
			super(param, CrwsError.parseError(response));
			this.receivedAt = SystemClock.elapsedRealtime();
		}

		public CrwsResult(ApiDataInput source) {
			// Reads param, error, then receivedAt, which is the order save uses.
			super((T) source.readObject(), (ITaskError) source.readObject());
			this.receivedAt = source.readLong();
		}

		@Override
		public int describeContents() {
			return ApiParcelable.defaultDescribeContents();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			ApiParcelable.writeObjectToParcel(this, dest, flags);
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			// Subclasses call this first and then append their payload, so their reading
			// constructors must call super(source) before reading anything of their own.
			dest.writeObject(getParam(), flags);
			dest.writeObject(getError(), flags);
			dest.writeLong(receivedAt);
		}

		@Override
		public boolean canRetry() {
			// The retry decision is left entirely to the error's own isRetryable.
			return getError().isRetryable();
		}

		// a result counts as fresh for one minute after it was created
		@Override
		public boolean isFresh() {
			// Example: a result created at 10,000 ms and checked at 69,999 ms gives 59,999 <
			// 60,000, so it is fresh; at 70,000 ms it is stale. Math.abs makes a receivedAt that
			// lies ahead of the current clock count by its distance as well.
			return Math.abs(SystemClock.elapsedRealtime() - receivedAt) < 
					TimeUnit.MINUTES.toMillis(1);
		}
	}

	public interface ICrwsParam extends IWsParam, IApiParcelable {
		/**
		 * An interface constant read once from SecretsManager when the interface is initialized;
		 * getUrl sends it as userId and masks it in the logged URL.
		 */
		public static final String userId = SecretsManager.getInstance().getThirdSecret();
	}

	public abstract static class CrwsParam extends WsUriJsonParam implements ICrwsParam {
		/**
		 * Holds the simple name CrwsParam; getKey returns it for every param, whatever its
		 * subclass.
		 */
		public static String tag;
		static {
			tag = CrwsParam.class.getSimpleName();
		}

		@Override
		public int describeContents() {
			return ApiParcelable.defaultDescribeContents();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			ApiParcelable.writeObjectToParcel(this, dest, flags);
		}

		@Override
		protected ICrwsResult parseJson(ITaskContext context, ITask task, JSONObject response) throws JSONException {
			// Narrows the generic context to ICrwsContext so subclasses receive typed parseResult
			// calls; any other kind of context fails the cast with ClassCastException.
			return parseResult((ICrwsContext) context, task, response);
		}

		protected abstract ICrwsResult parseResult(ICrwsContext context, ITask task, JSONObject response)
				throws JSONException;

		@Override
		public ICrwsResult createErrorResult(ITaskContext context, ITask task, ITaskError error) {
			return createErrorResult((ICrwsContext) context, task, error);
		}

		public abstract ICrwsResult createErrorResult(ICrwsContext context, ITask task, ITaskError error);

		@Override
		protected boolean isAbortable() {
			return false;
		}

		@Override
		protected boolean acceptsGzip(ITaskContext context, ITask task) {
			return true;
		}

		@Override
		protected String getUrl(ITaskContext taskContext, ITask task) {
			ICrwsContext context = (ICrwsContext) taskContext;
			
			List<String> pathSegments = buildPathSegments(context, task);
			HashMap<String, String> queryParams = new HashMap<String, String>();
			// userId and lang are put in first, so addQueryParams could replace them by reusing a
			// key. HashMap iteration order is unspecified, so the query parameters can appear in
			// any order. Example: a timetable-object search with objectType 3 gives the base URL
			// plus api/TR_Izmir/timetableObjects/3, with userId, lang, mask, searchMode,
			// ttInfoDetails and maxCount as query parameters.
			queryParams.put("userId", userId);
			queryParams.put("lang", CrwsBase.getLang(context));
			addQueryParams(context, task, queryParams);

			Uri.Builder uriBuilder = Uri.parse(getBaseUrl()).buildUpon();
			for (String pathSegment : pathSegments) {
				uriBuilder.appendPath(pathSegment);
			}
			for (Entry<String, String> queryParam : queryParams.entrySet()) {
				uriBuilder.appendQueryParameter(queryParam.getKey(), queryParam.getValue());
			}

			// appendQueryParameter stores each value encoded, so the masking below looks for
			// Uri.encode(userId) rather than the raw value; an empty userId skips the replacement.
			String url = uriBuilder.build().toString();
			// the user id is a secret, so it is masked in the log
			String loggedUrl = TextUtils.isEmpty(userId) ? url : url.replace(Uri.encode(userId), "***");
			LogUtils.logDebug(CrwsParam.class.getSimpleName(), loggedUrl);

			return url;
		}

		protected String getBaseUrl() {
			// The trnava.crws.url system property overrides the built-in default; path segments
			// are appended after any path the base URL already has.
			return System.getProperty("trnava.crws.url", "https://transit-api.example/");
		}

		protected ArrayList<String> buildPathSegments(ICrwsContext context, ITask task) {
			ArrayList<String> pathSegments = new ArrayList<String>();
			// Every request path starts with api and TR_Izmir, before the subclass's segments.
			pathSegments.add("api");
			pathSegments.add("TR_Izmir");
			addPathSegments(context, task, pathSegments);
			return pathSegments;
		}

		protected abstract void addPathSegments(ICrwsContext context, ITask task, List<String> pathSegments);

		protected abstract void addQueryParams(ICrwsContext context, ITask task, Map<String, String> queryParams);

		@Override
		protected int getRetryCount(ITaskContext context, ITask task) {
			return 1;
		}

		@Override
		public String getKey(ITaskContext context) {
			return tag;
		}

		private static HttpClient sharedHttpClient = null;

		@Override
		protected HttpClient getHttpClient(ITaskContext context, ITask task, int retryCount) {
			// Lazily builds one client shared by every CrwsParam, under the class lock so that
			// concurrent first calls still create only one. Its timeouts come from getTimeout of
			// whichever param creates it; later params reuse that client regardless of their own
			// timeout.
			synchronized (CrwsParam.class) {
				if (sharedHttpClient == null) {
					final SchemeRegistry schemeRegistry = new SchemeRegistry();
					// Only http on port 80 and https on port 443 are registered; a base URL with
					// any other scheme has no socket factory here.
					schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

					final HttpParams params = new BasicHttpParams();
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, "UTF-8");
					HttpConnectionParams.setConnectionTimeout(params, getTimeout());
					HttpConnectionParams.setSoTimeout(params, getTimeout());

					// SingleClientConnManager manages a single connection at a time, so requests
					// sharing this client do not get separate parallel connections.
					ClientConnectionManager connManager = new SingleClientConnManager(params, schemeRegistry);
					sharedHttpClient = new DefaultHttpClient(connManager, params);
				}
				return sharedHttpClient;
			}
		}

		@Override
		protected boolean isSuccessStatus(int status) {
			// Status 500 is accepted in addition to whatever statuses the base class accepts.
			return status == 500 || super.isSuccessStatus(status);
		}
	}

	public static class CrwsError extends TaskError {
		private final String exceptionCode;
		private final String exceptionMessage;

		public CrwsError(String exceptionCode, String exceptionMessage) {
			super();
			this.exceptionCode = exceptionCode;
			this.exceptionMessage = exceptionMessage;
		}

		@Override
		public CharSequence getMessage(TaskInterfaces.ITaskContext context) {
			// The message is treated as HTML and converted to styled text; exceptionCode is not
			// part of what is shown.
			return Html.fromHtml(exceptionMessage);
		}

		public static ITaskError parseError(JSONObject resultJson) {
			String exceptionCode = JSONUtils.getStringOrEmpty(resultJson, "exceptionCode");
			String exceptionMessage = JSONUtils.getStringOrEmpty(resultJson, "exceptionMessage");

			// The reply counts as OK only when both fields are empty; a code without a message, or
			// a message without a code, still yields a CrwsError.
			if (TextUtils.isEmpty(exceptionCode) && TextUtils.isEmpty(exceptionMessage)) {
				return BaseError.OK;
			}

			return new CrwsError(exceptionCode, exceptionMessage);
		}

	    /**
	     * Factory that rebuilds a CrwsError from ApiDataInput through the reading constructor
	     * above.
	     */
	    public static final ApiCreator<CrwsError> CREATOR = new ApiCreator<CrwsError>() {
		  @Override
		  public CrwsError create(ApiDataInput source) {
		      return new CrwsError(source);
		  }

		  @Override
		  public CrwsError[] newArray(int size) {
		      return new CrwsError[size];
		  }
	    };

        /**
         * Reads code then message, matching save.
         */
        public CrwsError(ApiDataInput source) {
        	exceptionCode = source.readString();
        	exceptionMessage = source.readString();
        }

        @Override
        public void save(ApiDataOutput dest, int flags) {
            // Only the two strings are persisted, and the reading constructor consumes them in
            // this same order.
            dest.writeString(exceptionCode);
            dest.writeString(exceptionMessage);
        }
	}
}
