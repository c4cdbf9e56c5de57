// Stand-in for IS's HTTPState: an HTTP request's URL and header.
package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;

import java.util.Map;

public class HTTPState {

	private final String requestUrl;
	private final HttpHeader requestHeader;

	HTTPState(String requestUrl, Map<String, String> requestHeaders) {
		this.requestUrl = requestUrl;
		this.requestHeader = new HttpHeader(requestHeaders);
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public HttpHeader getReqHdr() {
		return requestHeader;
	}
}
