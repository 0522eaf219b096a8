/* STAND-IN for the licensing library's exception; see TurboActivate. */
package com.wyday.turboactivate;

public class TurboActivateException extends Exception {
    public TurboActivateException(String message) {
        super(message);
    }
}
