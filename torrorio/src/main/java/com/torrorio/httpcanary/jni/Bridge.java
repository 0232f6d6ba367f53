/*
 * Declares one static native method; calling it before its library is loaded throws
 * UnsatisfiedLinkError.
 */
package com.torrorio.httpcanary.jni;

/** Native methods; their library is not shipped. */
public final class Bridge {
    private Bridge() {
    }

    public static native void b();
}
