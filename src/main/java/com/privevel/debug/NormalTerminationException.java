/*
 * Thrown when the debug session is over properly; DebugThread.run then ends the VM with status 0.
 */
package com.privevel.debug;

public class NormalTerminationException extends RuntimeException {
}
