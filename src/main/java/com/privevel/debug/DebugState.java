/*
 * Base for the debug thread's states: each one holds the shared DebugThread, does its work in
 * execute and switches dt.state through nextState, while record passes a packet to that thread's
 * recorder.
 */
package com.privevel.debug;

public abstract class DebugState {

    public final DebugThread dt;

    public DebugState(DebugThread dt) {
        this.dt = dt;
    }

    public abstract void execute();

    public abstract void nextState();

    /**
     * Dispatch the request: store it in the session recorder if one is used.
     * 
     * @param headerB
     *            Active request header buffer
     * @param dataB
     *            Active request data buffer
     */
    public void record(byte[] headerB, byte[] dataB) {
        if (dt.recorder != null) {
            dt.recorder.record(headerB, dataB);
        }
    }
}
