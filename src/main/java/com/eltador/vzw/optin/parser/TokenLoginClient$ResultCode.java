/*
 * Outcome codes that a token login reports, received by VzwOptInService.onFailure.
 */
package com.eltador.vzw.optin.parser;

public enum TokenLoginClient$ResultCode {
    success,
    failure,
    waitingOnObserver,
    timeout,
    deviceNotCapable,
    engineNotInstalled,
    rogueEngineInstalled,
    securityException
}
