// Stand-in for IS's BaseService: a service with its name and package.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;

public class BaseService {

	private final NSName name;
	private final String packageName;

	public BaseService(String fullName, String packageName) {
		this.name = new NSName(fullName);
		this.packageName = packageName;
	}

	public NSName getNSName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}
}
