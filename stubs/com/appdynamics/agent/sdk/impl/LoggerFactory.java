// Stand-in for the AppDynamics Java agent's LoggerFactory: hands out the API's no-op logger.
package com.appdynamics.agent.sdk.impl;

import com.appdynamics.instrumentation.sdk.logging.ISDKLogger;

public class LoggerFactory {

	public static LoggerFactory getInstance() {
		return new LoggerFactory();
	}

	public ISDKLogger getNewLogger(String name) {
		return new NoOpLogger();
	}
}
