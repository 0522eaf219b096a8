/* STAND-IN for the licensing library's result type; see TurboActivate. */
package com.wyday.turboactivate;

public enum IsGenuineResult {
    Genuine, GenuineFeaturesChanged, NotGenuine, NotGenuineInVM, InternetError
}
