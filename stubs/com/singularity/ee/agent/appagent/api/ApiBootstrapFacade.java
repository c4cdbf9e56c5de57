// Stand-in for the AppDynamics Java agent's API bootstrap and transaction delegate, which AppdynamicsAgent
// finds by name: it keeps each thread's BT, the handoffs, stashed exit calls and the headers it issued.
package com.singularity.ee.agent.appagent.api;

import com.appdynamics.agent.api.EventPublisher;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.MetricPublisher;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.bootstrap.IApiBootstrapFacade;
import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;
import com.appdynamics.agent.api.bootstrap.NoOpTransactionDelegate;
import com.appdynamics.apm.appagent.api.DataScope;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiBootstrapFacade extends NoOpTransactionDelegate implements IApiBootstrapFacade {

	private static final ThreadLocal<ApiTransaction> current = new ThreadLocal<>();
	private static final Map<Object, ApiTransaction> handoffs = new HashMap<>();
	private static final Map<Object, ExitCall> stashed = new HashMap<>();
	private static final Map<String, ApiTransaction> issued = new HashMap<>();
	private static int ids;

	public static IApiBootstrapFacade getInstance() {
		return new ApiBootstrapFacade();
	}

	@Override
	public IApiTransactionDelegate getTransactionDelegate() {
		return this;
	}

	@Override
	public boolean isAgentCompatible(int apiLevel) {
		return true;
	}

	@Override
	public MetricPublisher getMetricPublisher() {
		return null;
	}

	@Override
	public EventPublisher getEventPublisher() {
		return null;
	}

	@Override
	public Transaction getTransaction() {
		return current.get() != null ? current.get() : super.getTransaction();
	}

	@Override
	public Transaction startApiTransaction(String name, String correlationHeader, String entryType, boolean async) {
		// Finds an upstream only for headers that an ApiExitCall in this JVM issued; an unknown or
		// null header gives none. The AppDynamics agent continues BTs from headers sent by other
		// processes too.
		current.set(new ApiTransaction(name, entryType, issued.get(correlationHeader)));
		return current.get();
	}

	@Override
	public Transaction startSegment(Object handoff) {
		current.set(handoffs.get(handoff));
		return getTransaction();
	}

	@Override
	public ExitCall fetchExitCall(Object key) {
		ExitCall exitCall = stashed.remove(key);
		return exitCall != null ? exitCall : super.fetchExitCall(key);
	}

	// a business transaction (BT): records what is done to it, and prints itself when it ends
	public static class ApiTransaction implements Transaction {

		public final String id = String.valueOf(++ids);
		public final String name, entryType;
		public final ApiTransaction upstream;
		public final Map<String, String> data = new LinkedHashMap<>();
		public final List<ApiExitCall> exitCalls = new ArrayList<>();
		public final List<String> segments = new ArrayList<>();
		public String error;
		public boolean ended;

		ApiTransaction(String name, String entryType, ApiTransaction upstream) {
			this.name = name;
			this.entryType = entryType;
			this.upstream = upstream;
		}

		@Override
		public ExitCall startExitCall(String name, String info, String type, boolean async) {
			exitCalls.add(new ApiExitCall(this, name + " " + info + " (" + type + ")"));
			return exitCalls.get(exitCalls.size() - 1);
		}

		@Override
		public void markHandoff(Object handoff) {
			handoffs.put(handoff, this);
		}

		@Override
		public void collectData(String key, String value, Set<DataScope> scopes) {
			data.put(key, value);
		}

		@Override
		public void markAsError(String message) {
			error = message;
		}

		@Override
		public String getUniqueIdentifier() {
			return id;
		}

		@Override
		public void endSegment() {
			segments.add(Thread.currentThread().getName());
			current.remove();
		}

		@Override
		public void end() {
			ended = true;
			current.remove();
			// Printing to standard output is stub-only, to show the BT in the example run.
			System.out.println("BT " + this + " ended\n  upstream: " + upstream + "\n  data: " + data + "\n  error: "
					+ error + "\n  exit calls: " + exitCalls + "\n  segments ended on threads: " + segments);
		}

		@Override
		public String toString() {
			return id + " " + name + " (" + entryType + ")";
		}

		// the plug-in does not call these

		public ExitCall startExitCall(Map<String, String> properties, String name, String type, boolean async) {
			return null;
		}

		public ExitCall startHttpExitCall(Map<String, String> properties, URL url, boolean async) {
			return null;
		}

		public boolean isAsyncTransaction() {
			return false;
		}

		public void close() {
		}

		public Map<String, String> getEumMetadata() {
			return null;
		}
	}

	// an exit call: issues the correlation header that a downstream BT continues
	public static class ApiExitCall implements ExitCall {

		private final String header;
		private final String description;
		public boolean ended;

		ApiExitCall(ApiTransaction transaction, String description) {
			this.description = description;
			header = "btid=" + transaction.id + ";exitguid=" + (transaction.exitCalls.size() + 1);
			issued.put(header, transaction);
		}

		@Override
		public String getCorrelationHeader() {
			return header;
		}

		@Override
		public void end() {
			ended = true;
		}

		@Override
		public void stash(Object key) {
			stashed.put(key, this);
		}

		@Override
		public String toString() {
			return description + (ended ? " ended" : " open");
		}
	}
}
