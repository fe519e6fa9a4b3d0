/* Stand-in for the desugar runtime (a build tool's runtime, not served): prints the stack trace. */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
