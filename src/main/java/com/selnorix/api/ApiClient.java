/*
 * Singleton that sends form POST requests to the API base URL and attaches a cached access token
 * to each request. The token is kept in a field and in shared preferences. While a "get_token"
 * request is running, other requests wait in pendingRequests, and onTokenUpdate resends them once
 * that request ends. post parses each response with parseJSON and passes the resulting map to the
 * request's ApiResponseHandler. Failures go to handleStatusCode: on 401 it refreshes the token and
 * resends the request at most once, and on 403, 404 or 503 it opens a screen. The credentials used
 * for refreshing are read from SettingsDatabaseAdapter, stored by saveAuth when auth succeeds, and
 * cleared by resetLogins when it fails.
 */
package com.selnorix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.database.SettingsDatabaseAdapter;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.Notifications;
import com.selnorix.application.util.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API Client, singleton class to work with Api returned items
 */
public class ApiClient
{
	/**
	 * Request modes for post: TYPE_SYNC uses syncClient and blocks until the response arrives,
	 * TYPE_ASYNC uses asyncClient; post reports any other value as a crash and sends nothing.
	 */
	public static final int TYPE_SYNC = 1;
	public static final int TYPE_ASYNC = 2;
	/**
	 * Read only by writeToFile to open the log file, so it must be set before writeLog is enabled.
	 */
	public static Context context;
	/**
	 * Name of the preferences file that holds the token; REFERENCE_KEY_TOKEN is the key inside it.
	 */
	protected static final String SHARED_REFERENCE_API = "api";
	protected static final String REFERENCE_KEY_TOKEN = "token";
	private static ApiClient instance;
	/**
	 * Opened on the first logged write and then kept open for later writes.
	 */
	private static OutputStreamWriter outputStreamWriter;
	/**
	 * Set when a "get_token" post starts or when getToken(request) begins a fetch, and cleared by
	 * onTokenUpdate; while it is true, post queues every other request instead of sending it.
	 */
	private boolean requestingToken = false;
	private AsyncHttpClient asyncClient;
	private SyncHttpClient syncClient;
	/**
	 * An empty string means no token is cached, which makes getToken fall back to shared
	 * preferences.
	 */
	private String token = "";
	/**
	 * Requests held while a token is being fetched; onTokenUpdate resends them in insertion order.
	 */
	private ArrayList<ApiRequest> pendingRequests;
	/**
	 * Gates writeToFile; while false, nothing is logged.
	 */
	private boolean writeLog = false;

