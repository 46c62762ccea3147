/*
 * Runs one HTTP request for a background task and turns the reply into a task result.
 * WsParam.execute builds the request through a subclass hook and retries failed attempts on one
 * shared, lazily created client. It copies the body into a stream the subclass supplies, reporting
 * progress and checking for cancellation, then passes the response to parseResponse. WsTextParam
 * buffers the body in memory and decodes it to text, WsUriJsonParam parses that text as JSON from
 * a GET, and WsJsonJsonParam sends a JSON body by POST instead. WsFileParam streams the body to a
 * file and deletes that file on cancel or error.
 */
package com.ralnobex.public_transport.lib.task.ws;

import android.os.SystemClock;
import android.util.Log;

import com.ralnobex.public_transport.crws.CrwsBase;
import com.ralnobex.public_transport.lib.task.TaskCommon;
import com.ralnobex.public_transport.lib.task.TaskErrors.BaseError;
import com.ralnobex.public_transport.lib.task.TaskErrors.ITaskError;
import com.ralnobex.public_transport.lib.task.TaskErrors.TaskException;
import com.ralnobex.public_transport.lib.task.TaskInterfaces;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITask;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskContext;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskParam;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResult;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.lib.utils.LogUtils;
import com.ralnobex.public_transport.lib.utils.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WsBase {

	// -----------------------------------------------------------------------------

	public interface IWsResult extends ITaskResult {
	}

	// -----------------------------------------------------------------------------

	public interface IWsParam extends ITaskParam {

		/**
		 * Builds the result that replaces a parsed one whenever a request fails; execute, the text
		 * and JSON parsers and WsResultDispatcher all produce their error results through it.
		 */
		IWsResult createErrorResult(ITaskContext context, ITask task, ITaskError error);

	}

	// -----------------------------------------------------------------------------

	public static class WsResult<TWsParam extends IWsParam> extends TaskCommon.TaskResult<TWsParam>
			implements IWsResult {

		/**
		 * A result carries both the parameter that produced it and its error, with BaseError.OK
		 * standing for success, as WsFileParam uses it.
		 */
		public WsResult(TWsParam param, ITaskError error) {
			super(param, error);
		}

	}

	// -----------------------------------------------------------------------------

	public abstract static class WsParam extends TaskCommon.TaskParam implements IWsParam {

		/**
		 * One client shared by every WsParam subclass; it is created on the first getHttpClient
		 * call and never replaced, so the timeout of whichever subclass creates it applies to all
		 * later requests.
		 */
		private static HttpClient httpClient = null;

		public WsParam() {
		}

		@Override
		public IWsResult execute(ITaskContext taskContext, ITask task) throws TaskException {

			final String logTag = getLogTag();

			final List<Long> times = new ArrayList<Long>();
			// Start point for the elapsed time logged once the body has been read.
			long startTime = SystemClock.elapsedRealtime();

			InputStream responseInputStream = null;
			{
				// A null return rather than an error result marks a canceled task; every
				// cancellation exit below does the same.
				if (task.isCanceled()) {
					Log.d(logTag, "task canceled (1)");
					return null;
				}

				final HttpUriRequest request = createRequest(taskContext, task);

				// The body is stored unchanged; WsTextParam.parseResponse decompresses it when the
				// reply's Content-Encoding names gzip.
				if (acceptsGzip(taskContext, task)) {
					request.setHeader("Accept-encoding", "gzip");
				}

				// A retry count below 1 still allows one attempt; WsFileParam returns 2, so a
				// failed first attempt sets i to 1, the second attempt runs, and a second failure
				// sets i to 2, which ends the loop with CONNECTION_ERROR.
				final int maxRetries = Math.max(1, getRetryCount(taskContext, task));
				int i = 0;
				HttpResponse response;
				do {
					LogUtils.logDebug(logTag, "retry " + i);

					if (task.isCanceled()) {
						Log.d(logTag, "task canceled (1)");
						abortRequest(taskContext, task, logTag, request, null);
						return null;
					}

					try {
						// The base getHttpClient ignores the attempt index and returns the same
						// shared client each time.
						final HttpClient httpClient = getHttpClient(taskContext, task, i);
						response = httpClient.execute(request);
						final int statusCode = response.getStatusLine().getStatusCode();
						LogUtils.logDebug(logTag, "status code: " + statusCode);
						if (isSuccessStatus(statusCode)) {
							// The stream stays open after the loop; the outer finally closes it on
							// every later exit path.
							responseInputStream = response.getEntity().getContent();
							break;
						}

						// an unexpected status code is not retried
						abortRequest(taskContext, task, logTag, request, null);
						return createErrorResult(taskContext, task, BaseError.INVALID_RESPONSE);
					} catch (SocketTimeoutException ex) {
						LogUtils.logError(logTag, "createResultUncached - timeout (1) - retry: " + i);
					} catch (Exception ex) {
						LogUtils.logException(logTag, "createResultUncached (1) - retry: " + i, ex);
					}

					if (++i >= maxRetries) {
						LogUtils.logDebug(logTag, "too many retries (" + (i - 1) + "), giving up");
						abortRequest(taskContext, task, logTag, request, null);
						return createErrorResult(taskContext, task, BaseError.CONNECTION_ERROR);
					}
				} while (true);

				try {
					// Once a response has arrived, cancellation only stops the task when the
					// subclass is abortable; otherwise the body is still read and parsed.
					if (task.isCanceled() && isAbortable()) {
						Log.d(logTag, "task canceled (3)");
						abortRequest(taskContext, task, logTag, request, null);
						return null;
					}

					if ((response.getEntity() == null)) {
						abortRequest(taskContext, task, logTag, request, null);
						IWsResult result = createErrorResult(taskContext, task, BaseError.INVALID_RESPONSE);
						return result;
					}

					OutputStream output = null;
					try {
						output = createOutputStream(taskContext, task);

						// getContentLength gives a negative value when the length is unknown, so
						// totalBytes is clamped to 1; with 1 the size is not stored below, and
						// reportProgress publishes nothing after the first chunk because
						// processedBytes then exceeds totalBytes.
						final long totalBytes = Math.max(1, response.getEntity().getContentLength());
						// A last report time of 0 lets the initial 0 progress publish as soon as
						// the device has been up 500 ms; the returned time throttles the reports
						// that follow.
						long lastReportTime = reportProgress(taskContext, task, 0, totalBytes, 0);

						final byte[] buffer = new byte[1024];
						if ((totalBytes > 1) && reportsProgress(taskContext, task)) {
							// Only a known length above 1 is stored in the task extras under this
							// key, and only for subclasses that report progress.
							task.getExtras().putLong("PROCESS_BUNDLE_FILE_SIZE", totalBytes);
						}
						long processedBytes = 0;
						while (true) {
							int readBytes = responseInputStream.read(buffer);
							if (readBytes == -1) {
								break;
							}

							processedBytes += readBytes;
							output.write(buffer, 0, readBytes);

							lastReportTime = reportProgress(taskContext, task, processedBytes, totalBytes, lastReportTime);

							// Checked after each chunk of at most 1024 bytes, so a cancel takes
							// effect within one read; onCancelOutputStream lets the subclass
							// discard partial output, as WsFileParam does by deleting the file.
							if (task.isCanceled() && isAbortable()) {
								LogUtils.logDebug(logTag, "task canceled (4)");
								onCancelOutputStream(taskContext, task, output);
								abortRequest(taskContext, task, logTag, request, null);
								return null;
							}
						}

						// Final call after end of stream: with processed equal to total it
						// publishes 10000 regardless of the 500 ms throttle.
						reportProgress(taskContext, task, processedBytes, totalBytes, lastReportTime);
					} catch (Exception ex) {
						LogUtils.logException(logTag, "error while reading response", ex);
						onCancelOutputStream(taskContext, task, output);
						abortRequest(taskContext, task, logTag, request, null);
						// With no output yet, createOutputStream itself failed: a file error.
						IWsResult result = createErrorResult(taskContext, task, output == null ? BaseError.FILE_ERROR : BaseError.CONNECTION_ERROR);
						return result;
					} finally {
						// Flush and close run on every exit from the copy, including cancel and
						// error, and their failures are dropped so they cannot replace the result
						// being returned.
						if (output != null) {
							try {
								output.flush();
							} catch (Exception ex) {
								// ignore
							}
						}

						if (output != null) {
							try {
								output.close();
							} catch (Exception ex) {
								// ignore
							}
						}
					}

					times.add(SystemClock.elapsedRealtime() - startTime);
					final StringBuilder sb = new StringBuilder();
					sb.append("finished, times: ");
					for (int j = 0; j < times.size(); ++j) {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(j + ": " + times.get(j));
					}
					LogUtils.logDebug(logTag, sb.toString());

					// The closed stream is still handed over; WsTextParam reads its buffered
					// bytes, which a ByteArrayOutputStream keeps after close.
					final IWsResult result = parseResponse(taskContext, task, response, output);
					return result;
				} finally {
					// Runs on every exit after the retry loop, closing the stream opened by the
					// successful attempt.
					if (responseInputStream != null) {
						try {
							responseInputStream.close();
						} catch (Exception ex) {
							Log.e(logTag, "inputStream.close() thrown exception");
						}
					}
				}
			}
		}

		/**
		 * Aborts the in-flight request so its connection is released; failures are only logged
		 * because every caller is already returning. When an output stream is passed, the subclass
		 * discards it first.
		 */
		private void abortRequest(ITaskContext taskContext, ITask task, final String logTag,
				final HttpUriRequest request, OutputStream output) {
			if (output != null) {
				try {
					onCancelOutputStream(taskContext, task, output);
				} catch (Exception ex) {
					Log.e(logTag, "abort failed (1)", ex);
				}
			}

			try {
				request.abort();
			} catch (Exception ex) {
				Log.e(logTag, "abort failed (2)", ex);
			}
		}

		protected HttpClient getHttpClient(ITaskContext taskContext, ITask task, int retry) {
			// Locks on CrwsBase.CrwsParam.class, so creating the shared client is serialized with
			// any other code synchronized on that class.
			synchronized (CrwsBase.CrwsParam.class) {
				if (httpClient == null) {
					final SchemeRegistry schemeRegistry = new SchemeRegistry();
					schemeRegistry
							.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(),
							443));

					final BasicHttpParams params = new BasicHttpParams();
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

					// Both the connect and the read timeout come from getTimeout, 60 000 ms unless
					// a subclass overrides it.
					HttpConnectionParams.setConnectionTimeout(params, getTimeout());
					HttpConnectionParams.setSoTimeout(params, getTimeout());

					final SingleClientConnManager cm = new SingleClientConnManager(params,
							schemeRegistry);
					httpClient = new DefaultHttpClient(cm, params);
				}
				return httpClient;
			}
		}

		/**
		 * Subclasses can widen this; any code it rejects makes execute abort the request at once.
		 */
		protected boolean isSuccessStatus(int statusCode) {
			return statusCode == 200;
		}

		protected String getLogTag() {
			// For example WsFileParam logs under "WsParam-WsFileParam".
			return "WsParam-" + getClass().getSimpleName();
		}

		protected abstract IWsResult parseResponse(ITaskContext taskContext, ITask task,
				HttpResponse response, OutputStream output) throws TaskException;

		protected abstract HttpUriRequest createRequest(ITaskContext taskContext, ITask task);

		protected abstract boolean isAbortable();

		protected abstract boolean acceptsGzip(ITaskContext taskContext, ITask task);

		protected abstract boolean reportsProgress(ITaskContext taskContext, ITask task);

		protected abstract OutputStream createOutputStream(ITaskContext taskContext, ITask task)
				throws TaskException;

		protected abstract void onCancelOutputStream(ITaskContext taskContext, ITask task,
				OutputStream output);

		protected abstract int getRetryCount(ITaskContext taskContext, ITask task);

		// progress is reported in units of 1/10000, at most every 500 ms except for the final value
		private long reportProgress(ITaskContext taskContext, ITask task, long processedBytes,
				long totalBytes, long lastProgressTime) {
			// Progress is published as 10000 times processed over total, so 512 of 2048 bytes
			// gives 2500. The method returns now only when it publishes, so the throttle measures
			// from the last published report.
			final long now = SystemClock.elapsedRealtime();

			if (reportsProgress(taskContext, task) && (totalBytes > 0)
					&& (processedBytes <= totalBytes)) {
				if ((processedBytes == totalBytes)
						 || (Math.abs(now - lastProgressTime) >= 500)) {
					task.publishProgress((int) (10000 * processedBytes / totalBytes),
							"WsParam.downloading");
					return now;
				}
			}

			return lastProgressTime;
		}

		@Override
		public TaskInterfaces.ITaskResult handleError(ITaskContext taskContext, ITask task,
				ITaskError taskError) {
			// Errors raised outside execute go through WsResultDispatcher, which ends in this
			// parameter's own createErrorResult.
			return WsResultDispatcher.dispatchError(this, taskContext, task, taskError);
		}

		/**
		 * Read only when the shared client is first built in getHttpClient.
		 */
		public int getTimeout() {
			return 60 * 1000;
		}
	}

	// -----------------------------------------------------------------------------

	public abstract static class WsUriJsonParam extends WsTextParam {

		@Override
		protected IWsResult parseText(ITaskContext taskContext, ITask task, String text) {
			try {
				final JSONObject jsonObject;
				// Whitespace is trimmed first so a reply such as " [1,2]" is still recognized as
				// an array.
				final String trimmedText = text.trim();
				if (trimmedText.startsWith("[")) {
					// a top-level array is wrapped in an object under the key "d"
					final JSONArray jsonArray = new JSONArray(trimmedText);
					jsonObject = new JSONObject();
					// [1,2] thus reaches parseJson as {"d":[1,2]}, so parseJson always receives an
					// object.
					jsonObject.put("d", jsonArray);
				} else {
					jsonObject = new JSONObject(trimmedText);
				}

				return parseJson(taskContext, task, jsonObject);
			} catch (JSONException ex) {
				return createErrorResult(taskContext, task, BaseError.INVALID_RESPONSE);
			}
		}

		protected abstract IWsResult parseJson(ITaskContext taskContext, ITask task,
				JSONObject jsonObject) throws JSONException;

		@Override
		protected HttpUriRequest createRequest(ITaskContext taskContext, ITask task) {
			// The GET has no body, so everything sent must be in the URL from getUrl.
			HttpGet r = new HttpGet(getUrl(taskContext, task));
			r.setHeader("Accept", "application/json");
			return r;
		}

		protected abstract String getUrl(ITaskContext taskContext, ITask task);
	}

	// -----------------------------------------------------------------------------

	public abstract static class WsJsonJsonParam extends WsUriJsonParam {

		private static final String	logTag2	= WsJsonJsonParam.class.getSimpleName();

		@Override
		public HttpUriRequest createRequest(ITaskContext taskContext, ITask task) {
			// Replaces the inherited GET with a POST to the same getUrl, while the reply is still
			// parsed by WsUriJsonParam.parseText.
			HttpPost r = new HttpPost(getUrl(taskContext, task));
			r.setHeader("Accept", "application/json");
			final JSONObject jsonObject;
			try {
				jsonObject = buildJsonBody(taskContext, task);
			} catch (JSONException ex) {
				Log.wtf(logTag2, ex);
				throw new RuntimeException(ex);
			}

			final StringEntity body;
			try {
				body = new StringEntity(jsonObject.toString(), "UTF-8");
			} catch (UnsupportedCharsetException ex) {
				Log.wtf(logTag2, ex);
				throw new RuntimeException(ex);
			}
			// The body is encoded as UTF-8 and explicitly labeled as JSON.
			body.setContentType(new BasicHeader("Content-Type", "application/json"));
			r.setEntity(body);
			return r;
		}

		protected abstract JSONObject buildJsonBody(ITaskContext taskContext, ITask task)
				throws JSONException;
	}

	// -----------------------------------------------------------------------------

	public abstract static class WsTextParam extends WsParam {

		private static final String	logTag	= WsTextParam.class.getSimpleName();

		@Override
		protected IWsResult parseResponse(ITaskContext taskContext, ITask task,
				HttpResponse response, OutputStream output) {

			// Any exception here, including a failed cast or gunzip, ends as INVALID_RESPONSE.
			try {
				final StatusLine statusLine = response.getStatusLine();

				final HttpEntity responseEntity = response.getEntity();
				if (responseEntity == null) {
					Log.e(logTag,
							"Invalid response from server: responseEntity == null, "
									+ statusLine.toString());
					throw new IOException("Invalid response from server: responseEntity == null, "
							+ statusLine.toString());
				}

				String responseText = null;
				final Header contentEncoding = responseEntity.getContentEncoding();
				final String contentCharset = EntityUtils.getContentCharSet(responseEntity);
				// A charset in the Content-Type header wins; without one the bytes are decoded as
				// UTF-8.
				final String charset = contentCharset != null ? contentCharset : HTTP.UTF_8;
				if ((contentEncoding != null) && contentEncoding.getValue().contains("gzip")) {
					LogUtils.logDebug(logTag, "HttpResult gzipped");
					// The cast requires output to be the ByteArrayOutputStream from
					// createOutputStream; a subclass returning another stream type gets
					// INVALID_RESPONSE through the catch.
					responseText = WebUtils.gunzipToString(
							((ByteArrayOutputStream) output).toByteArray(), charset);
				} else {
					responseText = ((ByteArrayOutputStream) output).toString(charset);
				}

				final IWsResult result = parseText(taskContext, task, responseText);
				return result;
			} catch (Exception ex) {
				return createErrorResult(taskContext, task, BaseError.INVALID_RESPONSE);
			}

		}

		@Override
		protected OutputStream createOutputStream(ITaskContext taskContext, ITask task) {
			return new ByteArrayOutputStream();
		}

		/**
		 * Nothing to clean up: the in-memory buffer is simply dropped.
		 */
		@Override
		protected void onCancelOutputStream(ITaskContext taskContext, ITask task,
				OutputStream output) {
		}

		@Override
		protected boolean reportsProgress(ITaskContext taskContext, ITask task) {
			// With no progress, execute also never stores the file size for text replies.
			return false;
		}

		protected abstract IWsResult parseText(ITaskContext taskContext, ITask task, String text);

	}

	// -----------------------------------------------------------------------------

	public static class WsFileParam extends WsParam {

		/**
		 * These three fields also define equality and the hash code.
		 */
		private String	url;
		private String	filePath;
		private String	description;

		public WsFileParam(String url, String filePath, String description) {
			this.url = url;
			this.filePath = filePath;
			this.description = description;
		}

		@Override
		public IWsResult createErrorResult(ITaskContext taskContext, ITask task, ITaskError error) {
			return new WsResult<>(this, error);
		}

		/**
		 * Errors produce a plain WsResult holding this parameter, without going through
		 * WsResultDispatcher.
		 */
		@Override
		public TaskInterfaces.ITaskResult handleError(ITaskContext taskContext, ITask task,
				ITaskError taskError) {
			return createErrorResult(taskContext, task, taskError);
		}

		/**
		 * Cancellation stops the download even after the response has arrived, between chunks.
		 */
		@Override
		public boolean isAbortable() {
			return true;
		}

		/**
		 * Without gzip the file receives the body bytes exactly as sent.
		 */
		@Override
		protected boolean acceptsGzip(ITaskContext taskContext, ITask task) {
			return false;
		}

		@Override
		protected boolean reportsProgress(ITaskContext taskContext, ITask task) {
			return true;
		}

		@Override
		protected HttpUriRequest createRequest(ITaskContext taskContext, ITask task) {
			return new HttpGet(getUrl());
		}

		@Override
		protected OutputStream createOutputStream(ITaskContext taskContext, ITask task)
				throws TaskException {
			try {
				// A failure to open the file is thrown as a TaskException; execute catches it
				// while output is still null and returns FILE_ERROR.
				return new FileOutputStream(getFilePath());
			} catch (IOException ex) {
				throw BaseError.FILE_ERROR.createException(taskContext);
			}
		}

		@Override
		protected void onCancelOutputStream(ITaskContext taskContext, ITask task,
				OutputStream output) {
			try {
				if (output != null) {
					output.close();
				}

				// The partial file is deleted even when output is null, as it is when opening the
				// file failed.
				new File(filePath).delete();
			} catch (Exception ex) {
				Log.e(WsFileParam.class.getSimpleName(), "onCancelOutputStream failed", ex);
			}
		}

		@Override
		protected int getRetryCount(ITaskContext taskContext, ITask task) {
			// Two attempts in all before execute returns CONNECTION_ERROR.
			return 2;
		}

		@Override
		protected IWsResult parseResponse(ITaskContext taskContext, ITask task,
				HttpResponse response, OutputStream output) {
			// The body is already in the file by now, so success needs no parsing.
			return new WsResult<>(this, BaseError.OK);
		}

		public String getUrl() {
			return url;
		}

		public String getFilePath() {
			return filePath;
		}

		@Override
		public int hashCode() {
			// Combines the same three fields that equals compares, so equal parameters hash alike.
			int result = 17;
			result = 29 * result + EqualsUtils.hashOf(url);
			result = 29 * result + EqualsUtils.hashOf(filePath);
			result = 29 * result + EqualsUtils.hashOf(description);
			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof WsFileParam)) {
				return false;
			}
			final WsFileParam other = (WsFileParam) o;
			// Fields are compared null-safely, so two parameters whose descriptions are both null
			// can still be equal.
			return (other != null) && EqualsUtils.equalsNullSafe(url, other.url)
					&& EqualsUtils.equalsNullSafe(filePath, other.filePath)
					&& EqualsUtils.equalsNullSafe(description, other.description);
		}

		@Override
		public String getDescription(ITaskContext taskContext) {
			return description;
		}
	}

}
