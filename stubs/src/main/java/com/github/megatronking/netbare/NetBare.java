// Stand-in for the capture engine's NetBare, which can't be had here: only the members the app calls.
package com.github.megatronking.netbare;

public class NetBare {
    /** Whether a capture is going on. */
    public volatile boolean running;
}
