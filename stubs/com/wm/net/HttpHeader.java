// Stand-in for IS's HttpHeader: an HTTP request's header fields.
package com.wm.net;

import java.util.Map;

public class HttpHeader {

	private final Map<String, String> fields;

	public HttpHeader(Map<String, String> fields) {
		this.fields = fields;
	}

	public Map<String, String> getFieldsMap() {
		return fields;
	}
}
