/*
 * Declares a locked flag that can be read and set.
 */
package com.torrorio.httpcanary.widget;

/** A view that can be locked, e.g. while it shows an action of its own. */
public interface Lockable {
    boolean isLocked();

    void setLocked(boolean locked);
}
