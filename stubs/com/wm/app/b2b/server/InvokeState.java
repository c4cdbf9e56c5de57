// Stand-in for IS's InvokeState, which the plug-in looks up by name: the running service's state.
package com.wm.app.b2b.server;

public class InvokeState {

	private static final ThreadLocal<InvokeState> current = new ThreadLocal<>();

	private final String customAuditContextID, stageID, tenantID;

	public InvokeState(String customAuditContextID, String stageID, String tenantID) {
		this.customAuditContextID = customAuditContextID;
		this.stageID = stageID;
		this.tenantID = tenantID;
	}

	public static InvokeState getCurrentState() {
		return current.get();
	}

	public static void setCurrentState(InvokeState state) {
		current.set(state);
	}

	public String getCustomAuditContextID() {
		return customAuditContextID;
	}

	public String getStageID() {
		return stageID;
	}

	public String getTenantID() {
		return tenantID;
	}
}
