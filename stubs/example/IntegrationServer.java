// Stand-in for both hosts, the example the README starts: IS runs the jobs' flow, and as the
// AppDynamics agent does, it calls the interceptor around each method that a rule matches.
package example;

import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.ServiceInterceptor;
import com.softwareag.is.circuitbreaker.CircuitBreakerThread;
import com.wm.app.b2b.server.*;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.HashMap;

public class IntegrationServer {

	public static final ServiceInterceptor interceptor = new ServiceInterceptor();

	public static void main(String[] args) {
		for (Rule rule : interceptor.getRules()) {
			System.out.println("rule: " + rule.getClassMatchString() + " " + rule.getMethodMatchString());
		}
		InvokeState.setCurrentState(new InvokeState("order-4711", "stage-1", null));
		IData greeting = new IData("message", "hello world");
		Session session = new Session();
		Object[] none = {}, threadArgs = { new NSName("jc.greeting:audit"), session, new IData() };
		ServiceThread thread = new ServiceThread((NSName) threadArgs[0], session, (IData) threadArgs[2]);
		Runnable nothing = () -> {
		};

		invoke(new HTTPDispatch("rad/jc.api:greeting/hello/world", new HashMap<>()), "handleRequest", none,
				() -> service("jc.greeting:helloWorld", new IData(), true, null, () -> {
					service("pub.publish:publish", new IData("documentTypeName", "jc.greeting:greeting", "document",
							greeting), false, null, nothing);
					invoke(thread, "init", threadArgs, nothing);
					onThread("service-thread", () -> invoke(thread, "run", none, nothing));
					onThread("circuit-breaker",
							() -> invoke(new CircuitBreakerThread(session), "invokeService", none, nothing));
				}));

		Object[] triggered = { new NSName("jc.greeting:processGreeting"), new IData("greeting", greeting) };
		invoke(new Trigger(), "invokeService", triggered,
				() -> service("jc.greeting:processGreeting", (IData) triggered[1], true, null, nothing));
	}

	public static void invoke(Object invoked, String method, Object[] args, Runnable body) {
		String className = invoked.getClass().getName();
		boolean matched = false;
		for (Rule rule : interceptor.getRules()) {
			matched |= rule.getClassMatchString().equals(className) && rule.getMethodMatchString().equals(method);
		}
		Object state = matched ? interceptor.onMethodBegin(invoked, className, method, args) : null;
		body.run();
		if (matched) {
			// Passes null for both the thrown exception and the return value, and is skipped if
			// body throws. The AppDynamics agent hands onMethodEnd the method's actual exception
			// and return value.
			interceptor.onMethodEnd(state, invoked, className, method, args, null, null);
		}
	}

	// AuditLogManager.process runs a service
	public static void service(String name, IData pipeline, boolean top, Throwable failure, Runnable body) {
		ServiceStatus status = new ServiceStatus(top);
		Object[] args = { null, new BaseService(name, "JcGreeting"), pipeline, status };
		invoke(new AuditLogManager(), "process", args, () -> {
			body.run();
			status.setStatus(failure == null ? 1 : 0, failure);
		});
	}

	public static void onThread(String name, Runnable work) {
		Thread thread = new Thread(work, name);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
