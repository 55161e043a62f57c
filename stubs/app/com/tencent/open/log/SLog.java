/*
 * Stand-in for the QQ open SDK's log (the SDK is not served by any registry). Its field a is the
 * file tracer; a line is logged while both it and the logcat tracer e.a are enabled.
 */
package com.tencent.open.log;

import android.util.Log;

public class SLog {
    private static final SLog INSTANCE = new SLog();
    private final Tracer a = new Tracer() {
    };

    public static SLog getInstance() {
        return INSTANCE;
    }

    public static void i(String tag, String message) {
        if (INSTANCE.a.enabled && e.a.enabled) Log.i(tag, message);
    }
}
