/*
 * One eagerly built instance holds the NetBare engine and a synchronized package set. Single calls
 * on the set take its lock, but iterating the set needs a synchronized block on it.
 */
package com.torrorio.httpcanary.capture;

import com.github.megatronking.netbare.NetBare;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The capture: its engine and the packages of the apps that are already its targets. */
public final class Capture {
    private static final Capture INSTANCE = new Capture();

    public final NetBare netBare = new NetBare();
    public final Set<String> antiAppPackages = Collections.synchronizedSet(new HashSet<>());

    private Capture() {
    }

    public static Capture getInstance() {
        return INSTANCE;
    }
}
