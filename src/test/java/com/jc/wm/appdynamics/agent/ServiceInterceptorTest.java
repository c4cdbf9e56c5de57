/*
 * Drives ServiceInterceptor through the example IntegrationServer's interceptor, invoke, service
 * and onThread, while the stub agent records each BT so the asserts can read its name, entry type,
 * upstream, data, error, exit calls and segments. Tests start BTs on the JUnit thread, and the
 * @After method ends whatever BT is still current there before the next test. The helpers cover
 * recurring shapes: start opens a caller BT, during captures the BT current inside an intercepted
 * method, publish runs pub.publish:publish as a nested service, trigger runs
 * Trigger.invokeService, and segment runs a method on a thread of its own.
 */
package com.jc.wm.appdynamics.agent;

import static example.IntegrationServer.*;
import static java.util.Collections.*;
import static org.junit.Assert.*;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade.ApiTransaction;
import com.softwareag.is.circuitbreaker.CircuitBreakerThread;
import com.wm.app.b2b.server.*;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import org.junit.*;

public class ServiceInterceptorTest {

	@After
	public void endTransactionLeftOnThisThread() {
		AppdynamicsAgent.getTransaction().end();
	}

	@Test
	public void agentReadsTheSevenRules() {
		String rules = "";
		for (Rule rule : interceptor.getRules()) {
			// replaceAll strips everything up to the last dot, so
			// com.wm.app.b2b.server.AuditLogManager becomes AuditLogManager.
			rules += rule.getClassMatchString().replaceAll(".*\\.", "") + "." + rule.getMethodMatchString() + " ";
		}
		assertEquals("AuditLogManager.process CircuitBreakerThread.init CircuitBreakerThread.invokeService "
				+ "ServiceThread.init ServiceThread.run Trigger.invokeService HTTPDispatch.handleRequest ", rules);
	}

	@Test
	public void httpRequestStartsServletTransactionContinuingTheCaller() {
		ApiTransaction caller = start();
		// A header issued by an exit call of caller; the stub links any BT started with it back to
		// caller.
		String header = caller.startExitCall("http", "hi", "HTTP", false).getCorrelationHeader();
		ApiTransaction bt = during(new HTTPDispatch("rad/jc.api:hi", singletonMap("singularityheader", header)),
				"handleRequest", null);

		assertEquals("rad/jc.api:hi SERVLET", bt.name + " " + bt.entryType);
		assertSame(caller, bt.upstream);
		assertTrue(bt.ended);
	}

	@Test
	public void topLevelServiceFillsAndEndsItsOwnTransactionAndMarksAFailure() {
		InvokeState.setCurrentState(new InvokeState("order-1", "stage-1", null));
		ApiTransaction[] own = new ApiTransaction[1];
		service("jc.greeting:helloWorld", new IData(), true, null,
				() -> own[0] = (ApiTransaction) AppdynamicsAgent.getTransaction());
		assertEquals("jc.greeting:helloWorld POJO", own[0].name + " " + own[0].entryType);
		assertEquals("{SERVICE_NAME=helloWorld, SERVICE_FULL_NAME=jc.greeting:helloWorld, "
				+ "CUSTOM_TRANSACTION_ID=order-1, PACKAGE_NAME=JcGreeting, STAGE_ID=stage-1}", own[0].data.toString());
		// No failure is passed here, so the BT is expected to end without an error.
		assertTrue(own[0].ended && own[0].error == null);

		ApiTransaction bt = start();
		// This call runs while the caller BT from start is current. The test expects that BT to
		// get the exception's message and a stack trace naming this test class, but to stay open.
		service("jc.greeting:helloWorld", new IData(), true, new IllegalStateException("boom"), () -> { });
		assertFalse(bt.ended);
		assertEquals("boom", bt.error);
		assertTrue(bt.data.get("ERROR_STACK_TRACE").contains(getClass().getName()));
	}

