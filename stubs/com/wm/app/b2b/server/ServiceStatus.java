// Stand-in for IS's ServiceStatus: a service's place, and once it ran, its status and exception.
package com.wm.app.b2b.server;

public class ServiceStatus {

	private final boolean topService;
	private int status;
	private Throwable exception;

	public ServiceStatus(boolean topService) {
		this.topService = topService;
	}

	public boolean isTopService() {
		return topService;
	}

	public int getStatus() {
		return status;
	}

	public Throwable getException() {
		return exception;
	}

	public void setStatus(int status, Throwable exception) {
		this.status = status;
		this.exception = exception;
	}
}
