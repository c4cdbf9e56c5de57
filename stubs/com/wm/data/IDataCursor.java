// Stand-in for IS's IDataCursor: a position in an IData's pairs, before the first when new.
package com.wm.data;

import java.util.List;

public class IDataCursor {

	private final List<Object[]> pairs;
	private int index = -1;

	IDataCursor(List<Object[]> pairs) {
		this.pairs = pairs;
	}

	public boolean first(String key) {
		for (int i = 0; i < pairs.size(); i++) {
			if (pairs.get(i)[0].equals(key)) {
				index = i;
				return true;
			}
		}
		return false;
	}

	public boolean next() {
		if (!hasMoreData()) {
			return false;
		}
		index++;
		return true;
	}

	public boolean hasMoreData() {
		return index + 1 < pairs.size();
	}

	public Object getValue() {
		return pairs.get(index)[1];
	}

	public void setValue(Object value) {
		pairs.get(index)[1] = value;
	}

	public void insertAfter(String key, Object value) {
		pairs.add(++index, new Object[] { key, value });
	}

	/**
	 * Empty here, so a cursor stays usable after destroy; IS's destroy releases the cursor.
	 */
	public void destroy() {
	}
}
