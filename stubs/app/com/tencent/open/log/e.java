/*
 * Stand-in for the QQ open SDK's logcat tracer (the SDK is not served by any registry; the SDK
 * ships it under this obfuscated name).
 */
package com.tencent.open.log;

public class e extends Tracer {
    public static e a = new e();
}
