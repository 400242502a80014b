package com.selnorix.api;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.handlers.ApiResponseHandler;

/**
 * API request.
 *
 */
class ApiRequest
{
	public String url;

	public RequestParams params;

	public ApiResponseHandler handler;

	/**
	 * Sets url, request params and response handler
	 *
	 * @param url of the api request
	 * @param params of the api request
	 * @param handler of the api request
	 */
	public ApiRequest(String url, RequestParams params, ApiResponseHandler handler)
	{
		this.url = url;
		this.params = params;
		this.handler = handler;
	}
}
