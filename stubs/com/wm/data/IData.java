// Stand-in for IS's IData document: ordered key/value pairs, reached through a cursor.
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

public class IData {

	final List<Object[]> pairs = new ArrayList<>();

	// keys and values in turn
	public IData(Object... keysAndValues) {
		for (int i = 0; i < keysAndValues.length; i += 2) {
			pairs.add(new Object[] { keysAndValues[i], keysAndValues[i + 1] });
		}
	}

	public IDataCursor getCursor() {
		return new IDataCursor(pairs);
	}
}
