// Stand-in for IS's IDataFactory, which the plug-in looks up by name.
package com.wm.data;

public class IDataFactory {

	public static IData create() {
		return new IData();
	}
}
