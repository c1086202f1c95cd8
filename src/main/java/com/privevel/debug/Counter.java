/*
 * A counter of identifiers: incr gives the next one, starting at 1. RequestCounter shares one for
 * the ids of the packets that the agent sends.
 */
package com.privevel.debug;

public class Counter {

    private int count;

    public synchronized int incr() {
        return ++count;
    }
}
