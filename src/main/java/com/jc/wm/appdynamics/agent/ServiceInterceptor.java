/*
 * Hooks server service calls, circuit-breaker and service-thread execution, trigger invocations
 * and HTTP dispatch into the agent SDK. The agent calls onMethodBegin and onMethodEnd, which
 * switch on the class name and then on the method name to start or end transactions, exit calls
 * and async segments. A top-level service joins the thread's current transaction or starts one,
 * and records it in a per-thread slot so that only the end handler on that same thread ends it.
 * Outbound calls start an exit call, write its correlation header into the outgoing document, and
 * stash the call on the current thread so the end handler can fetch and end it.
 */
package com.jc.wm.appdynamics.agent;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.SDKClassMatchType;
import com.appdynamics.instrumentation.sdk.SDKStringMatchType;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceInterceptor extends AGenericInterceptor {

	private final static String SVC_INTERCEPT_CLASS = "com.wm.app.b2b.server.AuditLogManager";

	private final static String SVC_CALL_METHOD = "process";

	/**
	 * The circuit-breaker class is matched for two methods, but only invokeService does any work,
	 * at both begin and end.
	 */
	private final static String CBREAKER_INTERCEPT_CLASS = "com.softwareag.is.circuitbreaker.CircuitBreakerThread";
	private final static String CBREAKER_INIT_METHOD = "init";

	private final static String CBREAKER_RUN_METHOD = "invokeService";

	private final static String THREAD_INTERCEPT_CLASS = "com.wm.app.b2b.server.ServiceThread";

	private final static String THREAD_INIT_METHOD = "init";
	private final static String THREAD_RUN_METHOD = "run";

	private final static String TRIGGER_INTERCEPT_CLASS = "com.wm.app.b2b.server.dispatcher.trigger.Trigger";
	private final static String TRIGGER_INTERCEPT_METHOD = "invokeService";

	private final static String HTTP_INTERCEPT_CLASS = "com.wm.app.b2b.server.HTTPDispatch";
	private final static String HTTP_INTERCEPT_METHOD = "handleRequest";

	/**
	 * Both extractors are built once in the constructor and shared by every intercepted call on
	 * every thread, so they must not keep per-call state.
	 */
	ServiceDataExtractor extractor = null;
	IDataExtractor idataExtractor = null;
	/**
	 * Holds only transactions this interceptor started in processServiceBegin, so
	 * processServiceEnd never ends a transaction that an HTTP or trigger begin handler opened. It
	 * is cleared after ending, so a reused thread cannot end a stale transaction.
	 */
	ThreadLocal<Transaction> startedTransaction = new ThreadLocal<>();

	public ServiceInterceptor() {
		extractor = new ServiceDataExtractor(this);
		idataExtractor = new IDataExtractor(this);
	}

	@Override
	public List<Rule> initializeRules() {

		// One exact class-and-method rule per pair, seven in all; a method is intercepted only if
		// its pair is listed here.
		List<Rule> rules = new ArrayList<>();

		rules.add(ruleForClassAndMethod(SVC_INTERCEPT_CLASS, SVC_CALL_METHOD));

		// we want both methods for circuit breaker
		rules.add(ruleForClassAndMethod(CBREAKER_INTERCEPT_CLASS, CBREAKER_INIT_METHOD));
		rules.add(ruleForClassAndMethod(CBREAKER_INTERCEPT_CLASS, CBREAKER_RUN_METHOD));

		rules.add(ruleForClassAndMethod(THREAD_INTERCEPT_CLASS, THREAD_INIT_METHOD));
		rules.add(ruleForClassAndMethod(THREAD_INTERCEPT_CLASS, THREAD_RUN_METHOD));
		rules.add(ruleForClassAndMethod(TRIGGER_INTERCEPT_CLASS, TRIGGER_INTERCEPT_METHOD));

		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_INTERCEPT_METHOD));

		return rules;

	}

	@Override
	public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues) {

		// Methods of the same class share a case and are told apart by methodName inside it.
		switch (className) {
		case SVC_INTERCEPT_CLASS:

			processServiceBegin(paramValues);
			break;

		case CBREAKER_INTERCEPT_CLASS:
			if (!methodName.equals(CBREAKER_INIT_METHOD)) {
				processAsyncServiceBegin(invokedObject);
			}
			break;

		case THREAD_INTERCEPT_CLASS:
			// On ServiceThread init, which runs in the thread that creates the worker, the current
			// transaction is marked as handed off. Run then starts a segment on the worker thread.
			if (methodName.equals(THREAD_INIT_METHOD)) {

				handOffTransaction(null, paramValues);
			} else {
				processAsyncServiceBegin(invokedObject);
			}
			break;

		case TRIGGER_INTERCEPT_CLASS:
			processTriggerBegin(paramValues);
			break;
		case HTTP_INTERCEPT_CLASS:
			processHttpRequestBegin(invokedObject);
		default:
			break;

		}
		// No state object is passed on, so onMethodEnd gets null as state and finds everything
		// again through the agent or the thread.
		return null;
	}

	@Override
	public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue) {

		switch (className) {
		case SVC_INTERCEPT_CLASS:
			processServiceEnd(paramValues);

			break;
		case CBREAKER_INTERCEPT_CLASS:
			if (methodName.equals(CBREAKER_RUN_METHOD))
				processAsyncServiceEnd(paramValues);
			break;
		case THREAD_INTERCEPT_CLASS:
			if (methodName.equals(THREAD_RUN_METHOD)) {
				processAsyncServiceEnd(paramValues);
			}
			break;
		case TRIGGER_INTERCEPT_CLASS:
			processTriggerEnd(paramValues);
			break;
		case HTTP_INTERCEPT_CLASS:
			processHttpRequestEnd(invokedObject);
			break;
		default:
			System.out.println("fall through");
			break;
		}

	}

	/**
	 * Only names ending in helloWorld or processGreeting, or exactly equal to pub.publish:publish,
	 * get past this check. For example, "a.b:helloWorld" continues, while "a.b:other" returns
	 * without touching any transaction.
	 */
	private void processServiceBegin(Object[] allArguments) {
		String serviceName = extractor.getServiceName(allArguments);
		// only these services are processed
		if (!serviceName.endsWith("helloWorld") && !serviceName.endsWith("processGreeting")
				&& !serviceName.equals("pub.publish:publish")) {
			return;
		}

		Transaction x = AppdynamicsAgent.getTransaction();
		long tid = Thread.currentThread().getId();
		System.out.println("process start for " + serviceName + " = " + x.getUniqueIdentifier() + ", " + tid);

		if (extractor.isTopLevelService(allArguments)) {
			String packageName = extractor.getPackageName(allArguments);
			String customContextId = extractor.getCustomContextId();
			String stageId = extractor.getStageId();
			String tenantId = extractor.getTenantId();

			String briefName = TransactionTools.omitPath(serviceName);

			Transaction t = AppdynamicsAgent.getTransaction();
			// A transaction is started only when the thread has none or only a no-op one. Only a
			// transaction started here is stored for ending, and data is still added to one that
			// was joined.
			if (t == null || t instanceof NoOpTransaction) {
				t = AppdynamicsAgent.startTransaction(serviceName, null, "POJO", false);
				startedTransaction.set(t);

				System.out.println("Started new transaction for " + serviceName + ", " + t.getUniqueIdentifier()
						+ ", in thread " + Thread.currentThread().getId());
			}

			TransactionTools.populateTransactionData(t, briefName, serviceName, customContextId, packageName, stageId,
					tenantId);
		} else {
			// Nested calls: the third argument is read as the pipeline for the exit-call target
			// and the document that carries the correlation header.
			if (serviceName.equals("pub.client:http")) {
				Transaction t = AppdynamicsAgent.getTransaction();
				if (t != null) {
					// The URL becomes the exit-call target, and the correlation header is written
					// into the request headers under "singularityheader" for the receiving side to
					// read.
					String url = (String) idataExtractor.getAttribute(allArguments[2], "url");
					Object headers = idataExtractor.getAttribute(allArguments[2], "headers");
					ExitCall exitCall = AppdynamicsAgent.getTransaction().startExitCall(serviceName, url, "HTTP", false);
					idataExtractor.putAttribute(headers, "singularityheader", exitCall.getCorrelationHeader());
					// Stashing on the current thread lets processServiceEnd, running on the same
					// thread, fetch and end this call.
					exitCall.stash(Thread.currentThread());
				}

			} else {

				// Publishes are async exit calls keyed by document type, and the header is stored
				// in the document's _env as transactionId, which processTriggerBegin reads back on
				// the consumer side.
				if (serviceName.equals("pub.publish:publish") || serviceName.equals("pub.publish:publishAndWait")) {
					Transaction t = AppdynamicsAgent.getTransaction();
					if (t != null && !(t instanceof NoOpTransaction)) {
						String docType = (String) idataExtractor.getAttribute(allArguments[2], "documentTypeName");
						Object message = idataExtractor.getAttribute(allArguments[2], "document");
						ExitCall exitCall = AppdynamicsAgent.getTransaction().startExitCall(serviceName, docType,
								"CUSTOM_ASYNC", true);
						TriggerTools.updatePublishDocWithCorrelationId(idataExtractor, message,
								exitCall.getCorrelationHeader());
						System.out
								.println("stashing exit call for " + Thread.currentThread().getId());
						exitCall.stash(Thread.currentThread());

					}

				}

				else {
					// JMS sends are keyed by connection alias, and the header goes into the
					// message's properties under "singularityheader".
					if (serviceName.equals("pub.jms:send") || serviceName.equals("pub.jms:sendAndWait")) {
						Transaction t = AppdynamicsAgent.getTransaction();
						if (t != null && !(t instanceof NoOpTransaction)) {
							String conn = (String) idataExtractor.getAttribute(allArguments[2], "connectionAliasName");
							Object message = idataExtractor.getAttribute(allArguments[2], "JMSMessage");
							ExitCall exitCall = AppdynamicsAgent.getTransaction().startExitCall(serviceName, conn,
									"CUSTOM_ASYNC", true);
							TriggerTools.updateJMSPublishDocWithCorrelationId(idataExtractor, message,
									exitCall.getCorrelationHeader());
							exitCall.stash(Thread.currentThread());

						}
					}
				}
			}
		}
	}

	private void processServiceEnd(Object[] allArguments) {
		String serviceName = extractor.getServiceName(allArguments);
		if (serviceName.endsWith("helloWorld")) {
			Transaction x = AppdynamicsAgent.getTransaction();
			long tid = Thread.currentThread().getId();
			System.out.println("process end for " + serviceName + " = " + x.getUniqueIdentifier() + ", " + tid);


		}

		// The customer id is attached before ending so it appears on the transaction even when it
		// was joined rather than started here.
		if (extractor.isTopLevelService(allArguments)) {
			Transaction t = AppdynamicsAgent.getTransaction();
			if (t != null && !(t instanceof NoOpTransaction)) {
				String customContextId = extractor.getCustomContextId();
				if (customContextId != null) {
					t.collectData("CUSTOM_TRANSACTION_ID", customContextId, TransactionTools.dataScopeSet);
				}
				int status = extractor.getStatus(allArguments);

				// Any status other than 1 is treated as a failure. It is marked as an error only
				// when an exception can be extracted.
				if (status != 1) {
					Throwable e = extractor.getThrownException(allArguments);
					if (e != null) {
						t.markAsError(e.getMessage());

						String stackTrace = "";

						// Frames are joined one per line. For example, two frames give
						// "frameA\nframeB\n".
						for (StackTraceElement s : e.getStackTrace()) {
							stackTrace += s.toString() + "\n";
						}
						t.collectData("ERROR_STACK_TRACE", stackTrace, TransactionTools.dataScopeSet);
					}
				}
			}
			// Ends only the transaction this thread started in processServiceBegin, never a joined
			// one.
			if (startedTransaction.get() != null) {
				startedTransaction.get().end();
				startedTransaction.remove();
			}
		} else {
			// A no-op or null exit call here means nothing was stashed on this thread for this
			// call.
			if (serviceName.equals("pub.client:http") || serviceName.equals("pub.publish:publish")
					|| serviceName.equals("pub.publish:publishAndWait") || serviceName.equals("pub.jms:send") || serviceName.equals("pub.jms:sendAndWait")) {
				System.out.println("getting back exit call for " + Thread.currentThread().getId());

				ExitCall exitCall = AppdynamicsAgent.fetchExitCall(Thread.currentThread());
				if (exitCall != null && !(exitCall instanceof NoOpExitCall)) {
					exitCall.end();
				} else {
					System.out.println("No exit call found for " + serviceName);
				}
			}
		}

	}

	/**
	 * The service name comes from the first argument and the pipeline from the second. The
	 * correlation id found there lets the new transaction continue the one that published or sent
	 * the message.
	 */
	private void processTriggerBegin(Object[] allArguments) {

		String serviceName = extractor.getServiceNameForTrigger(allArguments[0]);

		String correlationId = TriggerTools.getCorrelationIdFromPipeline(idataExtractor, allArguments[1]);

		Transaction x = AppdynamicsAgent.startTransaction(serviceName, correlationId, "POJO", false);

		if (serviceName.endsWith("processGreeting")) {

			long tid = Thread.currentThread().getId();
			System.out.println("process trigger beginz for " + serviceName + " = " + x.getUniqueIdentifier() + ", " + tid);

		}

	}

	/**
	 * Ends whatever real transaction the thread holds, which is normally the one
	 * processTriggerBegin started.
	 */
	private void processTriggerEnd(Object[] allArguments) {
		Transaction t = AppdynamicsAgent.getTransaction();
		String serviceName = extractor.getServiceNameForTrigger(allArguments[0]);

		if (serviceName.endsWith("processGreeting")) {
			long tid = Thread.currentThread().getId();
			System.out.println("process trigger end for " + serviceName + " = " + t.getUniqueIdentifier() + ", " + tid);

		}

		if (t != null && !(t instanceof NoOpTransaction)) {
			t.end();

		}
	}

	/**
	 * Starts a servlet-type transaction named by the URL and continues the caller's transaction
	 * when the request carries a "singularityheader" header.
	 */
	private void processHttpRequestBegin(Object httpDispatch) {

		String url = extractor.getRequestUrl(httpDispatch);
		Map<String, String> reqHeaders = extractor.getRequestHeaders(httpDispatch);

		String correlationId = reqHeaders.get("singularityheader");

		String id = AppdynamicsAgent.startTransaction(url, correlationId, "SERVLET", true).getUniqueIdentifier();

		if (url != null && url.startsWith("rad/jc.api:greeting/hello/")) {
			long tid = Thread.currentThread().getId();

			System.out.println("process http request start " + id + ", " + tid);
		}
	}

	/**
	 * The URL is read again only for logging. The thread's current transaction is ended whatever
	 * the URL.
	 */
	private void processHttpRequestEnd(Object httpDispatch) {
		String url = extractor.getRequestUrl(httpDispatch);
		Transaction t = AppdynamicsAgent.getTransaction();
		if (url != null && url.startsWith("rad/jc.api:greeting/hello/")) {
			long tid = Thread.currentThread().getId();
			System.out.println("process http request end " + t.getUniqueIdentifier() + ", " + tid);
		}

		if (t != null && !(t instanceof NoOpTransaction)) {
			t.end();
		}

	}

	/**
	 * The handoff object is the second argument when there are at least two and otherwise the
	 * first. For example, init(a, b) marks b. An empty array would fail on the first-argument
	 * access.
	 */
	private void handOffTransaction(Thread thread, Object[] allArguments) {
		Transaction t = AppdynamicsAgent.getTransaction();
		if (t != null && !(t instanceof NoOpTransaction)) {
			if (allArguments.length > 1) {
				t.markHandoff(allArguments[1]);
			} else {
				t.markHandoff(allArguments[0]);
			}

		}
	}

	/**
	 * The segment links to the handed-off transaction only if the session object taken from the
	 * thread is the same object passed to markHandoff.
	 */
	private void processAsyncServiceBegin(Object circuitBreakThread) {
		Object session = extractor.getSessionFromCircuitBreakerThread(circuitBreakThread);
		Transaction t = AppdynamicsAgent.startSegment(session);

		System.out.println("started segment for async " + t.getUniqueIdentifier());

	}

	/**
	 * Ends the segment on the thread's current transaction, and the arguments are not used.
	 */
	private void processAsyncServiceEnd(Object[] allArguments) {
		Transaction t = AppdynamicsAgent.getTransaction();
		if (t != null && !(t instanceof NoOpTransaction)) {
			System.out.println("end segment for async " + t.getUniqueIdentifier());
			t.endSegment();
		}

	}

	/**
	 * Both names must match exactly: the class must be the named class itself and the method name
	 * must be equal, with no prefix or pattern match.
	 */
	private Rule ruleForClassAndMethod(String className, String methodName) {
		Rule.Builder builder = new Rule.Builder(className);
		builder = builder.classMatchType(SDKClassMatchType.MATCHES_CLASS)
				.classStringMatchType(SDKStringMatchType.EQUALS);
		builder = builder.methodMatchString(methodName).methodStringMatchType(SDKStringMatchType.EQUALS);
		return builder.build();
	}

}
