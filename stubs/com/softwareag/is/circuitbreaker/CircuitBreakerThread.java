// Stand-in for IS's CircuitBreakerThread: invokes a service on its own thread for a session.
package com.softwareag.is.circuitbreaker;

import com.wm.app.b2b.server.Session;

public class CircuitBreakerThread {

	final Session session;

	public CircuitBreakerThread(Session session) {
		this.session = session;
	}
}
