// Stand-in for IS's Session: the user session that service threads work for.
package com.wm.app.b2b.server;

public class Session {
}
