/*
 * Reads service, status, invoke-state and HTTP request data from IS objects held only as Object,
 * by finding methods and fields by name at run time. Every getter goes through call, callStatic or
 * field. A failed lookup is logged through the interceptor's logger and becomes null, so chained
 * calls such as call(call(x, ...), ...) pass null along instead of throwing.
 */
package com.jc.wm.appdynamics.agent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

// Reads IS objects by reflection, as the plug-in's class loader cannot see IS classes; null when absent
public class ServiceDataExtractor {

	private final ServiceInterceptor interceptor;

	public ServiceDataExtractor(ServiceInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	// AuditLogManager.process(Iterator chain, BaseService service, IData pipeline, ServiceStatus status)
	public String getServiceName(Object[] allArguments) {
		return (String) call(call(allArguments[1], "getNSName"), "getFullName");
	}

	public String getPackageName(Object[] allArguments) {
		return (String) call(allArguments[1], "getPackageName");
	}

	public boolean isTopLevelService(Object[] allArguments) {
		// Boolean.TRUE.equals turns a failed lookup (null) into false instead of unboxing null.
		return Boolean.TRUE.equals(call(allArguments[3], "isTopService"));
	}

	public int getStatus(Object[] allArguments) {
		Object status = call(allArguments[3], "getStatus");
		// Anything but an Integer counts as 0, including null from a failed lookup.
		return status instanceof Integer ? (Integer) status : 0;
	}

	public Throwable getThrownException(Object[] allArguments) {
		return (Throwable) call(allArguments[3], "getException");
	}

	public String getCustomContextId() {
		return (String) call(getInvokeState(), "getCustomAuditContextID");
	}

	public String getStageId() {
		return (String) call(getInvokeState(), "getStageID");
	}

	public String getTenantId() {
		return (String) call(getInvokeState(), "getTenantID");
	}

	public String getServiceNameForTrigger(Object nsName) {
		return (String) call(nsName, "getFullName");
	}

	public String getRequestUrl(Object httpDispatch) {
		return (String) call(field(httpDispatch, "gState"), "getRequestUrl");
	}

	public Map<String, String> getRequestHeaders(Object httpDispatch) {
		Object headers = call(call(field(httpDispatch, "gState"), "getReqHdr"), "getFieldsMap");
		// If any of the three steps gives null, the caller gets an empty map and can iterate
		// without a null check.
		return headers == null ? Collections.<String, String>emptyMap() : (Map<String, String>) headers;
	}

	public Object getSessionFromCircuitBreakerThread(Object thread) {
		return field(thread, "session");
	}

	private Object getInvokeState() {
		return callStatic("com.wm.app.b2b.server.InvokeState", "getCurrentState");
	}

	Object callStatic(String className, String methodName) {
		try {
			// Loads through the thread's context class loader rather than this class's loader.
			// Only a public static method with no parameters is found.
			return Class.forName(className, true, Thread.currentThread().getContextClassLoader())
					.getMethod(methodName).invoke(null);
		} catch (Exception e) {
			return failed(className + "." + methodName, e);
		}
	}

	Object call(Object target, String methodName, Object... args) {
		// Matches on name and argument count only and invokes the first fit, so overloads with the
		// same count are not told apart. A null target gives null without a log entry.
		for (Method m : target == null ? new Method[0] : target.getClass().getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterTypes().length == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(target, args);
				} catch (Exception e) {
					return failed(methodName, e);
				}
			}
		}
		return null;
	}

	private Object field(Object target, String fieldName) {
		try {
			// getDeclaredField sees only fields declared on the target's own class, not inherited
			// ones. A null target throws inside the try and is logged like any other failure.
			Field f = target.getClass().getDeclaredField(fieldName);
			f.setAccessible(true);
			return f.get(target);
		} catch (Exception e) {
			return failed(fieldName, e);
		}
	}

	private Object failed(String what, Exception e) {
		interceptor.getLogger().error("Cannot read " + what, e);
		return null;
	}
}
