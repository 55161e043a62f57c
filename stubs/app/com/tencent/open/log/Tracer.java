/*
 * Stand-in for the QQ open SDK's log tracer (the SDK is not served by any registry).
 */
package com.tencent.open.log;

public abstract class Tracer {
    volatile boolean enabled = true;

    public void a(boolean enabled) {
        this.enabled = enabled;
    }
}
