// Stand-in for IS's HTTPDispatch: handles an HTTP request, held in its state gState.
package com.wm.app.b2b.server;

import java.util.Map;

public class HTTPDispatch {

	final HTTPState gState;

	public HTTPDispatch(String requestUrl, Map<String, String> requestHeaders) {
		gState = new HTTPState(requestUrl, requestHeaders);
	}
}
