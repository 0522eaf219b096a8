/*
 * STAND-IN, not the licensing library. The commercial TurboActivate library (com.wyday.turboactivate,
 * with its native part) cannot be had, so this plain class takes its place so that solrino-desktop compiles
 * and starts. It stands for a licence server that always refuses: never genuine, never activated,
 * no valid product key, no activation, no trial, no trial extension. It has no key, setting or switch
 * that lets it pass. Only the members the desktop program calls are here.
 */
package com.wyday.turboactivate;

import java.io.UnsupportedEncodingException;

public class TurboActivate {

    /** Does not throw, so the program reaches its registration window. */
    public TurboActivate(String versionGuid, String folder) {
    }

    /** Never genuine; never InternetError (which the program counts as genuine). Does not throw. */
    public IsGenuineResult IsGenuine(int daysBetweenChecks, int graceDaysOnInetErr, Boolean skipOffline,
            Boolean offlineShowInetErr) throws TurboActivateException {
        return IsGenuineResult.NotGenuine;
    }

    public IsGenuineResult IsGenuine() throws TurboActivateException {
        return IsGenuineResult.NotGenuine;
    }

    public boolean IsActivated() throws TurboActivateException {
        return false;
    }

    public boolean IsProductKeyValid() throws TurboActivateException {
        return false;
    }

    public String GetPKey() throws TurboActivateException, UnsupportedEncodingException {
        throw new TurboActivateException("No product key has been saved.");
    }

    /** Refuses every key. */
    public boolean CheckAndSavePKey(String productKey, int flags) throws TurboActivateException {
        return false;
    }

    public void Activate() throws TurboActivateException {
        throw new TurboActivateException("Activation refused: no valid product key.");
    }

    public void Deactivate() throws TurboActivateException {
        throw new TurboActivateException("The product is not activated.");
    }

    public void Deactivate(boolean eraseProductKey) throws TurboActivateException {
        throw new TurboActivateException("The product is not activated.");
    }

    public void UseTrial(int flags) throws TurboActivateException {
        throw new NoMoreTrialsAllowedException();
    }

    public int TrialDaysRemaining(int flags) throws TurboActivateException {
        return 0;
    }

    public void ExtendTrial(String trialExtension, int flags) throws TurboActivateException {
        throw new TurboActivateException("Trial extension refused.");
    }
}