	/**
	 * Protected ApiClient constructor
	 */
	protected ApiClient()
	{
		asyncClient = new AsyncHttpClient();
		syncClient = new SyncHttpClient();
		token = "";
		pendingRequests = new ArrayList<ApiRequest>();
		// Relaxes StrictMode for the constructing thread, so blocking work there, such as
		// TYPE_SYNC network calls, is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		asyncClient.addHeader("Accept", "text/html");
		// Connect timeout of 4 s, one retry with no pause, and 15 s to wait for a response.
		asyncClient.setConnectTimeout(4000);
		asyncClient.setMaxRetriesAndTimeout(1, 0);
		asyncClient.setResponseTimeout(15000);
		// getInstance assigns instance only after this constructor returns, so the first
		// construction never enters this block; it runs only when a further ApiClient is built
		// while the singleton exists.
		if ( this.getToken().isEmpty() && instance != null ) {
			final SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
			final ApiResponseHandler handlerToken = new ApiResponseHandler();
			String authType = settings.getByGid("auth_type");
			// "social" logins fetch a token with empty credentials and then log in through
			// loginBySocial; any other auth type sends the stored email and password.
			if ( authType.equals("social") ) {
				this.requestToken("", "", new ApiResponseHandler() {
					@Override
					public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success)
					{
						handlerToken.onSuccess(response, error, success);
						String serviceGid = settings.getByGid("social_service_gid");
						String userId = settings.getByGid("social_user_id");
						loginBySocial(serviceGid, userId);
						super.onSuccess(response, error, success);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response)
					{
						handlerToken.onSuccess(statusCode, headers, response);
						super.onSuccess(statusCode, headers, response);
					}

				});
			} else {
				String email = settings.getByGid("email");
				String password = settings.getByGid("password");
				this.requestToken(email, password, handlerToken);
			}
		}
	}

	/**
	 * Logs in through the users_connections module, if it is active
	 */
	private void loginBySocial(String serviceGid, String userId)
	{
		// Both ids must be non-empty, and "users_connections" must be among Base's active modules,
		// before the static login(String, String) method is invoked by reflection. Each reflection
		// failure is reported as a crash and not rethrown.
		if ( !serviceGid.isEmpty() && !userId.isEmpty() ) {
			String[] modules = Base.getActiveModules();
			String module = "users_connections";
			boolean enabled = Arrays.asList(modules).contains(module);
			if ( enabled ) {
				try {
					Class<?> connectionsClass = Class.forName("com.selnorix.dpokeke.modules.users_connections.models.UsersConnections");
					connectionsClass.getDeclaredMethod("login", new Class[] {String.class, String.class}).invoke(null, new Object[] {serviceGid, userId});
				} catch (ClassNotFoundException e) {
					Base.crashReport(e, CrashLoggingLevel.ERROR);
				} catch (NoSuchMethodException e) {
					Base.crashReport(e, CrashLoggingLevel.ERROR);
				} catch (IllegalAccessException e) {
					Base.crashReport(e, CrashLoggingLevel.ERROR);
				} catch (InvocationTargetException e) {
					Base.crashReport(e, CrashLoggingLevel.ERROR);
				}
			}
		}
 	}

	/**
	 * Static Singleton instance of {@link com.selnorix.api.ApiClient#ApiClient() ApiClient} held here for fast referencing
	 */
	public static synchronized ApiClient getInstance()
	{
		// Synchronized so that concurrent first calls cannot build two clients.
		if ( instance == null ) {
			instance = new ApiClient();
		}

		return instance;
	}

	/**
	 * Get an ApiClient Instance
	 */
	public static ApiClient getInstance(Context ctx)
	{
		// The context is checked only when assertions are enabled and is not stored, so this call
		// does not set the static context field.
		assert ctx != null;
		return getInstance();
	}

	/**
	 * Parse JSON response
	 */
	protected Map<String, Object> parseJSON(String JSONResponse)
	{
		// Returns an empty map for a null or empty body and for any parse failure, so callers
		// always get a map.
		Map<String, Object> parsed;

		try {
			if ( JSONResponse == null || JSONResponse.isEmpty() ) {
				Log.e("DATINGAPI", "Empty response (check api output for error)");
				parsed = new HashMap<String, Object>();
			} else {
				// Gson fills a TreeMap, so top-level keys iterate in sorted order.
				Type type = new TypeToken<TreeMap<String, Object>>() {}.getType();
				parsed = new Gson().fromJson(JSONResponse, type);
                // A list under "error" is rewritten as a map keyed by position, and each entry is
                // toasted. For example, {"error":["a","b"]} becomes error = {"0":"a","1":"b"} and
                // shows two toasts.
                if(parsed.containsKey("error")
                    && parsed.get("error") instanceof ArrayList
                ) {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> errorsList = (ArrayList<String>) parsed.get("error");
                    Map<String, Object> errorsMap = new HashMap<>();
                    int index = 0;
                    for(Object error : errorsList) {
                        errorsMap.put(String.valueOf(index++), error);

                        Notifications.getInstance().toast(String.valueOf(error));
                    }
                    parsed.put("error", errorsMap);
                }
			}
		} catch (IllegalStateException e) {
			Base.crashReport(e, CrashLoggingLevel.API);
			parsed = new HashMap<String, Object>();
		} catch (Exception e) {
			Base.crashReport(e, CrashLoggingLevel.API);
			parsed = new HashMap<String, Object>();
		}

		return parsed;
	}

	private void onTokenUpdate()
	{
		// Cleared before resending; otherwise post would see the flag and queue every request
		// again.
		this.requestingToken = false;
		if ( pendingRequests.size() > 0 ) {
			// Emptied first, so a request that a repost queues again is kept
			ArrayList<ApiRequest> requests = new ArrayList<>(pendingRequests);
			pendingRequests.clear();
			for ( ApiRequest request : requests ) {
				// Each request is resent async with repeat false, so it passes the token check in
				// post again.
				post(request);
			}
		}
	}

	/**
	 * Adds a pending request if token is updating now
	 *
	 * @param request
	 */
	private void addPendingRequest(ApiRequest request)
	{
		// ApiRequest does not override equals, so only the same object is skipped; a new
		// ApiRequest with the same url and params is still added.
		if ( !pendingRequests.contains(request) ) {
			pendingRequests.add(request);
		}
	}

	private void clearPendingRequest(ApiRequest request)
	{
		// Empties the whole queue, not only the given request.
		pendingRequests.clear();
	}

	/**
	 * Calls a request to api
	 */
	public void post(String url, RequestParams params, ApiResponseHandler handler)
	{
		this.post(url, params, handler, ApiClient.TYPE_ASYNC, false);
	}

	/**
	 * Calls a request to api
	 * Can be TYPE_SYNC or TYPE_ASYNC.
	 */
	public void post(String url, RequestParams params, ApiResponseHandler handler, int type, boolean repeat)
	{
		// Both lines reach the log only when writeLog is true.
		this.writeToFile("Request: " + url);
		this.writeToFile("Params: " + params.toString());
		this.post(new ApiRequest(url, params, handler), type, repeat);
	}

	/**
	 * Posts the request
	 *
	 * @param request         request to post
	 */
	protected void post(ApiRequest request)
	{
		this.post(request, ApiClient.TYPE_ASYNC, false);
	}

	/**
	 * Posts the request
	 *
	 * @param request         request to post
	 * @param type            type of async or sync
     * @param repeat          is it a repeate of request.
	 */
	protected void post(ApiRequest request, int type, boolean repeat)
	{
		// When offline the request is dropped, not queued, and its handler gets no callback; only
		// ConnectActivity opens.
		if ( !Utils.isConnectedToInternet() ) {
			Base.getInstance().startBaseActivity("ConnectActivity");
		} else {
			// A token request skips the token check and marks a fetch as running, so requests
			// posted after it wait in the queue.
			if ( "get_token".equals(request.url) ) {
				this.requestingToken = true;
			} else {
				// Queued requests get no handler callback until onTokenUpdate resends them.
				if ( requestingToken ) {
					this.addPendingRequest(request);
					return;
				}
				// When no token is cached, getToken(request) has already queued this request and
				// started a fetch, so sending stops here.
				if ( this.getToken(request).isEmpty() ) {
					Log.e("DATINGAPI", "Can't get token");
					return;
				}
				// Adds the token to the request's own params object, so a resend of the same
				// ApiRequest carries the latest token.
				request.params.put("token", this.getToken());
			}
			// Captures the token this send used, so handleStatusCode can tell whether the token
			// changed before a 401 came back.
			final String token = this.getToken();
			AsyncHttpResponseHandler handler = new TextHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, String JSON)
				{
					writeToFile("Response (" + (JSON == null ? 0 : JSON.getBytes().length) + " bytes): " + JSON);
					Map<String, Object> response = parseJSON(JSON);
					// The handler receives the parsed map first and then the raw body.
					request.handler.onSuccess(response);
					request.handler.onSuccess(statusCode, headers, JSON);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String JSON, Throwable error)
				{
					// Keeps the error text non-empty. For example, a 401 with no body gives error
					// = "<throwable message>(Fail. null response)".
					if ( JSON == null || JSON.isEmpty() ) {
						JSON = "Fail. null response";
					}
					Map<String, Object> resp = new HashMap<String, Object>();
					resp.put("error", error.getMessage() + "("+JSON+")");
					// The handler hears of the failure before status handling, which may resend
					// the request with this same handler, so one handler can see onFailure and
					// then a later onSuccess.
					request.handler.onFailure(resp);
					handleStatusCode(statusCode, request.url, request.params, token, request.handler, repeat);
				}

				@Override
				public void onFinish()
				{
					request.handler.onFinish();
				}
			};
			try {
				// Params are left out of the log, they carry the token and credentials
				if ( ApiClient.TYPE_SYNC == type ) {
					Log.d("REQUEST", Base.getInstance().getApiUrl() + request.url);
					// In synchronous mode the callbacks run on the calling thread, while
					// syncClient blocks until the response is handled.
					handler.setUseSynchronousMode(true);
					this.syncClient.post(Base.getInstance().getApiUrl() + request.url, request.params, handler);
				} else if ( ApiClient.TYPE_ASYNC == type ) {
					Log.d("REQUEST", Base.getInstance().getApiUrl() + request.url);
					handler.setUseSynchronousMode(false);
					this.asyncClient.post(Base.getInstance().getApiUrl() + request.url, request.params, handler);
				} else {
					// An unknown type sends nothing, and the handler gets no callback.
					Base.crashReport(new Exception("Wrong request type"),
						CrashLoggingLevel.ERROR);
				}
			}catch (Exception e) {
				// Exceptions thrown while building or sending are reported only; the handler is
				// not told.
				Base.crashReport(e, CrashLoggingLevel.API);
			}
		}
	}

	/**
	 * Scanning statuses to do something specific
	 *
	 * @param statusCode
	 * @param url
	 * @param params
	 * @param token
	 * @param handler
     * @param repeat It is not a first try to fix fail situation
	 */
	private void handleStatusCode(int statusCode, final String url, final RequestParams params, final String token, final ApiResponseHandler handler, final boolean repeat)
	{
		// Status codes not listed below get nothing beyond the onFailure already delivered in
		// post.
		switch ( statusCode ) {
			case 401:
				// A refused token request is not answered with another one for the same credentials
				if ( "get_token".equals(url) ) {
					break;
				}
				// A fetch is already running, so the request is queued as new and resent by
				// onTokenUpdate with repeat false.
				if
					(
					this.requestingToken
				)
				{
					this.addPendingRequest(new ApiRequest(url, params, handler));
				} else if
					(
					!token.equals(this.getToken())
				)
                {
                    // token has changed since the request was sent, so just repeat it once
                    if(!repeat) {
                        this.post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
                    }
				} else {
					// Get a new token, then try to post api request again
					final ApiResponseHandler handlerToken = new ApiResponseHandler() {
						@Override
						public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success)
						{
							super.onSuccess(response, error, success);
							Base.getInstance().init(new MobileResponseHandler() {
								@Override public void onSuccess()
								{
                                    if(!repeat) {
                                        // repeat is the failed request's flag, so a request that
                                        // was already a retry triggers a token refresh but is not
                                        // sent a third time.
                                        post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
                                    }
								}

								@Override public void onFailure(String[] errors)
								{
                                    if(!repeat) {
                                        post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
                                    }
								}
							});
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response)
						{
							super.onSuccess(statusCode, headers, response);
							Base.getInstance().init(new MobileResponseHandler() {
								@Override public void onSuccess()
								{
                                    if(!repeat) {
                                        post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
                                    }
								}

								@Override public void onFailure(String[] errors)
								{
                                    if(!repeat) {
                                        post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
                                    }
								}
							});
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONArray response)
						{
							super.onSuccess(statusCode, headers, response);
							Base.getInstance().init(new MobileResponseHandler() {
								@Override public void onSuccess()
								{
                                    if(!repeat) {
                                        post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
                                    }
								}

								@Override public void onFailure(String[] errors)
								{
                                    if(!repeat) {
                                        post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
                                    }
								}
							});
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseString)
						{
							super.onSuccess(statusCode, headers, responseString);
							Base.getInstance().init(new MobileResponseHandler() {
								@Override public void onSuccess()
								{
                                    if(!repeat) {
                                        post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
                                    }
								}

								@Override public void onFailure(String[] errors)
								{
                                    if(!repeat) {
                                        post(new ApiRequest(url, params, handler), ApiClient.TYPE_ASYNC, true);
                                    }
								}
							});
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
						{
							super.onFailure(statusCode, headers, throwable, errorResponse);
							handler.onFailure(statusCode, headers, throwable, errorResponse);
							handler.onFailure(parseJSON(errorResponse.toString()));
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse)
						{
							super.onFailure(statusCode, headers, throwable, errorResponse);
							handler.onFailure(statusCode, headers, throwable, errorResponse);
							handler.onFailure(parseJSON(errorResponse.toString()));
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
						{
							super.onFailure(statusCode, headers, responseString, throwable);
							handler.onFailure(statusCode, headers, responseString, throwable);
							handler.onFailure(parseJSON(responseString));
						}
					};

					// Chooses credentials the same way as the constructor. The token request goes
					// out as "get_token", which sets requestingToken, so other requests queue
					// until it finishes.
					final SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
					String authType = settings.getByGid("auth_type");
					if ( authType.equals("social") ) {
						this.requestToken("", "", new ApiResponseHandler() {
							@Override
							public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success)
							{
								handlerToken.onSuccess(response, error, success);
								String serviceGid = settings.getByGid("social_service_gid");
								String userId = settings.getByGid("social_user_id");
								loginBySocial(serviceGid, userId);
								super.onSuccess(response, error, success);
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response)
							{
								handlerToken.onSuccess(statusCode, headers, response);
								super.onSuccess(statusCode, headers, response);
							}

						});
					} else {
						String email = settings.getByGid("email");
						String password = settings.getByGid("password");
						this.requestToken(email, password, handlerToken);
					}
				}
				break;
			case 403:
				// 403 opens the users login screen, 404 the error screen and 503 the connect
				// screen; none of them resends the request.
				Log.e("DATINGAPI", "403: " + url);
				Base.getInstance().startModuleActivity("users", "LoginActivity");
				break;
			case 404:
				Log.e("DATINGAPI", "404: " + url);
				Base.getInstance().startBaseActivity("ErrorActivity");
				break;
			case 503:
				Log.e("DATINGAPI", "503: " + url);
				Base.getInstance().startBaseActivity("ConnectActivity");
				break;
		}
	}

	/**
	 * Returns current cached API access token if exists
	 */
	public String getToken()
	{
		// Preferences are read on every call while the field is empty; after a non-empty value is
		// cached, only setToken or saveToken changes it.
		if ( this.token.isEmpty() ) {
			SharedPreferences prefs = Base.getApplicationSharedPreferences(
				ApiClient.SHARED_REFERENCE_API,
				Context.MODE_PRIVATE
			);
			String t = prefs.getString(ApiClient.REFERENCE_KEY_TOKEN, "");
			if ( !t.isEmpty() ) {
				this.token = t;
			}
		}
		return this.token;
	}

	/**
	 * Returns current cached API access token if exists
	 * Else stops the request and tries to create a new token. But call the request after token creating was done
	 */
	public String getToken(ApiRequest request)
	{
		// If no token is cached, this sets requestingToken, queues the request and starts a token
		// fetch, then returns the empty string so post stops. The queued request is resent by
		// onTokenUpdate. If a token exists, it is returned with no side effects.
		String currentToken = this.getToken();
		if ( currentToken.isEmpty() ) {
			this.requestingToken = true;
			this.addPendingRequest(request);

			final ApiResponseHandler handlerToken = new ApiResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response)
				{
					super.onSuccess(statusCode, headers, response);
				}

			};
			final SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
			String authType = settings.getByGid("auth_type");
			if ( authType.equals("social") ) {
				this.requestToken("", "", new ApiResponseHandler() {
					@Override
					public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success)
					{
						handlerToken.onSuccess(response, error, success);
						String serviceGid = settings.getByGid("social_service_gid");
						String userId = settings.getByGid("social_user_id");
						loginBySocial(serviceGid, userId);
						super.onSuccess(response, error, success);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response)
					{
						handlerToken.onSuccess(statusCode, headers, response);
						super.onSuccess(statusCode, headers, response);
					}

				});
			} else {
				String email = settings.getByGid("email");
				String password = settings.getByGid("password");
				this.requestToken(email, password, handlerToken);
			}
		}
		return currentToken;
	}

	/**
	 * Sets current cached API access token
	 */
	public void setToken(String tok)
	{
		// Changes only the in-memory cache; saveToken also persists the value.
		this.token = tok;
	}

	/**
	 * Requests to get a token
	 *
	 * @param email
	 * @param password
	 * @param handler
	 */
	public void requestToken(String email, String password, ApiResponseHandler handler)
	{
		// Wraps the caller's handler: on success it stores the token from data.token. Every
		// callback shown then calls the caller's handler before onTokenUpdate, so the caller sees
		// the result before queued requests go out. Failures also release the queue, even though
		// no new token was saved.
		this.auth(email, password, new ApiResponseHandler() {
			@Override
			public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success)
			{
				if ( response.containsKey("data") ) {
					Map<String, Object> data = null;
					try {
						// The parsed "data" value is cast to a map; a failed cast is reported and
						// leaves data null, which then falls into the "Can not fetch" branch.
						data = (Map<String, Object>) response.get("data");
					}catch (Exception e) {
						Base.crashReport(e, CrashLoggingLevel.API);
					}
					if ( data != null && data.containsKey("token") ) {
						saveToken(String.valueOf(data.get("token")));
					} else {
						Log.e("DATINGAPI", "Can not fetch api token from response");
					}
				} else {
					Log.e("DATINGAPI", "Can not fetch api token from response");
				}
				handler.onSuccess(response, error, success);
				super.onSuccess(response, error, success);
				onTokenUpdate();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
                try{
                    // A missing data object or token throws JSONException, which is reported; the
                    // handlers are still called and the queue is still released.
                    String token = response.getJSONObject("data").getString("token");
                    saveToken(token);
                } catch(JSONException e){
                    Base.crashReport(e, CrashLoggingLevel.API);
                }

				handler.onSuccess(statusCode, headers, response);
				super.onSuccess(statusCode, headers, response);
				onTokenUpdate();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				handler.onFailure(statusCode, headers, throwable, errorResponse);
				super.onFailure(statusCode, headers, throwable, errorResponse);
				onTokenUpdate();
			}

			@Override
			public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success)
			{
				handler.onFailure(response, error, success);
				super.onFailure(response, error, success);
				onTokenUpdate();
			}
		});
	}

	/**
	 * Saves access token to shared preferences
	 */
	public void saveToken(String token)
	{
		SharedPreferences settings = Base.getApplicationSharedPreferences(
			ApiClient.SHARED_REFERENCE_API,
			Context.MODE_PRIVATE
		);
		SharedPreferences.Editor editor = settings.edit();
		// clear wipes every key in the "api" preferences file, leaving the token as its only
		// entry.
		editor.clear();
		editor.putString(ApiClient.REFERENCE_KEY_TOKEN, token);
		// apply writes to disk in the background, so the in-memory copy is also set next so that
		// getToken returns the new token at once.
		editor.apply();
		this.setToken(token);
	}

	private void saveAuth(String email, String password)
	{
		// Stores credentials only when both are non-empty, so a social token request made with
		// empty strings leaves the stored settings unchanged. An empty getByGid result is treated
		// as a missing row, which is inserted.
		if ( !email.isEmpty() && !password.isEmpty() ) {
			SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
			
			if ( !settings.getByGid("auth_type").isEmpty() ) {
				settings.update("auth_type", "email");
			} else {
				settings.insert("auth_type", "email");
			}
			if ( !settings.getByGid("email").isEmpty() ) {
				settings.update("email", email);
			} else {
				settings.insert("email", email);
			}
			if ( !settings.getByGid("password").isEmpty() ) {
				settings.update("password", password);
			} else {
				settings.insert("password", password);
			}
		}
	}

	/**
	 * Requests to auth by "email" method
	 */
	public void auth(final String email, final String password, final ApiResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		// Credentials are sent only when both are present; otherwise "get_token" is posted with no
		// email or password.
		if ( !email.isEmpty() && !password.isEmpty() ) {
			params.add("email", email);
			params.add("password", password);
		}
		this.post(new ApiRequest("get_token", params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success)
			{
				// A successful auth makes "email" the stored auth type, together with these
				// credentials.
				saveAuth(email, password);
				handler.onSuccess(response, error, success);
				super.onSuccess(response, error, success);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				saveAuth(email, password);
				handler.onSuccess(statusCode, headers, response);
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				// A failed auth clears the stored logins, so later token refreshes send empty
				// credentials.
				resetLogins();
				handler.onFailure(statusCode, headers, throwable, errorResponse);
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success)
			{
				resetLogins();
				handler.onFailure(response, error, success);
				super.onFailure(response, error, success);
			}
		}), ApiClient.TYPE_ASYNC, false);
	}

	public void getProperty(String name, ApiResponseHandler handler)
	{
		RequestParams params = new RequestParams();
        params.put("gid", name);
		// Sent async with the token added by post; the caller's handler receives the whole
		// response.
		this.post(new ApiRequest("properties/get_property", params, handler));
	}

	public void getPaymentSystem(String systemGid, final ApiResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		params.put("system_gid", systemGid);
		this.post(new ApiRequest("payments/get_system", params, new ApiResponseHandler() {
			@Override
			public void onSuccess(Map<String, Object> response)
			{
				// Unwraps "data" before passing it to the caller; a response without "data" is
				// passed to onFailure as a whole.
				if ( response.containsKey("data") ) {
					handler.onSuccess((Map<String, Object>) response.get("data"));
				} else {
					handler.onFailure(response);
				}
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Map<String, Object> response)
			{
				handler.onFailure(response);
				super.onFailure(response);
			}

		}));
	}

	public void getCurrencies(ApiResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		// The body carries only the token that post adds.
		this.post(new ApiRequest("payments/get_currencies", params, handler), ApiClient.TYPE_ASYNC, false);
	}

	public static void resetLogins()
	{
		// Resets auth_type to "email" and blanks the email, password and both social ids, updating
		// each row that exists and inserting any that is missing.
		SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
		String authType = settings.getByGid("auth_type");
		if ( !authType.isEmpty() ) {
			settings.update("auth_type", "email");
		} else {
			settings.insert("auth_type", "email");
		}
		if ( !settings.getByGid("email").isEmpty() ) {
			settings.update("email", "");
		} else {
			settings.insert("email", "");
		}
		if ( !settings.getByGid("password").isEmpty() ) {
			settings.update("password", "");
		} else {
			settings.insert("password", "");
		}
		if ( !settings.getByGid("social_service_gid").isEmpty() ) {
			settings.update("social_service_gid", "");
		} else {
			settings.insert("social_service_gid", "");
		}
		if ( !settings.getByGid("social_user_id").isEmpty() ) {
			settings.update("social_user_id", "");
		} else {
			settings.insert("social_user_id", "");
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	private void writeToFile(String data)
	{
		if (this.writeLog) {
			try {
				if (this.outputStreamWriter == null) {
					// MODE_PRIVATE truncates the file when it is opened, so each new writer starts
					// an empty log.
					this.outputStreamWriter = new OutputStreamWriter(
							this.context.openFileOutput("response_log.txt", Context.MODE_PRIVATE));
				}
				// A blank line separates successive entries.
				data += "\n\n";
				this.outputStreamWriter.write(data);
			} catch (IOException e) {
				Base.crashReport(e, CrashLoggingLevel.WARNING);
			}
		}
	}
}
