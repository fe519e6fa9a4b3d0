/* Stand-in for a crash logger (not served): prints the stack trace. */
package com.app.errors.runtime.util.stack.trace;

public final class CrashLogger {
    public static void log(Throwable throwable) {
        throwable.printStackTrace();
    }
}
