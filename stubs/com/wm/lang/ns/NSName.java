// Stand-in for IS's NSName: a service's name, folder:service.
package com.wm.lang.ns;

public class NSName {

	private final String fullName;

	public NSName(String fullName) {
		this.fullName = fullName;
	}

	public String getFullName() {
		return fullName;
	}
}
