// Stand-in for IS's Trigger, whose invokeService runs the service a document triggers.
package com.wm.app.b2b.server.dispatcher.trigger;

public class Trigger {
}
