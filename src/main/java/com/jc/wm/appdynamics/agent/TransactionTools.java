/*
 * Shortens IS service names and copies service details onto an AppDynamics transaction, each kept
 * for snapshots and analytics, skipping values that are null.
 */
package com.jc.wm.appdynamics.agent;

import com.appdynamics.agent.api.Transaction;
import com.appdynamics.apm.appagent.api.DataScope;

import java.util.EnumSet;
import java.util.Set;

public class TransactionTools {
	public static final Set<DataScope> dataScopeSet = EnumSet.of(DataScope.SNAPSHOTS, DataScope.ANALYTICS);

	// jc.greeting:helloWorld gives helloWorld
	public static String omitPath(String serviceName) {
		// A name without a colon gives indexOf -1, so the whole name comes back; jc.a:b:c gives
		// b:c.
		return serviceName.substring(serviceName.indexOf(':') + 1);
	}

	public static void populateTransactionData(Transaction t, String briefName, String serviceName,
			String customContextId, String packageName, String stageId, String tenantId) {
		collect(t, "SERVICE_NAME", briefName);
		collect(t, "SERVICE_FULL_NAME", serviceName);
		collect(t, "CUSTOM_TRANSACTION_ID", customContextId);
		collect(t, "PACKAGE_NAME", packageName);
		collect(t, "STAGE_ID", stageId);
		collect(t, "TENANT_ID", tenantId);
	}

	private static void collect(Transaction t, String key, String value) {
		if (value != null) {
			t.collectData(key, value, dataScopeSet);
		}
	}
}
