/*
 * Thrown when the debug session fails; DebugThread.run turns it into the VM's exit status -1980.
 */
package com.privevel.debug;

public class DebugThreadException extends RuntimeException {

    public DebugThreadException(String message) {
        super(message);
    }
}
