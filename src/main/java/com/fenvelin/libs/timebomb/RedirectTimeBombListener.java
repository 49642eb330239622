/*
 * Callbacks that RedirectTimeBomb posts on the main thread: the status first, then bypassed.
 */
package com.fenvelin.libs.timebomb;

public interface RedirectTimeBombListener {

    void timeBombResponse(int status);
    void timeBombBypassed();
}
