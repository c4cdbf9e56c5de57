package com.jc.wm.appdynamics.agent;

// Reads and writes IData documents by reflection, as the plug-in's class loader cannot see IS classes
public class IDataExtractor {

	private final ServiceDataExtractor reflector;

	public IDataExtractor(ServiceInterceptor interceptor) {
		reflector = new ServiceDataExtractor(interceptor);
	}

	// null when the key is absent or doc is not an IData
	public Object getAttribute(Object doc, String key) {
		// A doc that is not an IData gives a null cursor, and every call on null answers null, so
		// no check is needed here.
		Object c = getCursor(doc);
		Object value = Boolean.TRUE.equals(reflector.call(c, "first", key)) ? reflector.call(c, "getValue") : null;
		destroyCursor(c);
		return value;
	}

	public void putAttribute(Object doc, String key, Object value) {
		Object c = getCursor(doc);
		// first moves the cursor to the first pair with this key; when there is none, a new pair
		// is inserted at the cursor instead.
		if (Boolean.TRUE.equals(reflector.call(c, "first", key))) {
			reflector.call(c, "setValue", value);
		} else {
			reflector.call(c, "insertAfter", key, value);
		}
		destroyCursor(c);
	}

	public Object create() {
		return reflector.callStatic("com.wm.data.IDataFactory", "create");
	}

	/**
	 * Every cursor got here should be handed to destroyCursor once done with.
	 */
	public Object getCursor(Object doc) {
		return reflector.call(doc, "getCursor");
	}

	// moves on and answers the value the cursor now stands on, null when there is none
	public Object next(Object cursor) {
		return Boolean.TRUE.equals(reflector.call(cursor, "next")) ? reflector.call(cursor, "getValue") : null;
	}

	public boolean hasMoreData(Object cursor) {
		return Boolean.TRUE.equals(reflector.call(cursor, "hasMoreData"));
	}

	public void destroyCursor(Object cursor) {
		reflector.call(cursor, "destroy");
	}
}
