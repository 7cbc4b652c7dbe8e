/*
 * Stand-in for the desugar runtime that the Android build tools add to an app: this build runs on a
 * JVM that has the real Throwable methods, so it hands on to them.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
