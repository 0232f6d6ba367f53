/*
 * Declares two calls that switch on and off the parents' interception of this view's touch events.
 */
package com.torrorio.httpcanary.widget;

/** A view whose parents may be kept from taking its touch events. */
public interface TouchInterceptor {
    void allowInterception();

    void denyInterception();
}