	@Test
	public void publishInsideTransactionCarriesTheExitCallHeader() {
		// outside is published with no BT current, fresh has no _env yet, and env already holds a
		// transactionId that the publish must overwrite.
		IData outside = new IData(), fresh = new IData(), env = new IData("transactionId", "old");
		publish(outside);
		ApiTransaction bt = start();
		publish(fresh);
		publish(new IData("_env", env));

		IDataExtractor documents = interceptor.idataExtractor;
		assertNull(documents.getAttribute(outside, "_env"));
		assertEquals(bt.exitCalls.get(0).getCorrelationHeader(),
				documents.getAttribute(documents.getAttribute(fresh, "_env"), "transactionId"));
		// An existing _env is written into in place, so the new header shows up in env itself.
		assertEquals(bt.exitCalls.get(1).getCorrelationHeader(), documents.getAttribute(env, "transactionId"));
		assertTrue(bt.exitCalls.get(0).ended && bt.exitCalls.get(1).ended);
	}

	@Test
	public void triggerContinuesTheUpstreamFoundInThePipeline() {
		ApiTransaction caller = start();
		String header = caller.startExitCall("publish", "hi", "CUSTOM_ASYNC", true).getCorrelationHeader();
		// published carries the header under _env.transactionId, nested one document down; jms
		// carries it as a singularityheader property.
		IData published = new IData("_env", new IData("transactionId", header));
		IData jms = new IData("properties", new IData("singularityheader", header));

		assertSame(caller, trigger(new IData("text", "hi", "other", new IData(), "greeting", published)).upstream);
		assertSame(caller, trigger(new IData("JMSMessage", jms)).upstream);
		// Without a header the trigger BT still starts and ends, named after the service, but has
		// no upstream.
		assertNull(trigger(new IData("text", "hi", "other", new IData())).upstream);
		assertNull(trigger(new IData()).upstream);
	}

	@Test
	public void serviceThreadRunsASegmentOfTheTransactionHandedOffAtInit() {
		ApiTransaction bt = start();
		Session session = new Session();
		ServiceThread thread = new ServiceThread(null, session, null);
		// The test expects init, called while bt is current, to hand bt off so that run, on
		// another thread, resumes it as a segment.
		invoke(thread, "init", new Object[] { null, session, null }, () -> { });
		assertSame(bt, segment(thread, "run"));
		// [worker] shows that the segment was ended on the worker thread, not the test thread.
		assertEquals("[worker]", bt.segments.toString());
	}

	@Test
	public void circuitBreakerRunsASegmentOfTheTransactionHandedOffOnItsSession() {
		ApiTransaction bt = start();
		Session session = new Session();
		// Here the handoff is marked on the session directly; the circuit breaker thread holds
		// only that session.
		bt.markHandoff(session);
		assertSame(bt, segment(new CircuitBreakerThread(session), "invokeService"));
		assertEquals("[worker]", bt.segments.toString());
	}

	private static ApiTransaction start() {
		return (ApiTransaction) AppdynamicsAgent.startTransaction("caller", null, "POJO", false);
	}

	private static ApiTransaction during(Object invoked, String method, Object[] args) {
		ApiTransaction[] bt = new ApiTransaction[1];
		invoke(invoked, method, args, () -> bt[0] = (ApiTransaction) AppdynamicsAgent.getTransaction());
		return bt[0];
	}

	private static void publish(IData document) {
		service("pub.publish:publish", new IData("document", document), false, null, () -> { });
	}

	private static ApiTransaction trigger(IData pipeline) {
		ApiTransaction bt = during(new Trigger(), "invokeService", new Object[] { new NSName("jc:x"), pipeline });
		assertEquals("jc:x", bt.name);
		assertTrue(bt.ended);
		return bt;
	}

	// the BT that the method runs in on a thread of its own
	private static Transaction segment(Object invoked, String method) {
		Transaction[] seen = new Transaction[1];
		// onThread joins the worker before returning, so seen[0] is set before it is read.
		onThread("worker", () -> invoke(invoked, method, null, () -> seen[0] = AppdynamicsAgent.getTransaction()));
		return seen[0];
	}
}
