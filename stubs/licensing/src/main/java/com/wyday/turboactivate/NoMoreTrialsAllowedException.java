/* STAND-IN for the licensing library's exception; see TurboActivate. */
package com.wyday.turboactivate;

public class NoMoreTrialsAllowedException extends TurboActivateException {
    public NoMoreTrialsAllowedException() {
        super("No more trials are allowed.");
    }
}
