// Stand-in for IS's ServiceThread: runs a service on another thread for a session.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public class ServiceThread {

	final Session session;

	public ServiceThread(NSName service, Session session, IData input) {
		this.session = session;
	}
}
