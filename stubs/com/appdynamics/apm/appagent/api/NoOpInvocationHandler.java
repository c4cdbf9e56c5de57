// Stand-in for the AppDynamics Java agent's handler behind the API's no-op publishers: does nothing.
package com.appdynamics.apm.appagent.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class NoOpInvocationHandler implements InvocationHandler {

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		return null;
	}
}
