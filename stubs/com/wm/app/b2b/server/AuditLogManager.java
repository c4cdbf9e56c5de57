// Stand-in for IS's AuditLogManager, whose process method runs each service.
package com.wm.app.b2b.server;

public class AuditLogManager {
}
